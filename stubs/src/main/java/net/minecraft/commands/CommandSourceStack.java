// Stand-in for Minecraft's command source: who runs a command (the console or a player) and where replies go.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel, Consumer<Component> output) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        // The broadcast flag is ignored, unlike Minecraft, which can also tell other operators.
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }

    /** The entity running the command: the player, or null for the console. */
    public net.minecraft.world.entity.Entity getEntity() {
        return player;
    }
}
