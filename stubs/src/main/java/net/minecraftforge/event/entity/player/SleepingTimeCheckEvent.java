// Stand-in for Forge's event asking whether a player may sleep now: ALLOW or DENY overrule the time of day.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class SleepingTimeCheckEvent extends PlayerEvent {
    public SleepingTimeCheckEvent(Player player) {
        // DENY is unavailable; the stub Result lacks it.
        super(player);
    }
}
