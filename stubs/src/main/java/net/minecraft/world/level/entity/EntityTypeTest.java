// Stand-in for Minecraft's entity kind filter: casts an entity to the kind it tests for, or gives null.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B value) {
                return type.isInstance(value) ? type.cast(value) : null;
            }

        };
    }

    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> type) {
        return forClass(type);
    }

    T tryCast(B value);
}
