// Stand-in for the maid mod's event posted when a player uses a hand on a maid; cancelling it stops the use.
package com.github.tartaricacid.touhoulittlemaid.api.event;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class InteractMaidEvent extends Event implements ICancellableEvent {
    private final EntityMaid maid;
    private final Player player;
    private final ItemStack stack;

    public InteractMaidEvent(EntityMaid maid, Player player, ItemStack stack) {
        this.maid = maid;
        this.player = player;
        this.stack = stack;
    }

    public EntityMaid getMaid() {
        return maid;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getStack() {
        return stack;
    }

    public Level getWorld() {
        return maid.level();
    }
}
