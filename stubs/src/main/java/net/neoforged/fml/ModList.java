// Stand-in for NeoForge's list of loaded mods: the host, the mods the stand-in loader found, and the optional mods
// that the start names present (the system property standin.mods, comma-separated ids; unset, Jade alone).
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>(Set.of("minecraft", "neoforge", "touhou_little_maid"));
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList() {
        for (String id : System.getProperty("standin.mods", "jade").split(",")) {
            if (!id.isBlank()) {
                // These count as loaded yet have no container, unlike NeoForge.
                loaded.add(id.strip());
            }
        }
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Called by the loader for each mod it constructs. */
    public void add(ModContainer container) {
        loaded.add(container.getModId());
        containers.put(container.getModId(), container);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }
}
