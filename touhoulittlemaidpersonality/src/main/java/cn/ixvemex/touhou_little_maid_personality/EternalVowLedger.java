/*
 * Keeps, in the overworld's saved data, a per-server map from each vowed player's UUID to their
 * maid's token, where an empty string means the token is not yet known and a missing key means no
 * vow. Both get overloads resolve the overworld storage, which either builds an empty ledger or
 * reads one through load. Every method that changes the map calls setDirty, so save later writes
 * the whole map back out. load also marks the ledger dirty when it sees old-format entries, so
 * they are rewritten in the current format.
 */
package cn.ixvemex.touhou_little_maid_personality;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 永恒誓约账本（{@link SavedData}，存于主世界）。
 *
 * <p>记录已缔约的玩家，以及其誓约女仆的 token（未知时为空串）。</p>
 *
 * <p>UUID 持久字段用 {@code putUUID}/{@code getUUID}。</p>
 */
public final class EternalVowLedger extends SavedData {
    private static final String DATA_NAME = "touhou_little_maid_personality_eternal_vow_ledger";
    private static final String VOWS = "Vows";
    private static final String PLAYER = "Player";
    /** 已不再写入；读旧档时识别遗留条目用。 */
    private static final String LEGACY_MAID = "Maid";
    private static final String BOUND = "Bound";
    /** 可选的女仆 token；缺失即尚未知晓。 */
    private static final String MAID_TOKEN = "MaidToken";

    /** 已缔约玩家 → 其女仆的 token（无 token 时登记为空串；缺键即未缔约）。 */
    private final Map<UUID, String> vowed = new HashMap<>();

    /**
     * Entry key names are ignored; only each entry's contents matter. For example, an entry
     * holding Player u and a Maid key but no Bound key yields u→"" and makes the ledger dirty.
     */
    public static EternalVowLedger load(CompoundTag tag) {
        EternalVowLedger ledger = new EternalVowLedger();
        CompoundTag vows = tag.getCompound(VOWS);
        boolean legacyEntry = false;
        for (String key : vows.getAllKeys()) {
            CompoundTag e = vows.getCompound(key);
            // 没有玩家键的条目忽略
            if (!e.hasUUID(PLAYER)) continue;
            UUID player = e.getUUID(PLAYER);
            // The type check means a MaidToken stored as something other than a string reads as an
            // unknown token ("").
            String token = e.contains(MAID_TOKEN, Tag.TAG_STRING) ? e.getString(MAID_TOKEN) : "";
            ledger.vowed.put(player, token);
            // 带遗留 Maid 键或缺少 Bound 的旧条目：标脏，下次存盘即按新格式重写
            if (e.contains(LEGACY_MAID) || !e.contains(BOUND, Tag.TAG_BYTE)) {
                legacyEntry = true;
            }
        }
        // Marking dirty once after the loop is enough, since save rewrites every entry, not only
        // the old ones.
        if (legacyEntry) ledger.setDirty();
        return ledger;
    }

    /** 取本服账本；level 为 null 时返回 null。 */
    public static EternalVowLedger get(ServerLevel level) {
        if (level == null) return null;
        return get(level.getServer());
    }

    /** 取本服账本（存于主世界，不存在则创建）；服务端或主世界不可用时返回 null。 */
    public static EternalVowLedger get(MinecraftServer server) {
        if (server == null) return null;
        ServerLevel overworld = server.overworld();
        if (overworld == null) return null;
        // Creates an empty ledger through the no-arg constructor when nothing is stored yet; the
        // registry provider passed to the loader is not used.
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(EternalVowLedger::new, (tag, provider) -> load(tag)),
                DATA_NAME);
    }

    /** 该玩家是否已缔约。 */
    public boolean hasVow(UUID player) {
        return player != null && vowed.containsKey(player);
    }

    /** 查该玩家名下存的 token：未缔约返回 null，token 未知则为空串。 */
    public String maidTokenOf(UUID player) {
        return player == null ? null : vowed.get(player);
    }

    /** 查 token 之主：找不到返回 null。 */
    public UUID playerOfToken(String maidToken) {
        if (maidToken == null || maidToken.isEmpty()) return null;
        // Linear scan over all vows; if two players hold the same token, whichever comes first in
        // the HashMap's iteration order is returned.
        for (var entry : vowed.entrySet()) {
            if (maidToken.equals(entry.getValue())) return entry.getKey();
        }
        return null;
    }

    /** 记下誓约且 token 为空串。已有则不覆盖。 */
    public void markVow(UUID player) {
        markVow(player, null);
    }

    /**
     * 记下誓约及其 token。新缔约写入；已有条目仅在 token 变化时更新。
     * token 为空则不覆盖既有值，缺条目时登记空串。
     */
    public void markVow(UUID player, String maidToken) {
        if (player == null) return;
        boolean existed = vowed.containsKey(player);
        String old = vowed.get(player);
        // A non-empty token is written only when it is new or different, so repeating the same
        // token (old "a", new "a") does not mark the ledger dirty.
        if (maidToken != null && !maidToken.isEmpty()) {
            if (!existed || !maidToken.equals(old)) {
                vowed.put(player, maidToken);
                setDirty();
            }
            return;
        }
        // A null or empty token never touches an existing entry, so markVow(player) cannot erase a
        // token that is already known.
        if (!existed) {
            vowed.put(player, "");
            setDirty();
        }
    }

    /**
     * 补记 token：未缔约或已登记的 token 为空时写入并返回 true；已有非空 token 时不覆写，返回 false。
     */
    public boolean adoptMaidToken(UUID player, String maidToken) {
        if (player == null || maidToken == null || maidToken.isEmpty()) return false;
        if (!vowed.containsKey(player)) {
            vowed.put(player, maidToken);
            setDirty();
            return true;
        }
        String old = vowed.get(player);
        // The token is written only into an empty slot; for example, old "" with new "x" stores
        // "x" and returns true.
        if (old != null && !old.isEmpty()) return false;
        vowed.put(player, maidToken);
        setDirty();
        return true;
    }

    /** 彻底清除该玩家的誓约条目。 */
    public void clearVow(UUID player) {
        if (player == null) return;
        // remove returns null when the player had no entry, so absent players leave the ledger
        // clean.
        if (vowed.remove(player) != null) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag vows = new CompoundTag();
        int i = 0;
        for (var entry : vowed.entrySet()) {
            CompoundTag e = new CompoundTag();
            e.putUUID(PLAYER, entry.getKey());
            // Bound 恒为 true；读档时缺少它的条目视为旧格式
            e.putBoolean(BOUND, true);
            String token = entry.getValue();
            // Empty tokens are not written; load turns a missing MaidToken back into "".
            if (token != null && !token.isEmpty()) {
                e.putString(MAID_TOKEN, token);
            }
            // Keys are just running indices "0", "1", … and carry no meaning when read back.
            vows.put(Integer.toString(i++), e);
        }
        tag.put(VOWS, vows);
        return tag;
    }
}
