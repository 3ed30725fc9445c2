// Stand-in for Minecraft's EntityTypeTest (the game cannot be had here): a class test that casts.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    T tryCast(B value);

    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> type) {
        return b -> type.isInstance(b) ? type.cast(b) : null;
    }
}
