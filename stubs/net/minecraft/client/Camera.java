// Stand-in for Minecraft's Camera (the game cannot be had here): a first-person camera at an entity's eyes, turned as the entity looks.
package net.minecraft.client;

import org.joml.Quaternionf;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private final Vec3 position;
    private final float xRot;
    private final float yRot;

    /** Plumbing: the camera of a frame, as GameRenderer sets it up on the viewing entity. */
    public Camera(Entity entity) {
        this.position = entity.m_146892_();
        this.xRot = entity.m_146909_();
        this.yRot = entity.m_146908_();
    }

    public Vec3 m_90583_() {
        return position;
    }

    /** Plumbing: pitch and yaw in degrees. */
    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    /** Plumbing: the camera's orientation, built from yaw and pitch as Camera.setRotation does. */
    public Quaternionf rotation() {
        return new Quaternionf().rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0.0f);
    }
}
