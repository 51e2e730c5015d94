// Stand-in for the maid mod's bauble behaviour: what an item worn in a maid's bauble slot does.
package com.github.tartaricacid.touhoulittlemaid.api.bauble;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.world.item.ItemStack;

public interface IMaidBauble {
    /** Each tick while worn. */
    default void onTick(EntityMaid maid, ItemStack stack) {
    }

    /** When taken out of the bauble slots. */
    default void onTakeOff(EntityMaid maid, ItemStack stack) {
    }
}
