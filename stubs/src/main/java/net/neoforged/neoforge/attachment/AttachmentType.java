// Stand-in for NeoForge's data attachment type: how to make the default data, and how to save it (if it is saved).
package net.neoforged.neoforge.attachment;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

import java.util.function.Supplier;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final IAttachmentSerializer<Tag, T> serializer;

    private AttachmentType(Supplier<T> defaultValue, IAttachmentSerializer<Tag, T> serializer) {
        this.defaultValue = defaultValue;
        this.serializer = serializer;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** The data a holder gets the first time it asks for this type. */
    public T createDefault() {
        return defaultValue.get();
    }

    /** The saved form, or null when this type is not saved. */
    public Tag write(T data, HolderLookup.Provider provider) {
        return serializer == null ? null : serializer.write(data, provider);
    }

    /** Data read back from its saved form, or null when this type is not saved. */
    public T read(IAttachmentHolder holder, Tag tag, HolderLookup.Provider provider) {
        return serializer == null ? null : serializer.read(holder, tag, provider);
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private IAttachmentSerializer<Tag, T> serializer;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        @SuppressWarnings("unchecked")
        public <S extends Tag> Builder<T> serialize(IAttachmentSerializer<S, T> serializer) {
            this.serializer = (IAttachmentSerializer<Tag, T>) serializer;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(defaultValue, serializer);
        }
    }
}
