// Stand-in for Minecraft's registry holder: a value that may be bound later, with its key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.Optional;

public interface Holder<T> {
    T value();

    default T m_203334_() {
        return value();
    }

    default Optional<ResourceKey<T>> m_203543_() {
        return unwrapKey();
    }

    /** Whether the holder's entry is in the tag of its registry. */
    default boolean is(net.minecraft.tags.TagKey<T> tag) {
        // Unlike Minecraft, this is true even for a direct holder of a tagged value.
        Registry<T> registry = Registry.byKey(tag.registry());
        return registry != null && registry.isInTag(tag, value());
    }

    default boolean m_203656_(net.minecraft.tags.TagKey<T> tag) {
        return is(tag);
    }

    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(key::equals).orElse(false);
    }

    interface Reference<T> extends Holder<T> {
    }

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
