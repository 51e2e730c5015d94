// Stand-in for Minecraft's mob look control: turns the mob's head toward a point or an entity.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    public void setLookAt(Entity entity, float maxYaw, float maxPitch) {
        // The turn limits are ignored here; Minecraft turns the head gradually within them each
        // tick.
        setLookAt(entity);
    }

    /** Turns the head (and the view pitch) at once toward the point. */
    public void setLookAt(double x, double y, double z) {
        double dx = x - mob.getX();
        double dy = y - mob.getEyeY();
        double dz = z - mob.getZ();
        double flat = Math.sqrt(dx * dx + dz * dz);
        if (flat < 1.0E-5D && Math.abs(dy) < 1.0E-5D) {
            return;
        }
        mob.setYHeadRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D));
        mob.setXRot((float) -Math.toDegrees(Math.atan2(dy, flat)));
    }
}
