/*
 * Registers the attachment that stores a maid's PersonalityData and provides lookups for it. The
 * attachment is created from PersonalityData::new. It is saved and loaded by an anonymous
 * serializer that delegates to serializeNBT and deserializeNBT, so the version check and legacy
 * migration in deserializeNBT run on every load. ATTACHMENT_TYPES must be registered before the
 * PERSONALITY supplier is resolved.
 */
package cn.ixvemex.touhou_little_maid_personality.capability;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class PersonalityCapabilities {
    /** Registered on the mod bus by {@link PersonalityProvider#register}. */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "touhou_little_maid_personality");

    /**
     * The personality data of a maid, saved with the entity under
     * {@code touhou_little_maid_personality:personality}.
     */
    public static final Supplier<AttachmentType<PersonalityData>> PERSONALITY = ATTACHMENT_TYPES.register("personality",
            () -> AttachmentType.builder(PersonalityData::new).serialize(new IAttachmentSerializer<CompoundTag, PersonalityData>() {
                @Override
                public PersonalityData read(IAttachmentHolder holder, CompoundTag tag, HolderLookup.Provider provider) {
                    // Each load builds a new instance rather than reusing one, and deserializeNBT
                    // then sets every field from the tag.
                    PersonalityData data = new PersonalityData();
                    data.deserializeNBT(tag);
                    return data;
                }

                @Override
                public CompoundTag write(PersonalityData data, HolderLookup.Provider provider) {
                    return data.serializeNBT();
                }
            }).build());

    private PersonalityCapabilities() {
    }

    /** The entity's personality data; only maids carry it. */
    public static Optional<IPersonalityData> of(Entity entity) {
        // Non-maids always yield empty. For a maid, getData returns the attachment and creates a
        // default PersonalityData, with both rolls at -1, if none exists yet, so a maid never
        // yields empty.
        return entity instanceof EntityMaid ? Optional.of(entity.getData(PERSONALITY)) : Optional.empty();
    }

    /** Same as {@link #of}, or null for an entity without personality data. */
    public static IPersonalityData orNull(Entity entity) {
        return of(entity).orElse(null);
    }
}
