// Stand-in for Forge's registry view; hands on to the game's registry.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class IForgeRegistry<T> {
    private final Registry<T> registry;

    IForgeRegistry(Registry<T> registry) {
        this.registry = registry;
    }

    /** The entry under the id, or null when there is none. */
    public T getValue(ResourceLocation id) {
        return registry.getOptional(id).orElse(null);
    }

    public ResourceLocation getKey(T value) {
        return registry.getKey(value);
    }
}
