/*
 * Tracks a per-maid cooldown as an absolute game-time deadline in the entity's persistent data.
 * start sets the deadline 30,000 ticks ahead, ready checks whether it has passed, and remaining
 * returns the ticks left, floored at 0. A maid without the key reads a deadline of 0 and is ready.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class MaidGoodTriggers {
    public static final long COOLDOWN_TICKS = 30_000L;
    private static final String KEY_GOOD_CD_UNTIL = "maid_good_cd_until";

    private MaidGoodTriggers() {
    }

    public static boolean ready(LivingEntity maid, ServerLevel level) {
        return level.m_46467_() >= maid.getPersistentData().m_128454_(KEY_GOOD_CD_UNTIL);
    }

    public static void start(LivingEntity maid, ServerLevel level) {
        maid.getPersistentData().m_128356_(KEY_GOOD_CD_UNTIL, level.m_46467_() + COOLDOWN_TICKS);
    }

    public static long remaining(LivingEntity maid, ServerLevel level) {
        return Math.max(0L, maid.getPersistentData().m_128454_(KEY_GOOD_CD_UNTIL) - level.m_46467_());
    }
}
