/*
 * Binds the emotion flower item as a maid bauble and reports whether a maid wears one. On each
 * server tick, only the equipped flower with the most durability left takes part. It keeps a
 * wall-clock timestamp in that flower's tag and loses one durability point each time 20 minutes
 * have passed since that timestamp. Taking the flower off removes the timestamp, so wearing it
 * again restarts the interval.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;

import java.lang.reflect.Method;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 情感之花饰品：装备期间每 20 分钟扣 1 点耐久；
 * {@link #isStabilized} 判断女仆是否装备了情感之花。
 */
public final class EmotionFlowerFeature {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmotionFlowerFeature.class);

    /** 扣耐久的节奏：20 分钟。 */
    private static final long DECAY_INTERVAL_MS = 20 * 60 * 1000L;

    /** 上次结算的 wall-clock 时间戳写进这里。 */
    private static final String KEY_LAST_SETTLE = "TLMP_EmotionFlowerLastSettle";

    // ---- 女仆饰品（IMaidBauble）----
    private static final IMaidBauble BAUBLE = new IMaidBauble() {
        @Override
        public void onTick(EntityMaid maid, ItemStack baubleItem) {
            EmotionFlowerFeature.onTick(maid, baubleItem);
        }

        @Override
        public void onTakeOff(EntityMaid maid, ItemStack baubleItem) {
            // With the timestamp gone, the next onTick only stamps the time and does not deduct,
            // so a re-equipped flower gets a full interval before its first point of damage.
            clearSettleTime(baubleItem);
        }
    };

    private EmotionFlowerFeature() {}

    // ---- 绑定 ----

    public static void bindBauble(BaubleManager manager) {
        Item flower = TouhouLittleMaidPersonality.EMOTION_FLOWER.get();
        manager.bind(flower, BAUBLE);
        LOGGER.info("情感之花已绑定为女仆饰品：{}", BuiltInRegistries.ITEM.getKey(flower));
    }

    // ---- 安定态查询 ----

    /**
     * 该女仆当前是否处于"安定态"——即装备了情感之花。
     *
     * @param target 女仆实体
     * @return {@code true} 已装备情感之花
     */
    public static boolean isStabilized(LivingEntity target) {
        return LootTrinketMaidBauble.hasBauble(target,
                TouhouLittleMaidPersonality.EMOTION_FLOWER.get());
    }

    // ---- 每位女仆节拍：扣耐久 ----

    private static void onTick(EntityMaid maid, ItemStack flower) {
        // Timestamps and damage change only on the server side, so the client never writes its own
        // value into the tag.
        if (maid.level().isClientSide()) return;

        // 仅让剩余耐久最高的那朵花执行，其余直接跳过
        // 避免装备多朵花时每朵都扣耐久
        if (!isTopDurabilityFlower(maid, flower)) return;

        long now = System.currentTimeMillis();
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(flower);
        // A missing tag or missing key reads as 0, which the next check treats as "never settled".
        long last = tag == null ? 0L : tag.getLong(KEY_LAST_SETTLE);
        // The first settled tick only records the time, so equipping a flower never costs
        // durability at once.
        if (last <= 0L) {
            writeSettleTime(flower, now);
            return;
        }

        // For example, with last = 1,000,000 a tick at 2,100,000 (1,100,000 elapsed) returns, and
        // one at 2,200,000 settles. A clock set backwards gives a negative gap and also returns.
        if (now - last < DECAY_INTERVAL_MS) return;

        // Whatever the gap (even hours while the world was closed), one settle deducts a single
        // point and restarts the interval from now.
        writeSettleTime(flower, now);
        if (maid.level() instanceof ServerLevel server) {
            // 扣情感之花 1 点耐久
            flower.hurtAndBreak(1, server, maid, item -> {});
        }
    }

    /**
     * 当前回调的花是否是女仆饰品栏中剩余耐久最高的情感之花。
     *
     * <p>通过反射取得女仆的饰品栏，逐格扫描情感之花，找出剩余耐久最大的一格；
     * 只有该格的物品栈就是 {@code candidate}（同一对象）时才返回 {@code true}。
     * 取不到饰品栏或查找出错时返回 {@code false}。
     */
    private static boolean isTopDurabilityFlower(EntityMaid maid, ItemStack candidate) {
        Item flower = TouhouLittleMaidPersonality.EMOTION_FLOWER.get();
        try {
            Method getter = LootTrinketMaidBauble.baubleGetter(maid.getClass());
            // Without a reflective getter this returns false, so no flower on that maid ever
            // settles or decays.
            if (getter == null) {
                return false;
            }
            Object handler = getter.invoke(maid);
            if (!(handler instanceof IItemHandler inv)) {
                return false;
            }
            // 逐格扫描情感之花，找剩余耐久最大的一格
            int bestSlot = -1;
            // Starting at MIN_VALUE lets the first flower found always win; the strict > keeps the
            // lowest slot on equal durability.
            int bestRemaining = Integer.MIN_VALUE;
            for (int i = 0; i < inv.getSlots(); i++) {
                ItemStack stack = inv.getStackInSlot(i);
                if (!stack.is(flower)) continue;
                int remaining = stack.getMaxDamage() - stack.getDamageValue();
                if (remaining > bestRemaining) {
                    bestRemaining = remaining;
                    bestSlot = i;
                }
            }
            // 候选栈就是那格的物品栈（==）时才结算
            return bestSlot >= 0 && inv.getStackInSlot(bestSlot) == candidate;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // 查找失败：视为非最高耐久，不结算
            return false;
        }
    }

    // ---- 耐久结算 tag 写入 ----

    /** 写情感之花的结算时间戳，供 {@link #onTick} 的 {@link #DECAY_INTERVAL_MS} 节流用。 */
    private static void writeSettleTime(ItemStack flower, long now) {
        TouhouLittleMaidPersonality.editTag(flower, tag -> tag.putLong(KEY_LAST_SETTLE, now));
    }

    /** 脱下情感之花时清掉结算时间戳。 */
    private static void clearSettleTime(ItemStack flower) {
        TouhouLittleMaidPersonality.editTag(flower, tag -> tag.remove(KEY_LAST_SETTLE));
    }

}
