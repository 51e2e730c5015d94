// Stand-in for NeoForge's advancement events; AdvancementEarnEvent comes when a player completes an advancement.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.world.entity.player.Player;

public abstract class AdvancementEvent extends PlayerEvent {
    /**
     * The advancement is dropped; NeoForge keeps it.
     */
    protected AdvancementEvent(Player player, AdvancementHolder advancement) {
        super(player);
    }

    public static class AdvancementEarnEvent extends AdvancementEvent {
        public AdvancementEarnEvent(Player player, AdvancementHolder earned) {
            super(player, earned);
        }
    }
}
