/*
 * Saved data kept in the overworld's data storage. It holds a server id and a map from player UUID
 * to a Base64 public key with the time it was first seen. get loads or creates the single instance
 * through computeIfAbsent, load rebuilds it from NBT, and save writes it back. register only adds
 * a key for a player who has none, reset removes one, and each change calls setDirty so it is
 * persisted.
 */
package cn.ixvemex.touhou_little_maid_personality.identity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class IdentityLedger extends SavedData {

    private static final String DATA_NAME = "touhou_little_maid_personality_identity_registry";

    private static final String SERVER_ID = "ServerId";
    private static final String IDENTITIES = "Identities";
    private static final String PLAYER = "Player";
    private static final String PUBLIC_KEY = "PublicKey";
    private static final String FIRST_SEEN_MILLIS = "FirstSeenMillis";

    public record Entry(String publicKeyBase64, long firstSeenMillis) {
    }

    /**
     * Null until it is loaded or generated by serverId().
     */
    private String serverId;
    private final Map<UUID, Entry> identities = new HashMap<>();

    /**
     * Skips any item without a player UUID or without a non-blank string key. A missing first-seen
     * time becomes 0, and a blank stored server id is treated as absent.
     */
    public static IdentityLedger load(CompoundTag tag) {
        IdentityLedger data = new IdentityLedger();

        if (tag.contains(SERVER_ID, Tag.TAG_STRING)) {
            String stored = tag.getString(SERVER_ID);
            if (!stored.isBlank()) {
                data.serverId = stored;
            }
        }

        CompoundTag stored = tag.getCompound(IDENTITIES);
        // The item keys are only index strings from save; the player comes from the item's own
        // UUID.
        for (String key : stored.getAllKeys()) {
            CompoundTag item = stored.getCompound(key);
            if (!item.hasUUID(PLAYER) || !item.contains(PUBLIC_KEY, Tag.TAG_STRING)) {
                continue;
            }
            String publicKey = item.getString(PUBLIC_KEY);
            if (publicKey.isBlank()) {
                continue;
            }
            data.identities.put(item.getUUID(PLAYER), new Entry(publicKey,
                    item.contains(FIRST_SEEN_MILLIS, Tag.TAG_LONG) ? item.getLong(FIRST_SEEN_MILLIS) : 0L));
        }

        return data;
    }

    public static IdentityLedger get(ServerLevel level) {
        return level == null ? null : get(level.getServer());
    }

    public static IdentityLedger get(MinecraftServer server) {
        if (server == null) {
            return null;
        }
        ServerLevel overworld = server.overworld();
        if (overworld == null) {
            return null;
        }
        // The constructor creates an empty ledger for a new world; otherwise load rebuilds it from
        // the stored tag.
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(IdentityLedger::new, (tag, provider) -> load(tag)),
                DATA_NAME
        );
    }

    /**
     * Lazily generates a random UUID string and marks the data dirty, so the id stays stable once
     * it has been saved.
     */
    public String serverId() {
        if (serverId == null || serverId.isBlank()) {
            serverId = UUID.randomUUID().toString();
            setDirty();
        }
        return serverId;
    }

    public String publicKeyOf(UUID playerId) {
        if (playerId == null) {
            return null;
        }
        Entry entry = identities.get(playerId);
        return entry == null ? null : entry.publicKeyBase64();
    }

    public boolean isRegistered(UUID playerId) {
        return playerId != null && identities.containsKey(playerId);
    }

    public long firstSeenMillisOf(UUID playerId) {
        if (playerId == null) {
            return 0L;
        }
        Entry entry = identities.get(playerId);
        return entry == null ? 0L : entry.firstSeenMillis();
    }

    /**
     * The first key wins: an existing entry is never overwritten, and blank or null inputs are
     * refused.
     */
    public boolean register(UUID playerId, String publicKeyBase64, long nowMillis) {
        if (playerId == null || publicKeyBase64 == null || publicKeyBase64.isBlank()) {
            return false;
        }
        if (identities.containsKey(playerId)) {
            return false;
        }
        identities.put(playerId, new Entry(publicKeyBase64, nowMillis));
        setDirty();
        return true;
    }

    /**
     * Returns true only if an entry was actually removed, and marks the data dirty only in that
     * case.
     */
    public boolean reset(UUID playerId) {
        if (playerId == null || identities.remove(playerId) == null) {
            return false;
        }
        setDirty();
        return true;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (serverId != null && !serverId.isBlank()) {
            tag.putString(SERVER_ID, serverId);
        }
        CompoundTag stored = new CompoundTag();
        int index = 0;
        for (Map.Entry<UUID, Entry> entry : identities.entrySet()) {
            CompoundTag item = new CompoundTag();
            item.putUUID(PLAYER, entry.getKey());
            item.putString(PUBLIC_KEY, entry.getValue().publicKeyBase64());
            item.putLong(FIRST_SEEN_MILLIS, entry.getValue().firstSeenMillis());
            stored.put(Integer.toString(index++), item);
        }
        tag.put(IDENTITIES, stored);
        return tag;
    }
}
