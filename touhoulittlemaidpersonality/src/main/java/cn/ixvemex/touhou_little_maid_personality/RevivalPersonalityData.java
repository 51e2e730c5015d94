/*
 * Keeps a capped list of revival entries keyed by a dimension string and a block position packed
 * into a long, stored in the main level's saved data and written back by m_7176_. put replaces any
 * entry at the same place, appends the new one and trims from the front, so list order is both age
 * order and eviction order. Each lookup scans the whole list: by place and owner, by owner alone,
 * by owner with a vow, or for the nearest entry in a radius filtered by the maid's owner. The
 * Personality record turns empty tags into null and a null owner into an empty string, and the
 * save code relies on this when it leaves those fields out.
 */
package cn.ixvemex.touhou_little_maid_personality;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 复活性格档案：按维度 + 坐标保存的条目（两次性格抽取结果、创建时间、可选 NBT 载荷、可选契约片段与所有者），
 * 最多保留 {@value #MAX_ENTRIES} 条，超出时丢弃最旧条目。存于主世界存档。
 */
public final class RevivalPersonalityData extends SavedData {
    /**
     * Both get overloads use this key, so a caller with a level and a caller with only the server
     * reach the same stored data.
     */
    private static final String DATA_NAME = "touhou_little_maid_personality_film_revivals";
    private static final String ENTRIES = "Entries";
    private static final String DIMENSION = "Dimension";
    private static final String POS = "Pos";
    private static final String FIRST = "FirstRoll";
    private static final String SECOND = "SecondRoll";
    private static final String CREATED = "Created";
    private static final String STATS = "Stats";
    /** 所有者（字符串，可为空串）。 */
    private static final String OWNER = "Owner";
    /** 电影里女仆的契约片段（可无）。 */
    private static final String VOW = "Vow";
    /**
     * Only put enforces this cap; load adds every valid entry without trimming.
     */
    private static final int MAX_ENTRIES = 128;

    /**
     * Oldest first: put appends at the end and evicts from index 0.
     */
    private final List<Personality> entries = new ArrayList<>();

    public static RevivalPersonalityData load(CompoundTag tag) {
        RevivalPersonalityData data = new RevivalPersonalityData();
        CompoundTag list = tag.m_128469_(ENTRIES);
        // Entries are added in the key set's iteration order, which need not match the numeric
        // keys written on save, and this order decides which entries put evicts first after a
        // reload.
        for (String key : list.m_128431_()) {
            CompoundTag entry = list.m_128469_(key);
            // An entry missing any of these four fields is skipped silently; CREATED is not
            // required and reads as 0 when absent.
            if (!entry.m_128441_(DIMENSION) || !entry.m_128441_(POS)
                    || !entry.m_128441_(FIRST) || !entry.m_128441_(SECOND)) {
                continue;
            }
            data.entries.add(new Personality(
                    entry.m_128461_(DIMENSION),
                    entry.m_128454_(POS),
                    entry.m_128451_(FIRST),
                    entry.m_128451_(SECOND),
                    entry.m_128454_(CREATED),
                    // 可选载荷：无此复合标签 → null
                    entry.m_128425_(STATS, 10) ? entry.m_128469_(STATS) : null,
                    // 无此字段 → 空串
                    entry.m_128461_(OWNER),
                    entry.m_128425_(VOW, 10) ? entry.m_128469_(VOW) : null));
        }
        return data;
    }

    public static RevivalPersonalityData get(ServerLevel level) {
        // The level is used only to reach its server, so a level from any dimension returns the
        // same main-level data.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                RevivalPersonalityData::load, RevivalPersonalityData::new, DATA_NAME);
    }

    /** 无 ServerLevel 时按服务器取主世界存档；服务器或主世界为空时返回 null。 */
    public static RevivalPersonalityData get(MinecraftServer server) {
        if (server == null) {
            return null;
        }
        var level = server.m_129783_();
        if (level == null) {
            return null;
        }
        return level.m_8895_().m_164861_(
                RevivalPersonalityData::load, RevivalPersonalityData::new, DATA_NAME);
    }

    /**
     * 封存：先移除同维度同坐标的旧条目，再追加新条目；超出上限时丢弃最旧条目。
     *
     * @param owner 所有者；null 存为空串。
     */
    public void put(String dimension, BlockPos pos, int first, int second, long created,
                    CompoundTag stats, String owner) {
        put(dimension, pos, first, second, created, stats, null, owner);
    }

    /** 同上，另带电影里女仆的契约片段（null 或空标签表示没有）。 */
    public void put(String dimension, BlockPos pos, int first, int second, long created,
                    CompoundTag stats, CompoundTag vow, String owner) {
        remove(dimension, pos);
        // The position is stored packed into a long, and every lookup packs the query position the
        // same way before comparing.
        entries.add(new Personality(dimension, pos.m_121878_(), first, second, created, stats, owner == null ? "" : owner, vow));
        // Example: with 128 entries, replacing one at an existing place removes it (127) and adds
        // the new one (128), so nothing is evicted; a new place gives 129 and the entry at index 0
        // is dropped.
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
        }
        m_77762_();
    }

    /** 该维度与坐标上是否已有属于 owner 的条目（owner 为 null 按空串比较）。 */
    public boolean hasEntryAt(String dimension, BlockPos pos, String owner) {
        long key = pos.m_121878_();
        String o = owner == null ? "" : owner;
        for (Personality p : entries) {
            // All three must match, so an entry at this place owned by someone else does not
            // count, and a null owner matches only entries stored with an empty owner.
            if (dimension.equals(p.dimension()) && p.pos() == key && o.equals(p.owner())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 该所有者名下是否已有条目。null 或空串 → false。
     */
    public boolean hasOwnerEntry(String owner) {
        if (owner == null || owner.isEmpty()) {
            return false;
        }
        for (Personality p : entries) {
            if (owner.equals(p.owner())) {
                return true;
            }
        }
        return false;
    }

    /** 该玩家名下（条目所有者）是否登记着带契约片段的条目。null → false。 */
    public boolean hasVowRegisteredFor(UUID player) {
        for (Personality p : entries) {
            // Owner text is compared with the UUID's string form, so an entry with any other owner
            // text never matches.
            if (player != null && p.vow() != null && player.toString().equals(p.owner())) {
                return true;
            }
        }
        return false;
    }

    /** 取同维度内与 pos 的距离平方不超过上限平方的最近条目；无则 null。 */
    public Personality findNearby(String dimension, BlockPos pos, int maxDistance) {
        return findNearby(dimension, pos, maxDistance, null);
    }

    /**
     * 同上，但给了复活的女仆时，只取无所有者或所有者就是她主人的条目，别人的电影不会落到她身上。
     */
    public Personality findNearby(String dimension, BlockPos pos, int maxDistance, Entity maid) {
        // If PersonalityLogic.ownerUuid returns null, String.valueOf yields the text "null", which
        // then takes part in the owner comparison below.
        String maidOwner = maid == null ? null : String.valueOf(PersonalityLogic.ownerUuid(maid));
        Personality best = null;
        double bestDist = Double.MAX_VALUE;
        for (Personality p : entries) {
            if (!dimension.equals(p.dimension())
                    || (maidOwner != null && !p.owner().isEmpty() && !p.owner().equals(maidOwner))) {
                continue;
            }
            // Distance is squared and three-dimensional, including the vertical offset.
            double dist = p.blockPos().m_123331_(pos);
            // maxDistance is squared as an int. Example: maxDistance 8 allows dist up to 64, so an
            // offset of (4,4,4) with dist 48 qualifies. A tie keeps the earlier, older entry
            // because the comparison is strict.
            if (dist <= maxDistance * maxDistance && dist < bestDist) {
                best = p;
                bestDist = dist;
            }
        }
        return best;
    }

    /** 按维度+坐标移除。 */
    public void remove(String dimension, BlockPos pos) {
        // The follow-up call runs only when at least one entry was removed.
        if (entries.removeIf(p -> dimension.equals(p.dimension()) && p.pos() == pos.m_121878_())) {
            m_77762_();
        }
    }

    /** 精确移除一条。 */
    public void remove(Personality entry) {
        // Record equality compares every component, so only the first entry equal to this one in
        // all fields is removed.
        if (entries.remove(entry)) {
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Entries are written under the keys "0", "1" and so on in list order; stats, owner and
        // vow are left out when null or empty, and load reads those back as null or an empty
        // owner.
        CompoundTag list = new CompoundTag();
        int i = 0;
        for (Personality p : entries) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_(DIMENSION, p.dimension());
            entry.m_128356_(POS, p.pos());
            entry.m_128405_(FIRST, p.first());
            entry.m_128405_(SECOND, p.second());
            entry.m_128356_(CREATED, p.created());
            if (p.stats() != null) {
                entry.m_128365_(STATS, p.stats());
            }
            if (!p.owner().isEmpty()) {
                entry.m_128359_(OWNER, p.owner());
            }
            if (p.vow() != null) {
                entry.m_128365_(VOW, p.vow());
            }
            list.m_128365_(Integer.toString(i++), entry);
        }
        tag.m_128365_(ENTRIES, list);
        return tag;
    }

    /**
     * @param stats         可选 NBT 载荷；空标签按 null 处理。
     * @param owner         所有者；null 按空串处理。
     * @param vow           可选契约片段；空标签按 null 处理。
     */
    public record Personality(String dimension, long pos, int first, int second, long created,
                              @org.jetbrains.annotations.Nullable CompoundTag stats,
                              String owner,
                              @org.jetbrains.annotations.Nullable CompoundTag vow) {
        /**
         * Runs for every construction, including load, so an empty tag passed to put gives the
         * same result as null, and the vow and save checks only need to test for null.
         */
        public Personality {
            // 空 NBT 视为无载荷。
            if (stats != null && stats.m_128456_()) {
                stats = null;
            }
            if (vow != null && vow.m_128456_()) {
                vow = null;
            }
            owner = owner == null ? "" : owner;
        }

        public BlockPos blockPos() {
            // Unpacks the stored long back into a block position for the distance check in
            // findNearby.
            return BlockPos.m_122022_(pos);
        }
    }
}
