/*
 * Drives a homing arrow whose variant lives in synced entity data and picks its on-hit effect and
 * trail particle. Each tick, m_8119_ ages the arrow where f_46443_ is false and discards it at
 * MAX_LIFETIME_TICKS. While f_36703_ is false it steers the velocity through applyHoming, then
 * lets the base tick run, then draws particles where f_46443_ is true. Homing keeps lockedTargetId
 * across ticks and falls back to findNearestEnemy, with every candidate filtered by isTrackable.
 */
package cn.ixvemex.touhou_little_maid_personality.chunhua;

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
 * 春华弓箭：追踪箭。
 *
 * <p>飞行一段时间后，若无有效锁定目标，则在 32 格内寻找可追踪目标（有视线优先，无则取最近），
 * 通过受限转向逐步对准目标的预判位置。
 * 命中时清零目标无敌帧。
 */
public class ChunhuaArrowEntity extends AbstractArrow {
    private static final double SEARCH_RANGE = 32.0D;
    private static final int HOMING_START_TICKS = 10;       // 发射后前若干 tick 不追踪
    private static final float STEER_BLEND = 0.55f;         // 每 tick 转向混合比例上限
    private static final double MAX_TURN_DEG_PER_TICK = 18.0D; // 每 tick 最大转角：限制急转
    private static final double TARGET_LOST_RANGE = 40.0D;  // 锁定目标超出此距离即重新索敌
    private static final int STUCK_PETAL_TICKS = 30;
    private static final int MAX_LIFETIME_TICKS = 200;      // 存活 10 秒后自毁

    /**
     * Stores the variant as its ordinal and reads it back through ChunhuaArrowType.byId, so
     * reordering or inserting enum constants changes what saved and synced values mean.
     */
    private static final EntityDataAccessor<Integer> DATA_ARROW_TYPE =
            SynchedEntityData.m_135353_(ChunhuaArrowEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Homing waits until this reaches HOMING_START_TICKS; it is saved, so a reloaded arrow keeps
     * its delay progress.
     */
    private int flightTicks = 0;
    /**
     * Counted only where f_46443_ is false; it is saved, so a reloaded arrow still expires at the
     * same total age.
     */
    private int aliveTicks = 0;
    /**
     * Caps the petals spawned in the f_36703_ branch of spawnPetalTrail; it is never reset and not
     * saved.
     */
    private int stuckTicks = 0;
    /**
     * Entity id of the current homing target, or -1 for none; it is not written to NBT, so after a
     * reload the arrow searches afresh.
     */
    private int lockedTargetId = -1;

    boolean justFired;
    boolean volleyExtra;

    public ChunhuaArrowEntity(EntityType<? extends ChunhuaArrowEntity> type, Level level) {
        super(type, level);
        this.setArrowType(ChunhuaArrowType.SAKURA);
        this.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
    }

    public ChunhuaArrowEntity(Level level, LivingEntity shooter, ChunhuaArrowType type) {
        super(TouhouLittleMaidPersonality.CHUNHUA_ARROW.get(), shooter, level);
        this.setArrowType(type);
        this.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        this.justFired = true;
    }

    public ChunhuaArrowType getArrowType() {
        return ChunhuaArrowType.byId(this.f_19804_.m_135370_(DATA_ARROW_TYPE));
    }

    public void setArrowType(ChunhuaArrowType type) {
        this.f_19804_.m_135381_(DATA_ARROW_TYPE, type.ordinal());
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_ARROW_TYPE, ChunhuaArrowType.SAKURA.ordinal());
    }

    @Override
    public void m_8119_() {
        if (!m_9236_().f_46443_) {
            aliveTicks++;
            if (aliveTicks >= MAX_LIFETIME_TICKS) {
                m_146870_();
                return;
            }
        }
        // Steering runs before super.m_8119_, so the new velocity is already set when the base
        // tick runs; while f_36703_ is true, neither flightTicks nor the lock changes.
        if (!this.f_36703_) {
            flightTicks++;
            applyHoming();
        }
        super.m_8119_();
        if (this.m_9236_().f_46443_) spawnPetalTrail();
    }

