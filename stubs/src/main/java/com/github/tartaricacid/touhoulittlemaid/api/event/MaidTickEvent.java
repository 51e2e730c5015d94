// Stand-in for the maid mod's per-tick maid event, posted on the game bus each time a maid ticks.
package com.github.tartaricacid.touhoulittlemaid.api.event;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.neoforged.bus.api.Event;

public class MaidTickEvent extends Event {
    private final EntityMaid maid;

    public MaidTickEvent(EntityMaid maid) {
        this.maid = maid;
    }

    public EntityMaid getMaid() {
        return maid;
    }
}
