// Stand-in for Forge's player events: log in and out, respawn, copy on respawn, crafting and break speed.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    private final Player player;

    public PlayerEvent(Player player) {
        super(player);
        this.player = player;
    }

    @Override
    public Player getEntity() {
        return player;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        public PlayerRespawnEvent(Player player) {
            super(player);
        }
    }

    /** Posted when a player entity is replaced by a new one (respawn or return from the End). */
    public static class Clone extends PlayerEvent {
        private final Player original;

        public Clone(Player newPlayer, Player original) {
            super(newPlayer);
            this.original = original;
        }

        public Player getOriginal() {
            return original;
        }
    }

    public static class ItemCraftedEvent extends PlayerEvent {
        private final ItemStack crafting;

        public ItemCraftedEvent(Player player, ItemStack crafting) {
            super(player);
            this.crafting = crafting;
        }

        public ItemStack getCrafting() {
            return crafting;
        }
    }

    /** Posted for the speed at which a player breaks a block; handlers may change it. */
    public static class BreakSpeed extends PlayerEvent {
        private final float originalSpeed;

        public BreakSpeed(Player player, float originalSpeed) {
            super(player);
            this.originalSpeed = originalSpeed;
        }

        public float getOriginalSpeed() {
            return originalSpeed;
        }

        /**
         * Does nothing here, while Forge stores the new speed.
         */
        public void setNewSpeed(float newSpeed) {
        }
    }
}
