// Stand-in for NeoForge's registered mod config: its type, its spec and the mod it belongs to.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public record ModConfig(Type type, ModConfigSpec spec, String modId) {
    /** The file the loader reads the config from and saves it to, inside the config folder. */
    public String fileName() {
        return modId + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml";
    }

    public enum Type {
        /**
         * Lacks NeoForge's CLIENT and SERVER.
         */
        COMMON
    }
}
