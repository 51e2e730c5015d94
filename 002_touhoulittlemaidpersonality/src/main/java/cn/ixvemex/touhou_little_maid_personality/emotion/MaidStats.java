/*
 * Holds one maid's five emotion stats plus favorability, milestone bits, timestamps and a sleeping
 * flag, and round-trips them through an NBT compound. Stats are addressed by index 0–4. set
 * honours a per-stat lock bitmask, while setIgnoringLock bypasses it. Both clamp into 0..100,
 * except obsession, whose upper bound is max(100, obsessionCap). add, applyPreset,
 * applyClosenessMilestones and clampAll are all built on those two writers.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import net.minecraft.nbt.CompoundTag;

public final class MaidStats {
    /**
     * Each lock bit is 1 << stat index, so set can test it directly: closeness (index 0) is 1 and
     * obsession (index 4) is 16.
     */
    public static final int LOCK_CLOSENESS = 1;
    public static final int LOCK_MOOD = 2;
    public static final int LOCK_RESENTMENT = 4;
    public static final int LOCK_LOYALTY = 8;
    public static final int LOCK_OBSESSION = 16;

    public static final int NORMAL_MAX = 100;

    public int closeness = 20;
    public int mood = 20;
    public int resentment = 20;
    public int loyalty = 20;
    public int obsession = 20;
    public int lockMask;
    public int obsessionCap = NORMAL_MAX;
    public int favorability;
    public int milestones;
    public long lastTenMinute;
    public long lastThirtyMinute;
    public long lastSpecialDay;
    public long lastRewardDay;
    public boolean sleeping;

    // Stat indices: 0 closeness, 1 mood, 2 resentment, 3 loyalty, 4 obsession
    public int get(int index) {
        return switch (index) {
            case 0 -> closeness;
            case 1 -> mood;
            case 2 -> resentment;
            case 3 -> loyalty;
            // Any index other than 0–3 falls through to obsession.
            default -> obsession;
        };
    }

    /**
     * Goes through set, so a locked stat ignores the delta and the sum is clamped. For example,
     * mood 95 plus 10 stores 100.
     */
    public void add(int index, int amount) {
        set(index, get(index) + amount);
    }

    public void set(int index, int value) {
        if ((lockMask & (1 << index)) != 0) return;
        setIgnoringLock(index, value);
    }

    public void setIgnoringLock(int index, int value) {
        int clamped = clamp(index, value);
        switch (index) {
            case 0 -> closeness = clamped;
            case 1 -> mood = clamped;
            case 2 -> resentment = clamped;
            case 3 -> loyalty = clamped;
            // As in get, any index other than 0–3 writes obsession.
            default -> obsession = clamped;
        }
    }

    public void applyPreset(int closeness,
                            int mood,
                            int resentment,
                            int loyalty,
                            int obsession,
                            int lockMask) {
        // The cap is raised first so a preset obsession above 100 is not clamped away. For
        // example, obsession 150 with cap 100 raises the cap to 150 and stores 150. The cap is
        // never lowered here, and the lock mask is replaced last, so preset values land even on
        // stats that were locked before.
        if (obsession > obsessionCap) obsessionCap = obsession;
        setIgnoringLock(0, closeness);
        setIgnoringLock(1, mood);
        setIgnoringLock(2, resentment);
        setIgnoringLock(3, loyalty);
        setIgnoringLock(4, obsession);
        this.lockMask = lockMask;
    }

    /**
     * Each of the three favorability thresholds grants its bonus at most once, with bit i
     * recording threshold i. favorability must already hold the new value. For example, going from
     * 60 to 200 crosses 64 and 192, so the bonus applies twice (closeness +30). Bonuses go through
     * add, so locked stats skip them.
     */
    public void applyClosenessMilestones(int previousFavorability) {
        int[] thresholds = new int[]{64, 192, 384};
        for (int i = 0; i < thresholds.length; i++) {
            int bit = 1 << i;
            if ((milestones & bit) == 0 && previousFavorability < thresholds[i] && favorability >= thresholds[i]) {
                milestones |= bit;
                add(0, 15);
                add(1, 10);
                add(2, -10);
                add(3, 10);
                add(4, 10);
            }
        }
    }

    private int clamp(int index, int value) {
        // Lower bound is 0. With obsessionCap 150, obsession may reach 150; a cap below 100 still
        // allows 100.
        return Math.max(0, Math.min(index == 4 ? Math.max(NORMAL_MAX, obsessionCap) : NORMAL_MAX, value));
    }

    public int cap(int index) {
        // Reports the same upper bound that clamp enforces.
        return index == 4 ? Math.max(NORMAL_MAX, obsessionCap) : NORMAL_MAX;
    }

    /**
     * Re-applies the bounds to every stat without regard to locks, for example after obsessionCap
     * changes or after load, which stores raw values.
     */
    public void clampAll() {
        for (int i = 0; i <= 4; i++) {
            setIgnoringLock(i, get(i));
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Closeness", closeness);
        tag.m_128405_("Mood", mood);
        tag.m_128405_("Resentment", resentment);
        tag.m_128405_("Loyalty", loyalty);
        tag.m_128405_("Obsession", obsession);
        tag.m_128405_("Favorability", favorability);
        tag.m_128405_("Milestones", milestones);
        tag.m_128356_("LastTenMinute", lastTenMinute);
        tag.m_128356_("LastThirtyMinute", lastThirtyMinute);
        tag.m_128356_("LastSpecialDay", lastSpecialDay);
        tag.m_128356_("LastRewardDay", lastRewardDay);
        tag.m_128379_("Sleeping", sleeping);
        tag.m_128405_("LockMask", lockMask);
        tag.m_128405_("ObsessionCap", obsessionCap);
        return tag;
    }

    /**
     * Missing stat keys keep the default 20 and a missing ObsessionCap keeps 100. Other missing
     * keys read as 0 or false. Loaded values are not clamped.
     */
    public static MaidStats load(CompoundTag tag) {
        MaidStats stats = new MaidStats();
        if (tag.m_128441_("Closeness")) stats.closeness = tag.m_128451_("Closeness");
        if (tag.m_128441_("Mood")) stats.mood = tag.m_128451_("Mood");
        if (tag.m_128441_("Resentment")) stats.resentment = tag.m_128451_("Resentment");
        if (tag.m_128441_("Loyalty")) stats.loyalty = tag.m_128451_("Loyalty");
        if (tag.m_128441_("Obsession")) stats.obsession = tag.m_128451_("Obsession");
        stats.favorability = tag.m_128451_("Favorability");
        stats.milestones = tag.m_128451_("Milestones");
        stats.lastTenMinute = tag.m_128454_("LastTenMinute");
        stats.lastThirtyMinute = tag.m_128454_("LastThirtyMinute");
        stats.lastSpecialDay = tag.m_128454_("LastSpecialDay");
        stats.lastRewardDay = tag.m_128454_("LastRewardDay");
        stats.sleeping = tag.m_128471_("Sleeping");
        stats.lockMask = tag.m_128451_("LockMask");
        if (tag.m_128441_("ObsessionCap")) stats.obsessionCap = tag.m_128451_("ObsessionCap");
        return stats;
    }
}
