// Stand-in for Minecraft's server-side player. Messages shown to the player are kept and printed to the console.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

import java.util.ArrayList;
import java.util.List;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final List<Component> shownMessages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        shownMessages.add(message);
        System.out.println("[to " + getScoreboardName() + "] " + message.getString());
    }

    /** The messages this player has been shown, oldest first. */
    public List<Component> shownMessages() {
        return shownMessages;
    }
}
