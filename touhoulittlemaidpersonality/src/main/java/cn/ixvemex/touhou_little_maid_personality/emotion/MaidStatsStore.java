package cn.ixvemex.touhou_little_maid_personality.emotion;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
        int previousFavorability = stats.favorability;
        int authoritative = PersonalityLogic.favorabilityOrUnknown(maid);
        // -1 = UNKNOWN：人格侧读不到数值时，按旧值加增量兜底。
        stats.favorability = authoritative >= 0
                ? authoritative
                : Math.max(0, previousFavorability + favorabilityDelta);
        stats.applyClosenessMilestones(previousFavorability);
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

    // ===== 收纳（魂符 / 战斗装置）前后的情绪与生命值保存 =====

    /** Top-level key of stored maid data that holds her stats; the film lookup in the main class reads it too. */
    private static final String STORED_STATS = "TLMPStoredStats";
    private static final String STORED_HEALTH = "TLMPStoredHealth";
    /** Persistent-data key of a health still waiting for her maximum health to come back. */
    private static final String PENDING_HEALTH = "TLMPPendingHealth";
    /** A remembered health older than this is not used; a pending restore older than this is dropped. */
    private static final long REMEMBER_TICKS = 20L;
    private static final long PENDING_TICKS = 200L;
    /** Longest wait for the maximum health to reach the stored health before it is clamped. */
    private static final long HEALTH_WAIT_TICKS = 100L;

    private static final Map<UUID, Remembered> REMEMBERED = new ConcurrentHashMap<>();
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private record Remembered(float health, long at) {
    }

    private record Pending(CompoundTag stats, float health, long since) {
    }

    /**
     * Remembers her health before an interaction can store her, because storing may drop health
     * modifiers (and so clamp her health) before the stored data is written.
     */
    public static void rememberStoredHealth(LivingEntity maid) {
        REMEMBERED.put(maid.getUUID(), new Remembered(maid.getHealth(), maid.level().getGameTime()));
    }

    /** Writes her stats and health into the data she is stored as, so they travel with it. */
    public static void freezeIntoStoredData(CompoundTag data, LivingEntity maid) {
        if (data == null || maid == null) return;
        data.put(STORED_STATS, get(maid).save());
        Remembered remembered = REMEMBERED.remove(maid.getUUID());
        boolean fresh = remembered != null && maid.level().getGameTime() - remembered.at() <= REMEMBER_TICKS;
        data.putFloat(STORED_HEALTH, fresh ? remembered.health() : maid.getHealth());
    }

    /** Queues the stats and health in stored data for the maid with this UUID, applied when she joins a level. */
    public static void markPendingRestore(CompoundTag data, UUID maidId, long now) {
        if (data == null || maidId == null) return;
        if (!data.contains(STORED_STATS, 10) && !data.contains(STORED_HEALTH)) return;
        PENDING.put(maidId, new Pending(data.contains(STORED_STATS, 10) ? data.getCompound(STORED_STATS).copy() : null,
                data.contains(STORED_HEALTH) ? data.getFloat(STORED_HEALTH) : -1.0F, now));
    }

    /** On joining: restores the stats queued for her by markPendingRestore, unless the queue entry is stale. */
    public static void applyPendingRestore(LivingEntity maid, long now) {
        Pending pending = PENDING.get(maid.getUUID());
        if (pending == null) return;
        if (now - pending.since() > PENDING_TICKS) {
            PENDING.remove(maid.getUUID());
            return;
        }
        if (pending.stats() != null) save(maid, MaidStats.load(pending.stats()));
    }

    /**
     * On joining: takes the queued health and sets it as far as her maximum allows now; the rest
     * waits in her persistent data for applyPendingHealth.
     */
    public static void applyRememberedHealth(LivingEntity maid, long now) {
        Pending pending = PENDING.remove(maid.getUUID());
        if (pending == null || pending.health() <= 0.0F || now - pending.since() > PENDING_TICKS) return;
        maid.setHealth(Math.min(pending.health(), maid.getMaxHealth()));
        if (pending.health() > maid.getMaxHealth()) {
            CompoundTag wait = new CompoundTag();
            wait.putFloat("Health", pending.health());
            wait.putLong("Until", now + HEALTH_WAIT_TICKS);
            maid.getPersistentData().put(PENDING_HEALTH, wait);
        }
    }

    /** Each tick: sets the waiting health once her maximum reaches it, or as far as it goes when the wait is over. */
    public static void applyPendingHealth(LivingEntity maid, long now) {
        CompoundTag root = maid.getPersistentData();
        if (!root.contains(PENDING_HEALTH, 10)) return;
        CompoundTag wait = root.getCompound(PENDING_HEALTH);
        float want = wait.getFloat("Health");
        if (maid.getMaxHealth() >= want || now >= wait.getLong("Until")) {
            maid.setHealth(Math.min(want, maid.getMaxHealth()));
            root.remove(PENDING_HEALTH);
        }
    }

    /** A full lock mask (all five bits, 31) left by older versions is cleared; no preset locks all five. */
    public static void healLegacyFullLockMask(LivingEntity maid) {
        CompoundTag root = maid.getPersistentData();
        if (root.contains(KEY, 10) && root.getCompound(KEY).getInt("LockMask") == 31) {
            root.getCompound(KEY).putInt("LockMask", 0);
        }
    }
}
