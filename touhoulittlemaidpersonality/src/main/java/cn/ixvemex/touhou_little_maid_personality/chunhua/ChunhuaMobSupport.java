/*
 * Handles petal shots from non-player shooters that hold the fan, on the server only. When a
 * non-petal arrow joins the level from such a shooter, it is cancelled and replaced by a petal
 * volley from ChunhuaFanItem's shared type sequence. When a petal arrow flagged justFired and not
 * volleyExtra joins from a multi-petal non-player shooter, it gains companion arrows rotated
 * around its velocity. Every arrow spawned here is marked volleyExtra, so its own join event
 * returns without spawning more.
 */
package cn.ixvemex.touhou_little_maid_personality.chunhua;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 非玩家单位持花扇时的发射支援：
 *
 * <ul>
 *   <li>原版箭在 {@link EntityJoinLevelEvent} 里被取消、换成花弹齐射（继承原箭的冲击/火矢与花扇附魔）；</li>
 *   <li>多弹单位射出的花弹（{@link ChunhuaArrowEntity#justFired}）在同一处额外补扇叶。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChunhuaMobSupport {

    /** 扇叶夹角（度），与 {@link ChunhuaFanItem} 一致。 */
    private static final float MOB_FAN_YAW_STEP = 12.0F;

    /** 多重射击时三层的俯仰偏移（度），与 {@link ChunhuaFanItem} 一致。 */
    private static final float[] MOB_BURST_PITCH_OFFSETS = {-8.0F, 0.0F, 8.0F};

    private ChunhuaMobSupport() {
    }

    /** 非玩家单位持花扇：替换原版箭为花弹齐射；多弹单位的花弹：发射时补扇叶。 */
    @SubscribeEvent
    public static void onProjectileJoin(EntityJoinLevelEvent event) {
        Level level = event.getLevel();
        // Client worlds are skipped, so the replacement and the companions are decided once, on
        // the server.
        if (level.f_46443_) {
            return;
        }
        // Petal arrows never reach the replacement branch. Only a fresh primary from a multi-petal
        // non-player shooter gets companions, and the spawned arrows are flagged, which stops any
        // recursion.
        if (event.getEntity() instanceof ChunhuaArrowEntity arrow) {
            if (arrow.justFired && !arrow.volleyExtra
                    && arrow.m_19749_() instanceof LivingEntity shooter
                    && !(shooter instanceof Player)
                    && ChunhuaFanItem.volleySizeOf(shooter) > 1) {
                spawnFanCompanions(level, arrow, shooter);
            }
            return;
        }
        if (!(event.getEntity() instanceof AbstractArrow arrow)) {
            return;
        }
        // 从存档加载的箭不替换。
        if (event.loadedFromDisk()) {
            // Arrows loaded from a save are left alone, so reloading a world does not turn stored
            // arrows into petals.
            return;
        }
        // Player arrows are excluded here, because player shots go through ChunhuaFanItem instead.
        if (!(arrow.m_19749_() instanceof LivingEntity shooter) || shooter instanceof Player) {
            return;
        }
        if (!holdingChunhuaFan(shooter)) {
            return;
        }
        // Cancelling first means the original arrow never enters the world, and only the volley
        // below does.
        event.setCanceled(true);
        replaceWithPetalVolley(level, arrow, shooter);
    }

    /** 花弹发射时：沿实际射向补齐扇形（三个偏航 × 多重射击层数，跳过本体所在位置）。 */
    private static void spawnFanCompanions(Level level, ChunhuaArrowEntity arrow, LivingEntity shooter) {
        Vec3 vel = arrow.m_20184_();
        // A near-zero velocity has no direction to rotate around, so no companions are spawned.
        if (vel.m_82556_() < 1.0E-6) {
            return;
        }
        // The companions are 3 yaws times 1 or 3 pitch layers, minus the primary's own slot. That
        // gives 2 companions, or 8 with multishot.
        for (float pitchOffset : layersOf(multishotOn(heldFan(shooter)))) {
            for (float yawOffset : new float[]{-MOB_FAN_YAW_STEP, 0.0F, MOB_FAN_YAW_STEP}) {
                if (yawOffset == 0.0F && pitchOffset == 0.0F) {
                    continue; // 原位花弹即本体，已发射
                }
                // Companions keep the primary's type, position, damage and knockback values and
                // its burning, so they differ from it only in direction.
                ChunhuaArrowEntity companion = arrow.getArrowType().create(level, shooter);
                companion.m_6034_(arrow.m_20185_(), arrow.m_20186_(), arrow.m_20189_());
                companion.m_20256_(fanVector(vel, yawOffset, pitchOffset));
                companion.m_36781_(arrow.m_36789_());
                companion.m_36735_(arrow.m_150123_());
                if (arrow.m_6060_()) {
                    companion.m_20254_(100);
                }
                // 标记为齐射弹片，避免再次补扇叶
                companion.volleyExtra = true;
                level.m_7967_(companion);
            }
        }
    }

    /**
     * 把原版箭换成一轮花弹：花弹数由 {@link ChunhuaFanItem#volleySizeOf} 决定，花样取全局序列，
     * 每支伤害按该花样的 {@link ChunhuaArrowType#baseDamage} 与力量附魔计算（不继承原箭伤害），
     * 冲击取花扇与原箭中较高者，火矢任一即生效；多重射击时每支再分三层。
     */
    private static void replaceWithPetalVolley(Level level, AbstractArrow replaced, LivingEntity shooter) {
        ItemStack fan = heldFan(shooter);
        Vec3 vel = replaced.m_20184_();
        boolean multishot = multishotOn(fan);
        int powerLvl = EnchantmentHelper.m_44843_(Enchantments.f_44988_, fan);
        int punchLvl = Math.max(EnchantmentHelper.m_44843_(Enchantments.f_44989_, fan), replaced.m_150123_());
        boolean flame = replaced.m_6060_() || EnchantmentHelper.m_44843_(Enchantments.f_44990_, fan) > 0;
        ChunhuaArrowType[] values = ChunhuaArrowType.values();
        int volleySize = ChunhuaFanItem.volleySizeOf(shooter);
        // The window is taken once per replaced arrow. A nature maid uses three consecutive types,
        // and each repeats across the pitch layers.
        int start = ChunhuaFanItem.takeVolleyWindow(volleySize);
        for (int i = 0; i < volleySize; i++) {
            ChunhuaArrowType type = values[(start + i) % values.length];
            // The yaw offsets are −12, 0 and +12 for three petals, and 0 for a single petal.
            float yawOffset = volleySize > 1 ? (i - (volleySize - 1) / 2.0F) * MOB_FAN_YAW_STEP : 0.0F;
            double damage = type.baseDamage / 6.0;
            if (powerLvl > 0) {
                damage += (powerLvl * 0.5 + 0.5) / 2.0;
            }
            for (float pitchOffset : layersOf(multishot)) {
                ChunhuaArrowEntity arrow = type.create(level, shooter);
                arrow.m_6034_(replaced.m_20185_(), replaced.m_20186_(), replaced.m_20189_());
                // Direction and speed come from the cancelled arrow's velocity, rotated by the
                // offsets.
                arrow.m_20256_(fanVector(vel, yawOffset, pitchOffset));
                arrow.m_36781_(damage);
                // The level found above is set even when it is 0.
                arrow.m_36735_(punchLvl);
                if (flame) {
                    arrow.m_20254_(100);
                }
                arrow.volleyExtra = true; // 齐射弹片不再补扇叶
                level.m_7967_(arrow);
            }
        }
    }

    /** 多重射击时分三层，否则单层居中。 */
    private static float[] layersOf(boolean multishot) {
        // Without multishot this returns a fresh single-element array, so the loops run once at
        // pitch 0.
        return multishot ? MOB_BURST_PITCH_OFFSETS : new float[]{0.0F};
    }

    /** 花扇带多重射击附魔。 */
    private static boolean multishotOn(ItemStack fan) {
        // The empty-stack check comes first, so a missing fan counts as no multishot.
        return !fan.m_41619_() && EnchantmentHelper.m_44843_(Enchantments.f_44959_, fan) > 0;
    }

    static boolean holdingChunhuaFan(LivingEntity entity) {
        // Any stack matching the registered fan item counts, based on the predicate passed to
        // m_21093_.
        if (entity.m_21093_(stack -> stack.m_150930_(TouhouLittleMaidPersonality.CHUNHUA_FAN.get()))) {
            return true;
        }
        return false;
    }

    static ItemStack heldFan(LivingEntity entity) {
        // The main hand is preferred, so a fan in the off hand is used only when the main hand
        // holds none.
        ItemStack main = entity.m_21205_();
        if (main.m_150930_(TouhouLittleMaidPersonality.CHUNHUA_FAN.get())) {
            return main;
        }
        ItemStack off = entity.m_21206_();
        if (off.m_150930_(TouhouLittleMaidPersonality.CHUNHUA_FAN.get())) {
            return off;
        }
        // Callers get this stack when neither hand holds the fan.
        return ItemStack.f_41583_;
    }

    /** 速度向量按水平面偏航与俯仰偏移旋转，保持原速度。 */
    private static Vec3 fanVector(Vec3 v, float yawOffsetDeg, float pitchOffsetDeg) {
        // The length is kept and reapplied at the end, so a rotated arrow flies exactly as fast as
        // the one it copies.
        double speed = v.m_82553_();
        if (speed < 1.0E-6) {
            return v;
        }
        double horizontal = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        // Angles are measured in the x–z plane with atan2(z, x). For example, v = (0, 0, 1) has
        // yaw 90°, and a +12 offset gives 102°, so the result is (cos 102°, 0, sin 102°).
        double yaw = Math.atan2(v.f_82481_, v.f_82479_) + Math.toRadians(yawOffsetDeg);
        double pitch = Math.atan2(v.f_82480_, horizontal) + Math.toRadians(pitchOffsetDeg);
        double newHorizontal = Math.cos(pitch);
        // A unit direction is built from the new yaw and pitch, then scaled back to the original
        // speed.
        return new Vec3(newHorizontal * Math.cos(yaw), Math.sin(pitch), newHorizontal * Math.sin(yaw)).m_82490_(speed);
    }
}
