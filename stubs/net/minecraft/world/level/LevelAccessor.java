// Stand-in for Minecraft's LevelAccessor (the game cannot be had here): what Forge's level events hand out.
package net.minecraft.world.level;

public interface LevelAccessor {
    boolean m_5776_();
}
