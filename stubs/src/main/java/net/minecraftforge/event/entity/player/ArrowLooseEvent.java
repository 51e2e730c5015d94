// Stand-in for Forge's event posted when a player lets go of a drawn bow-like item; cancelling fires nothing.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class ArrowLooseEvent extends PlayerEvent {
    /**
     * No setCharge, unlike Forge.
     */
    private final int charge;

    public ArrowLooseEvent(Player player, int charge) {
        super(player);
        this.charge = charge;
    }

    public int getCharge() {
        return charge;
    }
}
