// Stand-in for the maid mod's registered items (only those a player holds in the tries): the film and the smart slabs a maid is kept in.
package com.github.tartaricacid.touhoulittlemaid.init;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class InitItems {
    public static final Item FILM = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "film"), new Item(new Item.Properties()));

    private InitItems() {
    }

    public static final Item SMART_SLAB_EMPTY = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "smart_slab_empty"), new Item(new Item.Properties()));
    public static final Item SMART_SLAB_HAS_MAID = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "smart_slab_has_maid"), new Item(new Item.Properties()));
}
