// Stand-in for Iron's Spellbooks' casting item (the kind of item a staff is).
package io.redspace.ironsspellbooks.item;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import net.minecraft.world.item.Item;

public class CastingItem extends Item {
    static {
        IronsSpellbooks.requireLoaded(CastingItem.class);
    }

    public CastingItem(Item.Properties properties) {
        super(properties);
    }
}
