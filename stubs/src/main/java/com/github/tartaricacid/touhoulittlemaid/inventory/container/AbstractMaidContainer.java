// Stand-in for the maid mod's base menu for a maid's screens: finds the maid by entity id in the player's level.
package com.github.tartaricacid.touhoulittlemaid.inventory.container;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public abstract class AbstractMaidContainer extends AbstractContainerMenu {
    protected final EntityMaid maid;

    protected AbstractMaidContainer(MenuType<?> type, int windowId, Inventory inventory, int entityId) {
        super(type, windowId);
        this.maid = inventory.player.level().getEntity(entityId) instanceof EntityMaid m ? m : null;
    }

    public EntityMaid getMaid() {
        return maid;
    }

    @Override
    public boolean stillValid(Player player) {
        return maid != null && maid.isAlive() && maid.distanceToSqr(player) < 64.0D * 64.0D;
    }
}
