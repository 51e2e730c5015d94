// Stand-in for the maid mod's event posted on the game bus when a maid's fishing catches something: the catch
// can be changed.
package com.github.tartaricacid.touhoulittlemaid.api.event;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

import java.util.ArrayList;
import java.util.List;

public class MaidFishedEvent extends Event {
    private final EntityMaid maid;
    private final List<ItemStack> drops;

    public MaidFishedEvent(EntityMaid maid, List<ItemStack> drops) {
        this.maid = maid;
        this.drops = new ArrayList<>(drops);
    }

    public EntityMaid getMaid() {
        return maid;
    }

    /** The catch; handlers may change it. */
    public List<ItemStack> getDrops() {
        return drops;
    }
}
