// Stand-in for Forge's event posted when a player completes a trade with a villager or wandering trader.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;

public class TradeWithVillagerEvent extends PlayerEvent {
    private final MerchantOffer offer;

    /**
     * Drops the villager, which Forge keeps.
     */
    public TradeWithVillagerEvent(Player player, MerchantOffer offer, AbstractVillager villager) {
        super(player);
        this.offer = offer;
    }

    public MerchantOffer getMerchantOffer() {
        return offer;
    }
}
