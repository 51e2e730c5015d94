// Stand-in for Minecraft's item tags; membership is listed in Items.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> WOOL = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("wool"));
    public static final TagKey<Item> MEAT = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("meat"));

    private ItemTags() {
    }

    public static TagKey<Item> create(ResourceLocation id) {
        return TagKey.create(Registries.ITEM, id);
    }
}
