/*
 * Keeps a server-wide table, saved with the overworld's data, that maps a dossier id string to a
 * compound tag. Each tag holds an owner, an entity UUID, a name, a last known position and a
 * return lock. Dossier ids also live in each bound entity's persistent data. getDossierId assigns
 * one on first use and moves ids found under older keys to the current key. The static methods
 * fetch the table through get, then read or change one entry and mark the table dirty so the world
 * save writes it. Lookups by dossier id are direct map reads, while lookups by entity UUID or
 * owner scan every entry.
 */
package cn.ixvemex.touhou_little_maid_personality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

public final class EternalVowDossier extends SavedData {
    private static final String DATA_NAME = "touhou_little_maid_personality_dossiers";

    public static final String KEY_DOSSIER_ID = "TLMP_TlpmDossierId";
    public static final String KEY_DOSSIER_ID_TLPM = "TLPM:DossierId";
    public static final String KEY_DOSSIER_ID_LEGACY = "TlpmDossierId";
    /**
     * Order matters: readDossierId returns the first non-empty value, so the current key wins over
     * the TLPM key, which wins over the legacy key.
     */
    private static final String[] DOSSIER_ID_KEYS = {
            KEY_DOSSIER_ID, KEY_DOSSIER_ID_TLPM, KEY_DOSSIER_ID_LEGACY};

    private static final String TAG_DOSSIER_ID = "DossierId";
    private static final String TAG_OWNER = "Owner";
    private static final String TAG_ENTITY_UUID = "EntityUuid";
    private static final String TAG_NAME = "Name";

    private static final String TAG_LAST_DIM = "LastDim";
    private static final String TAG_LAST_X = "LastX";
    private static final String TAG_LAST_Y = "LastY";
    private static final String TAG_LAST_Z = "LastZ";
    private static final String TAG_RETURN_LOCK = "ReturnLock";

    /**
     * Names of the persistent-data sub-tag inside full entity NBT; peekDossierIdFromEntityNbt
     * tries the first before the legacy one.
     */
    private static final String TAG_PERSISTENT_DATA = "NeoForgeData";
    private static final String TAG_PERSISTENT_DATA_LEGACY = "ForgeData";

    /**
     * Keys are dossier ids and values are entry tags; setEntityUuid and setReturnLock change these
     * tags in place rather than replacing them.
     */
    private final Map<String, CompoundTag> entries = new HashMap<>();

    public static EternalVowDossier load(CompoundTag tag) {
        EternalVowDossier data = new EternalVowDossier();
        for (String key : tag.getAllKeys()) {
            // Top-level keys whose value is not a compound, or has no string DossierId, are
            // dropped without notice; each kept entry is copied so the table does not share tags
            // with the caller.
            if (tag.get(key) instanceof CompoundTag entry && entry.contains(TAG_DOSSIER_ID, Tag.TAG_STRING)) {
                data.entries.put(key, entry.copy());
            }
        }
        return data;
    }

