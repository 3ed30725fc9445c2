// Stand-in for Minecraft's EntityRenderDispatcher (the game cannot be had here): only the camera orientation of the frame being drawn.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

import net.minecraft.client.Camera;

public class EntityRenderDispatcher {
    private Quaternionf cameraOrientation = new Quaternionf();

    /** Plumbing: the frame's camera, handed over before entities are drawn, as the game does. */
    public void prepare(Camera camera) {
        this.cameraOrientation = camera.rotation();
    }

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }
}
