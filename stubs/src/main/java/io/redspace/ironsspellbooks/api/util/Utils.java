// Stand-in for Iron's Spellbooks' helpers: the spell book a player carries (hands first, then the inventory).
package io.redspace.ironsspellbooks.api.util;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.item.SpellBook;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class Utils {
    static {
        IronsSpellbooks.requireLoaded(Utils.class);
    }

    private Utils() {
    }

    public static ItemStack getPlayerSpellbookStack(Player player) {
        for (ItemStack hand : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            if (hand.getItem() instanceof SpellBook) {
                return hand;
            }
        }
        for (ItemStack carried : player.getInventory().items) {
            if (carried.getItem() instanceof SpellBook) {
                return carried;
            }
        }
        return ItemStack.EMPTY;
    }
}
