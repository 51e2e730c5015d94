/*
 * Implements one arrow entity for every petal type, with the type synced to clients as an integer.
 * On the server each tick counts toward a 200-tick lifetime. On both sides, once airborne for 10
 * ticks, the arrow steers its velocity toward a locked or newly found target before vanilla
 * movement runs. On a hit the server clears the victim's hurt cooldown, lets the superclass deal
 * damage, then adds the type's effect. Clients draw particle trails. Type and tick counters are
 * saved; the locked target and stuck counter are not, so homing searches again after a reload.
 */
package cn.ixvemex.touhou_little_maid_personality.springflower;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The petal arrow — the single shared arrow entity for all petal types.
 * The type is a synced data field so clients can show the matching trail;
 * its gameplay effect is applied on the server when the arrow hits.
 * Petals home in on the nearest trackable living entity after a short free flight.
 */
public class SpringFlowerArrowEntity extends AbstractArrow {
    /** Homing search radius. */
    private static final double SEARCH_RANGE = 32.0;
    /** Ticks of free flight before homing engages (petals drift, then turn). */
    private static final int HOMING_START_TICKS = 10;
    /** Maximum turn rate toward the target, degrees per tick. */
    private static final double MAX_TURN_DEGREES_PER_TICK = 20.0;
    /** Ticks a petal stuck in the ground keeps shedding petal particles. */
    private static final int STUCK_PETAL_TICKS = 30;
    /** Total lifetime in ticks. */
    private static final int MAX_LIFETIME_TICKS = 200;

    /**
     * Holds the type's enum ordinal; reads map it back through byId, which clamps out-of-range ids
     * to the first or last type.
     */
    private static final EntityDataAccessor<Integer> DATA_ARROW_TYPE =
            SynchedEntityData.defineId(SpringFlowerArrowEntity.class, EntityDataSerializers.INT);

    /**
     * Counts ticks spent out of the ground on both sides; homing waits on it.
     */
    private int flightTicks = 0;
    /**
     * Lifetime counter, advanced only on the server.
     */
    private int aliveTicks = 0;
    /**
     * Client-side count of stuck ticks that shed particles; it is never reset.
     */
    private int stuckTicks = 0;
    /**
     * Entity id of the current homing target, or -1 for none.
     */
    private int lockedTargetId = -1;

    /** Set on petals created for a shooter. */
    boolean justFired;

    /** Set on petals launched by the fan's own volley. */
    boolean volleyExtra;

    /**
     * Registry constructor: starts as SAKURA until synced or loaded data overrides it.
     */
    public SpringFlowerArrowEntity(EntityType<? extends SpringFlowerArrowEntity> type, Level level) {
        super(type, level);
        setArrowType(SpringFlowerArrowType.SAKURA);
        this.pickup = Pickup.DISALLOWED;
    }

    public SpringFlowerArrowEntity(Level level, LivingEntity shooter, SpringFlowerArrowType type) {
        // The shooter's main-hand item is passed only when non-empty, otherwise null; the carried
        // stack is always empty.
        super(TouhouLittleMaidPersonality.SPRING_FLOWER_ARROW.get(), shooter, level, ItemStack.EMPTY,
                shooter.getMainHandItem().isEmpty() ? null : shooter.getMainHandItem());
        setArrowType(type);
        this.pickup = Pickup.DISALLOWED;
        justFired = true;
    }

    public SpringFlowerArrowType getArrowType() {
        return SpringFlowerArrowType.byId(this.entityData.get(DATA_ARROW_TYPE));
    }

    public void setArrowType(SpringFlowerArrowType type) {
        this.entityData.set(DATA_ARROW_TYPE, type.ordinal());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Default shown before setArrowType runs.
        builder.define(DATA_ARROW_TYPE, SpringFlowerArrowType.SAKURA.ordinal());
    }

    @Override
    public void tick() {
        // Only the server ends the arrow; returning after discard skips movement on the removed
        // entity.
        if (!level().isClientSide) {
            aliveTicks++;
            if (aliveTicks >= MAX_LIFETIME_TICKS) {
                discard();
                return;
            }
        }
        // Homing adjusts velocity before super.tick so this tick's move already uses the new
        // heading.
        if (!inGround) {
            flightTicks++;
            applyHoming();
        }
        super.tick();
        if (level().isClientSide) {
            spawnPetalTrail();
        }
    }

