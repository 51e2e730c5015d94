// Stand-in for Minecraft's registry: ids mapped to objects and back, in insertion order.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import net.minecraft.tags.TagKey;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class Registry<T> implements Iterable<T> {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();
    private final Map<ResourceLocation, Reference<T>> holders = new LinkedHashMap<>();
    private final ResourceLocation defaultId;
    private final Map<TagKey<T>, Set<T>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
        ALL.put(key, this);
    }

    /** The registry made under the key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.get(key);
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> entry) {
        if (!byId.containsKey(entry.location())) {
            throw new IllegalStateException("Missing key in " + key + ": " + entry);
        }
        return holderFor(entry.location());
    }

    public Holder.Reference<T> m_246971_(ResourceKey<T> entry) {
        return getHolderOrThrow(entry);
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * Registration here always succeeds and a repeated id simply replaces its value; Minecraft's
     * registries are frozen after start-up, and a write to a frozen registry throws
     * IllegalStateException.
     */
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        registry.holderFor(id).bind(value);
        return value;
    }

    public static <T> Holder<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        register(registry, id, value);
        return registry.holderFor(id);
    }

    /** The holder of an id, bound once a value is registered under it. */
    public Reference<T> holderFor(ResourceLocation id) {
        return holders.computeIfAbsent(id, i -> new Reference<>(ResourceKey.create(key, i)));
    }

    public T get(ResourceLocation id) {
        T value = byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    public T m_7745_(ResourceLocation id) {
        return get(id);
    }

    public ResourceLocation m_7981_(T value) {
        return getKey(value);
    }

    public Optional<T> getOptional(ResourceKey<T> key) {
        return getOptional(key.location());
    }

    /** The holders of the entries in the tag. */
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return tags.getOrDefault(tag, Set.of()).stream().map(this::wrapAsHolder).toList();
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<T> m_6612_(ResourceLocation id) {
        return getOptional(id);
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return byId.containsKey(id) ? Optional.of(holderFor(id)) : Optional.empty();
    }

    public Holder<T> wrapAsHolder(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? Holder.direct(value) : holderFor(id);
    }

    public ResourceLocation getKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null || defaultId == null ? id : defaultId;
    }

    @SafeVarargs
    public final void addToTag(TagKey<T> tag, T... values) {
        tags.computeIfAbsent(tag, t -> new LinkedHashSet<>()).addAll(List.of(values));
    }

    public boolean isInTag(TagKey<T> tag, T value) {
        return tags.getOrDefault(tag, Set.of()).contains(value);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }

    /** A holder that knows its key and is bound when its entry registers. */
    public static final class Reference<T> implements Holder.Reference<T> {
        private final ResourceKey<T> key;
        private T value;

        Reference(ResourceKey<T> key) {
            this.key = key;
        }

        void bind(T value) {
            this.value = value;
        }

        @Override
        public T value() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value " + key);
            }
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Holder<?> h && h.unwrapKey().equals(Optional.of(key));
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return "Reference{" + key + "}";
        }
    }

    /** The holders of every entry, in registration order. */
    public java.util.stream.Stream<Holder.Reference<T>> holders() {
        return byId.keySet().stream().map(this::holderFor);
    }

    /** The entry's number: its place in registration order, or -1. */
    public int getId(T value) {
        return List.copyOf(byValue.keySet()).indexOf(value);
    }
}
