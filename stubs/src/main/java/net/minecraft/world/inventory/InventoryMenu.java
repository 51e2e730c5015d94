// Stand-in for Minecraft's player inventory menu, always open for its player.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final Player owner;

    public InventoryMenu(Player owner) {
        super(null, 0);
        this.owner = owner;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * Minecraft's always returns true; here only the owner passes.
     */
    @Override
    public boolean stillValid(Player player) {
        return player == owner;
    }
}