    /** Gently curve the velocity toward a (re-)found target. */
    private void applyHoming() {
        if (flightTicks < HOMING_START_TICKS) return;
        // A locked target is kept while it stays trackable; otherwise a fresh search runs and its
        // result, or -1, is stored.
        LivingEntity target = resolveLockedTarget();
        if (target == null) {
            target = findNearestEnemy();
            lockedTargetId = target == null ? -1 : target.getId();
        }
        if (target == null) return;

        Vec3 vel = getDeltaMovement();
        double speedVal = vel.length();
        // Skips near-stationary arrows so normalizing cannot divide by almost zero.
        if (speedVal < 1.0e-4) return;

        Vec3 targetPos = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
        double dist = targetPos.distanceTo(position());
        // Estimated ticks to impact, capped at 30; e.g. distance 12 at speed 3 gives 4.
        double timeToReach = Math.min(dist / speedVal, 30.0);
        // Leads the target by 0.6 of that time; with 4 ticks the aim shifts by 2.4 ticks of target
        // motion, then rises 0.025 * 16 = 0.4 blocks.
        Vec3 aim = targetPos.add(target.getDeltaMovement().scale(timeToReach * 0.6));
        aim = aim.add(0.0, 0.025 * timeToReach * timeToReach, 0.0); // gravity compensation

        Vec3 desired = aim.subtract(position()).normalize();
        Vec3 cur = vel.normalize();
        // Clamping keeps rounding errors from pushing acos outside its domain.
        double dot = Mth.clamp(cur.dot(desired), -1.0, 1.0);
        double angle = Math.toDegrees(Math.acos(dot));
        Vec3 newDir;
        if (angle <= MAX_TURN_DEGREES_PER_TICK) {
            newDir = desired;
        } else if (angle >= 179.0) {
            Vec3 perp = cur.cross(new Vec3(0, 1, 0));
            if (perp.lengthSqr() < 1.0e-6) perp = cur.cross(new Vec3(1, 0, 0));
            perp = perp.normalize();
            newDir = cur.add(perp.scale(Math.tan(Math.toRadians(MAX_TURN_DEGREES_PER_TICK)))).normalize();
        } else {
            // Lerp fraction approximates the turn limit; at 60 degrees t is 1/3, giving about 19
            // degrees.
            double t = MAX_TURN_DEGREES_PER_TICK / angle;
            newDir = cur.lerp(desired, t).normalize();
        }
        // Only direction changes; the original speed is kept.
        setDeltaMovement(newDir.scale(speedVal));
    }

    private LivingEntity resolveLockedTarget() {
        if (lockedTargetId < 0) return null;
        // Ids can be reused, so the found entity is rechecked with isTrackable.
        return level().getEntity(lockedTargetId) instanceof LivingEntity le && isTrackable(le) ? le : null;
    }

    private LivingEntity findNearestEnemy() {
        double bestDist = Double.MAX_VALUE;
        LivingEntity best = null;
        Vec3 ownPos = position();
        // The inflated box is a cube, so corner entities up to about 55 blocks away can qualify;
        // squared distances suffice for the comparison.
        for (Entity e : level().getEntities(this, getBoundingBox().inflate(SEARCH_RANGE), this::isTrackable)) {
            double d = ownPos.distanceToSqr(e.position());
            if (d < bestDist) {
                bestDist = d;
                best = (LivingEntity) e;
            }
        }
        return best;
    }

    private boolean isTrackable(Entity e) {
        if (!(e instanceof LivingEntity le) || e == this || !le.isAlive()) return false;
        // Skips the owner, non-hostile non-players, the owner's allies, and spectator or creative
        // players.
        if (le == getOwner()) return false;              // never course-correct at the shooter
        if (!(le instanceof Enemy) && !(le instanceof Player)) return false; // villagers and pets are not chased
        if (getOwner() != null && getOwner().isAlliedTo(le)) return false;
        if (le instanceof Player player && (player.isSpectator() || player.isCreative())) return false;
        return true;
    }

