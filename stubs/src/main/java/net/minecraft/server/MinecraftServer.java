// Stand-in for Minecraft's server: its levels (the overworld, the Nether, and those the mods present add), its
// players and its tick counter.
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
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final net.minecraft.world.level.storage.loot.LootDataManager lootData = new net.minecraft.world.level.storage.loot.LootDataManager();
    private final java.nio.file.Path worldPath;
    private int tickCount;

    public MinecraftServer(java.nio.file.Path worldPath) {
        this.worldPath = worldPath;
        // Only these two levels exist at start, with no End; Minecraft makes one for each
        // dimension in its registry.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
    }

    public java.nio.file.Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    public java.nio.file.Path m_129843_(net.minecraft.world.level.storage.LevelResource resource) {
        return getWorldPath(resource);
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return getLevel(dimension);
    }

    public Iterable<ServerLevel> m_129785_() {
        return getAllLevels();
    }

    public int m_129921_() {
        return getTickCount();
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public net.minecraft.world.level.storage.loot.LootDataManager getLootData() {
        return lootData;
    }

    public net.minecraft.world.level.storage.loot.LootDataManager m_278653_() {
        return getLootData();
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

    /** A level for a dimension that a mod present adds (the game makes one for each dimension it knows). */
    public ServerLevel addLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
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
        // Both NeoForge's and Forge's tick events fire here; a real server runs only one loader's.
        net.minecraftforge.common.ForgeHooks.onServerTick(this, net.minecraftforge.event.TickEvent.Phase.START);
        tickCount++;
        levels.values().forEach(Level::tick);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        net.minecraftforge.common.ForgeHooks.onServerTick(this, net.minecraftforge.event.TickEvent.Phase.END);
    }

    private final net.minecraft.world.level.storage.LevelData worldData = new net.minecraft.world.level.storage.LevelData();
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplates =
            new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();

    public net.minecraft.world.level.storage.LevelData getWorldData() {
        return worldData;
    }

    public void setDifficulty(net.minecraft.world.Difficulty difficulty, boolean forced) {
        // The forced flag is ignored; Minecraft changes a locked difficulty only when forced, and
        // keeps hardcore on hard.
        worldData.setDifficulty(difficulty);
    }

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() {
        return structureTemplates;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return new ReloadableServerRegistries.Holder(lootData);
    }

    /** Runs the task; called on the server thread, as everything is here, it runs at once. */
    public void execute(Runnable task) {
        task.run();
    }
}
