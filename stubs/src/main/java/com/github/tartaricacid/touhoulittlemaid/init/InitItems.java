// Stand-in for the maid mod's registered items (only those a player holds in the tries): the film a maid is kept in.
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
}
