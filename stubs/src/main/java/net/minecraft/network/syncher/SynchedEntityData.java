// Stand-in for Minecraft's synced entity values: keys defined per class, values kept per entity (both sides
// share them in this process).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final Map<Integer, Object> values = new HashMap<>();

    public <T> void define(EntityDataAccessor<T> key, T value) {
        values.put(key.id(), value);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        define(key, value);
    }

    /** A new key for the class, numbered after those of its superclasses. */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        synchronized (NEXT_ID) {
            // Ids here are a per-class count plus a multiple of the class name's hash. Minecraft
            // numbers them after the superclass's ids and caps them at 254.
            int id = NEXT_ID.merge(owner, 1, Integer::sum) + owner.getName().hashCode() * 64;
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) {
            throw new IllegalArgumentException("Unknown synced data key " + key);
        }
        return (T) values.get(key.id());
    }

    public <T> T m_135370_(EntityDataAccessor<T> key) {
        return get(key);
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        get(key);
        values.put(key.id(), value);
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        set(key, value);
    }

    /** Defines the keys of an entity's data (the 1.21 form). */
    public static class Builder {
        private final SynchedEntityData data;

        public Builder(SynchedEntityData data) {
            this.data = data;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            data.define(key, value);
            return this;
        }
    }

    public static <T> EntityDataAccessor<T> m_135353_(Class<?> owner, EntityDataSerializer<T> serializer) {
        return defineId(owner, serializer);
    }
}
