// Stand-in for NeoForge's per-mod container: the mod's id, its own event bus and the configs it registers.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import java.util.ArrayList;
import java.util.List;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    private final Class<?> modClass;

    public ModContainer(String modId, IEventBus eventBus, Class<?> modClass) {
        this.modId = modId;
        this.eventBus = eventBus;
        this.modClass = modClass;
    }

    public String getModId() {
        return modId;
    }

    private final java.util.Map<Class<?>, Object> extensionPoints = new java.util.HashMap<>();

    /** Registers what the mod offers the host through an extension point (such as its config screen). */
    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    /** What the mod registered for the extension point, if anything (the mods list asks for the config screen). */
    public <T> java.util.Optional<T> getCustomExtension(Class<T> point) {
        return java.util.Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }

    /** The mod's id, its id as display name, and the version its jar states ("0.0NONE" when it states none). */
    public net.neoforged.neoforgespi.language.IModInfo getModInfo() {
        String version = java.util.Optional.ofNullable(modClass.getPackage().getImplementationVersion()).orElse("0.0NONE");
        return new net.neoforged.neoforgespi.language.IModInfo() {

            @Override
            public String getDisplayName() {
                return modId;
            }

            @Override
            public Object getVersion() {
                return version;
            }
        };
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Registers a config for the loader to load from the config folder once the mod is constructed. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }
}
