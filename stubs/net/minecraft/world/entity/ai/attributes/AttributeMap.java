// Stand-in for Minecraft's AttributeMap (the game cannot be had here): the attributes an entity's type gives it.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new HashMap<>();

    public AttributeMap(Map<Attribute, Double> bases) {
        bases.forEach((a, v) -> instances.put(a, new AttributeInstance(v)));
    }

    public boolean m_22171_(Attribute attribute) {
        return instances.containsKey(attribute);
    }

    public AttributeInstance getInstance(Attribute attribute) {
        return instances.get(attribute);
    }

    /** The attribute's value, or its default when the type does not have it. */
    public double getValue(Attribute attribute) {
        AttributeInstance i = instances.get(attribute);
        return i == null ? attribute.getDefaultValue() : i.m_22135_();
    }
}
