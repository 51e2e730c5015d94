/*
 * Entry point for moving a maid's data between entities. It limits export and import to maids and
 * gates import on the core provider's vow admission rule. importArchiveIfAllowed runs that check
 * first and imports only if it passes, returning how many providers applied data, or 0.
 */
package cn.ixvemex.touhou_little_maid_personality.api.migration;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import java.util.Collections;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public final class MaidMigrationBridge {

    public static final int BRIDGE_VERSION = 1;
    public static final Set<String> PROVIDER_IDS = Collections.singleton(CoreMaidMigrationProvider.ID);

    private MaidMigrationBridge() {
    }

    public static boolean isSupported(Entity entity) {
        return TouhouLittleMaidPersonality.isMaid(entity);
    }

    public static CompoundTag exportArchive(Entity entity) {
        if (!isSupported(entity)) {
            // A non-maid still gets a well-formed archive with the version and an empty Providers
            // compound, not null.
            CompoundTag empty = new CompoundTag();
            empty.m_128405_(MaidMigrationApi.TAG_API_VERSION, MaidMigrationApi.API_VERSION);
            empty.m_128365_(MaidMigrationApi.TAG_PROVIDERS, new CompoundTag());
            return empty;
        }
        return MaidMigrationApi.exportAll(entity);
    }

    public static int importArchive(Entity target, CompoundTag archive) {
        if (!isSupported(target)) {
            return 0;
        }
        return MaidMigrationApi.importAll(target, archive);
    }

    public static boolean isImportAllowed(Entity target, CompoundTag archive) {
        if (!isSupported(target) || archive == null) {
            return false;
        }
        CompoundTag providers = archive.m_128469_(MaidMigrationApi.TAG_PROVIDERS);
        CompoundTag core = providers.m_128469_(CoreMaidMigrationProvider.ID);
        // An empty core section holds no vow contract to check, so the archive is admitted.
        if (core.m_128456_()) {
            return true;
        }
        return CoreMaidMigrationProvider.isAdmissionAllowed(target, core);
    }

    public static int importArchiveIfAllowed(Entity target, CompoundTag archive) {
        return isImportAllowed(target, archive) ? importArchive(target, archive) : 0;
    }
}
