// Stand-in for Minecraft's goal of fleeing from nearby entities of a kind.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

import java.util.function.Predicate;

public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob mob;
    private final Class<T> avoidClass;
    private final float maxDist;
    private final double walkSpeedModifier;
    private final Predicate<LivingEntity> avoidPredicate;
    protected T toAvoid;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walkSpeedModifier,
                           double sprintSpeedModifier) {
        // The sprint speed is ignored; vanilla switches to it once the avoided entity is within
        // seven blocks.
        this(mob, avoidClass, maxDist, walkSpeedModifier, sprintSpeedModifier, e -> true);
    }

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walkSpeedModifier,
                           double sprintSpeedModifier, Predicate<LivingEntity> avoidPredicate) {
        this.mob = mob;
        this.avoidClass = avoidClass;
        this.maxDist = maxDist;
        this.walkSpeedModifier = walkSpeedModifier;
        this.avoidPredicate = avoidPredicate;
    }

    @Override
    public boolean m_8036_() {
        // Takes the first entity found; vanilla takes the nearest and needs a flee spot.
        toAvoid = mob.level().getEntitiesOfClass(avoidClass, mob.getBoundingBox().inflate(maxDist, 3.0D, maxDist),
                e -> e != mob && avoidPredicate.test(e)).stream().findFirst().orElse(null);
        return toAvoid != null;
    }

    @Override
    public boolean m_8045_() {
        return toAvoid != null && toAvoid.isAlive() && toAvoid.distanceToSqr(mob) < (double) maxDist * maxDist;
    }

    @Override
    public void m_8056_() {
        Vec3 away = mob.position().subtract(toAvoid.position()).normalize().scale(maxDist);
        Vec3 to = mob.position().add(away);
        mob.getNavigation().moveTo(to.x, to.y, to.z, walkSpeedModifier);
    }

    @Override
    public void m_8041_() {
        toAvoid = null;
    }
}
