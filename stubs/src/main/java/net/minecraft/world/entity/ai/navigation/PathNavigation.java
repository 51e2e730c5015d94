// Stand-in for Minecraft's mob path finding: the mob walks straight to its destination (no obstacles are
// simulated), a step each tick at its movement speed times the given speed factor.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 destination;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.destination = new Vec3(x, y, z);
        this.speed = speed;
        // Always reports success, unlike Minecraft, which returns false when no path is found.
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public void stop() {
        destination = null;
    }

    public void m_26573_() {
        stop();
    }

    public boolean isDone() {
        return destination == null;
    }

    public void tick() {
        if (destination == null) {
            return;
        }
        Vec3 here = mob.position();
        Vec3 toGo = destination.subtract(here);
        double step = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speed;
        if (toGo.length() <= Math.max(step, 0.5D)) {
            mob.setPos(destination.x, destination.y, destination.z);
            destination = null;
        } else {
            Vec3 next = here.add(toGo.normalize().scale(step));
            mob.setPos(next.x, next.y, next.z);
        }
    }
}
