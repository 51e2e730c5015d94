// Stand-in for NeoForge's fishing event.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

import java.util.List;

public class ItemFishedEvent extends PlayerEvent implements ICancellableEvent {
    /**
     * The drops are ignored here, unlike NeoForge's getDrops.
     */
    public ItemFishedEvent(Player player, List<ItemStack> drops) {
        super(player);
    }
}
