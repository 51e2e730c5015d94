/*
 * Runs the server side of the jade spear's combat. Right presses either load a random spellbook
 * spell into the held stack's tag or, when sprinting twice in quick succession, arm a spell
 * counter. Left clicks cast the loaded spell, sweep on a double click, dash while sprinting, or
 * cut a running dash short with a frost burst. Each player's tick stamps and counters live in a
 * State kept in a static map keyed by UUID: click handlers write them, the player tick handler
 * counts them down and drains the queued spells, and the hurt handler reads them to cancel or
 * scale damage. The client moves the player during a dash from a SpearDashPacket. Mana cost is
 * reduced while the spear is in the main hand, on both event buses.
 */
package cn.ixvemex.touhou_little_maid_personality.jadespear;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.integration.IronSpellsBridge;
import cn.ixvemex.touhou_little_maid_personality.item.JadeSpearItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/**
 * Only the static methods marked with SubscribeEvent are registered through this annotation;
 * registerIronSpellsListener must be called separately to hook the NeoForge bus.
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpearCombat {

    /**
     * Shared by two checks: a left double click that sweeps, and a left click after a right press
     * that casts or powers a dash. Both compare with <=, so a second click exactly 10 ticks later
     * still counts.
     */
    public static final int COMBO_WINDOW_TICKS = 10;
    /** 右键二连点（触发法术反制）的窗口 */
    public static final int RIGHT_COMBO_WINDOW_TICKS = 10;
    /** 同键最小触发间隔 */
    private static final int MIN_ACTION_INTERVAL_TICKS = 4;

    /**
     * A normal dash lasts 8 ticks at 0.9 per tick, about 7.2 blocks, assuming the client applies
     * the speed each tick.
     */
    public static final int DASH_TICKS = 8;
    public static final double DASH_SPEED = 0.9;
    /** 装填法术时的突进参数：距离更远（10 格 = 8 tick × 1.25 格/tick） */
    public static final int POWERED_DASH_TICKS = 8;
    public static final double POWERED_DASH_SPEED = 1.25;
    /** 突进停止后短暂保留减伤的宽限 */
    public static final int DASH_TAIL_GRACE_TICKS = 6;

    /**
     * The sweep hits a box grown by this much on both horizontal axes and by 1.5 vertically.
     * Damage is the attack attribute times the multiplier: an attack value of 8 gives 12, or 24
     * when the owned maid is near.
     */
    public static final double SWEEP_RADIUS = 5.0D;
    public static final float SWEEP_DAMAGE_MULT = 1.5F;
    public static final float SWEEP_DAMAGE_MULT_WITCH = 3.0F;

    /**
     * Without the maid the freeze hits a box reaching radius + 0.5 (4.0) from the centre of the
     * player's block and FREEZE_HEIGHT up and down. With the maid it hits a sphere of 9 around the
     * player's bounding box centre. Damage is attack × 2 in both cases.
     */
    public static final double FREEZE_RADIUS = 3.5D;
    public static final double FREEZE_RADIUS_WITCH = 9.0D;
    public static final int FREEZE_HEIGHT = 2;
    public static final int FREEZE_TICKS = 100;
    public static final float FREEZE_DAMAGE_MULT = 2.0F;

    /**
     * Amplifier 0 is the first level of the effect. It is reapplied on every sweep hit, so
     * repeated hits renew the 100 ticks.
     */
    public static final int WEAKNESS_TICKS = 100;
    public static final int WEAKNESS_AMPLIFIER = 0;

    /** 法术反制：免疫下一次受到的伤害并对攻击者造成 15 伤害 */
    public static final int COUNTER_TICKS = 100;
    /**
     * The counter stays armed for COUNTER_TICKS player ticks, or until the first hit consumes it.
     * The reflected damage uses a source built from the player's damage sources, with the player
     * as both the direct and the causing entity.
     */
    public static final float COUNTER_DAMAGE = 15.0F;

    public static final int LONG_PRESS_TICKS = 10;

    /** 随机施放的法术书法术数量上限 */
    public static final int MAX_RANDOM_SPELLS = 3;

    /** 传给铁魔法 cast() 的 sourceSlot 值 */
    public static final String SPELLBOOK_SLOT = "spellbook";

    // ==================== 装填法术 NBT ====================

    /** 记录当前装填的法术 spellId */
    public static final String TAG_LOADED_SPELL = "JadeSpearLoadedSpell";

    /** 突进期间受到伤害的乘数 */
    public static final float DASH_DAMAGE_MULTIPLIER = 0.3F;
    /**
     * Stacks multiplicatively with the shield factor. For example, 20 damage taken during a dash,
     * under a normal shield and with no maid near, becomes 20 × 0.1 × 0.3 = 0.6.
     */
    public static final float DASH_DAMAGE_MULTIPLIER_WITCH = 0.1F;

    /** 冰冻护盾：持续期间受到的伤害乘以该系数 */
    public static final int SHOCK_SHIELD_TICKS = 20 * 1;
    /**
     * The shield comes only from a frost burst. The maid variant lasts 60 ticks with a factor of
     * 0, which scales damage to zero without cancelling the event.
     */
    public static final float SHOCK_SHIELD_MULTIPLIER = 0.1F;
    public static final int SHOCK_SHIELD_TICKS_WITCH = 20 * 3;
    public static final float SHOCK_SHIELD_MULTIPLIER_WITCH = 0.0F;

    /**
     * Used both to grow the search box and as an exact distance limit. The box alone would reach
     * diagonal corners beyond 32 blocks.
     */
    public static final double WITCH_RESONANCE_RADIUS = 32.0;

    /** 主手持长矛时魔力消耗保留的比例 */
    public static final double MANA_COST_KEEP = 0.5;

    /**
     * Resolved once when the class loads. If the registry lookup returns null, the fixed fallback
     * effect is used instead.
     */
    private static final MobEffect FREEZE_EFFECT = resolveFreezeEffect();
    /**
     * A single dust instance shared by the hit, sweep and ring particles, so all of them use the
     * same colour and scale.
     */
    private static final DustParticleOptions JADE_DUST =
            new DustParticleOptions(new Vector3f(0.240F, 0.780F, 0.440F), 1.0F);

    /**
     * Entries are created only by state(). The tick and hurt handlers use get and do nothing for
     * players who have never used the spear. Entries are removed on logout and respawn, which
     * keeps stale tick stamps from a previous life out of the comparisons.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * A null result from the lookup falls back to a fixed effect, so FREEZE_EFFECT is not null
     * unless that fallback is.
     */
    private static MobEffect resolveFreezeEffect() {
        MobEffect effect = BuiltInRegistries.f_256974_.m_7745_(ResourceLocation.fromNamespaceAndPath("minecraft", "freezing"));
        return effect != null ? effect : MobEffects.f_19597_;
    }

    private SpearCombat() {
    }

    /**
     * Creates a fresh State with every stamp at -1000, so the first click of a session cannot fall
     * inside any window.
     */
    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), id -> new State());
    }

    /** 玩家 32 格内是否有属于自己的犹格多特莉（50 号人格女仆） */
    private static boolean witchMaidNear(ServerPlayer player) {
        // Counts only maids owned by this player that have personality 50 and lie within 32 blocks
        // by true distance. Runs a world query on every sweep, every frost burst, and every hurt
        // event taken during a dash or its grace period.
        return !player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(WITCH_RESONANCE_RADIUS),
                entity -> TouhouLittleMaidPersonality.isMaid(entity)
                        && player.m_20148_().equals(PersonalityLogic.ownerUuid(entity))
                        && PersonalityLogic.hasPersonality(entity, 50)
                        && entity.m_20270_(player) <= WITCH_RESONANCE_RADIUS)
                .isEmpty();
    }

    // ==================== 右键 ====================

    /** 右键：冲刺中双击激活法术反制；否则随机装填一个法术 */
    public static void onRightPress(ServerPlayer player, ItemStack stack) {
        State state = state(player);
        // The player's tick counter serves as the clock for every window. It restarts after
        // respawn, which is why the state is dropped then.
        int now = player.f_19797_;
        // 闸门：同键最小间隔，过滤连点器
        if (now - state.lastRightGateTick < MIN_ACTION_INTERVAL_TICKS) {
            // A press ignored here does not update the gate stamp. With presses at ticks 100, 102
            // and 104, only 100 and 104 pass.
            return;
        }
        state.lastRightGateTick = now;
        // 冲刺中右键二连点 → 激活法术反制
        boolean isSprinting = player.m_20142_();
        // Both this press and the previous one must be made while sprinting. A non-sprinting first
        // press followed by a sprinting one within 10 ticks only loads a spell.
        boolean fastCombo = isSprinting
                && state.lastRightSprint
                && now - state.lastRightTick <= RIGHT_COMBO_WINDOW_TICKS;
        if (fastCombo) {
            state.lastRightTick = -1000;   // 三连点不重复触发
            // The counter path skips loadRandomSpell, so any spell already in the spear stays
            // loaded.
            activateCounter(player);
            return;
        }
        // 记录上一拍，供下一拍双击判定
        state.lastRightTick = now;
        state.lastRightSprint = isSprinting;
        // 单击：随机装填一个法术
        loadRandomSpell(player, stack);
    }

    /** 随机装填一个法术：只从法术书装填，已在冷却中的法术不会被装填 */
    private static void loadRandomSpell(ServerPlayer player, ItemStack stack) {
        if (!IronSpellsBridge.available()) {
            // Each failure case reports through a status message and leaves the previously loaded
            // spell untouched.
            player.m_5661_(Component.m_237113_("未检测到铁魔法，无法装填法术"), true);
            return;
        }
        List<Object> bookSpells = IronSpellsBridge.distinctBookSpellSlots(player);
        if (bookSpells.isEmpty()) {
            player.m_5661_(Component.m_237113_("没有可装填对象"), true);
            return;
        }
        List<Object> available = new ArrayList<>();
        for (Object slot : bookSpells) {
            if (!IronSpellsBridge.isSpellOnCooldown(player, slot)) {
                available.add(slot);
            }
        }
        if (available.isEmpty()) {
            player.m_5661_(Component.m_237113_("法术书里的法术都在冷却中，稍后再试"), true);
            return;
        }
        // Picks uniformly among the spells that are off cooldown. Cooldown is checked only at this
        // moment.
        Object chosen = available.get(ThreadLocalRandom.current().nextInt(available.size()));
        String spellId = IronSpellsBridge.spellIdOf(chosen);
        if (spellId == null) {
            player.m_5661_(Component.m_237113_("没有可装填对象"), true);
            return;
        }
        // Overwrites whatever spell was loaded before. Only the spell id is stored; the slot is
        // looked up again when casting.
        stack.m_41784_().m_128359_(TAG_LOADED_SPELL, spellId);
        player.m_5661_(Component.m_237113_("装填法术：").m_7220_(IronSpellsBridge.nameComponent(spellId)), true);
        burstParticles(player, ParticleTypes.f_123809_, 40, 0.4D, 0.02D);
    }

    /** 把最多 3 个不在冷却中的法术书法术随机排队，逐 tick 施放 */
    public static void queueRandomBookSpells(ServerPlayer player) {
        if (!IronSpellsBridge.available()) {
            player.m_5661_(Component.m_237113_("未检测到铁魔法，无法施放"), true);
            return;
        }
        List<Object> bookSpells = IronSpellsBridge.distinctBookSpellSlots(player);
        if (bookSpells.isEmpty()) {
            player.m_5661_(Component.m_237113_("没有可装填对象"), true);
            return;
        }
        List<Object> available = new ArrayList<>();
        for (Object slot : bookSpells) {
            if (!IronSpellsBridge.isSpellOnCooldown(player, slot)) {
                available.add(slot);
            }
        }
        if (available.isEmpty()) {
            player.m_5661_(Component.m_237113_("法术书里的法术都在冷却中，稍后再试"), true);
            return;
        }
        // Shuffles and keeps at most three. With 5 spells available, 3 are queued; with 2, both
        // are. Any earlier pending queue is replaced. onPlayerTick casts the queue one spell at a
        // time.
        Collections.shuffle(available, ThreadLocalRandom.current());
        State state = state(player);
        state.pendingSpells.clear();
        state.pendingSpells.addAll(available.subList(0, Math.min(MAX_RANDOM_SPELLS, available.size())));
    }

    /** 激活法术反制：下次受到的攻击被完全免疫并反弹 {@link #COUNTER_DAMAGE} 伤害（100 状态刻） */
    private static void activateCounter(ServerPlayer player) {
        // Arming again while already armed just resets the window to a full 100 ticks; charges do
        // not stack.
        state(player).counterTicks = COUNTER_TICKS;
        player.m_5661_(Component.m_237113_("法术反制就绪！"), true);
        burstParticles(player, ParticleTypes.f_123810_, 45, 0.6D, 0.05D);
    }

    /** 读取当前装填的法术 spellId（无装填返回 null） */
    public static String loadedSpell(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_LOADED_SPELL)) {
            return null;
        }
        String id = tag.m_128461_(TAG_LOADED_SPELL);
        // An empty stored id is treated the same as having no spell loaded.
        return id.isEmpty() ? null : id;
    }

    /** 施放长矛内的法术：带 sourceSlot="spellbook" 调 cast()，成功后清除装填标记 */
    private static void castLoadedSpell(ServerPlayer player, ItemStack stack) {
        String spellId = loadedSpell(stack);
        if (spellId == null) {
            player.m_5661_(Component.m_237113_("长矛内没有记录的法术"), true);
            return;
        }
        // The slot is looked up again by id, because the book may have changed since loading. A
        // missing slot skips the cast.
        Object slot = IronSpellsBridge.findBookSpellSlot(player, spellId);
        boolean cast = slot != null && IronSpellsBridge.cast(player, slot, player.m_9236_(), SPELLBOOK_SLOT);
        // The tag is cleared only after a successful cast, so a failed cast leaves the spell
        // loaded for another try.
        if (cast) {
            stack.m_41784_().m_128473_(TAG_LOADED_SPELL);
        }
        // Picks one of three messages: the cast succeeded, the spell is no longer in the book, or
        // the cast failed.
        player.m_5661_(Component.m_237113_(cast ? "施放：" : slot == null ? "该法术已不在法术书中：" : "施法失败：")
                .m_7220_(IronSpellsBridge.nameComponent(spellId)), true);
    }

    // ==================== 左键 ====================

    /** 左键：突进中取消突进并释放冰霜；冲刺时突进；否则施放装填法术或二连点横扫 */
    public static void onLeftClick(ServerPlayer player) {
        State state = state(player);
        int now = player.f_19797_;
        // 闸门：同键最小间隔，过滤连点器
        if (now - state.lastClickGateTick < MIN_ACTION_INTERVAL_TICKS) {
            return;
        }
        state.lastClickGateTick = now;
        ItemStack spear = player.m_21205_();
        // Computed once, before any branch. It depends on the most recent right press that passed
        // its gate.
        boolean activeWindow = now - state.lastRightTick <= COMBO_WINDOW_TICKS;
        // 突进中 → 取消突进 + 冰霜领域（无论冲刺与否）
        if (state.dashTicks > 0 || state.postDashGrace > 0) {
            state.dashTicks = 0;
            state.postDashGrace = 0;
            TouhouLittleMaidPersonality.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SpearDashPacket(0, 0, 0, 0));
            player.m_20256_(Vec3.f_82478_);
            freezeBurst(player);
            state.lastClickTick = -1000;   // 三连点不触发二连点
            return;
        }
        // 非冲刺
        if (!player.m_20142_()) {
            // 装填了法术：右键后窗口内左键 → 施放长矛内的法术
            if (activeWindow && loadedSpell(spear) != null) {
                state.lastRightTick = -1000;
                state.lastClickTick = -1000;
                castLoadedSpell(player, spear);
                return;
            }
            // 裸攻击：二连点 → 横扫
            if (now - state.lastClickTick <= COMBO_WINDOW_TICKS) {
                sweep(player);
                state.lastClickTick = -1000;
                return;
            }
            state.lastClickTick = now;
            return;
        }
        // 冲刺 → 朝视线方向突进；刚在冲刺中右键且有装填法术时，改用更远的突进并施放法术
        boolean powered = activeWindow && state.lastRightSprint && loadedSpell(spear) != null;
        // Either way, the dash lasts 8 ticks. Only the speed differs: 0.9 per tick gives about 7.2
        // blocks, 1.25 per tick gives about 10.
        int dashTicks = powered ? POWERED_DASH_TICKS : DASH_TICKS;
        double dashSpeed = powered ? POWERED_DASH_SPEED : DASH_SPEED;
        startDash(player, state, dashTicks, dashSpeed);
        state.lastClickTick = -1000;   // 不计入左键二连点
        if (!powered) {
            return;
        }
        // Cleared only on the powered path, so a normal dash leaves the right-press window open.
        state.lastRightTick = -1000;
        castLoadedSpell(player, spear);
    }

    /** 朝视线的水平方向开始突进，并把方向和速度同步给客户端 */
    private static void startDash(ServerPlayer player, State state, int dashTicks, double dashSpeed) {
        Vec3 look = player.m_20154_();
        // Uses only the horizontal part of the look vector, normalised, so looking down does not
        // slow the dash.
        double horizontal = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
        if (horizontal > 1.0E-4D) {
            state.dashDirX = look.f_82479_ / horizontal;
            state.dashDirZ = look.f_82481_ / horizontal;
        } else {
            // Fallback for looking almost straight up or down. A yaw of 90 gives the direction
            // (-1, 0), and a yaw of 0 gives (0, 1).
            double yaw = player.m_146908_() * Math.PI / 180.0;
            state.dashDirX = -Math.sin(yaw);
            state.dashDirZ = Math.cos(yaw);
        }
        state.dashTicks = dashTicks;
        state.dashSpeed = dashSpeed;
        // Clears any grace left over from an earlier dash, so the reduction window starts fresh
        // with this dash.
        state.postDashGrace = 0;
        TouhouLittleMaidPersonality.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SpearDashPacket(state.dashDirX, state.dashDirZ, dashSpeed, dashTicks));
    }

    // ==================== 伤害与效果 ====================

    /** 给命中实体赋予虚弱 */
    public static void applyWeakness(LivingEntity entity) {
        // The arguments are duration, amplifier, ambient = false and visible = true. Called for
        // every sweep target.
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, WEAKNESS_TICKS, WEAKNESS_AMPLIFIER, false, true));
    }

    /** 命中粒子效果，不修改目标移动 */
    public static void onNormalHit(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The width is clamped to at least 0.5 so that thin entities still get a visible spread.
        // The main bursts are centred at mid-height.
        double width = Math.max(entity.m_20205_(), 0.5D);
        double height = entity.m_20206_();
        double x = entity.m_20185_();
        double y = entity.m_20186_() + height * 0.5D;
        double z = entity.m_20189_();
        level.m_8767_(JADE_DUST, x, y, z, 16, width * 0.45D, height * 0.35D, width * 0.45D, 0.02D);
        level.m_8767_(ParticleTypes.f_123810_, x, y, z, 7, width * 0.4D, height * 0.3D, width * 0.4D, 0.0D);
        level.m_8767_(ParticleTypes.f_123746_, x, entity.m_20186_() + height * 0.25D, z,
                6, width * 0.3D, height * 0.15D, width * 0.3D, 0.03D);
    }

    /** 左键横扫：周围水平半径 {@link #SWEEP_RADIUS} 内全范围命中（额外叠加虚弱） */
    private static void sweep(ServerPlayer player) {
        boolean witch = witchMaidNear(player);
        float mult = witch ? SWEEP_DAMAGE_MULT_WITCH : SWEEP_DAMAGE_MULT;
        // Read at the moment of the sweep, so attack modifiers active at that time apply.
        float damage = (float) player.m_21133_(Attributes.f_22281_) * mult;
        // The hit test uses this box, not the ring drawn below, so targets near the box corners,
        // up to about 7.07 blocks away horizontally, are also hit.
        AABB area = player.m_20191_().m_82377_(SWEEP_RADIUS, 1.5D, SWEEP_RADIUS);
        for (LivingEntity entity : player.m_9236_().m_6443_(LivingEntity.class, area,
                target -> canHit(player, target))) {
            // Each target in the box that passes canHit takes the damage, gets weakness, and gets
            // the hit particles, in that order.
            entity.m_6469_(player.m_269291_().m_269075_(player), damage);
            applyWeakness(entity);
            onNormalHit(entity);
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            double x = player.m_20185_();
            double y = player.m_20186_() + 1.0D;
            double z = player.m_20189_();
            // 56 points spaced evenly around a circle of radius 5, drawn at two heights 0.7 below
            // and 0.7 above the centre height.
            int ringPoints = 56;
            for (int i = 0; i < ringPoints; i++) {
                double angle = Math.PI * 2.0D * i / ringPoints;
                double px = x + Math.cos(angle) * SWEEP_RADIUS;
                double pz = z + Math.sin(angle) * SWEEP_RADIUS;
                level.m_8767_(JADE_DUST, px, y - 0.7D, pz, 1, 0.04D, 0.05D, 0.04D, 0.0D);
                level.m_8767_(JADE_DUST, px, y + 0.7D, pz, 1, 0.04D, 0.05D, 0.04D, 0.0D);
            }

            level.m_8767_(JADE_DUST, x, y, z, 220,
                    SWEEP_RADIUS * 0.92D, 0.80D, SWEEP_RADIUS * 0.92D, 0.015D);
            level.m_8767_(ParticleTypes.f_123810_, x, y, z, 40,
                    SWEEP_RADIUS * 0.90D, 0.70D, SWEEP_RADIUS * 0.90D, 0.0D);
        }
    }

    /** 对周围 {@link #FREEZE_RADIUS} 水平半径、±{@link #FREEZE_HEIGHT} 格范围内的生物施加冰冻+魔法伤害+击退；犹格多特莉在附近时改为以自身为中心、{@link #FREEZE_RADIUS_WITCH} 球形范围 */
    private static void freezeBurst(ServerPlayer player) {
        boolean witch = witchMaidNear(player);
        // 刷新冰霜护盾（已有则不刷新）
        State freezeState = state(player);
        // An active shield is not extended or upgraded. A burst made while a normal shield is
        // running keeps the normal factor even if the maid is now near.
        if (freezeState.shieldTicks <= 0) {
            freezeState.shieldTicks = witch ? SHOCK_SHIELD_TICKS_WITCH : SHOCK_SHIELD_TICKS;
            freezeState.shieldWitch = witch;
        }
        float damage = (float) player.m_21133_(Attributes.f_22281_) * FREEZE_DAMAGE_MULT;
        double radius = witch ? FREEZE_RADIUS_WITCH : FREEZE_RADIUS;
        // 伤害范围：普通为水平方框 × 高度，犹格多特莉在附近时为球形范围
        List<LivingEntity> targets;
        if (witch) {
            // The sphere test compares squared distances between bounding box centres, using the
            // axis-aligned box only as a coarse filter.
            Vec3 center = player.m_20191_().m_82399_();
            AABB area = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                    center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
            double maxDist = radius * radius;
            targets = player.m_9236_().m_6443_(LivingEntity.class, area,
                    target -> canHit(player, target) && target.m_20191_().m_82399_().m_82557_(center) <= maxDist);
        } else {
            // The normal area is centred on the middle of the player's block, not on the exact
            // position. It is 8 blocks wide in total (radius 3.5 + 0.5 on each side) and ±2 blocks
            // high.
            Vec3 center = Vec3.m_82512_(player.m_20183_());
            AABB area = new AABB(center.f_82479_ - radius - 0.5D, center.f_82480_ - FREEZE_HEIGHT, center.f_82481_ - radius - 0.5D,
                    center.f_82479_ + radius + 0.5D, center.f_82480_ + FREEZE_HEIGHT, center.f_82481_ + radius + 0.5D);
            targets = player.m_9236_().m_6443_(LivingEntity.class, area,
                    target -> canHit(player, target));
        }
        // The same kind of source as the counter's reflected damage, attributed to the player.
        DamageSource source = new DamageSource(player.m_269291_().m_269425_().m_269150_(), player, player);
        for (LivingEntity target : targets) {
            // The effect is applied before the damage, so every target is frozen whether or not
            // the damage lands.
            target.m_7292_(new MobEffectInstance(FREEZE_EFFECT, FREEZE_TICKS, 0, false, true));
            target.m_6469_(source, damage);
            double dx = target.m_20185_() - player.m_20185_();
            double dz = target.m_20189_() - player.m_20189_();
            double len = Math.sqrt(dx * dx + dz * dz);
            // A target standing exactly on the player would divide by zero, so it is pushed along
            // +z instead.
            if (len < 1.0E-4D) {
                dx = 0.0D;
                dz = 1.0D;
                len = 1.0D;
            }
            // 击飞
            target.m_5997_(dx / len * 1.1D, 0.42D, dz / len * 1.1D);
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            double x = player.m_20185_();
            double y = player.m_20186_();
            double z = player.m_20189_();

            int ringPoints = 48;
            for (int i = 0; i < ringPoints; i++) {
                double angle = Math.PI * 2.0D * i / ringPoints;
                // Drawn at the edge of the hit area: 4.0 for the normal box's half-width, 9 for
                // the maid sphere.
                double ringRadius = witch ? radius : (radius + 0.5D);
                double px = x + Math.cos(angle) * ringRadius;
                double pz = z + Math.sin(angle) * ringRadius;
                level.m_8767_(ParticleTypes.f_175821_, px, y + 0.10D, pz, 2, 0.10D, 0.10D, 0.10D, 0.0D);
                level.m_8767_(ParticleTypes.f_123754_, px, y + 0.40D, pz, 2, 0.10D, 0.20D, 0.10D, 0.01D);
                level.m_8767_(ParticleTypes.f_123810_, px, y + 0.70D, pz, 1, 0.05D, 0.10D, 0.05D, 0.0D);
            }

            burstParticles(player, ParticleTypes.f_175821_, 120, radius * 0.9D, 0.08D);
            burstParticles(player, ParticleTypes.f_123754_, 90, radius * 0.85D, 0.05D);
            burstParticles(player, ParticleTypes.f_123796_, 35, radius * 0.8D, 0.06D);
            level.m_8767_(ParticleTypes.f_123796_, x, y + 1.4D, z, 14, 0.5D, 0.15D, 0.5D, 0.22D);

            // Particles for each target, centred at mid-height with the same minimum width of 0.5
            // as onNormalHit.
            for (LivingEntity target : targets) {
                level.m_8767_(ParticleTypes.f_123754_, target.m_20185_(),
                        target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(), 12,
                        Math.max(target.m_20205_(), 0.5D) * 0.4D,
                        target.m_20206_() * 0.3D,
                        Math.max(target.m_20205_(), 0.5D) * 0.4D,
                        0.02D);
            }
        }
    }

    private static <T extends ParticleOptions> void burstParticles(
            ServerPlayer player, T particle, int count, double spread, double speed) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Centred one block above the player's feet. The horizontal spread is set by the caller;
        // the vertical spread is fixed at 0.6.
        level.m_8767_(particle, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                count, spread, 0.6D, spread, speed);
    }

    private static void dashTrail(ServerPlayer player, State state) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Places the trail 0.55 blocks behind the player along the stored dash direction.
        double x = player.m_20185_() - state.dashDirX * 0.55D;
        double z = player.m_20189_() - state.dashDirZ * 0.55D;
        level.m_8767_(ParticleTypes.f_123796_, x, player.m_20186_() + 0.45D, z, 2, 0.12D, 0.20D, 0.12D, 0.01D);
        level.m_8767_(ParticleTypes.f_123810_, x, player.m_20186_() + 1.0D, z, 2, 0.15D, 0.30D, 0.15D, 0.0D);
    }

    private static boolean canHit(ServerPlayer player, LivingEntity target) {
        // Excludes the player, dead entities, every Player, allies, maids, and ownable entities
        // that have an owner. Unowned ownable entities stay hittable.
        return target != player && target.m_6084_()
                && !(target instanceof Player)
                && !player.m_7307_(target)
                && !TouhouLittleMaidPersonality.isMaid(target)
                && !(target instanceof OwnableEntity ownable && ownable.m_21805_() != null);
    }

    // ==================== 免疫 ====================

    /** 受伤处理：法术反制、冰冻护盾与突进期间（含宽限期）的减伤 */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Uses get, not state(), so damage never creates state for players who have not used the
        // spear.
        State state = STATES.get(player.m_20148_());
        if (state == null) {
            return;
        }
        // 法术反制：消耗一层，完全免疫本次伤害并反弹固定伤害给攻击者
        if (state.counterTicks > 0) {
            state.counterTicks = 0;
            event.setCanceled(true);
            event.setAmount(0.0F);
            player.m_5661_(Component.m_237113_("法术反制成功！"), true);
            burstParticles(player, ParticleTypes.f_123810_, 60, 1.0D, 0.10D);
            // Reflection needs a living causing entity other than the player. Environmental damage
            // is absorbed with nothing reflected.
            if (event.getSource().m_7639_() instanceof LivingEntity attacker && attacker != player) {
                attacker.m_6469_(new DamageSource(player.m_269291_().m_269425_().m_269150_(), player, player),
                        COUNTER_DAMAGE);
            }
            return;
        }
        // 护盾乘区 + 突进减伤乘区
        float mult = 1.0F;
        if (state.shieldTicks > 0) {
            mult *= state.shieldWitch ? SHOCK_SHIELD_MULTIPLIER_WITCH : SHOCK_SHIELD_MULTIPLIER;
        }
        if (state.dashTicks > 0 || state.postDashGrace > 0) {
            mult *= witchMaidNear(player) ? DASH_DAMAGE_MULTIPLIER_WITCH : DASH_DAMAGE_MULTIPLIER;
        }
        // The amount is written only when some reduction applies.
        if (mult < 1.0F) {
            event.setAmount(event.getAmount() * mult);
        }
    }

    // ==================== 每刻推进 ====================

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, and only on the server.
        if (event.phase != TickEvent.Phase.END || event.side.isClient()
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        State state = STATES.get(player.m_20148_());
        if (state == null) {
            return;
        }
        // 推进突进：期间免摔伤并留下轨迹；结束后进入宽限期
        if (state.dashTicks > 0) {
            state.dashTicks--;

            // Zeroing this field on every dash tick is what the comment above ties to avoiding
            // fall damage. It is not zeroed during the grace period.
            player.f_19789_ = 0.0F;

            dashTrail(player, state);

            // With 8 dash ticks and 6 grace ticks, damage is reduced for about 14 ticks after the
            // dash starts, unless a left click ends it sooner.
            if (state.dashTicks == 0) {
                state.postDashGrace = DASH_TAIL_GRACE_TICKS;
            }
        } else if (state.postDashGrace > 0) {
            state.postDashGrace--;
        }
        // 倒计时：法术反制 / 冰冻护盾
        if (state.counterTicks > 0) {
            state.counterTicks--;
        }
        if (state.shieldTicks > 0) {
            state.shieldTicks--;
        }
        // 排队的法术在未施法时逐个施放；施放失败就清空队列
        if (!state.pendingSpells.isEmpty() && !IronSpellsBridge.isCasting(player)) {
            if (!IronSpellsBridge.cast(player, state.pendingSpells.remove(0), player.m_9236_(), SPELLBOOK_SLOT)) {
                state.pendingSpells.clear();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the dash, counter, shield and queued spells along with the stamps.
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawned player starts counting ticks from zero again, so the stored ticks are
        // dropped along with the rest of the state.
        STATES.remove(event.getEntity().m_20148_());
    }

    /** 主手持长矛时魔力消耗减半 */
    @SubscribeEvent
    public static void onPlayerEvent(PlayerEvent event) {
        // The Forge-bus path. The event is recognised through the bridge, and client-side events
        // are ignored.
        if (!IronSpellsBridge.available() || !IronSpellsBridge.isChangeManaEvent(event)) {
            return;
        }
        Player player = event.getEntity();
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        // Only the main-hand item counts; a spear in the off hand gives no discount.
        if (!(player.m_21205_().m_41720_() instanceof JadeSpearItem)) {
            return;
        }
        // Passes a keep ratio of 0.5 to the bridge, which changes the amount taken from the event.
        IronSpellsBridge.discountManaDecrease(event, MANA_COST_KEEP);
    }

    /**
     * Iron's Spellbooks on NeoForge posts its mana change on the NeoForge game bus, which the Forge
     * handler above does not hear, so the same halving is listened for there too. The event class
     * is only known by name; without that mod nothing is registered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void registerIronSpellsListener() {
        if (!IronSpellsBridge.available()) {
            return;
        }
        Class eventClass;
        try {
            eventClass = Class.forName("io.redspace.ironsspellbooks.api.events.ChangeManaEvent");
        } catch (ClassNotFoundException e) {
            return;
        }
        // This check makes the raw cast to a Consumer of NeoForge PlayerEvent below hold for the
        // looked-up class; otherwise nothing is registered.
        if (!net.neoforged.neoforge.event.entity.player.PlayerEvent.class.isAssignableFrom(eventClass)) {
            return;
        }
        // Listens at normal priority and does not receive cancelled events. Calling this twice
        // would register the listener twice.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, eventClass,
                (Consumer<net.neoforged.neoforge.event.entity.player.PlayerEvent>) event -> {
                    Player player = event.getEntity();
                    // The same server-side and main-hand checks as onPlayerEvent.
                    if (player != null && !player.level().isClientSide()
                            && player.getMainHandItem().getItem() instanceof JadeSpearItem) {
                        IronSpellsBridge.discountManaDecrease(event, MANA_COST_KEEP);
                    }
                });
    }

    /**
     * Mutable per-player state, created by state() and read by the tick and hurt handlers. Stamps
     * start at -1000 so that, at tick 0, 0 - (-1000) = 1000 lies outside every 4- and 10-tick
     * window.
     */
    private static final class State {
        int lastClickTick = -1000;
        int lastRightTick = -1000;
        int lastClickGateTick = -1000;
        int lastRightGateTick = -1000;
        boolean lastRightSprint = false;
        int dashTicks = 0;
        int postDashGrace = 0;
        /**
         * Holds the speed of the current dash, as set by startDash and sent to the client.
         */
        double dashSpeed = DASH_SPEED;
        double dashDirX = 0.0;
        double dashDirZ = 0.0;
        /** 法术反制剩余状态刻（>0 激活） */
        int counterTicks = 0;
        /** 冰冻护盾剩余状态刻 */
        int shieldTicks = 0;
        /** 本次护盾是否由犹格多特莉激活（影响乘数） */
        boolean shieldWitch = false;
        /** 待施放的法术队列，每 tick 最多施放一个 */
        final List<Object> pendingSpells = new ArrayList<>();
    }
}
