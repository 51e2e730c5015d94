// Stand-in for the client's item model properties: per item, named values the item's model picks from.
package net.minecraft.client.renderer.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.HashMap;
import java.util.Map;

public final class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    private ItemProperties() {
    }

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, property);
    }

    /** The item's property of that name, or null when it has none. */
    public static ClampedItemPropertyFunction getProperty(ItemStack stack, ResourceLocation name) {
        // Unlike Minecraft, there are no generic properties shared by all items.
        return PROPERTIES.getOrDefault(stack.getItem(), Map.of()).get(name);
    }
}
