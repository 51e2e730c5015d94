/*
 * Holds per-world saved data that maps each dossier id to the last NBT snapshot of a bound maid,
 * along with owner, entity UUID, name, type id, dimension, position and tick stamp. load and
 * m_7176_ convert between that map and a "Snapshots" list, and get fetches or creates the instance
 * from the server's data storage. captureAtVow and maybeCapture only add an entry when the dossier
 * has none, while capture removes the old one first so createOnce writes a fresh one. createOnce
 * marks the data dirty, and the getters return null, "" or an empty tag when the data or entry is
 * missing.
 */
package cn.ixvemex.touhou_little_maid_personality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;

// 永恒誓约女仆的快照数据，按档案 ID 存放。
public final class EternalVowSnapshot extends SavedData {
    public static final String NAME = "touhou_little_maid_personality_vow_snapshots";

    private static final String KEY_SNAPSHOTS = "Snapshots";
    private static final String KEY_DOSSIER = "DossierId";
    private static final String KEY_OWNER = "Owner";
    private static final String KEY_ENTITY_UUID = "EntityUuid";
    private static final String KEY_NAME = "Name";
    private static final String KEY_TYPE = "Type";
    private static final String KEY_DIM = "LastDim";
    private static final String KEY_X = "LastX";
    private static final String KEY_Y = "LastY";
    private static final String KEY_Z = "LastZ";
    private static final String KEY_STAMP = "Stamp";
    private static final String KEY_DATA = "Data";

