// Stand-in for Forge's registry view; hands on to the game's registry.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IForgeRegistry<T> {
    private static final List<IForgeRegistry<?>> ALL = new ArrayList<>();
    private final Registry<T> registry;

    IForgeRegistry(Registry<T> registry) {
        this.registry = registry;
        ALL.add(this);
    }

    /** Every registry Forge's registries name, in the order they were made. */
    public static List<IForgeRegistry<?>> all() {
        return Collections.unmodifiableList(ALL);
    }

    /** The game registry this view hands on to. */
    public Registry<T> registry() {
        return registry;
    }

    /** The entry under the id, or null when there is none. */
    public T getValue(ResourceLocation id) {
        // Null even for defaulted registries, where Forge gives the default.
        return registry.getOptional(id).orElse(null);
    }

    public ResourceLocation getKey(T value) {
        return registry.getKey(value);
    }
}
