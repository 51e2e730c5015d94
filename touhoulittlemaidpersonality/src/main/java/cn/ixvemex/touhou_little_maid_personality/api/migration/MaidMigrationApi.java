/*
 * Keeps a registry of migration providers and packs their sections into one archive tag. The
 * archive holds the API version and a Providers compound keyed by provider id, and each section
 * carries its DataVersion. Export and import both walk the providers in registration order and
 * skip those whose appliesTo rejects the entity. Import applies only sections whose id is both
 * registered and present in the archive.
 */
package cn.ixvemex.touhou_little_maid_personality.api.migration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public final class MaidMigrationApi {

    public static final int API_VERSION = 1;
    public static final String TAG_API_VERSION = "MigrationApiVersion";
    public static final String TAG_PROVIDERS = "Providers";
    public static final String TAG_DATA_VERSION = "DataVersion";

    /**
     * Keeps insertion order; registering an existing id again replaces the provider but keeps its
     * original position.
     */
    private static final Map<String, IMaidMigrationProvider> PROVIDERS = new LinkedHashMap<>();

    private MaidMigrationApi() {
    }

    public static void register(IMaidMigrationProvider provider) {
        // A provider with a null or empty id is ignored without any signal.
        if (provider != null && provider.getProviderId() != null && !provider.getProviderId().isEmpty()) {
            PROVIDERS.put(provider.getProviderId(), provider);
        }
    }

    public static void unregister(String providerId) {
        PROVIDERS.remove(providerId);
    }

    public static Map<String, IMaidMigrationProvider> getProviders() {
        return Collections.unmodifiableMap(PROVIDERS);
    }

    public static IMaidMigrationProvider getProvider(String id) {
        return PROVIDERS.get(id);
    }

    public static CompoundTag exportAll(Entity entity) {
        CompoundTag root = new CompoundTag();
        root.m_128405_(TAG_API_VERSION, API_VERSION);
        CompoundTag providers = new CompoundTag();
        for (IMaidMigrationProvider provider : PROVIDERS.values()) {
            if (!provider.appliesTo(entity)) {
                continue;
            }
            CompoundTag data = provider.exportMaid(entity);
            // Null or empty sections are left out of the archive entirely, so import never sees
            // that id.
            if (data != null && !data.m_128456_()) {
                // DataVersion is added into the tag the provider returned, next to its own keys.
                data.m_128405_(TAG_DATA_VERSION, provider.getDataVersion());
                providers.m_128365_(provider.getProviderId(), data);
            }
        }
        root.m_128365_(TAG_PROVIDERS, providers);
        return root;
    }

    public static CompoundTag exportOne(Entity entity, String providerId) {
        IMaidMigrationProvider provider = PROVIDERS.get(providerId);
        if (provider == null || !provider.appliesTo(entity)) {
            return null;
        }
        CompoundTag data = provider.exportMaid(entity);
        // Unlike exportAll, an empty section is still returned here, with its DataVersion added.
        if (data != null) {
            data.m_128405_(TAG_DATA_VERSION, provider.getDataVersion());
        }
        return data;
    }

    public static int importAll(Entity entity, CompoundTag root) {
        if (root == null) {
            return 0;
        }
        int count = 0;
        CompoundTag providers = root.m_128469_(TAG_PROVIDERS);
        // Archive ids with no registered provider are ignored.
        for (Map.Entry<String, IMaidMigrationProvider> entry : PROVIDERS.entrySet()) {
            if (!providers.m_128441_(entry.getKey())) {
                continue;
            }
            IMaidMigrationProvider provider = entry.getValue();
            if (!provider.appliesTo(entity)) {
                continue;
            }
            // An exception from one provider is swallowed so the rest still run; that provider
            // just isn't counted.
            try {
                if (provider.importMaid(entity, providers.m_128469_(entry.getKey()))) {
                    count++;
                }
            } catch (Exception ignored) {
            }
        }
        return count;
    }
}
