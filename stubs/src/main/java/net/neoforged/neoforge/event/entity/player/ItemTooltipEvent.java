// Stand-in for NeoForge's tooltip event: the lines built for a stack, which handlers may change.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import java.util.List;

public class ItemTooltipEvent extends net.neoforged.bus.api.Event {
    private final ItemStack itemStack;
    private final List<Component> toolTip;

    /**
     * Player, flags and context are ignored here, while NeoForge's event keeps them for getEntity,
     * getFlags and getContext.
     */
    public ItemTooltipEvent(ItemStack itemStack, Player player, List<Component> toolTip, TooltipFlag flags,
                            Item.TooltipContext context) {
        this.itemStack = itemStack;
        this.toolTip = toolTip;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public List<Component> getToolTip() {
        return toolTip;
    }
}
