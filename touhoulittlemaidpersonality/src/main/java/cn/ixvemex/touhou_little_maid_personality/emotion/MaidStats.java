/*
 * Holds one maid's five emotion values plus lock, milestone, timestamp and sleep state, and
 * converts them to and from a CompoundTag. Each dimension is addressed by index 0 to 4 (closeness,
 * mood, resentment, loyalty, obsession), and the same index selects its LOCK_* bit. Ordinary
 * writes go through add and set, which skip locked dimensions, while setIgnoringLock, applyPreset
 * and clampAll bypass the lock. Every write passes through clamp, so values stay within 0 to 100,
 * except obsession, whose ceiling is the larger of 100 and obsessionCap.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import net.minecraft.nbt.CompoundTag;

/**
 * 单个女仆的五维情感数值与状态标志，可序列化为存档标签。
 * 各维度常规区间为 0~100；{@link #applyPreset 预设} 无视锁定直接写入（仍裁剪到合法区间），
 * 预设的 {@link #obsession 执念值} 超过当前上限时，上限会被自动放宽到该值。
 */
public final class MaidStats {

    /** 锁定掩码位：置位后该维度的常规变化会被忽略。 */
    public static final int LOCK_CLOSENESS = 1;
    /**
     * Each bit position equals the dimension index used by get and set, so LOCK_MOOD (bit 1)
     * guards index 1.
     */
    public static final int LOCK_MOOD = 1 << 1;
    public static final int LOCK_RESENTMENT = 1 << 2;
    public static final int LOCK_LOYALTY = 1 << 3;
    public static final int LOCK_OBSESSION = 1 << 4;

    /**
     * Ceiling for every dimension; obsession's ceiling never drops below it even when obsessionCap
     * is lower.
     */
    public static final int NORMAL_MAX = 100;

    /**
     * Starting values for a fresh instance; load keeps them when a dimension key is absent, and
     * matchesStored accepts them for a missing key.
     */
    public static final int DEFAULT_CLOSENESS = 40;
    public static final int DEFAULT_MOOD = 40;
    public static final int DEFAULT_RESENTMENT = 0;
    public static final int DEFAULT_LOYALTY = 40;
    public static final int DEFAULT_OBSESSION = 0;

    /** 亲密 (0-100) */
    public int closeness = DEFAULT_CLOSENESS;
    /** 好感 (0-100) */
    public int mood = DEFAULT_MOOD;
    /** 怨恨 (0-100) */
    public int resentment = DEFAULT_RESENTMENT;
    /** 忠心 (0-100) */
    public int loyalty = DEFAULT_LOYALTY;
    /** 执念 (0-100，上限可由 {@link #obsessionCap} 放宽) */
    public int obsession = DEFAULT_OBSESSION;

    /** {@code LOCK_*} 位掩码，命中位对应的维度会跳过常规变化 */
    public int lockMask;

    /** 执念本次生效的上限。预设把执念设到超过当前上限时，上限会被自动放宽到该值以保证读档后值不被裁掉。 */
    public int obsessionCap = NORMAL_MAX;

    // ===== 其它持久化字段 =====

    /** 好感度累计值，用于兑现亲密度一次性里程碑 */
    public int favorability;
    /** 已触发的亲密度里程碑位掩码：bit0/bit1/bit2 分别对应 64/192/384 三档，永久一次性 */
    public int milestones;
    /**
     * These are only saved, loaded and compared in this class; no method here updates them.
     */
    public long lastTenMinute;
    public long lastThirtyMinute;
    public long lastSpecialDay;
    public long lastRewardDay;
    /** 休眠状态标志 */
    public boolean sleeping;

    /**
     * Indexes 0 to 3 pick the named dimensions; any other index, negatives and 5 or above
     * included, falls through to obsession.
     */
    public int get(int index) {
        return switch (index) {
            case 0 -> closeness;
            case 1 -> mood;
            case 2 -> resentment;
            case 3 -> loyalty;
            default -> obsession;
        };
    }

    /** 常规变化：会受锁定掩码影响。 */
    public void add(int index, int delta) {
        set(index, get(index) + delta);
    }

    /** 常规赋值：被锁定的维度不会变化，其余维度裁剪到合法区间后写入。 */
    public void set(int index, int value) {
        // A locked dimension is left untouched even when clamping would have changed its value.
        if ((lockMask & (1 << index)) != 0) {
            return;
        }
        setIgnoringLock(index, value);
    }

    /** 无视锁定直接赋值（仍裁剪到合法区间）。 */
    public void setIgnoringLock(int index, int value) {
        // Clamping comes before the switch; for example with obsessionCap 150, writing 200 to
        // index 4 stores 150, and writing -5 to any index stores 0.
        value = clamp(index, value);
        switch (index) {
            case 0 -> closeness = value;
            case 1 -> mood = value;
            case 2 -> resentment = value;
            case 3 -> loyalty = value;
            default -> obsession = value;
        }
    }

    /**
     * 把 5 个维度及锁定掩码直接置为预设值（无视锁定），执念超出当前上限时自动放宽上限。
     */
    public void applyPreset(int closeness, int mood, int resentment, int loyalty, int obsession, int lockMask) {
        // The cap is widened before the writes below because clamp reads obsessionCap: with cap
        // 100 and a preset obsession of 150, the cap becomes 150 and 150 is kept instead of being
        // cut to 100. The cap is never lowered here.
        if (obsession > obsessionCap) {
            obsessionCap = obsession;
        }
        setIgnoringLock(0, closeness);
        setIgnoringLock(1, mood);
        setIgnoringLock(2, resentment);
        setIgnoringLock(3, loyalty);
        setIgnoringLock(4, obsession);
        // The new mask is assigned after the values, so it only affects later add and set calls.
        this.lockMask = lockMask;
    }

