// Stand-in for Forge's event factory: helpers the mod's own items call to post an event and read its outcome.
package net.minecraftforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;

public final class ForgeEventFactory {
    private ForgeEventFactory() {
    }

    /** Posts the loose of a drawn bow; returns the charge to fire with, or -1 when a listener cancelled it. */
    public static int onArrowLoose(ItemStack bow, Level level, Player player, int charge, boolean hasAmmo) {
        // Unlike Forge, the bow, level and hasAmmo are not passed on to the event.
        ArrowLooseEvent event = MinecraftForge.EVENT_BUS.post(new ArrowLooseEvent(player, charge));
        return event.isCanceled() ? -1 : event.getCharge();
    }
}
