// Stand-in for Minecraft's crafting table block.
package net.minecraft.world.level.block;

public class CraftingTableBlock extends Block {
    public CraftingTableBlock(Properties properties) {
        super(properties);
    }
}
