/*
 * Lets a player ride their own maid. A main-hand right-click with one of four Items constants runs
 * startRide, which checks ownership, sitting, existing rides and the closeness and loyalty stats.
 * It then spawns a RideSeat, attaches the seat to the maid and the player to the seat, and records
 * a RideState under the maid's UUID in RIDDEN_MAIDS. At the end of each server tick, onServerTick
 * checks every record and steers and moves the maid from the player's input. When the chain
 * breaks, it restores the saved pose, step height and AI flag and discards the seat. The death and
 * server-stop handlers use the same two static maps to drop or restore records.
 */
package cn.ixvemex.touhou_little_maid_personality.ride;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidCompat;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class MaidRideFeature {
    private MaidRideFeature() {
    }

    /**
     * Intermediate entity placed between maid and player; it holds no data of its own, and
     * everything needed to undo a ride lives in RideState.
     */
    public static class RideSeat extends Entity {
        /**
         * Used twice: as the spawn offset above the maid in startRide and in the riding-offset
         * formula of m_6049_.
         */
        public static final double SEAT_HEIGHT = 0.5;
        /**
         * Horizontal distance the passenger is pushed along the facing direction in m_19956_.
         */
        public static final double SEAT_BACKWARD = 0.5;

        public RideSeat(EntityType<?> type, Level level) {
            super(type, level);
            this.f_19794_ = true;
        }

        @Override
        public double m_6049_() {
            Entity maid = m_20202_();
            // When attached, the offset is SEAT_HEIGHT minus the attached entity's own m_6048_
            // value, e.g. 0.5 − 1.2 = −0.7; otherwise the inherited value applies.
            return maid != null ? SEAT_HEIGHT - maid.m_6048_() : super.m_6049_();
        }

        @Override
        protected void m_19956_(Entity passenger, MoveFunction move) {
            // Entities rejected by m_20363_ are left alone; onServerTick uses the same
            // m_20363_(player) test to decide the player is still aboard.
            if (!m_20363_(passenger)) {
                return;
            }
            Entity maid = m_20202_();
            // Prefers the attached maid's yaw, so the offset follows the maid even before this
            // seat's own yaw is synced.
            double radians = Math.toRadians(maid != null ? maid.m_146908_() : m_146908_());
            // For yaw 0, sin is 0 and cos is 1, so the passenger sits at (x, y, z − 0.5); for yaw
            // 90 it sits at (x + 0.5, y, z).
            move.m_20372_(passenger, m_20185_() + Math.sin(radians) * SEAT_BACKWARD,
                    m_20186_(),
                    m_20189_() - Math.cos(radians) * SEAT_BACKWARD);
        }

        @Override
        public void m_8119_() {
            Entity maid = m_20202_();
            if (maid != null) {
                // Copies the maid's yaw before the inherited tick, so the seat's own yaw stays
                // equal to the maid's.
                m_146922_(maid.m_146908_());
            }
            super.m_8119_();
        }

        /**
         * The three empty overrides mean no synched data is defined and nothing is read from or
         * written to NBT.
         */
        @Override
        protected void m_8097_() {
        }

        @Override
        protected void m_7378_(CompoundTag tag) {
        }

        @Override
        protected void m_7380_(CompoundTag tag) {
        }

        @Override
        public Packet<ClientGamePacketListener> m_5654_() {
            // Forge's spawning packet is needed for a custom entity type; the client can only
            // build the seat if that type is registered there.
            return NetworkHooks.getEntitySpawningPacket(this);
        }
    }

    /**
     * Both thresholds are strict: closeness 60 is refused and 61 passes; the same holds for
     * loyalty at 50.
     */
    public static final int REQUIRED_CLOSENESS = 60;
    public static final int REQUIRED_LOYALTY = 50;

    private static final Logger LOGGER = LoggerFactory.getLogger(MaidRideFeature.class);
    /**
     * Player persistent-data key holding the game time of the last hint; it is shared by every
     * hint message.
     */
    private static final String KEY_HINT_TICK = "MaidRideHintTick";
    private static final long HINT_INTERVAL = 200L;
    /**
     * Amplifier for the effect reapplied each ride tick with a 20-tick duration.
     */
    private static final int RIDE_SPEED_AMPLIFIER = 2;
    /**
     * Length of the input-driven horizontal step per tick; RIDE_GLIDE_SPEED is added on top of it
     * when the main-hand item matches.
     */
    private static final double RIDE_MOVE_SPEED = 0.30D;
    private static final double RIDE_GLIDE_SPEED = 0.40D;
    private static final float RIDE_STEP_BONUS = 1.5F;

    /**
     * Step height per maid UUID, captured at the first lookup; computeIfAbsent keeps returning
     * that value until dropRide, the tick cleanup or server stop removes it.
     */
    private static final Map<UUID, Float> BASE_STEP_HEIGHT = new HashMap<>();

    /**
     * Volatile so that a type set by setSeatType is seen by the server thread; the fallback is
     * built at most once per null check.
     */
    private static volatile EntityType<RideSeat> SEAT_TYPE;
    private static volatile EntityType<RideSeat> FALLBACK_SEAT_TYPE;

    private static float baseStepHeight(LivingEntity maid) {
        return BASE_STEP_HEIGHT.computeIfAbsent(maid.m_20148_(), id -> maid.m_274421_());
    }

    /**
     * Snapshot taken when a ride starts: previousPose, stepHeight and previousNoAi are exactly
     * what the end-of-ride code writes back. The seat is looked up by seatId in level each time,
     * while the maid is held directly through maidRef.
     */
    private static final class RideState {
        final UUID playerId;
        final UUID maidId;
        final UUID seatId;
        final ServerLevel level;
        final LivingEntity maidRef;
        final Pose previousPose;
        final float stepHeight;
        final boolean previousNoAi;

        RideState(UUID playerId, UUID maidId, UUID seatId, ServerLevel level, LivingEntity maidRef,
                  Pose previousPose, float stepHeight, boolean previousNoAi) {
            this.playerId = playerId;
            this.maidId = maidId;
            this.seatId = seatId;
            this.level = level;
            this.maidRef = maidRef;
            this.previousPose = previousPose;
            this.stepHeight = stepHeight;
            this.previousNoAi = previousNoAi;
        }
    }

    /**
     * Keyed by maid UUID, so a maid can carry at most one rider; startRide refuses a maid already
     * present here.
     */
    private static final Map<UUID, RideState> RIDDEN_MAIDS = new HashMap<>();

    public static void setSeatType(EntityType<RideSeat> type) {
        SEAT_TYPE = type;
    }

    /**
     * Returns the registered type when setSeatType has run; otherwise it builds an unregistered
     * type once, caches it and logs a warning that clients may not resolve the seat.
     */
    private static EntityType<RideSeat> seatType() {
        EntityType<RideSeat> registered = SEAT_TYPE;
        if (registered != null) {
            return registered;
        }
        EntityType<RideSeat> fallback = FALLBACK_SEAT_TYPE;
        if (fallback == null) {
            fallback = buildSeatType();
            FALLBACK_SEAT_TYPE = fallback;
            LOGGER.warn("坐位实体类型尚未注册，已退回未注册的兜底类型：骑乘生成的坐位客户端可能无法解析");
        }
        return fallback;
    }

    /**
     * Builds the type from RideSeat::new in MobCategory.MISC, passing 0.25 and 0.25, 10, two
     * argument-less builder calls and the mod-qualified id string.
     */
    public static EntityType<RideSeat> buildSeatType() {
        return EntityType.Builder.<RideSeat>m_20704_(RideSeat::new, MobCategory.MISC)
                .m_20699_(0.25F, 0.25F)
                .m_20702_(10)
                .m_20698_()
                .m_20716_()
                .m_20712_("touhou_little_maid_personality:maid_seat");
    }

    /**
     * TamableAnimal answers directly through m_21827_. Other entities are probed by reflection for
     * three public no-argument methods in order; the first that exists and returns a Boolean
     * decides. A missing method or failed call moves on to the next name, and false is returned if
     * none answers.
     */
    public static boolean isSitting(Entity maid) {
        if (maid instanceof TamableAnimal tamable) {
            return tamable.m_21827_();
        }
        for (String method : new String[]{"isOrderedToSit", "isSitting", "isSittingActive"}) {
            try {
                Object result = maid.getClass().getMethod(method).invoke(maid);
                if (result instanceof Boolean sitting) {
                    return sitting;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return false;
    }

    /**
     * True when the stack matches any one of four Items constants.
     */
    private static boolean isHorseArmor(ItemStack stack) {
        return stack.m_150930_(Items.f_42654_)
                || stack.m_150930_(Items.f_42651_)
                || stack.m_150930_(Items.f_42652_)
                || stack.m_150930_(Items.f_42653_);
    }

    /**
     * Throttles to one message per HINT_INTERVAL per player across all hint texts: with the last
     * hint at 1000, a call at 1150 is dropped (150 < 200) and a call at 1200 is shown and stamped.
     */
    private static void hint(ServerPlayer player, long gameTime, String text, boolean overlay) {
        long lastHint = player.getPersistentData().m_128454_(KEY_HINT_TICK);
        if (gameTime - lastHint < HINT_INTERVAL) {
            return;
        }
        player.getPersistentData().m_128356_(KEY_HINT_TICK, gameTime);
        player.m_5661_(Component.m_237113_(text), overlay);
    }

    /**
     * Only Mob instances are affected; it calls m_26573_ on m_21573_ and sets m_21557_(true), and
     * onServerTick repeats it each tick.
     */
    private static void disableMaidAi(LivingEntity maid) {
        if (maid instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_21557_(true);
        }
    }

    /**
     * Clears the flag only when it was false before the ride, so a maid that already had it set
     * keeps it.
     */
    private static void restoreMaidAi(LivingEntity maid, boolean previousNoAi) {
        if (maid instanceof Mob mob && !previousNoAi) {
            mob.m_21557_(false);
        }
    }

    /**
     * The player's m_146909_ value is halved (40 becomes 20) and m_146908_ is copied unchanged;
     * the yaw is then copied into three more fields.
     */
    private static void applyRideHeading(LivingEntity maid, Player player) {
        Vec2 heading = new Vec2(player.m_146909_() * 0.5F, player.m_146908_());
        maid.m_146926_(heading.f_82470_);
        maid.m_146922_(heading.f_82471_);
        maid.f_20883_ = maid.m_146908_();
        maid.f_20885_ = maid.f_20883_;
        maid.f_19859_ = maid.f_20885_;
    }

    /**
     * Checks run in a fixed order (owner, sitting, already ridden, stats), and each failure sends
     * a throttled hint. Only after all pass is a seat created.
     */
    private static boolean startRide(ServerPlayer player, LivingEntity maid, ServerLevel level,
                                      long gameTime) {
        if (!MaidCompat.isOwner(maid, player)) {
            hint(player, gameTime, "这不是你的女仆。", true);
            return false;
        }
        if (isSitting(maid)) {
            hint(player, gameTime, "女仆正坐着休息，先让她站起来才能骑。", true);
            return false;
        }
        if (RIDDEN_MAIDS.containsKey(maid.m_20148_()) || maid.m_20160_()) {
            hint(player, gameTime, "这名女仆正载着别人呢。", true);
            return false;
        }
        MaidStats stats = MaidStatsStore.get(maid);
        if (stats.closeness <= REQUIRED_CLOSENESS || stats.loyalty <= REQUIRED_LOYALTY) {
            hint(player, gameTime,
                    "女仆还不肯让你骑：需要亲近高于 " + REQUIRED_CLOSENESS + "、忠诚高于 " + REQUIRED_LOYALTY
                            + "。（现在：亲近 " + stats.closeness + " / 忠诚 " + stats.loyalty + "）", true);
            return false;
        }

        // The seat is added to the level before any attach call, so each failed attach below must
        // discard it again.
        RideSeat seat = seatType().m_20615_(level);
        if (seat == null) {
            return false;
        }
        seat.m_7678_(maid.m_20185_(), maid.m_20186_() + RideSeat.SEAT_HEIGHT, maid.m_20189_(),
                maid.m_146908_(), maid.m_146909_());
        level.m_7967_(seat);
        if (!seat.m_7998_(maid, true)) {
            seat.m_146870_();
            return false;
        }
        // If the player cannot board, the seat is detached with m_8127_ and then discarded, so
        // neither the maid nor the level keeps it.
        if (!player.m_7998_(seat, true)) {
            seat.m_8127_();
            seat.m_146870_();
            return false;
        }
        // Read before disableMaidAi runs, so the record holds the maid's pre-ride flag and not the
        // one this method sets.
        boolean previousNoAi = maid instanceof Mob mob && mob.m_21525_();
        // The pose is recorded before SWIMMING is applied, and baseStepHeight caches the step
        // height before any ride bonus.
        RIDDEN_MAIDS.put(maid.m_20148_(), new RideState(player.m_20148_(), maid.m_20148_(),
                seat.m_20148_(), level, maid, maid.m_20089_(), baseStepHeight(maid), previousNoAi));
        maid.m_20124_(Pose.SWIMMING);
        disableMaidAi(maid);
        player.m_5661_(Component.m_237113_("你翻身骑上了女仆——" + "按 Shift 下车；手持蛋糕时她会朝你看的方向快走。"), true);
        return true;
    }

    /**
     * Removes the record and cached step height and discards the seat, but does not restore pose,
     * step height or AI; the death handler calls it for a maid that is dying.
     */
    private static void dropRide(UUID maidId) {
        RideState state = RIDDEN_MAIDS.remove(maidId);
        BASE_STEP_HEIGHT.remove(maidId);
        if (state == null || state.level == null) {
            return;
        }
        Entity seat = state.level.m_8791_(state.seatId);
        if (seat != null) {
            seat.m_146870_();
        }
    }

    /** 服务器 tick：维持每个已登记的骑乘；条件不再满足时还原女仆、移除座位并结束骑乘。 */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and skips all work when nothing is being ridden.
        if (event.phase != TickEvent.Phase.END || RIDDEN_MAIDS.isEmpty()) {
            return;
        }
        // Finished ids are collected and removed after the loop, because removing during a HashMap
        // entry iteration would throw ConcurrentModificationException.
        List<UUID> ended = new ArrayList<>();
        for (Map.Entry<UUID, RideState> entry : RIDDEN_MAIDS.entrySet()) {
            UUID maidId = entry.getKey();
            RideState state = entry.getValue();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(state.playerId);
            Entity seat = state.level.m_8791_(state.seatId);
            LivingEntity maid = state.maidRef == null || state.maidRef.m_213877_() ? null : state.maidRef;

            // The ride continues only if the player is online, the maid is still present and the
            // entity m_20202_ returns for the seat, the seat accepts the player by m_20363_, the
            // seat is still present and the maid passes m_6084_.
            boolean stillRiding = player != null
                    && maid != null
                    && seat instanceof RideSeat rideSeat
                    && maid == rideSeat.m_20202_()
                    && rideSeat.m_20363_(player)
                    && !rideSeat.m_213877_()
                    && maid.m_6084_();

            if (!stillRiding) {
                if (maid != null) {
                    maid.m_20124_(state.previousPose);
                    maid.m_274367_(state.stepHeight);
                    restoreMaidAi(maid, state.previousNoAi);
                }
                if (seat != null) {
                    seat.m_146870_();
                }
                ended.add(maidId);
                continue;
            }

            disableMaidAi(maid);
            maid.m_20124_(Pose.SWIMMING);
            applyRideHeading(maid, player);
            // A 20-tick effect renewed every tick, so it runs out about a second after the ride
            // ends.
            maid.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 20, RIDE_SPEED_AMPLIFIER, false, false));
            float bonusStep = EternalVow.isBound(maid) ? 2.0F : 0.0F;
            // For a base step height of 0.6 this gives 0.6 + 1.5 = 2.1, or 4.1 when
            // EternalVow.isBound is true; the end-of-ride branch restores the stored base.
            maid.m_274367_(state.stepHeight + RIDE_STEP_BONUS + bonusStep);

            // Sideways input is halved and backward input is scaled by 0.25 (zero stays zero).
            float strafe = player.f_20900_ * 0.5F;
            float forward = player.f_20902_;
            if (forward <= 0.0F) {
                forward *= 0.25F;
            }
            double motionX = 0.0D;
            double motionZ = 0.0D;
            // Because the vector is normalized, these scales only change direction: strafe 0.5 and
            // forward 1 give (0.447, 0.894) at a total of 0.30, and pure backward input still
            // moves at 0.30.
            double magnitude = Math.hypot(strafe, forward);
            if (magnitude > 1.0E-4D) {
                double yawRad = Math.toRadians(maid.m_146908_());
                double sinYaw = Math.sin(yawRad);
                double cosYaw = Math.cos(yawRad);
                double normalizedStrafe = strafe / magnitude;
                double normalizedForward = forward / magnitude;
                // Rotates the input by the maid's yaw: at yaw 0 forward input gives motionZ =
                // +0.30 and motionX = 0.
                motionX = (normalizedStrafe * cosYaw - normalizedForward * sinYaw) * RIDE_MOVE_SPEED;
                motionZ = (normalizedForward * cosYaw + normalizedStrafe * sinYaw) * RIDE_MOVE_SPEED;
            }

            // 手持蛋糕：额外朝玩家视线的水平方向加速
            if (player.m_21120_(InteractionHand.MAIN_HAND).m_150930_(Items.f_42502_)) {
                Vec3 look = player.m_20154_();
                double hLen = Math.hypot(look.f_82479_, look.f_82481_);
                if (hLen > 1.0E-4D) {
                    motionX += (look.f_82479_ / hLen) * RIDE_GLIDE_SPEED;
                    motionZ += (look.f_82481_ / hLen) * RIDE_GLIDE_SPEED;
                }
            }

            // Adds 0.08 of downward speed per tick to the current vertical speed, capped at −1.0:
            // starting from 0 that is −0.08, −0.16, … until the 13th tick, where −1.04 is clamped
            // to −1.0.
            double motionY = maid.m_20184_().f_82480_ - 0.08D;
            if (motionY < -1.0D) {
                motionY = -1.0D;
            }
            // The velocity is stored and the maid is then moved by the same vector through
            // MoverType.SELF.
            maid.m_20334_(motionX, motionY, motionZ);
            maid.m_6478_(MoverType.SELF, new Vec3(motionX, motionY, motionZ));
        }
        for (UUID id : ended) {
            RIDDEN_MAIDS.remove(id);
            BASE_STEP_HEIGHT.remove(id);
        }
    }

    /** 右键女仆骑乘：主手持马铠时尝试骑上，成功后取消事件。 */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Runs only on the server, for the main hand, for maids as MaidCompat defines them, and
        // for a ServerPlayer for whom m_20159_ is false.
        Level level = event.getLevel();
        if (level.m_5776_() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Entity target = event.getTarget();
        if (!(target instanceof LivingEntity maid) || !MaidCompat.isMaid(maid)) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20159_()) {
            return;
        }
        if (!isHorseArmor(player.m_21120_(InteractionHand.MAIN_HAND))) {
            return;
        }
        // The event is cancelled only on success, so a refused ride lets the normal interaction
        // with the maid go ahead.
        if (startRide(player, maid, (ServerLevel) level, level.m_46467_())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** 女仆死亡：清理登记与座位实体。 */
    @SubscribeEvent
    public static void onMaidDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Client-side deaths and non-maids are ignored.
        if (entity.m_9236_().m_5776_() || !MaidCompat.isMaid(entity)) {
            return;
        }
        dropRide(entity.m_20148_());
    }

    /** Server stopping: runs before the worlds are saved, so restored maids and removed seats are what gets written. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Runs the full restore before the worlds are saved. When onServerStopped fires later, the
        // map is already empty and that call does nothing.
        onServerStopped(null);
    }

    /** 服务器停止：还原女仆、移除座位实体并清空登记表。 */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Same restore as the end-of-ride branch in onServerTick, applied to every remaining
        // record; the maps are cleared only afterwards.
        for (RideState state : RIDDEN_MAIDS.values()) {
            LivingEntity maid = state.maidRef == null || state.maidRef.m_213877_() ? null : state.maidRef;
            if (maid != null) {
                maid.m_20124_(state.previousPose);
                maid.m_274367_(state.stepHeight);
                restoreMaidAi(maid, state.previousNoAi);
            }
            if (state.level != null) {
                Entity seat = state.level.m_8791_(state.seatId);
                if (seat != null) {
                    seat.m_146870_();
                }
            }
        }
        RIDDEN_MAIDS.clear();
        BASE_STEP_HEIGHT.clear();
    }
}
