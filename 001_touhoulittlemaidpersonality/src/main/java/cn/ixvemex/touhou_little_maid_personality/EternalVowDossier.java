package cn.ixvemex.touhou_little_maid_personality;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-wide dossier of entities that have been bound by an Eternal Vow. Each row, keyed by a stable dossier id, keeps the
 * owner, the entity's UUID, its display name and a return-lock flag.
 */
public final class EternalVowDossier extends SavedData {
    private static final String NAME = "touhou_little_maid_personality_dossiers";
    private static final String KEY_ENTRIES = "Entries";
    private static final String TAG_DOSSIER_ID = "DossierId";
    private static final String TAG_OWNER = "Owner";
    private static final String TAG_ENTITY_UUID = "EntityUuid";
    private static final String TAG_NAME = "Name";
    private static final String TAG_RETURN_LOCK = "ReturnLock";

    /**
     * The dossier-id key stamped into a bound entity's Forge persistent data ({@code getPersistentData()}).
     */
    public static final String KEY_DOSSIER_ID = "TlpmDossierId";

    /**
     * Namespaced mirror of {@link #KEY_DOSSIER_ID}. Both keys are written together and either one is accepted on read.
     */
    public static final String NS_DOSSIER_ID = "TLPM:DossierId";

    /**
     * Keyed by dossier id, not entity UUID, so a row survives the entity getting a new UUID;
     * lookupDossierId scans the values to go the other way.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    /** Reads the saved rows; rows without a dossier id are skipped. */
    public static EternalVowDossier load(CompoundTag tag) {
        EternalVowDossier dossier = new EternalVowDossier();
        // Reading with the compound type skips any element of another type, and a missing list
        // reads as empty, so a fresh world loads with no rows.
        ListTag list = tag.m_128437_(KEY_ENTRIES, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            String id = entry.m_128461_(TAG_DOSSIER_ID);
            // A row without an id could not be looked up or saved back under a key, so it is
            // dropped here and vanishes on the next save.
            if (id.isEmpty()) {
                continue;
            }
            Entry slot = new Entry();
            slot.owner = entry.m_128461_(TAG_OWNER);
            slot.entityUuid = entry.m_128461_(TAG_ENTITY_UUID);
            slot.name = entry.m_128461_(TAG_NAME);
            // An absent flag reads as false, which matches the save side writing the flag only
            // when it is set.
            slot.returnLock = entry.m_128471_(TAG_RETURN_LOCK);
            dossier.entries.put(id, slot);
        }
        return dossier;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<String, Entry> row : entries.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_(TAG_DOSSIER_ID, row.getKey());
            entry.m_128359_(TAG_OWNER, row.getValue().owner);
            entry.m_128359_(TAG_ENTITY_UUID, row.getValue().entityUuid);
            entry.m_128359_(TAG_NAME, row.getValue().name);
            // Only a true lock is written; an unlocked row is written without the flag and still
            // reads back as unlocked.
            if (row.getValue().returnLock) {
                entry.m_128379_(TAG_RETURN_LOCK, true);
            }
            list.add(entry);
        }
        tag.m_128365_(KEY_ENTRIES, list);
        return tag;
    }

    /** Gets the dossier from the overworld's data storage, or null when there is no server or overworld. */
    public static EternalVowDossier get(MinecraftServer server) {
        if (server == null) {
            return null;
        }
        ServerLevel level = server.m_129783_();
        if (level == null) {
            return null;
        }
        // Always loaded from the overworld storage, so every dimension shares one dossier; the
        // file is created empty on first use.
        return level.m_8895_().m_164861_(EternalVowDossier::load, EternalVowDossier::new, NAME);
    }

    /**
     * Reads the stable dossier id from an entity's persistent data, minting one (and stamping both keys) if it is an
     * Eternal-Vow-bound entity without one yet; empty when unbound.
     */
    public static String getDossierId(Entity entity) {
        if (entity == null) {
            return "";
        }
        CompoundTag tag = entity.getPersistentData();
        // Prefer the namespaced key when present, otherwise fall back to the plain key.
        String id = tag.m_128441_(NS_DOSSIER_ID) ? tag.m_128461_(NS_DOSSIER_ID) : tag.m_128461_(KEY_DOSSIER_ID);
        if (!id.isEmpty()) {
            return id;
        }
        // Only bound entities get a minted id, so peeking an unbound entity never writes anything
        // into its data.
        if (!EternalVow.isBound(entity)) {
            return "";
        }
        // The fresh id is stamped only on the entity; no dossier row exists until record is called
        // with it.
        String fresh = UUID.randomUUID().toString();
        tag.m_128359_(KEY_DOSSIER_ID, fresh);
        tag.m_128359_(NS_DOSSIER_ID, fresh);
        return fresh;
    }

    /**
     * Records/updates a dossier row: the current owner, the entity's real UUID, and its display name. Does <em>not</em> change
     * the return lock. No-op without an id.
     */
    public static void record(MinecraftServer server, String dossierId, UUID owner, UUID entityUuid, String entityName) {
        if (server == null || dossierId == null || dossierId.isEmpty()) {
            return;
        }
        EternalVowDossier dossier = get(server);
        if (dossier == null) {
            return;
        }
        // An absent row is created, but an existing row keeps its return lock because only the
        // three string fields are overwritten.
        Entry entry = dossier.entries.computeIfAbsent(dossierId, k -> new Entry());
        // Null inputs become empty strings, so a row recorded with all nulls counts as hollow and
        // setReturnLock can later remove it.
        entry.owner = owner == null ? "" : owner.toString();
        entry.entityUuid = entityUuid == null ? "" : entityUuid.toString();
        entry.name = entityName == null ? "" : entityName;
        // Marking dirty is what makes the change reach disk on the next world save.
        dossier.m_77762_();
    }

    /**
     * The entity UUID recorded for a dossier id, or null when the row is absent, has none, or holds a malformed value.
     */
    public static UUID lookupEntityUuid(MinecraftServer server, String dossierId) {
        if (server == null || dossierId == null || dossierId.isEmpty()) {
            return null;
        }
        EternalVowDossier dossier = get(server);
        if (dossier == null) {
            return null;
        }
        Entry entry = dossier.entries.get(dossierId);
        if (entry == null || entry.entityUuid == null || entry.entityUuid.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(entry.entityUuid);
        } catch (IllegalArgumentException ein) {
            return null;
        }
    }

    /**
     * Writes a fresh real entity UUID into an existing dossier row, returning true when the stored value changed. Unknown ids are
     * ignored.
     */
    public static boolean setEntityUuid(MinecraftServer server, String dossierId, UUID entityUuid) {
        if (server == null || dossierId == null || dossierId.isEmpty() || entityUuid == null) {
            return false;
        }
        EternalVowDossier dossier = get(server);
        if (dossier == null) {
            return false;
        }
        Entry entry = dossier.entries.get(dossierId);
        if (entry == null) {
            return false;
        }
        String next = entityUuid.toString();
        // Writing the same UUID again leaves the data unmarked and returns false, so callers can
        // tell a real change.
        if (next.equals(entry.entityUuid)) {
            return false;
        }
        entry.entityUuid = next;
        dossier.m_77762_();
        return true;
    }

    /** A copy of the ids of every recorded dossier row. */
    public static Set<String> dossierIds(MinecraftServer server) {
        if (server == null) {
            return Collections.emptySet();
        }
        EternalVowDossier dossier = get(server);
        if (dossier == null) {
            return Collections.emptySet();
        }
        // A copy, so callers may iterate it while other calls add or remove rows.
        return new HashSet<>(dossier.entries.keySet());
    }

    /** The owner recorded on a dossier row, or null if the row is absent, has no owner, or holds a malformed value. */
    public static UUID ownerOf(MinecraftServer server, String dossierId) {
        if (server == null || dossierId == null || dossierId.isEmpty()) {
            return null;
        }
        EternalVowDossier dossier = get(server);
        if (dossier == null) {
            return null;
        }
        Entry entry = dossier.entries.get(dossierId);
        if (entry == null || entry.owner == null || entry.owner.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(entry.owner);
        } catch (IllegalArgumentException ein) {
            return null;
        }
    }

    /**
     * All dossier ids recorded for an owner, sorted. This is the full set, regardless of the return lock; callers that care
     * check {@link #isReturnLocked} themselves.
     */
    public static List<String> dossiersOfOwner(MinecraftServer server, UUID owner) {
        if (server == null || owner == null) {
            return Collections.emptyList();
        }
        EternalVowDossier dossier = get(server);
        if (dossier == null) {
            return Collections.emptyList();
        }
        String ownerId = owner.toString();
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Entry> entry : dossier.entries.entrySet()) {
            // Compared as strings, so a row whose owner text is not in the canonical lowercase
            // form of UUID.toString never matches.
            if (ownerId.equals(entry.getValue().owner)) {
                ids.add(entry.getKey());
            }
        }
        // Sorted so the order is stable; the map itself has no order.
        Collections.sort(ids);
        return ids;
    }

    /** Writes a dossier id to an entity's persistent data under both keys, without the {@link #getDossierId} lookup. */
    public static void writeDossierId(Entity entity, String dossierId) {
        if (entity == null || dossierId == null || dossierId.isEmpty()) {
            return;
        }
        CompoundTag tag = entity.getPersistentData();
        tag.m_128359_(KEY_DOSSIER_ID, dossierId);
        tag.m_128359_(NS_DOSSIER_ID, dossierId);
    }

    /** Writes a dossier id onto an arbitrary tag under both dossier-id keys. */
    public static void putDossierKeys(CompoundTag tag, String dossierId) {
        if (tag == null || dossierId == null || dossierId.isEmpty()) {
            return;
        }
        tag.m_128359_(KEY_DOSSIER_ID, dossierId);
        tag.m_128359_(NS_DOSSIER_ID, dossierId);
    }

    /**
     * Reads a dossier id from a flat tag, preferring the plain key over the namespaced one. Returns empty when absent.
     */
    public static String readDossierKeys(CompoundTag tag) {
        if (tag == null) {
            return "";
        }
        // The plain key is preferred here, the reverse of peekDossierIdFromForge.
        String via = tag.m_128441_(KEY_DOSSIER_ID) ? tag.m_128461_(KEY_DOSSIER_ID) : "";
        if (!via.isEmpty()) {
            return via;
        }
        return tag.m_128441_(NS_DOSSIER_ID) ? tag.m_128461_(NS_DOSSIER_ID) : "";
    }

    /**
     * Linear scan for the dossier id whose recorded real entity UUID matches. Returns "" if absent.
     */
    public static String lookupDossierId(MinecraftServer server, UUID entityUuid) {
        if (server == null || entityUuid == null) {
            return "";
        }
        EternalVowDossier dossier = get(server);
        if (dossier == null) {
            return "";
        }
        String target = entityUuid.toString();
        // Returns the first match in map order; if two rows hold the same UUID, which one wins is
        // unspecified.
        for (Map.Entry<String, Entry> entry : dossier.entries.entrySet()) {
            if (target.equals(entry.getValue().entityUuid)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /** Whether an entity carries a dossier id under either key. */
    public static boolean hasDossierKey(Entity entity) {
        if (entity == null) {
            return false;
        }
        CompoundTag tag = entity.getPersistentData();
        return tag.m_128441_(NS_DOSSIER_ID) || tag.m_128441_(KEY_DOSSIER_ID)
                || tag.m_128441_(NS_DOSSIER_ID) || tag.m_128441_(KEY_DOSSIER_ID);
    }

    /**
     * Non-minting lookup of an entity's dossier id: empty when it carries none. Unlike {@link #getDossierId} this never writes.
     */
    public static String peekDossierId(Entity entity) {
        if (entity == null) {
            return "";
        }
        return peekDossierIdFromForge(entity.getPersistentData());
    }

    /**
     * Non-minting read of the dossier id from a {@code ForgeData} tag; the namespaced key wins over the plain key, as in
     * {@link #getDossierId}.
     */
    public static String peekDossierIdFromForge(CompoundTag forge) {
        if (forge == null) {
            return "";
        }
        if (forge.m_128441_(NS_DOSSIER_ID)) {
            return forge.m_128461_(NS_DOSSIER_ID);
        }
        if (forge.m_128441_(KEY_DOSSIER_ID)) {
            return forge.m_128461_(KEY_DOSSIER_ID);
        }
        return "";
    }

    /**
     * Non-minting read of the dossier id from a full entity NBT, via its {@code ForgeData} compound.
     */
    public static String peekDossierIdFromEntityNbt(CompoundTag entityNbt) {
        if (entityNbt == null) {
            return "";
        }
        // The pattern match yields empty when ForgeData is missing or is not a compound.
        if (entityNbt.m_128423_("ForgeData") instanceof CompoundTag forge) {
            return peekDossierIdFromForge(forge);
        }
        return "";
    }

    /** Sets or clears the return lock for a dossier row, creating a hollow row only when locking an absent id. */
    public static void setReturnLock(MinecraftServer server, String dossierId, boolean locked) {
        if (server == null || dossierId == null || dossierId.isEmpty()) {
            return;
        }
        EternalVowDossier dossier = get(server);
        if (dossier == null) {
            return;
        }
        Entry entry = dossier.entries.get(dossierId);
        if (entry == null) {
            // Unlocking an absent id has nothing to undo, so no hollow row is created for it.
            if (!locked) {
                return;
            }
            entry = new Entry();
            entry.owner = "";
            entry.entityUuid = "";
            entry.name = "";
            dossier.entries.put(dossierId, entry);
        }
        if (entry.returnLock == locked) {
            // Already unlocked but hollow: the row carries nothing, so it is removed and the
            // removal is saved.
            if (!locked && isHollow(entry)) {
                dossier.entries.remove(dossierId);
                dossier.m_77762_();
            }
            return;
        }
        entry.returnLock = locked;
        // A hollow row created only to hold a lock is removed once the lock is cleared, so no
        // empty rows pile up.
        if (!locked && isHollow(entry)) {
            dossier.entries.remove(dossierId);
        }
        dossier.m_77762_();
    }

    /** Whether a dossier row exists and has its return lock set. */
    public static boolean isReturnLocked(MinecraftServer server, String dossierId) {
        if (server == null || dossierId == null || dossierId.isEmpty()) {
            return false;
        }
        EternalVowDossier dossier = get(server);
        if (dossier == null) {
            return false;
        }
        Entry entry = dossier.entries.get(dossierId);
        return entry != null && entry.returnLock;
    }

    /**
     * A row is hollow when it carries no owner / entityUuid / name. Unlocked hollow rows are removed entirely.
     */
    private static boolean isHollow(Entry entry) {
        // Null counts as empty, since rows from load or from setReturnLock may hold either.
        return (entry.owner == null || entry.owner.isEmpty())
                && (entry.entityUuid == null || entry.entityUuid.isEmpty())
                && (entry.name == null || entry.name.isEmpty());
    }

    /**
     * Fields are never null after load or record, but rows from setReturnLock start as empty
     * strings.
     */
    private static final class Entry {
        String owner;
        String entityUuid;
        String name;
        boolean returnLock;
    }
}