    /**
     * One entry per dossier id; a later put for the same id replaces the earlier one.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    public static EternalVowSnapshot load(CompoundTag tag) {
        EternalVowSnapshot data = new EternalVowSnapshot();
        // 10 = CompoundTag 的 NBT 类型 ID
        ListTag list = tag.m_128437_(KEY_SNAPSHOTS, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.m_128728_(i);
            String dossierId = row.m_128461_(KEY_DOSSIER);
            if (dossierId.isEmpty() || !row.m_128425_(KEY_DATA, 10)) {
                continue;
            }
            Entry entry = new Entry();
            entry.owner = row.m_128461_(KEY_OWNER);
            entry.entityUuid = row.m_128461_(KEY_ENTITY_UUID);
            entry.name = row.m_128461_(KEY_NAME);
            entry.type = row.m_128461_(KEY_TYPE);
            entry.dimension = row.m_128461_(KEY_DIM);
            entry.x = row.m_128459_(KEY_X);
            entry.y = row.m_128459_(KEY_Y);
            entry.z = row.m_128459_(KEY_Z);
            entry.stamp = row.m_128454_(KEY_STAMP);
            entry.data = row.m_128469_(KEY_DATA).m_6426_();
            data.entries.put(dossierId, entry);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Every field is written, including empty strings, so load reads back exactly the same
        // entries.
        ListTag list = new ListTag();
        for (Map.Entry<String, Entry> item : entries.entrySet()) {
            Entry value = item.getValue();
            CompoundTag row = new CompoundTag();
            row.m_128359_(KEY_DOSSIER, item.getKey());
            row.m_128359_(KEY_OWNER, value.owner);
            row.m_128359_(KEY_ENTITY_UUID, value.entityUuid);
            row.m_128359_(KEY_NAME, value.name);
            row.m_128359_(KEY_TYPE, value.type);
            row.m_128359_(KEY_DIM, value.dimension);
            row.m_128347_(KEY_X, value.x);
            row.m_128347_(KEY_Y, value.y);
            row.m_128347_(KEY_Z, value.z);
            row.m_128356_(KEY_STAMP, value.stamp);
            row.m_128365_(KEY_DATA, value.data.m_6426_());
            list.add(row);
        }
        tag.m_128365_(KEY_SNAPSHOTS, list);
        return tag;
    }

    public static EternalVowSnapshot get(MinecraftServer server) {
        // A null server or level gives null, so every caller checks the result before use.
        if (server == null || server.m_129783_() == null) {
            return null;
        }
        return server.m_129783_().m_8895_().m_164861_(
                EternalVowSnapshot::load, EternalVowSnapshot::new, NAME);
    }

    public static void captureAtVow(LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) {
            return;
        }
        // Unlike maybeCapture and capture, this method does not check isBound; an existing entry
        // is still never replaced.
        MinecraftServer server = entity.m_9236_().m_7654_();
        if (server == null) {
            return;
        }
        String dossierId = EternalVowDossier.getDossierId(entity);
        if (dossierId.isEmpty()) {
            return;
        }
        EternalVowSnapshot data = get(server);
        if (data != null) {
            createOnce(data, entity, dossierId, server.m_129921_());
        }
    }

    /** 为已立誓约、但尚无快照的女仆补拍一次快照。 */
    public static void maybeCapture(LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_() || !EternalVow.isBound(entity)) {
            return;
        }
        MinecraftServer server = entity.m_9236_().m_7654_();
        if (server == null) {
            return;
        }
        String dossierId = EternalVowDossier.getDossierId(entity);
        if (dossierId.isEmpty()) {
            return;
        }
        EternalVowSnapshot data = get(server);
        // A dossier that already has a snapshot is left alone, so repeated calls cost only this
        // lookup.
        if (data == null || data.entries.containsKey(dossierId)) {
            return;
        }
        createOnce(data, entity, dossierId, server.m_129921_());
    }

    /**
     * Re-takes the snapshot of a bound maid, replacing the one her dossier had, so it follows her
     * current state (called at the vow, on revival and import, and every 600 ticks).
     */
    public static void capture(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide() || !EternalVow.isBound(entity)) {
            return;
        }
        MinecraftServer server = entity.level().getServer();
        String dossierId = EternalVowDossier.getDossierId(entity);
        // get returns null for a null server, so the check below also covers a missing server
        // before getTickCount is reached.
        EternalVowSnapshot data = get(server);
        if (data == null || dossierId.isEmpty()) {
            return;
        }
        // Removing the old entry first is what lets createOnce write; without it the
        // existing-entry guard would keep the stale snapshot.
        data.entries.remove(dossierId);
        createOnce(data, entity, dossierId, server.getTickCount());
    }

    private static void createOnce(
            EternalVowSnapshot data,
            LivingEntity entity,
            String dossierId,
            long stamp
    ) {
        if (data.entries.containsKey(dossierId)) {
            return;
        }
        CompoundTag snapshot = entity.m_20240_(new CompoundTag());
        // Drops the same six transient keys EternalVowGuard strips before a rebuild.
        stripTransient(snapshot);
        Entry entry = new Entry();
        entry.data = snapshot;
        entry.entityUuid = entity.m_20148_().toString();
        entry.name = entity.m_7755_().getString();
        entry.type = BuiltInRegistries.f_256780_
                .m_7981_(entity.m_6095_()).toString();
        entry.dimension = entity.m_9236_().m_46472_().m_135782_().toString();
        entry.x = entity.m_20185_();
        entry.y = entity.m_20186_();
        entry.z = entity.m_20189_();
        UUID owner = EternalVow.vowOwnerOf(entity);
        // Only the vow owner is stored; "" when there is none, which infosOfOwner never matches.
        entry.owner = owner == null ? "" : owner.toString();
        entry.stamp = stamp;
        data.entries.put(dossierId, entry);
        // Without this dirty mark the new entry would not be saved to disk.
        data.m_77762_();
    }

    private static void stripTransient(CompoundTag tag) {
        tag.m_128473_("UUID");
        tag.m_128473_("Passengers");
        tag.m_128473_("Motion");
        tag.m_128473_("Air");
        tag.m_128473_("Health");
        tag.m_128473_("DeathTime");
    }

    public static CompoundTag copyData(MinecraftServer server, String dossierId) {
        EternalVowSnapshot data = get(server);
        Entry entry = data == null ? null : data.entries.get(dossierId);
        return entry == null ? null : entry.data.m_6426_();
    }

    /** The summary of a dossier's snapshot, or null when it has none. */
    public static SnapshotInfo infoOf(MinecraftServer server, String dossierId) {
        EternalVowSnapshot data = get(server);
        Entry entry = data == null ? null : data.entries.get(dossierId);
        return entry == null ? null : entry.info();
    }

    /** The summaries of every snapshot recorded for the owner; a new, possibly empty list. */
    public static List<SnapshotInfo> infosOfOwner(MinecraftServer server, UUID owner) {
        List<SnapshotInfo> infos = new ArrayList<>();
        EternalVowSnapshot data = get(server);
        if (data != null && owner != null) {
            for (Entry entry : data.entries.values()) {
                if (owner.toString().equals(entry.owner)) {
                    infos.add(entry.info());
                }
            }
        }
        return infos;
    }

    /** The vow keys in the snapshot's persistent data; empty when there is no snapshot. */
    public static CompoundTag vowSegmentOf(MinecraftServer server, String dossierId) {
        CompoundTag data = copyData(server, dossierId);
        // With no snapshot the result is an empty tag, never null.
        return data == null ? new CompoundTag() : EternalVow.exportVowData(persistentData(data));
    }

    private static CompoundTag persistentData(CompoundTag entityNbt) {
        // NeoForgeData is used when it exists as a compound; otherwise ForgeData is read, and an
        // absent key yields an empty compound.
        return entityNbt.contains("NeoForgeData", 10) ? entityNbt.getCompound("NeoForgeData")
                : entityNbt.getCompound("ForgeData");
    }

    public static ResourceLocation typeId(MinecraftServer server, String dossierId) {
        EternalVowSnapshot data = get(server);
        Entry entry = data == null ? null : data.entries.get(dossierId);
        // Null when the entry is missing or no type id was recorded.
        if (entry == null || entry.type.isEmpty()) {
            return null;
        }
        return ResourceLocation.m_135820_(entry.type);
    }

    public static String owner(MinecraftServer server, String dossierId) {
        EternalVowSnapshot data = get(server);
        Entry entry = data == null ? null : data.entries.get(dossierId);
        return entry == null ? "" : entry.owner;
    }

    public static UUID ownerId(MinecraftServer server, String dossierId) {
        // "" from owner means no entry or no owner, and both give null here; a malformed string
        // also gives null.
        String owner = owner(server, dossierId);
        if (owner.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(owner);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String dimension(MinecraftServer server, String dossierId) {
        EternalVowSnapshot data = get(server);
        Entry entry = data == null ? null : data.entries.get(dossierId);
        return entry == null ? "" : entry.dimension;
    }

    public static double[] position(MinecraftServer server, String dossierId) {
        EternalVowSnapshot data = get(server);
        Entry entry = data == null ? null : data.entries.get(dossierId);
        // A new array in x, y, z order on each call; null when there is no entry.
        return entry == null ? null : new double[] {entry.x, entry.y, entry.z};
    }

    private static final class Entry {
        /**
         * Fields start as "" and an empty tag, so an entry never holds null strings or null data.
         */
        String owner = "";
        String entityUuid = "";
        String name = "";
        String type = "";
        String dimension = "";
        double x;
        double y;
        double z;
        long stamp;
        CompoundTag data = new CompoundTag();

        SnapshotInfo info() {
            // hasData is true when the stored NBT holds at least one key.
            return new SnapshotInfo(parseUuid(owner), parseUuid(entityUuid),
                    EternalVow.bindingTokenOf(persistentData(data)), !data.isEmpty());
        }

        private static UUID parseUuid(String value) {
            try {
                // Empty or malformed strings give null instead of throwing.
                return value.isEmpty() ? null : UUID.fromString(value);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * What a snapshot records: the owner and entity UUID (null when unknown or malformed), the
     * binding token in its data ("" when none), and whether it holds any data.
     */
    public record SnapshotInfo(UUID owner, UUID entityUuid, String token, boolean hasData) {
    }
}
