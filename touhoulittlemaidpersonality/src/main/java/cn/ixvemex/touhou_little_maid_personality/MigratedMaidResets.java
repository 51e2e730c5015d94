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
 * Per–save-world record of which maids have already been reset once after migration.
 *
 * <p>Backed by a single {@link SavedData} on the overworld, so the record survives restarts and
 * spans every dimension (mirrors {@link HandbookRecipients}).
 */
public final class MigratedMaidResets extends SavedData {

    private static final String DATA_NAME = "touhou_little_maid_personality_migrated_maid_reset";
    private static final String TAG_MAIDS = "Maids";

    private final Set<UUID> reset = new HashSet<>();

    /** The per-save-world marker, lazily loaded on first access. */
    public static MigratedMaidResets get(MinecraftServer server) {
        // The name doubles as the save file name, so changing it makes every maid eligible for
        // reset again.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(MigratedMaidResets::new, (tag, registries) -> load(tag)),
                DATA_NAME);
    }

    /** Whether this maid has already been reset. */
    public boolean hasReset(UUID maid) {
        return maid != null && reset.contains(maid);
    }

    /** Marks a maid as migration-reset. {@code true} if newly recorded. */
    public boolean markReset(UUID maid) {
        // Set.add returning false means the maid was already reset, so a repeat call neither
        // dirties the data nor reports a second reset.
        if (maid == null || !reset.add(maid)) {
            return false;
        }
        // Without this the reset record lives only in memory, and the maid is reset again after a
        // restart.
        setDirty();
        return true;
    }

    private static MigratedMaidResets load(CompoundTag tag) {
        MigratedMaidResets data = new MigratedMaidResets();
        // A missing key or a list of another element type yields an empty list, so a world with no
        // file treats every maid as not yet reset.
        ListTag list = tag.getList(TAG_MAIDS, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            try {
                data.reset.add(UUID.fromString(list.getString(i)));
            } catch (IllegalArgumentException ignored) {
                // Skip a corrupt entry rather than discard the whole set.
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (UUID maid : reset) {
            // Entries are written in HashSet order, so the saved list order carries no meaning.
            list.add(StringTag.valueOf(maid.toString()));
        }
        tag.put(TAG_MAIDS, list);
        return tag;
    }
}
