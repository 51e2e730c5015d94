// Stand-in for Forge's registration event (mod bus): posted once per registry while mods load; entries given for
// the registry it is posted for go into it.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

import java.util.function.Supplier;

public class RegisterEvent extends Event {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.key();
    }

    /** Registers the supplied value under the id, when this event is posted for the named registry. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id, Supplier<T> value) {
        if (registryKey.equals(registry.key())) {
            Registry.register((Registry<T>) registry, id, value.get());
        }
    }
}
