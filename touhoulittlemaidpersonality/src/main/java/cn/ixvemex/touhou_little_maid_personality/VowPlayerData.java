/*
 * Stores the set of vowed player UUIDs in the main level's saved data under NAME, written as a
 * list of UUID strings. The static helpers reach the instance through get and treat a missing
 * server, level or id as "not vowed" or as a no-op, so callers need no null checks of their own.
 */
package cn.ixvemex.touhou_little_maid_personality;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 已立誓玩家的 UUID 集合，存于主世界存档。
 */
public final class VowPlayerData extends SavedData {
    private static final String NAME = "touhou_little_maid_personality_vows";
    private static final String KEY_VOWED = "VowedPlayers";

    /**
     * A set, so vowing an already vowed player reports no change.
     */
    private final Set<UUID> vowed = new HashSet<>();

    public static VowPlayerData load(CompoundTag tag) {
        VowPlayerData data = new VowPlayerData();
        // 8 = 字符串标签类型
        ListTag list = tag.m_128437_(KEY_VOWED, 8);
        for (int i = 0; i < list.size(); i++) {
            try {
                // A malformed UUID string is dropped on load, so it is gone from the list at the
                // next save.
                data.vowed.add(UUID.fromString(list.m_128778_(i)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // The list order follows HashSet iteration and is arbitrary; load does not depend on it.
        for (UUID id : vowed) {
            list.add(StringTag.m_129297_(id.toString()));
        }
        tag.m_128365_(KEY_VOWED, list);
        return tag;
    }

    public static VowPlayerData get(MinecraftServer server) {
        if (server == null) {
            return null;
        }
        ServerLevel level = server.m_129783_();
        if (level == null) {
            return null;
        }
        return level.m_8895_().m_164861_(VowPlayerData::load, VowPlayerData::new, NAME);
    }

    /** 查询玩家是否已立誓。 */
    public static boolean isVowed(MinecraftServer server, UUID id) {
        if (server == null || id == null) {
            return false;
        }
        VowPlayerData data = get(server);
        return data != null && data.vowed.contains(id);
    }

    /** 标记/清除该玩家。 */
    public static void setVowed(MinecraftServer server, UUID id, boolean bound) {
        if (server == null || id == null) {
            return;
        }
        VowPlayerData data = get(server);
        if (data == null) {
            return;
        }
        // add and remove report whether the set changed, and the follow-up call runs only then, so
        // repeating setVowed with the same value leaves the data as it is.
        boolean changed = bound ? data.vowed.add(id) : data.vowed.remove(id);
        if (changed) {
            data.m_77762_();
        }
    }

    /**
     * Instance form of isVowed for callers that already hold the data.
     */
    public boolean contains(final UUID id) {
        return id != null && this.vowed.contains(id);
    }
}
