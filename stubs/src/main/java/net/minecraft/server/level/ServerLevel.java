// Stand-in for Minecraft's server-side level: belongs to a server and keeps the save's data.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final net.minecraft.world.level.StructureManager structureManager = new net.minecraft.world.level.StructureManager();
    private final java.util.Set<Long> forcedChunks = new java.util.HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public MinecraftServer m_7654_() {
        return getServer();
    }

    /** Sends particles to the players around (nothing is drawn here); returns how many players saw them. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T particle, double x, double y, double z,
                                                                                      int count, double dx, double dy, double dz, double speed) {
        // Always 0, even with players nearby; Minecraft counts each player it sent the particles
        // to.
        return 0;
    }

    public <T extends net.minecraft.core.particles.ParticleOptions> int m_8767_(T particle, double x, double y, double z,
                                                                               int count, double dx, double dy, double dz, double speed) {
        return sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
    }

    @Override
    @SuppressWarnings("unchecked")
    public java.util.List<ServerPlayer> players() {
        return (java.util.List<ServerPlayer>) super.players();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public ServerChunkCache m_7726_() {
        return getChunkSource();
    }

    public net.minecraft.world.level.StructureManager structureManager() {
        return structureManager;
    }

    /** Marks the chunk as kept loaded (every chunk is loaded here); returns whether that changed. */
    public boolean setChunkForced(int x, int z, boolean forced) {
        // Packs x into the high 32 bits and z into the low, the reverse of Minecraft's
        // ChunkPos.asLong, so these keys differ from that encoding.
        long key = (long) x << 32 | z & 0xFFFFFFFFL;
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    public java.util.Set<Long> getForcedChunks() {
        return forcedChunks;
    }

    public Iterable<net.minecraft.world.entity.Entity> m_8583_() {
        return getAllEntities();
    }

    public net.minecraft.world.entity.Entity getEntity(java.util.UUID id) {
        for (net.minecraft.world.entity.Entity entity : getAllEntities()) {
            if (entity.getUUID().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    public net.minecraft.world.entity.Entity m_8791_(java.util.UUID id) {
        return getEntity(id);
    }

    public void m_8615_(long time) {
        setDayTime(time);
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public DimensionDataStorage m_8895_() {
        return getDataStorage();
    }

    /** A random living player of this level, or null when there is none. */
    public ServerPlayer getRandomPlayer() {
        java.util.List<ServerPlayer> alive = players().stream().filter(net.minecraft.world.entity.Entity::isAlive).toList();
        return alive.isEmpty() ? null : alive.get(getRandom().nextInt(alive.size()));
    }

    public ServerPlayer m_8890_() {
        return getRandomPlayer();
    }

    /** The entities of the tested kind that the filter lets through. */
    public <T extends net.minecraft.world.entity.Entity> java.util.List<? extends T> getEntities(
            net.minecraft.world.level.entity.EntityTypeTest<net.minecraft.world.entity.Entity, T> test, java.util.function.Predicate<? super T> filter) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : getAllEntities()) {
            T cast = test.tryCast(entity);
            if (cast != null && filter.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    public <T extends net.minecraft.world.entity.Entity> java.util.List<? extends T> m_143280_(
            net.minecraft.world.level.entity.EntityTypeTest<net.minecraft.world.entity.Entity, T> test, java.util.function.Predicate<? super T> filter) {
        return getEntities(test, filter);
    }

    public net.minecraft.world.level.storage.LevelData getLevelData() {
        return server.getWorldData();
    }

    public net.minecraft.world.Difficulty getDifficulty() {
        return getLevelData().getDifficulty();
    }

    public net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(net.minecraft.core.BlockPos pos) {
        // Built from the global difficulty alone; Minecraft also weighs the time of day, the
        // chunk's inhabited time and the moon phase.
        return new net.minecraft.world.DifficultyInstance(getDifficulty());
    }

    public net.minecraft.core.BlockPos getSharedSpawnPos() {
        return getLevelData().getSpawnPos();
    }

    /** The nearest placed structure of the tag whose start chunk is within the radius (in chunks), or null. */
    public net.minecraft.core.BlockPos findNearestMapStructure(net.minecraft.tags.TagKey<net.minecraft.world.level.levelgen.structure.Structure> tag,
                                                               net.minecraft.core.BlockPos from, int radius, boolean skipKnown) {
        net.minecraft.world.level.ChunkPos origin = new net.minecraft.world.level.ChunkPos(from);
        net.minecraft.core.BlockPos best = null;
        // Only starts the structure manager already holds are searched, and skipKnown is ignored;
        // Minecraft also locates structures not yet generated through the chunk generator's
        // placements.
        for (net.minecraft.world.level.levelgen.structure.StructureStart start : structureManager.allStarts()) {
            net.minecraft.world.level.ChunkPos chunk = start.getChunkPos();
            if (!start.isValid() || chunk == null || Math.max(Math.abs(chunk.x - origin.x), Math.abs(chunk.z - origin.z)) > radius
                    || !net.minecraft.core.registries.BuiltInRegistries.STRUCTURE.isInTag(tag, start.getStructure())) {
                continue;
            }
            net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(chunk.getMinBlockX() + 8, from.getY(), chunk.getMinBlockZ() + 8);
            if (best == null || pos.distSqr(from) < best.distSqr(from)) {
                best = pos;
            }
        }
        return best;
    }
}
