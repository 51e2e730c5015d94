// Stand-in for Minecraft's "something that names an item".
package net.minecraft.world.item;

public interface ItemLike {
    Item asItem();
}