    private void applyHoming() {
        if (flightTicks < HOMING_START_TICKS) return;
        // A locked target is reused until resolveLockedTarget rejects it; only then does a new
        // search run, and its result, or -1, replaces the lock.
        LivingEntity target = resolveLockedTarget();
        if (target == null) {
            target = findNearestEnemy();
            lockedTargetId = target == null ? -1 : target.m_19879_();
        }
        if (target == null) return;

        Vec3 velocity = this.m_20184_();
        double speed = velocity.m_82553_();
        // Near-zero speed is skipped because speed divides the distance for leadTicks, and forward
        // would be a normalized zero vector.
        if (speed < 1.0E-4D) return;
        Vec3 aimPoint = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        // leadTicks estimates flight time to the aim point, capped at 30: a distance of 20 at
        // speed 2 gives 10, and a distance of 90 at speed 2 gives 45, which is cut to 30.
        double leadTicks = Math.min(aimPoint.m_82554_(this.m_20182_()) / speed, 30.0D);
        // The aim point moves by the target's velocity times 0.6·leadTicks and rises by
        // 0.025·leadTicks²: with leadTicks 10 that is six ticks of target motion and 2.5 upward,
        // and at the cap of 30 it is 22.5 upward.
        aimPoint = aimPoint.m_82549_(target.m_20184_().m_82490_(leadTicks * 0.6D))
                .m_82520_(0.0D, 0.025D * leadTicks * leadTicks, 0.0D);
        Vec3 forward = velocity.m_82541_();
        Vec3 toTarget = aimPoint.m_82546_(this.m_20182_()).m_82541_();
        // 限速转向：每 tick 转角不超过 MAX_TURN_DEG_PER_TICK。
        double turnAngle = Math.acos(Mth.m_14008_(forward.m_82526_(toTarget), -1.0D, 1.0D));
        double maxTurnAngle = Math.toRadians(MAX_TURN_DEG_PER_TICK);
        // blend is the allowed turn over the needed turn, capped at STEER_BLEND: a 90-degree error
        // gives 18/90 = 0.2, and a 20-degree error gives 0.9, cut to 0.55. Near-zero errors take
        // 0.55 directly instead of dividing by almost nothing.
        double blend = turnAngle <= 1.0E-4D ? STEER_BLEND : Math.min(STEER_BLEND, maxTurnAngle / turnAngle);
        // Only the direction changes: the blended unit vector is rescaled to the speed measured
        // before steering.
        Vec3 steered = forward.m_165921_(toTarget, blend).m_82541_();
        this.m_20256_(steered.m_82490_(speed));
    }

    private LivingEntity resolveLockedTarget() {
        if (lockedTargetId < 0) return null;
        Entity entity = m_9236_().m_6815_(lockedTargetId);
        if (!isTrackable(entity)) return null;
        // Squared distance is compared with 40² = 1600, so a target beyond 40 is dropped and a new
        // search runs in the same tick.
        if (entity.m_20280_(this) > TARGET_LOST_RANGE * TARGET_LOST_RANGE) return null;
        return (LivingEntity) entity;
    }

    private LivingEntity findNearestEnemy() {
        // Two nearest candidates are tracked, one for which m_142582_(this) is true and one for
        // which it is false; the first wins whenever it exists, even if the other is closer.
        LivingEntity bestVisible = null;
        double bestVisibleDist = Double.MAX_VALUE;
        LivingEntity bestAny = null;
        double bestAnyDist = Double.MAX_VALUE;
        Vec3 from = this.m_20182_();
        for (Entity entity : m_9236_().m_6249_(this, this.m_20191_().m_82400_(SEARCH_RANGE), this::isTrackable)) {
            // The cast cannot fail because the query's filter, isTrackable, passes only
            // LivingEntity instances.
            LivingEntity living = (LivingEntity) entity;
            double distance = from.m_82557_(entity.m_20182_());
            if (living.m_142582_(this)) {
                if (distance < bestVisibleDist) { bestVisibleDist = distance; bestVisible = living; }
            } else if (distance < bestAnyDist) {
                bestAnyDist = distance; bestAny = living;
            }
        }
        return bestVisible != null ? bestVisible : bestAny;
    }

    private boolean isTrackable(Entity entity) {
        // Excludes non-living and dead entities, the arrow itself, the shooter and its allies,
        // bystanders that are neither hostile nor players, and players for whom m_5833_ or
        // m_7500_ is true.
        if (!(entity instanceof LivingEntity living) || entity == this || !living.m_6084_()) return false;
        if (living == m_19749_()) return false;
        if (!(living instanceof Enemy) && !(living instanceof Player)) return false;
        if (m_19749_() != null && m_19749_().m_7307_(living)) return false;
        if (living instanceof Player player && (player.m_5833_() || player.m_7500_())) return false;
        return true;
    }

