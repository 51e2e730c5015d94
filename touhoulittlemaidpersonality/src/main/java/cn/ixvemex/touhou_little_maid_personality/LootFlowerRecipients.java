package cn.ixvemex.touhou_little_maid_personality;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per–save-world record of which players have already received the starter loot flower.
 *
 * <p>Backed by a single {@link SavedData} on the overworld, so the record survives restarts and
 * spans every dimension.
 */
public final class LootFlowerRecipients extends SavedData {

    private static final String DATA_NAME = "touhou_little_maid_personality_loot_flower_given";
    private static final String TAG_PLAYERS = "Players";

    private final Set<UUID> received = new HashSet<>();

    /** The per-save-world marker, lazily loaded on first access. */
    public static LootFlowerRecipients get(MinecraftServer server) {
        // The name doubles as the save file name, so changing it orphans every recorded player;
        // this data is kept apart from the handbook record.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(LootFlowerRecipients::new, (tag, registries) -> load(tag)),
                DATA_NAME);
    }

    /** Whether this player has already been handed the starter flower. */
    public boolean hasReceived(UUID player) {
        return player != null && received.contains(player);
    }

    /** Marks a player as having received their starter flower. {@code true} if newly recorded. */
    public boolean markReceived(UUID player) {
        // Set.add returning false means the player was already present, so a duplicate neither
        // dirties the data nor reports a new record.
        if (player == null || !received.add(player)) {
            return false;
        }
        // Without this the new entry lives only in memory and is lost on the next restart.
        setDirty();
        return true;
    }

    private static LootFlowerRecipients load(CompoundTag tag) {
        LootFlowerRecipients data = new LootFlowerRecipients();
        // A missing key or a list of another element type yields an empty list, so an absent file
        // loads as nobody received.
        ListTag list = tag.getList(TAG_PLAYERS, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            try {
                data.received.add(UUID.fromString(list.getString(i)));
            } catch (IllegalArgumentException ignored) {
                // Skip a corrupt entry rather than discard the whole set.
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (UUID player : received) {
            // Entries are written in HashSet order, so the saved list order carries no meaning.
            list.add(StringTag.valueOf(player.toString()));
        }
        tag.put(TAG_PLAYERS, list);
        return tag;
    }
}
