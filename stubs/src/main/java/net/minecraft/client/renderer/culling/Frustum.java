// Stand-in for the camera's view frustum (nothing is culled: every box is visible).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
