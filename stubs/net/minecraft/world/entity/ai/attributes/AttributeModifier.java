// Stand-in for Minecraft's AttributeModifier (the game cannot be had here): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

/**
 * Unlike the game's class, which compares modifiers by id, equality here stays identity.
 */
public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public UUID getId() {
        return id;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    @Override
    public String toString() {
        return "AttributeModifier{" + name + ", " + amount + ", " + operation + "}";
    }

    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL
    }
}
