// Stand-in for NeoForge's wake-up event.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerWakeUpEvent extends PlayerEvent {
    /**
     * Both flags are ignored, unlike NeoForge's wakeImmediately and updateLevel.
     */
    public PlayerWakeUpEvent(Player player, boolean wakeImmediately, boolean updateLevel) {
        super(player);
    }
}
