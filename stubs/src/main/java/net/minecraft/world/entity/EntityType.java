// Stand-in for Minecraft's entity type: a factory and a category, registered under an id.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", new EntityType<>(null, MobCategory.MISC));
    /**
     * Item entities take the 0.6 by 1.8 default here, while Minecraft makes them 0.25 by 0.25.
     */
    public static final EntityType<ItemEntity> ITEM = register("item", new EntityType<>(ItemEntity::new, MobCategory.MISC));
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> ARROW = register("arrow",
            new EntityType<>(net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC, 0.5F, 0.5F));
    /**
     * Zombies get the 0.6 by 1.8 default here, while Minecraft sizes them 0.6 by 1.95.
     */
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = register("zombie",
            new EntityType<>(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER));

    public static final EntityType<net.minecraft.world.entity.animal.Fox> FOX = register("fox",
            new EntityType<>(net.minecraft.world.entity.animal.Fox::new, MobCategory.CREATURE, 0.6F, 0.7F));
    public static final EntityType<net.minecraft.world.entity.monster.Creeper> CREEPER = register("creeper",
            new EntityType<>(net.minecraft.world.entity.monster.Creeper::new, MobCategory.MONSTER, 0.6F, 1.7F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;

    public EntityType(EntityFactory<T> factory, MobCategory category) {
        this(factory, category, 0.6F, 1.8F);
    }

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), type);
    }

    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public T m_20615_(Level level) {
        return create(level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public MobCategory m_20674_() {
        return getCategory();
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static ResourceLocation m_20613_(EntityType<?> type) {
        return getKey(type);
    }

    /** Builds an entity type: its factory, category and size (tracking settings are kept for nothing here). */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return of(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> m_20699_(float width, float height) {
            return sized(width, height);
        }

        /**
         * This builder ignores the tracking range, update interval, noSummon and noSave settings,
         * which Minecraft's builder stores, and build ignores its id.
         */
        public Builder<T> clientTrackingRange(int range) {
            return this;
        }

        public Builder<T> m_20702_(int range) {
            return clientTrackingRange(range);
        }

        public Builder<T> updateInterval(int interval) {
            return this;
        }

        public Builder<T> noSummon() {
            return this;
        }

        public Builder<T> m_20698_() {
            return noSummon();
        }

        public Builder<T> noSave() {
            return this;
        }

        public Builder<T> m_20716_() {
            return noSave();
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, width, height);
        }

        public EntityType<T> m_20712_(String id) {
            return build(id);
        }
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath();
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /** Makes one, stands it on the block's centre, facing a random way, and adds it; null when it cannot be made or added. */
    public T spawn(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, MobSpawnType reason) {
        // Minecraft's spawn also runs a mob's finalizeSpawn and returns the entity even when
        // adding it fails; here no finalizeSpawn runs and a failed add gives null.
        T entity = create(level);
        if (entity == null) {
            return null;
        }
        entity.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        entity.setYRot(level.getRandom().nextFloat() * 360.0F);
        return level.addFreshEntity(entity) ? entity : null;
    }

    public T m_262496_(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, MobSpawnType reason) {
        return spawn(level, pos, reason);
    }

    /**
     * Skeletons take the default height of 1.8 here, not Minecraft's 1.99.
     */
    public static final EntityType<net.minecraft.world.entity.monster.Skeleton> SKELETON = register("skeleton",
            new EntityType<>(net.minecraft.world.entity.monster.Skeleton::new, MobCategory.MONSTER));
    public static final EntityType<net.minecraft.world.entity.monster.Spider> SPIDER = register("spider",
            new EntityType<>(net.minecraft.world.entity.monster.Spider::new, MobCategory.MONSTER, 1.4F, 0.9F));
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = register("armor_stand",
            new EntityType<>(net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F));

    /** The entity type's name shown to players. */
    public net.minecraft.network.chat.Component getDescription() {
        return net.minecraft.network.chat.Component.translatable(getDescriptionId());
    }
}
