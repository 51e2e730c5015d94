// Stand-in for Forge's network helpers: opening a menu on both sides (the client's own player gets its screen),
// and the spawn packet of an entity.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;

import java.util.function.Consumer;

public final class NetworkHooks {
    private NetworkHooks() {
    }

    /** Opens the provider's menu for the player; the extra data is written as the client would read it. */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraData) {
        AbstractContainerMenu menu = provider.createMenu(player.nextContainerId(), player.getInventory(), player);
        if (menu == null) {
            return;
        }
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        extraData.accept(data);
        player.openMenu(menu);
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (client != null && client.player != null && client.player.getUUID().equals(player.getUUID())) {
            net.minecraft.client.gui.screens.MenuScreens.create(menu.getType(), client, menu.containerId,
                    provider.getDisplayName(), data);
        }
    }

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        // An empty packet with no spawn data, unlike Forge's.
        return new Packet<>() {
        };
    }
}
