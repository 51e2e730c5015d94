// Stand-in for Minecraft's entity command argument: one online player, by name or as "@s" (the sender).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument {
    private EntityArgument() {
    }

    /** Reads one word naming the player; who it is is looked up when the command runs. */
    public static ArgumentType<String> player() {
        return reader -> {
            String name = reader.readUnquotedString();
            if (name.isEmpty()) {
                throw new CommandSyntaxException("Expected a player");
            }
            return name;
        };
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        String given = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        // Other selectors and UUIDs are read as plain names here, unlike Minecraft.
        ServerPlayer player = "@s".equals(given) ? source.getPlayer()
                : source.getServer().getPlayerList().getPlayerByName(given);
        if (player == null) {
            throw new CommandSyntaxException("No player was found");
        }
        return player;
    }
}