    /**
     * 在 {@code favorability} 增长后兑现亲密度里程碑：64 / 192 / 384 三档，永久一次性。
     * 每达成一档给予：亲密 +15、好感 +10、怨恨 -10、忠心 +10、执念 +10。锁定的维度天然不会变化。
     */
    public void applyClosenessMilestones(int previousFavorability) {
        // Threshold i maps to milestone bit i.
        int[] thresholds = {64, 192, 384};
        for (int i = 0; i < thresholds.length; i++) {
            int bit = 1 << i;
            // An awarded bit stays set, so a threshold pays out once even if favorability later
            // drops and climbs past it again.
            if ((milestones & bit) != 0) {
                continue;
            }
            // Fires only when this increase crosses the threshold; one jump can cross several,
            // e.g. from 50 to 200 crosses 64 and 192 and grants the bonus twice. Each bonus goes
            // through add, so locks and clamping apply.
            if (previousFavorability < thresholds[i] && favorability >= thresholds[i]) {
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
        // Example: obsessionCap 80 still gives a ceiling of 100, since the cap can only raise the
        // limit.
        int max = (index == 4) ? Math.max(NORMAL_MAX, obsessionCap) : NORMAL_MAX;
        return Math.max(0, Math.min(max, value));
    }

    /** 读取指定维度当前的上限。 */
    public int cap(int index) {
        return (index == 4) ? Math.max(NORMAL_MAX, obsessionCap) : NORMAL_MAX;
    }

    /** 统一校正数值到合法范围。 */
    public void clampAll() {
        // Rewrites each value through setIgnoringLock, so locked dimensions are clamped as well.
        for (int i = 0; i <= 4; i++) {
            setIgnoringLock(i, get(i));
        }
    }

    /** 当前持久化标签是否与本实例一致。 */
    public boolean matchesStored(CompoundTag stored) {
        // A missing dimension key fails at once unless the field still holds its default. The
        // comparisons below read through tag getters, which give 0 or false for absent keys, so
        // fields with no presence check here, such as favorability, match a missing key only when
        // they are 0 or false.
        if (!(stored.contains("Closeness") || closeness == DEFAULT_CLOSENESS)) return false;
        if (!(stored.contains("Mood") || mood == DEFAULT_MOOD)) return false;
        if (!(stored.contains("Resentment") || resentment == DEFAULT_RESENTMENT)) return false;
        if (!(stored.contains("Loyalty") || loyalty == DEFAULT_LOYALTY)) return false;
        if (!(stored.contains("Obsession") || obsession == DEFAULT_OBSESSION)) return false;
        if (!(stored.contains("ObsessionCap") || obsessionCap == NORMAL_MAX)) return false;
        return stored.getInt("Closeness") == closeness
                && stored.getInt("Mood") == mood
                && stored.getInt("Resentment") == resentment
                && stored.getInt("Loyalty") == loyalty
                && stored.getInt("Obsession") == obsession
                && stored.getInt("Favorability") == favorability
                && stored.getInt("Milestones") == milestones
                && stored.getLong("LastTenMinute") == lastTenMinute
                && stored.getLong("LastThirtyMinute") == lastThirtyMinute
                && stored.getLong("LastSpecialDay") == lastSpecialDay
                && stored.getLong("LastRewardDay") == lastRewardDay
                && stored.getBoolean("Sleeping") == sleeping
                && stored.getInt("LockMask") == lockMask
                && stored.getInt("ObsessionCap") == obsessionCap;
    }

    /**
     * Writes every persisted field, so its output carries each key that load and matchesStored
     * read.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Closeness", closeness);
        tag.putInt("Mood", mood);
        tag.putInt("Resentment", resentment);
        tag.putInt("Loyalty", loyalty);
        tag.putInt("Obsession", obsession);
        tag.putInt("Favorability", favorability);
        tag.putInt("Milestones", milestones);
        tag.putLong("LastTenMinute", lastTenMinute);
        tag.putLong("LastThirtyMinute", lastThirtyMinute);
        tag.putLong("LastSpecialDay", lastSpecialDay);
        tag.putLong("LastRewardDay", lastRewardDay);
        tag.putBoolean("Sleeping", sleeping);
        tag.putInt("LockMask", lockMask);
        tag.putInt("ObsessionCap", obsessionCap);
        return tag;
    }

    /**
     * Values are taken as stored, with no clamping or lock checks.
     */
    public static MaidStats load(CompoundTag tag) {
        MaidStats stats = new MaidStats();
        // 五个维度缺键时保留默认值，而非 0。
        if (tag.contains("Closeness")) stats.closeness = tag.getInt("Closeness");
        if (tag.contains("Mood")) stats.mood = tag.getInt("Mood");
        if (tag.contains("Resentment")) stats.resentment = tag.getInt("Resentment");
        if (tag.contains("Loyalty")) stats.loyalty = tag.getInt("Loyalty");
        if (tag.contains("Obsession")) stats.obsession = tag.getInt("Obsession");
        // These fields fall back to the getters' 0 or false when their keys are absent;
        // ObsessionCap below keeps 100 unless present.
        stats.favorability = tag.getInt("Favorability");
        stats.milestones = tag.getInt("Milestones");
        stats.lastTenMinute = tag.getLong("LastTenMinute");
        stats.lastThirtyMinute = tag.getLong("LastThirtyMinute");
        stats.lastSpecialDay = tag.getLong("LastSpecialDay");
        stats.lastRewardDay = tag.getLong("LastRewardDay");
        stats.sleeping = tag.getBoolean("Sleeping");
        stats.lockMask = tag.getInt("LockMask");
        if (tag.contains("ObsessionCap")) stats.obsessionCap = tag.getInt("ObsessionCap");
        return stats;
    }
}
