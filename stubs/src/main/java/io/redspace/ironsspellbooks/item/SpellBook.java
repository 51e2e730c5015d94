// Stand-in for Iron's Spellbooks' spell book: an item whose stacks hold a spell container of its number of slots.
package io.redspace.ironsspellbooks.item;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import net.minecraft.world.item.Item;

public class SpellBook extends Item {
    static {
        IronsSpellbooks.requireLoaded(SpellBook.class);
    }

    private final int maxSpellSlots;

    public SpellBook(int maxSpellSlots, Item.Properties properties) {
        super(properties);
        this.maxSpellSlots = maxSpellSlots;
    }

    public int getMaxSpellSlots() {
        return maxSpellSlots;
    }
}
