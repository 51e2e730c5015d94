// Stand-in for NeoForge's event hooks that items and projectiles call.
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.ArrowLooseEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /** Returns the charge to shoot with, or -1 when a handler cancelled the shot. */
    public static int onArrowLoose(ItemStack bow, Level level, Player player, int charge, boolean hasAmmo) {
        ArrowLooseEvent event = NeoForge.EVENT_BUS.post(new ArrowLooseEvent(player, bow, level, charge, hasAmmo));
        return event.isCanceled() ? -1 : event.getCharge();
    }

    /** Returns true when a handler cancelled the impact (both NeoForge's and Forge's events are asked). */
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) {
        // NeoForge's own hook posts only to its own bus; the Forge hook call is this stub's
        // addition.
        return NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, ray)).isCanceled()
                || net.minecraftforge.common.ForgeHooks.onProjectileImpact(projectile, ray);
    }
}
