// Stand-in for the maid mod's maid entity: a tameable mob registered as touhou_little_maid:maid. Each tick posts
// MaidTickEvent on the game bus.
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

public class EntityMaid extends TamableAnimal {
    public static final EntityType<EntityMaid> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "maid"),
            new EntityType<>(EntityMaid::new, MobCategory.CREATURE));

    public EntityMaid(EntityType<? extends EntityMaid> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            NeoForge.EVENT_BUS.post(new MaidTickEvent(this));
        }
    }
}
