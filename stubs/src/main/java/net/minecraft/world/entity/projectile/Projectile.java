// Stand-in for Minecraft's projectile: an owner, a flight, and what happens when it hits.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        if (cachedOwner == null && ownerUUID != null && level() instanceof net.minecraft.server.level.ServerLevel server) {
            cachedOwner = server.getEntity(ownerUUID);
        }
        return cachedOwner;
    }

    public Entity m_19749_() {
        return getOwner();
    }

    /** Sets off in the direction with the speed (no inaccuracy is simulated). */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        // Unlike Minecraft, the projectile's facing is not turned to match the direction.
        setDeltaMovement(new Vec3(x, y, z).normalize().scale(velocity));
    }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float zOffset, float velocity, float inaccuracy) {
        double radX = Math.toRadians(xRot);
        double radY = Math.toRadians(yRot);
        // Unlike Minecraft, the shooter's own motion is not added to the projectile's.
        shoot(-Math.sin(radY) * Math.cos(radX), -Math.sin(Math.toRadians(xRot + zOffset)), Math.cos(radY) * Math.cos(radX),
                velocity, inaccuracy);
    }

    /** A hit, unless an impact handler cancels it. */
    protected void hitTargetOrDeflect(HitResult result) {
        if (!net.neoforged.neoforge.event.EventHooks.onProjectileImpact(this, result)) {
            onHit(result);
        }
    }

    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
        } else if (result instanceof BlockHitResult blockHit) {
            onHitBlock(blockHit);
        }
    }

    protected void onHitEntity(EntityHitResult result) {
        m_5790_(result);
    }

    protected void m_5790_(EntityHitResult result) {
    }

    protected void onHitBlock(BlockHitResult result) {
    }

    protected boolean canHitEntity(Entity target) {
        // The owner is never hit here; Minecraft lets a projectile hit its owner once it has left
        // the owner.
        return target.isAlive() && target != getOwner() && !(target instanceof Projectile);
    }

    public void m_37251_(Entity shooter, float xRot, float yRot, float zOffset, float velocity, float inaccuracy) {
        shootFromRotation(shooter, xRot, yRot, zOffset, velocity, inaccuracy);
    }
}
