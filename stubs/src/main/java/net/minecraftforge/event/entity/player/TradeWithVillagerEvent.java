// Stand-in for Forge's event posted when a player completes a trade with a villager or wandering trader.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class TradeWithVillagerEvent extends PlayerEvent {
    public TradeWithVillagerEvent(Player player) {
        super(player);
    }
}