    @Override
    protected void m_5790_(EntityHitResult hitResult) {
        Entity target = hitResult.m_82443_();
        // Cleared before super.m_5790_, so the base hit is handled with f_19802_ already at 0.
        if (!m_9236_().f_46443_ && target instanceof LivingEntity living) living.f_19802_ = 0;
        super.m_5790_(hitResult);
        // The variant's effect applies only if m_6084_ still holds for the target after the base
        // hit.
        if (!m_9236_().f_46443_ && target instanceof LivingEntity living && living.m_6084_()) {
            applyTypeEffect(living);
        }
    }

    private void applyTypeEffect(LivingEntity target) {
        switch (getArrowType()) {
            // All three effects last 100 ticks, five seconds at 20 ticks per second; amplifiers 1,
            // 1 and 2 mean levels II, II and III.
            case WEAK -> target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1));
            case FROST -> target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
            case VENOM -> target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 2));
            case THUNDER -> {
                // The push direction is divided by the full 3D length, so the horizontal push is
                // below 1.4 whenever heights differ: an offset of (3, 1, 4) has length about 5.10
                // and gives a push of about (0.82, 0, 1.10). The 0.001 floor avoids division by
                // zero when both positions coincide.
                Vec3 shove = target.m_20182_().m_82546_(this.m_20182_());
                double length = Math.max(shove.m_82553_(), 0.001D);
                Vec3 push = new Vec3(shove.f_82479_ / length, 0.0D, shove.f_82481_ / length).m_82490_(1.4D);
                target.m_20334_(target.m_20184_().f_82479_ + push.f_82479_, target.m_20184_().f_82480_ + 0.42D,
                        target.m_20184_().f_82481_ + push.f_82481_);
                target.f_19864_ = true;
            }
            default -> {
            }
        }
    }

    private void spawnPetalTrail() {
        ChunhuaArrowType type = getArrowType();
        if (!this.f_36703_) {
            Vec3 velocity = this.m_20184_();
            // In flight, each tick adds two petals that drift against the horizontal velocity at
            // 0.12 of it, and adds the variant's hitParticle with a 60% chance.
            for (int i = 0; i < 2; i++) {
                addParticle(ParticleTypes.f_276452_, getRandom(0.14D),
                        velocity.f_82479_ * -0.12D + f_19796_.m_188583_() * 0.01D,
                        f_19796_.m_188500_() * 0.04D,
                        velocity.f_82481_ * -0.12D + f_19796_.m_188583_() * 0.01D);
            }
            if (f_19796_.m_188501_() < 0.6D) addParticle(type.hitParticle, getRandom(0.1D), 0.0D, 0.0D, 0.0D);
        } else if (stuckTicks < STUCK_PETAL_TICKS) {
            stuckTicks++;
            if (f_19796_.m_188501_() < 0.25f) {
                Vec3 position = getRandom(0.2D);
                addParticle(ParticleTypes.f_276452_, new Vec3(position.f_82479_, m_20186_() + f_19796_.m_188500_() * 0.3D,
                        position.f_82481_), 0.0D, 0.005D, 0.0D);
            }
        }
    }

    /**
     * Returns the arrow position plus an independent offset of (r − 0.5)·spread on each axis,
     * centred on the arrow.
     */
    private Vec3 getRandom(double spread) {
        return this.m_20182_().m_82520_((f_19796_.m_188500_() - 0.5D) * spread,
                (f_19796_.m_188500_() - 0.5D) * spread, (f_19796_.m_188500_() - 0.5D) * spread);
    }

    private void addParticle(ParticleOptions particle, Vec3 position,
                             double xSpeed, double ySpeed, double zSpeed) {
        m_9236_().m_7106_(particle, position.f_82479_, position.f_82480_, position.f_82481_, xSpeed, ySpeed, zSpeed);
    }

    @Override
    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        nbt.m_128405_("ChunhuaType", getArrowType().ordinal());
        nbt.m_128405_("ChunhuaFlightTicks", flightTicks);
        nbt.m_128405_("ChunhuaAliveTicks", aliveTicks);
    }

    @Override
    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
        // byId clamps the stored value, so a missing key, which reads as 0, yields SAKURA, and an
        // out-of-range value yields the nearest valid variant.
        setArrowType(ChunhuaArrowType.byId(nbt.m_128451_("ChunhuaType")));
        flightTicks = nbt.m_128451_("ChunhuaFlightTicks");
        aliveTicks = nbt.m_128451_("ChunhuaAliveTicks");
    }

    @Override
    protected ItemStack m_7941_() {
        return new ItemStack(Items.f_42412_);
    }
}