    // ── Hit effects ──

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        // Clear hurt immunity so every petal that connects deals its damage.
        if (!level().isClientSide && target instanceof LivingEntity le) {
            // Zeroing the cooldown before super.onHitEntity lets petals arriving in quick
            // succession each deal damage.
            le.invulnerableTime = 0;
        }
        super.onHitEntity(result);
        // Effects apply only if the target survived the damage.
        if (!level().isClientSide && target instanceof LivingEntity le && le.isAlive()) {
            applyTypeEffect(le);
        }
    }

    private void applyTypeEffect(LivingEntity target) {
        switch (getArrowType()) {
            // 100 ticks is five seconds; amplifier 1 is level II, and poison's 2 is level III.
            case WEAK -> target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1));
            case FROST -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1));
            case VENOM -> target.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 2));
            case THUNDER -> {
                Vec3 kb = target.position().subtract(position());
                // A floor of 0.001 avoids dividing by zero when the positions coincide.
                double len = Math.max(kb.length(), 0.001);
                // Horizontal unit direction away from the petal, scaled to 1.4, plus a 0.42 upward
                // push, added to current motion.
                kb = new Vec3(kb.x / len, 0.0, kb.z / len).scale(1.4);
                target.setDeltaMovement(target.getDeltaMovement().x + kb.x,
                        target.getDeltaMovement().y + 0.42,
                        target.getDeltaMovement().z + kb.z);
                // Flags the velocity change so it is sent to the client.
                target.hurtMarked = true;
            }
            default -> { /* SAKURA — no secondary effect */ }
        }
    }

    // ── Visuals ──

    private void spawnPetalTrail() {
        SpringFlowerArrowType type = getArrowType();
        if (!inGround) {
            Vec3 motion = getDeltaMovement();
            for (int i = 0; i < 2; i++) {
                // Two cherry leaves per tick drift opposite the horizontal motion at 12% of its
                // speed, with slight jitter.
                addParticle(ParticleTypes.CHERRY_LEAVES, getRandom(0.14),
                        motion.x * -0.12 + random.nextGaussian() * 0.01,
                        random.nextDouble() * 0.04,
                        motion.z * -0.12 + random.nextGaussian() * 0.01);
            }
            // 60% chance per tick of the type's own particle.
            if (random.nextFloat() < 0.6) {
                addParticle(type.hitParticle, getRandom(0.10), 0.0, 0.0, 0.0);
            }
        } else if (stuckTicks < STUCK_PETAL_TICKS) {
            stuckTicks++;
            if (random.nextFloat() < 0.25) {
                Vec3 p = getRandom(0.2);
                addParticle(ParticleTypes.CHERRY_LEAVES, new Vec3(p.x, getY() + random.nextDouble() * 0.3, p.z),
                        0.0, 0.005, 0.0);
            }
        }
    }

    /** A jittered sample of the petal's position, scaled by the given spread. Caller handles client-side gating. */
    private Vec3 getRandom(double spread) {
        // Each axis is offset uniformly within plus or minus half the spread.
        return position().add(
                (random.nextDouble() - 0.5) * spread,
                (random.nextDouble() - 0.5) * spread,
                (random.nextDouble() - 0.5) * spread);
    }

    private void addParticle(ParticleOptions options, Vec3 pos, double vx, double vy, double vz) {
        level().addParticle(options, pos.x, pos.y, pos.z, vx, vy, vz);
    }

    // ── NBT ──

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The type is stored as its ordinal; on load byId clamps unknown values.
        tag.putInt("ChunhuaType", getArrowType().ordinal());
        tag.putInt("ChunhuaFlightTicks", flightTicks);
        tag.putInt("ChunhuaAliveTicks", aliveTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setArrowType(SpringFlowerArrowType.byId(tag.getInt("ChunhuaType")));
        flightTicks = tag.getInt("ChunhuaFlightTicks");
        aliveTicks = tag.getInt("ChunhuaAliveTicks");
    }

    @Override
    protected net.minecraft.world.item.ItemStack getPickupItem() {
        // Gives a plain arrow, although both constructors set pickup to DISALLOWED.
        return new net.minecraft.world.item.ItemStack(Items.ARROW);
    }

    @Override
    protected net.minecraft.world.item.ItemStack getDefaultPickupItem() {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }
}
