// Stand-in for Mojang's RenderSystem (the game cannot be had here): the render-state switches this mod calls; there is no GPU, so they change nothing.
package com.mojang.blaze3d.systems;

import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }
}
