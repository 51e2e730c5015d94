// Stand-in for Minecraft's server: its levels (one overworld here), its players and its tick counter.
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import java.util.LinkedHashMap;
import java.util.Map;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    public MinecraftServer() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel m_129783_() {
        return overworld();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public PlayerList m_6846_() {
        return getPlayerList();
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: every level ticks. */
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        net.minecraftforge.common.ForgeHooks.onServerTick(this, net.minecraftforge.event.TickEvent.Phase.START);
        tickCount++;
        levels.values().forEach(Level::tick);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        net.minecraftforge.common.ForgeHooks.onServerTick(this, net.minecraftforge.event.TickEvent.Phase.END);
    }
}
