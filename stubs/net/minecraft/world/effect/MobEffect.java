// Stand-in for Minecraft's MobEffect (the game cannot be had here): an effect kind, named.
package net.minecraft.world.effect;

public class MobEffect {
    private final String name;

    public MobEffect(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
