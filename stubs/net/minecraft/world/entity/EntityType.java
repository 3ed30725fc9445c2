// Stand-in for Minecraft's EntityType (the game cannot be had here): the kinds of entity the stand-in world can spawn, their sizes, base attributes and tags.
package net.minecraft.world.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Holds only the six types below, where Minecraft's registry has every vanilla entity type.
     */
    public static final Map<ResourceLocation, EntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final EntityType<ArmorStand> f_20529_ = register("armor_stand", "Armor Stand", ArmorStand::new, 0.5f, 1.975f,
            Map.of(Attributes.MAX_HEALTH, 20.0));
    public static final EntityType<Monster> ZOMBIE = register("zombie", "Zombie", Monster::new, 0.6f, 1.95f,
            Map.of(Attributes.MAX_HEALTH, 20.0, Attributes.f_22279_, 0.23, Attributes.ATTACK_DAMAGE, 3.0, Attributes.ARMOR, 2.0, Attributes.FOLLOW_RANGE, 35.0));
    public static final EntityType<Monster> HUSK = register("husk", "Husk", Monster::new, 0.6f, 1.95f,
            Map.of(Attributes.MAX_HEALTH, 20.0, Attributes.f_22279_, 0.23, Attributes.ATTACK_DAMAGE, 3.0, Attributes.ARMOR, 2.0, Attributes.FOLLOW_RANGE, 35.0));
    public static final EntityType<Pillager> PILLAGER = register("pillager", "Pillager", Pillager::new, 0.6f, 1.95f,
            Map.of(Attributes.MAX_HEALTH, 24.0, Attributes.f_22279_, 0.35, Attributes.ATTACK_DAMAGE, 5.0, Attributes.FOLLOW_RANGE, 32.0));
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player", "Player", null, 0.6f, 1.8f,
            Map.of(Attributes.MAX_HEALTH, 20.0, Attributes.f_22279_, 0.1, Attributes.ATTACK_DAMAGE, 1.0));
    public static final EntityType<ItemEntity> ITEM = register("item", "Item", ItemEntity::new, 0.25f, 0.25f, Map.of());

    private static final Map<ResourceLocation, Set<ResourceLocation>> TAGS = new ConcurrentHashMap<>();

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final ResourceLocation id;
    private final String name;
    private final EntityFactory<T> factory;
    final float width, height;
    final Map<Attribute, Double> attributes;

    private EntityType(ResourceLocation id, String name, EntityFactory<T> factory, float width, float height, Map<Attribute, Double> attributes) {
        this.id = id;
        this.name = name;
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.attributes = attributes;
    }

    private static <T extends Entity> EntityType<T> register(String path, String name, EntityFactory<T> factory, float w, float h, Map<Attribute, Double> attrs) {
        EntityType<T> type = new EntityType<>(new ResourceLocation("minecraft", path), name, factory, w, h, attrs);
        BY_ID.put(type.id, type);
        return type;
    }

    public float getWidth() {
        return width;
    }

    public ResourceLocation getId() {
        return id;
    }

    /** A new entity of this type in the level (not yet added to it); null for players, whom only logging in makes. */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public Component m_20676_() {
        // A literal English name, where Minecraft gives a translatable component keyed
        // entity.minecraft.PATH.
        return Component.m_237113_(name);
    }

    /** Tag membership, read from the data packs' data/NS/tags/entity_types/PATH.json on the class path. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        // Each tag is read once and cached for the JVM's life, where Minecraft rebinds tags on
        // every data reload.
        return TAGS.computeIfAbsent(tag.location(), EntityType::loadTag).contains(id);
    }

    private static Set<ResourceLocation> loadTag(ResourceLocation tag) {
        Set<ResourceLocation> out = new HashSet<>();
        String file = "data/" + tag.m_135827_() + "/tags/entity_types/" + tag.m_135815_() + ".json";
        try {
            // Merges the file from every class path root and ignores "replace", which in
            // Minecraft's tag loading drops entries from earlier packs.
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(file);
            while (urls.hasMoreElements()) {
                String json;
                try (InputStream in = urls.nextElement().openStream()) {
                    json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Matcher values = Pattern.compile("\"values\"\\s*:\\s*\\[([^\\]]*)]").matcher(json);
                if (!values.find()) continue;
                Matcher m = Pattern.compile("\"([^\"]+)\"").matcher(values.group(1));
                while (m.find()) {
                    String v = m.group(1);
                    if (v.startsWith("#")) out.addAll(loadTag(ResourceLocation.m_135820_(v.substring(1))));
                    else out.add(ResourceLocation.m_135820_(v));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read tag " + file, e);
        }
        return out;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
