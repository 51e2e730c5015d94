// Stand-in for the client's camera: where it is and how it is turned.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private final Vec3 position;
    private final Quaternionf rotation;

    public Camera(Vec3 position, Quaternionf rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
