// Stand-in for Minecraft's Direction (the game cannot be had here): the horizontal directions this mod turns through.
package net.minecraft.core;

public enum Direction {
    NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

    private final int stepX, stepZ;

    Direction(int stepX, int stepZ) {
        this.stepX = stepX;
        this.stepZ = stepZ;
    }

    public int m_122429_() {
        return stepX;
    }

    public int m_122431_() {
        return stepZ;
    }

    public Direction m_122427_() {
        return values()[(ordinal() + 1) % 4];
    }

    public Direction m_122428_() {
        return values()[(ordinal() + 3) % 4];
    }

    public Direction m_122424_() {
        return values()[(ordinal() + 2) % 4];
    }
}
