// Stand-in for NeoForge's menu factory that reads extra data from the opening packet.
package net.neoforged.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * There is no create method that reads the packet buffer here, unlike NeoForge's factory.
 */
public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.Factory<T> {
}
