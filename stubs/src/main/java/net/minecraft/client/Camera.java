// Stand-in for Minecraft's Camera: at the eyes of the entity it follows, looking where it looks.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Vector3f forward = new Vector3f(0, 0, 1);

    public void setup(Entity entity) {
        // Stays at the eyes even in third person.
        position = entity.getEyePosition();
        float pitch = (float) Math.toRadians(entity.getXRot());
        float yaw = (float) Math.toRadians(entity.getYRot());
        forward.set(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 getPosition() {
        return position;
    }

    public Vector3f getLookVector() {
        return forward;
    }
}
