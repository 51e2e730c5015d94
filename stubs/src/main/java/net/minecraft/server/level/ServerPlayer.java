// Stand-in for Minecraft's server-side player. Messages shown to the player are kept and printed to the console.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Player;

import java.util.ArrayList;
import java.util.List;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final List<Component> shownMessages = new ArrayList<>();
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final ServerStatsCounter stats = new ServerStatsCounter();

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

    public ServerLevel m_284548_() {
        return serverLevel();
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    @Override
    public void awardStat(Stat<?> stat) {
        stats.increment(stat, 1);
    }

    /** Counts the play time each tick. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        awardStat(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.PLAY_TIME));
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

    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();

    /** Switches the game mode; creative lets the player build at once. Returns whether it changed. */
    public boolean setGameMode(net.minecraft.world.level.GameType mode) {
        if (gameMode.getGameModeForPlayer() == mode) {
            return false;
        }
        gameMode.changeGameModeForPlayer(mode);
        getAbilities().setInstabuild(mode == net.minecraft.world.level.GameType.CREATIVE);
        return true;
    }

    /** The bed or anchor position the player respawns at; none is set in this stand-in host. */
    public net.minecraft.core.BlockPos getRespawnPosition() {
        return null;
    }

    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> getRespawnDimension() {
        return net.minecraft.world.level.Level.OVERWORLD;
    }

    public void teleportTo(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        teleportTo(to, x, y, z, java.util.Set.of(), yRot, xRot);
    }
}
