// Stand-in for Minecraft's store of SavedData by name. Data written out on save() is read back through the
// data's own loader the next time it is asked for in this store.
package net.minecraft.world.level.storage;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> written = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, n -> written.containsKey(n)
                ? factory.deserializer().apply(written.get(n), RegistryAccess.EMPTY)
                : factory.constructor().get());
    }

    public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return computeIfAbsent(new SavedData.Factory<>(create, (tag, registries) -> load.apply(tag)), name);
    }

    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return computeIfAbsent(load, create, name);
    }

    /** Writes every dirty entry out and forgets the live objects, as a save and reload would. */
    public void save() {
        cache.forEach((name, data) -> {
            // This also writes clean data never written before; Minecraft writes only dirty data.
            if (data.isDirty() || !written.containsKey(name)) {
                written.put(name, data.save(new CompoundTag(), RegistryAccess.EMPTY));
                data.setDirty(false);
            }
        });
        cache.clear();
    }
}
