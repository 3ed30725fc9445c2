// Stand-in for Forge's Dist (Forge cannot be had here).
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
