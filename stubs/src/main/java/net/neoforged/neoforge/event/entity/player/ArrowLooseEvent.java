// Stand-in for NeoForge's event posted when a player lets go of a drawn bow; the charge may be changed.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public class ArrowLooseEvent extends PlayerEvent implements ICancellableEvent {
    private int charge;

    public ArrowLooseEvent(Player player, ItemStack bow, Level level, int charge, boolean hasAmmo) {
        super(player);
        this.charge = charge;
    }

    /**
     * NeoForge's event also has setCharge.
     */
    public int getCharge() {
        return charge;
    }
}
