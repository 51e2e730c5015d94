package cn.ixvemex.touhou_little_maid_personality.emotion;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/**
 * MaidStats 在实体 persistentData 上的读写入口。
 */
public final class MaidStatsStore {

    /**
     * The same key is used inside ForgeData when a stored maid is thawed, so renaming it breaks
     * restoring stats from stored maids.
     */
    public static final String KEY = "touhou_maid_emotion_stats";

    private MaidStatsStore() {
    }

    public static MaidStats get(LivingEntity maid) {
        CompoundTag root = maid.getPersistentData();
        // An empty compound is written first so the stored tag always exists. A maid with no stats
        // loads from an empty tag instead of a missing one.
        if (!root.m_128441_(KEY)) {
            root.m_128365_(KEY, new CompoundTag());
        }
        return MaidStats.load(root.m_128469_(KEY));
    }

    public static void save(LivingEntity maid, MaidStats stats) {
        // Values are clamped before they are serialised, so every persisted copy is already inside
        // the ranges MaidStats enforces.
        stats.clampAll();
        maid.getPersistentData().m_128365_(KEY, stats.save());
    }

    /**
     * 与 save 相同，但内容与已存的一致时不写回。
     */
    public static void saveIfChanged(LivingEntity maid, MaidStats stats) {
        stats.clampAll();
        CompoundTag tag = stats.save();
        // The comparison uses the clamped output. A call that changes nothing, or only pushes a
        // value past its limit, leaves the stored tag untouched.
        if (tag.equals(maid.getPersistentData().m_128469_(KEY))) {
            return;
        }
        maid.getPersistentData().m_128365_(KEY, tag);
    }

    /**
     * Adjust favorability plus the four other emotion dimensions.
     */
    public static void change(LivingEntity maid, int favorabilityDelta,
                              int moodDelta, int resentmentDelta, int loyaltyDelta, int obsessionDelta) {
        // 主人不在线：整体跳过。
        if (MaidCompat.ownerOffline(maid)) return;
        // 寄存封存中的替身：所有情绪写入作废。
        if (MaidStorageFreeze.isFrozen(maid)) return;
        MaidStats stats = get(maid);
        // The sync runs before the add: it replaces favorability with the personality-side value,
        // and the delta is then added on top of that.
        syncFavorability(maid, stats, favorabilityDelta);
        stats.add(0, favorabilityDelta);
        stats.add(1, moodDelta);
        stats.add(2, resentmentDelta);
        stats.add(3, loyaltyDelta);
        stats.add(4, obsessionDelta);
        save(maid, stats);
    }

    /**
     * 让情绪侧的 favorability 与 PersonalityLogic 的好感度对齐，并按旧值结算亲近里程碑。
     */
    static void syncFavorability(LivingEntity maid, MaidStats stats, int favorabilityDelta) {
        // This is the value before the sync, so the milestone check compares the old favorability
        // against the new one.
        int floor = stats.favorability;
        int authoritative = PersonalityLogic.favorabilityOrUnknown(maid);
        // -1 = UNKNOWN：人格侧读不到数值时，按旧值加增量兜底。
        stats.favorability = authoritative >= 0
                ? authoritative
                : Math.max(0, floor + favorabilityDelta);
        stats.applyClosenessMilestones(floor);
    }

    /**
     * By emotion index 0=favorability, 1=mood, 2=resentment, 3=loyalty, 4=obsession.
     */
    public static void set(LivingEntity maid, int index, int value) {
        // 与 change 同理：主人不在线或封存中时整体拒绝。
        if (MaidCompat.ownerOffline(maid)) return;
        if (MaidStorageFreeze.isFrozen(maid)) return;
        // For a bound maid, indexes 0 and 3 are forced to 100 and index 2 to 10, whatever value is
        // passed. Other indexes are written unchanged.
        if (EternalVow.isBound(maid)) {
            if (index == 0) {
                value = 100;
            } else if (index == 3) {
                value = 100;
            } else if (index == 2) {
                value = 10;
            }
        }
        MaidStats stats = get(maid);
        stats.set(index, value);
        save(maid, stats);
    }

}
