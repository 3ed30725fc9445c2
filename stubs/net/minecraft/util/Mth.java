// Stand-in for Minecraft's Mth (the game cannot be had here): only the members this mod calls.
package net.minecraft.util;

public class Mth {
    public static double m_14008_(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float m_14177_(float degrees) {
        float f = degrees % 360.0f;
        if (f >= 180.0f) f -= 360.0f;
        if (f < -180.0f) f += 360.0f;
        return f;
    }
}