    /**
     * Returns null when there is no server or overworld; every static caller treats that as "no
     * table" and does nothing or returns a default.
     */
    public static EternalVowDossier get(MinecraftServer server) {
        if (server == null) {
            return null;
        }
        ServerLevel overworld = server.overworld();
        if (overworld == null) {
            return null;
        }
        // Creates an empty table on first use and returns the same stored instance on later calls,
        // so all static methods work on one shared map.
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(EternalVowDossier::new, (tag, provider) -> load(tag)),
                DATA_NAME);
    }

    /**
     * Returns "" for null or unbound entities. Otherwise it returns the stored id, or generates
     * and stores a new one; it never adds an entry to the table itself.
     */
    public static String getDossierId(Entity maid) {
        if (maid == null || !EternalVow.isBound(maid)) {
            return "";
        }
        CompoundTag tag = maid.getPersistentData();
        String existing = readDossierId(tag);
        if (!existing.isEmpty()) {
            // An id found only under an older key is rewritten to the current key, and
            // writeDossierId drops the old keys in the same step.
            if (!tag.contains(KEY_DOSSIER_ID, Tag.TAG_STRING)) {
                writeDossierId(tag, existing);
            }
            return existing;
        }
        String generated = UUID.randomUUID().toString();
        writeDossierId(tag, generated);
        return generated;
    }

    private static String readDossierId(CompoundTag tag) {
        if (tag == null) {
            return "";
        }
        for (String key : DOSSIER_ID_KEYS) {
            if (tag.contains(key, Tag.TAG_STRING)) {
                String value = tag.getString(key);
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }
        return "";
    }

    public static boolean isDossierKey(String key) {
        for (String candidate : DOSSIER_ID_KEYS) {
            if (candidate.equals(key)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasDossierId(Entity maid) {
        if (maid == null) {
            return false;
        }
        return !readDossierId(maid.getPersistentData()).isEmpty();
    }

    /**
     * Null or empty ids are ignored, so a blank never replaces a real id; removing the older keys
     * stops readDossierId from later returning a stale id.
     */
    public static void writeDossierId(CompoundTag tag, String dossierId) {
        if (tag == null || dossierId == null || dossierId.isEmpty()) {
            return;
        }
        tag.putString(KEY_DOSSIER_ID, dossierId);
        tag.remove(KEY_DOSSIER_ID_TLPM);
        tag.remove(KEY_DOSSIER_ID_LEGACY);
    }

    /**
     * Through the four-argument putEntry, the stored location is kept; writeEntry keeps the owner
     * when none is given and keeps any return lock.
     */
    public static void record(MinecraftServer server, String dossierId, UUID owner, UUID entityUuid, String name) {
        if (dossierId == null || dossierId.isEmpty()) {
            return;
        }
        EternalVowDossier data = get(server);
        if (data == null) {
            return;
        }
        data.putEntry(dossierId, owner, entityUuid, name);
    }

    public static UUID lookupEntityUuid(MinecraftServer server, String dossierId) {
        if (dossierId == null || dossierId.isEmpty()) {
            return null;
        }
        EternalVowDossier data = get(server);
        return data == null ? null : data.entityUuidOf(dossierId);
    }

    private UUID entityUuidOf(String dossierId) {
        CompoundTag entry = entries.get(dossierId);
        if (entry == null || !entry.hasUUID(TAG_ENTITY_UUID)) {
            return null;
        }
        return entry.getUUID(TAG_ENTITY_UUID);
    }

    /**
     * Returns true only when the stored UUID actually changed; an unknown dossier id returns false
     * and creates no entry.
     */
    public static boolean setEntityUuid(MinecraftServer server, String dossierId, UUID entityUuid) {
        if (server == null || dossierId == null || dossierId.isEmpty() || entityUuid == null) {
            return false;
        }
        EternalVowDossier data = get(server);
        if (data == null) {
            return false;
        }
        CompoundTag entry = data.entries.get(dossierId);
        if (entry == null) {
            return false;
        }
        if (entry.hasUUID(TAG_ENTITY_UUID) && entityUuid.equals(entry.getUUID(TAG_ENTITY_UUID))) {
            return false;
        }
        entry.putUUID(TAG_ENTITY_UUID, entityUuid);
        data.setDirty();
        return true;
    }

    public static String lookupDossierId(MinecraftServer server, UUID entityUuid) {
        if (entityUuid == null) {
            return null;
        }
        EternalVowDossier data = get(server);
        return data == null ? null : data.dossierIdOf(entityUuid);
    }

    /**
     * Linear scan over a HashMap, so if two entries hold the same entity UUID, which id is
     * returned is not fixed.
     */
    private String dossierIdOf(UUID entityUuid) {
        for (Map.Entry<String, CompoundTag> entry : entries.entrySet()) {
            CompoundTag value = entry.getValue();
            if (value != null && value.hasUUID(TAG_ENTITY_UUID) && entityUuid.equals(value.getUUID(TAG_ENTITY_UUID))) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * writeEntry builds a fresh tag, so the current location is read first and passed back in to
     * survive the rewrite.
     */
    private void putEntry(String dossierId, UUID owner, UUID entityUuid, String name) {
        writeEntry(dossierId, owner, entityUuid, name, locationOf(dossierId));
        setDirty();
    }

    /**
     * Does not mark the table dirty; recordKnownLocation decides that after comparing old and new
     * values.
     */
    private void putEntry(String dossierId, UUID owner, UUID entityUuid, String name, KnownLocation location) {
        writeEntry(dossierId, owner, entityUuid, name, location);
    }

    /**
     * Rebuilds the entry from scratch. A null owner falls back to the previous owner, and a set
     * return lock is carried over. The entity UUID and name are not carried over, so passing null
     * or "" drops them. A location is written only when its dimension id is non-empty.
     */
    private void writeEntry(String dossierId, UUID owner, UUID entityUuid, String name, KnownLocation location) {
        CompoundTag previous = entries.get(dossierId);
        boolean keepReturnLock = previous != null && previous.getBoolean(TAG_RETURN_LOCK);
        UUID effectiveOwner = owner;
        if (effectiveOwner == null && previous != null && previous.hasUUID(TAG_OWNER)) {
            effectiveOwner = previous.getUUID(TAG_OWNER);
        }

        CompoundTag entry = new CompoundTag();
        entry.putString(TAG_DOSSIER_ID, dossierId);
        if (effectiveOwner != null) {
            entry.putUUID(TAG_OWNER, effectiveOwner);
        }
        if (entityUuid != null) {
            entry.putUUID(TAG_ENTITY_UUID, entityUuid);
        }
        if (name != null && !name.isEmpty()) {
            entry.putString(TAG_NAME, name);
        }
        if (location != null && location.dimensionId() != null && !location.dimensionId().isEmpty()) {
            entry.putString(TAG_LAST_DIM, location.dimensionId());
            entry.putDouble(TAG_LAST_X, location.x());
            entry.putDouble(TAG_LAST_Y, location.y());
            entry.putDouble(TAG_LAST_Z, location.z());
        }
        if (keepReturnLock) {
            entry.putBoolean(TAG_RETURN_LOCK, true);
        }
        entries.put(dossierId, entry);
    }

    public static KnownLocation knownLocationOf(MinecraftServer server, String dossierId) {
        if (dossierId == null || dossierId.isEmpty()) {
            return null;
        }
        EternalVowDossier data = get(server);
        return data == null ? null : data.locationOf(dossierId);
    }

    /**
     * Returns null unless a non-empty dimension string and all three coordinates are stored, each
     * as a double.
     */
    private KnownLocation locationOf(String dossierId) {
        CompoundTag entry = entries.get(dossierId);
        if (entry == null) {
            return null;
        }
        if (!entry.contains(TAG_LAST_DIM, Tag.TAG_STRING)) {
            return null;
        }
        if (!entry.contains(TAG_LAST_X, Tag.TAG_DOUBLE) || !entry.contains(TAG_LAST_Y, Tag.TAG_DOUBLE)
                || !entry.contains(TAG_LAST_Z, Tag.TAG_DOUBLE)) {
            return null;
        }
        String dimensionId = entry.getString(TAG_LAST_DIM);
        if (dimensionId.isEmpty()) {
            return null;
        }
        return new KnownLocation(dimensionId, entry.getDouble(TAG_LAST_X), entry.getDouble(TAG_LAST_Y),
                entry.getDouble(TAG_LAST_Z));
    }

    /**
     * The entry is rewritten in memory on every call, but only marked dirty when something listed
     * below differs. For example, with the same owner and entity, moving from x 10.2 to 10.9
     * floors to block 10 both times, so nothing is saved. A name change alone does not mark it
     * dirty. A null owner argument compares unequal to a stored owner, so it marks dirty even
     * though writeEntry keeps the old owner.
     */
    public static void recordKnownLocation(MinecraftServer server, String dossierId, UUID owner, UUID entityUuid,
                                           String name, String dimensionId, double x, double y, double z) {
        if (dossierId == null || dossierId.isEmpty() || dimensionId == null || dimensionId.isEmpty()) {
            return;
        }
        EternalVowDossier data = get(server);
        if (data == null) {
            return;
        }
        KnownLocation before = data.locationOf(dossierId);
        UUID previousOwner = data.ownerOf(dossierId);
        UUID previousEntity = data.entityUuidOf(dossierId);
        KnownLocation now = new KnownLocation(dimensionId, x, y, z);
        data.putEntry(dossierId, owner, entityUuid, name, now);
        if (before == null || !before.sameBlockAs(now)
                || !Objects.equals(previousOwner, owner)
                || !Objects.equals(previousEntity, entityUuid)) {
            data.setDirty();
        }
    }

    public static UUID ownerOf(MinecraftServer server, String dossierId) {
        if (dossierId == null || dossierId.isEmpty()) {
            return null;
        }
        EternalVowDossier data = get(server);
        return data == null ? null : data.ownerOf(dossierId);
    }

    private UUID ownerOf(String dossierId) {
        CompoundTag entry = entries.get(dossierId);
        if (entry != null && entry.hasUUID(TAG_OWNER)) {
            return entry.getUUID(TAG_OWNER);
        }
        return null;
    }

    public static boolean hasEntry(MinecraftServer server, String dossierId) {
        if (dossierId == null || dossierId.isEmpty()) {
            return false;
        }
        EternalVowDossier data = get(server);
        return data != null && data.entries.containsKey(dossierId);
    }

    /**
     * Always returns a new list, which is empty for a null owner or a missing table; the order
     * follows the HashMap.
     */
    public static List<String> dossierIdsOf(MinecraftServer server, UUID owner) {
        List<String> found = new ArrayList<>();
        if (owner == null) {
            return found;
        }
        EternalVowDossier data = get(server);
        if (data == null) {
            return found;
        }
        for (Map.Entry<String, CompoundTag> entry : data.entries.entrySet()) {
            if (entry.getValue() != null && entry.getValue().hasUUID(TAG_OWNER)
                    && owner.equals(entry.getValue().getUUID(TAG_OWNER))) {
                found.add(entry.getKey());
            }
        }
        return found;
    }

    /** Every dossier id in the table, as a new, possibly empty set. */
    public static Set<String> dossierIds(MinecraftServer server) {
        EternalVowDossier data = get(server);
        return data == null ? new HashSet<>() : new HashSet<>(data.entries.keySet());
    }

    public record KnownLocation(String dimensionId, double x, double y, double z) {
        /**
         * Compares block coordinates by flooring each value. For example, -0.5 floors to -1 and
         * 0.2 floors to 0, so these count as different blocks.
         */
        public boolean sameBlockAs(KnownLocation other) {
            return other != null
                    && dimensionId.equals(other.dimensionId)
                    && Mth.floor(x) == Mth.floor(other.x)
                    && Mth.floor(y) == Mth.floor(other.y)
                    && Mth.floor(z) == Mth.floor(other.z);
        }
    }

    /**
     * Reads without generating or migrating an id, unlike getDossierId, so it is usable on
     * entities that are not bound.
     */
    public static String peekDossierId(Entity entity) {
        if (entity == null) {
            return "";
        }
        return peekDossierIdFromForge(entity.getPersistentData());
    }

    public static String peekDossierIdFromForge(CompoundTag forge) {
        return readDossierId(forge);
    }

    /**
     * For full saved entity NBT: the NeoForgeData sub-tag is tried first, then ForgeData, each
     * only when it is a compound.
     */
    public static String peekDossierIdFromEntityNbt(CompoundTag entityNbt) {
        if (entityNbt == null) {
            return "";
        }
        if (entityNbt.get(TAG_PERSISTENT_DATA) instanceof CompoundTag forge) {
            return peekDossierIdFromForge(forge);
        }
        if (entityNbt.get(TAG_PERSISTENT_DATA_LEGACY) instanceof CompoundTag legacyForge) {
            return peekDossierIdFromForge(legacyForge);
        }
        return "";
    }

    /**
     * Locking an unknown id creates a bare entry holding only the dossier id. Unlocking removes
     * the lock and deletes the entry if it is hollow.
     */
    public static void setReturnLock(MinecraftServer server, String dossierId, boolean locked) {
        if (server == null || dossierId == null || dossierId.isEmpty()) {
            return;
        }
        EternalVowDossier data = get(server);
        if (data == null) {
            return;
        }
        CompoundTag entry = data.entries.get(dossierId);
        if (entry == null) {
            // Unlocking an id with no entry has nothing to clear, so no entry is created.
            if (!locked) {
                return;
            }
            entry = new CompoundTag();
            entry.putString(TAG_DOSSIER_ID, dossierId);
            data.entries.put(dossierId, entry);
        }
        // Already in the requested state, so nothing changes, except that an unlock still deletes
        // a hollow entry, such as one left by an earlier lock.
        if (entry.getBoolean(TAG_RETURN_LOCK) == locked) {
            if (!locked && isHollow(entry)) {
                data.entries.remove(dossierId);
                data.setDirty();
            }
            return;
        }
        if (locked) {
            entry.putBoolean(TAG_RETURN_LOCK, true);
        } else {
            entry.remove(TAG_RETURN_LOCK);
            if (isHollow(entry)) {
                data.entries.remove(dossierId);
            }
        }
        data.setDirty();
    }

    public static boolean isReturnLocked(MinecraftServer server, String dossierId) {
        if (server == null || dossierId == null || dossierId.isEmpty()) {
            return false;
        }
        EternalVowDossier data = get(server);
        if (data == null) {
            return false;
        }
        CompoundTag entry = data.entries.get(dossierId);
        return entry != null && entry.getBoolean(TAG_RETURN_LOCK);
    }

    /**
     * An entry is hollow when it has no owner, no entity UUID and an empty name; location and lock
     * are not counted, so such an entry can be deleted on unlock.
     */
    private static boolean isHollow(CompoundTag entry) {
        if (entry == null) {
            return true;
        }
        if (entry.hasUUID(TAG_OWNER)) {
            return false;
        }
        if (entry.hasUUID(TAG_ENTITY_UUID)) {
            return false;
        }
        return entry.getString(TAG_NAME).isEmpty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        for (Map.Entry<String, CompoundTag> entry : entries.entrySet()) {
            tag.put(entry.getKey(), entry.getValue().copy());
        }
        return tag;
    }
}
