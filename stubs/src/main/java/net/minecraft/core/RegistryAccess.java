// Stand-in for Minecraft's access to the registries of a running game.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /**
     * This EMPTY still finds every registry made, since lookups go through Registry.byKey;
     * Minecraft's holds none and throws for any key.
     */
    RegistryAccess EMPTY = new RegistryAccess() {
    };

    default <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<T>> key) {
        Registry<T> registry = Registry.byKey(key);
        if (registry == null) {
            throw new IllegalStateException("Missing registry: " + key);
        }
        return registry;
    }

    default <T> Holder.Reference<T> holderOrThrow(ResourceKey<T> key) {
        Registry<T> registry = Registry.byKey(ResourceKey.createRegistryKey(key.registry()));
        if (registry == null) {
            throw new IllegalStateException("Missing registry for " + key);
        }
        return registry.getHolderOrThrow(key);
    }

    default <T> Registry<T> m_175515_(ResourceKey<? extends Registry<T>> key) {
        return registryOrThrow(key);
    }
}
