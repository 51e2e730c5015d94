/*
 * Keeps a world-wide map from structure claim key to owner UUID, persisted as SavedData. get loads
 * or creates it through the server's data storage; claim adds an owner only when the key is free
 * and then marks the data dirty; claimedByOther and isUnclaimed only read the map. Saving writes
 * each entry as a child compound under Claims, and loading reads entries back by their Key and
 * Owner fields, ignoring the child names.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 记录各建筑预设的认领者，避免同一遗迹的预设被重复认领。
 */
public final class StructurePresetClaims extends SavedData {
    private static final String DATA_NAME = "touhou_little_maid_personality_structure_preset_claims";
    private static final String CLAIMS = "Claims";
    private static final String KEY = "Key";
    private static final String OWNER = "Owner";

    private final Map<String, UUID> claims = new HashMap<>();

    public static StructurePresetClaims load(CompoundTag tag) {
        StructurePresetClaims data = new StructurePresetClaims();
        CompoundTag claims = tag.m_128469_(CLAIMS);
        for (String childKey : claims.m_128431_()) {
            CompoundTag claim = claims.m_128469_(childKey);
            String key = claim.m_128461_(KEY);
            // Entries with an empty key or without an owner UUID are dropped on load.
            if (!key.isEmpty() && claim.m_128403_(OWNER)) {
                data.claims.put(key, claim.m_128342_(OWNER));
            }
        }
        return data;
    }

    public static StructurePresetClaims get(ServerLevel level) {
        // Resolved through the server rather than the passed level, so every dimension shares one
        // claim map.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                StructurePresetClaims::load,
                StructurePresetClaims::new,
                DATA_NAME);
    }

    public static boolean claimedByOther(ServerLevel level, String key, UUID owner) {
        UUID currentOwner = get(level).claims.get(key);
        // An unclaimed key or one held by the same owner gives false.
        return currentOwner != null && !currentOwner.equals(owner);
    }

    public static boolean isUnclaimed(ServerLevel level, String key) {
        return !get(level).claims.containsKey(key);
    }

    public static void claim(ServerLevel level, String key, UUID owner) {
        StructurePresetClaims data = get(level);
        // The first claimant keeps the key; repeat claims change nothing and do not mark dirty.
        if (data.claims.putIfAbsent(key, owner) == null) {
            data.m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag claims = new CompoundTag();
        int index = 0;
        for (Map.Entry<String, UUID> claim : this.claims.entrySet()) {
            CompoundTag data = new CompoundTag();
            data.m_128359_(KEY, claim.getKey());
            data.m_128362_(OWNER, claim.getValue());
            // The index names only keep the child tags distinct, e.g. "0", "1"; load never reads
            // them.
            claims.m_128365_(Integer.toString(index++), data);
        }
        tag.m_128365_(CLAIMS, claims);
        return tag;
    }
}
