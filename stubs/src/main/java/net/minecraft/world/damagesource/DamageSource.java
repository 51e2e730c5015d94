// Stand-in for Minecraft's damage source: a damage type, the direct entity and the causing entity.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public Holder<DamageType> typeHolder() {
        return type;
    }

    public Holder<DamageType> m_269150_() {
        return typeHolder();
    }

    public String getMsgId() {
        return type.value().msgId();
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.unwrapKey().map(key::equals).orElse(false);
    }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return is(key);
    }

    public boolean is(TagKey<DamageType> tag) {
        // Tag membership comes only from the fixed lists in the DamageTypes static block, while in
        // the game it comes from data.
        return DamageTypes.REGISTRY.isInTag(tag, type.value());
    }

    public boolean m_269533_(TagKey<DamageType> tag) {
        return is(tag);
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public Entity m_7639_() {
        return getEntity();
    }

    public Entity getDirectEntity() {
        return directEntity;
    }

    public Entity m_7640_() {
        return getDirectEntity();
    }

    @Override
    public String toString() {
        return "DamageSource (" + getMsgId() + ")";
    }
}
