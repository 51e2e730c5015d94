// Stand-in for Forge's registry object: the entry a deferred register will put under an id. It resolves from the
// game registry once the entry is registered, and serves as that entry's holder.
package net.minecraftforge.registries;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Optional;
import java.util.function.Supplier;

public final class RegistryObject<T> implements Supplier<T>, Holder<T> {
    private final Registry<? super T> registry;
    private final ResourceKey<T> key;

    @SuppressWarnings("unchecked")
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation id, Registry<T> registry) {
        return new RegistryObject<>(registry, id);
    }

    RegistryObject(Registry<? super T> registry, ResourceLocation id) {
        this.registry = registry;
        this.key = ResourceKey.create((ResourceKey<? extends Registry<T>>) registry.key(), id);
    }

    /** The registered entry; fails before the entry is registered. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) registry.getOptional(key.location())
                .orElseThrow(() -> new NullPointerException("Registry Object not present: " + key.location()));
    }

    @Override
    public T value() {
        return get();
    }

    @Override
    public Optional<ResourceKey<T>> unwrapKey() {
        return Optional.of(key);
    }

    /** Equal to any holder of the same registry entry. */
    @Override
    public boolean equals(Object o) {
        // Forge's RegistryObject equals only a RegistryObject of the same name, and is no Holder.
        return o instanceof Holder<?> holder && holder.unwrapKey().map(key::equals).orElse(false);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "RegistryObject{" + key.location() + "}";
    }
}
