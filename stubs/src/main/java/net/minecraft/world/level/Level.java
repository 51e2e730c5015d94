// Stand-in for Minecraft's level: the entities in it, its clock and its random source. No blocks are simulated
// beyond what the mod sets.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import java.util.function.Predicate;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
            ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> f_46428_ = OVERWORLD;
    public static final ResourceKey<Level> NETHER = ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
            ResourceLocation.withDefaultNamespace("the_nether"));
    private static final Holder<Biome> PLAINS = Holder.direct(new Biome());
    public final boolean isClientSide;
    public final boolean f_46443_;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final DamageSources damageSources = new DamageSources();
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
        this.f_46443_ = clientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public boolean m_5776_() {
        return isClientSide();
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension();
    }

    public RandomSource getRandom() {
        return random;
    }

    public RandomSource m_213780_() {
        return getRandom();
    }

    public MinecraftServer getServer() {
        return null;
    }

    public MinecraftServer m_7654_() {
        return getServer();
    }

    /**
     * Every position gives the same plains holder, unlike Minecraft, which gives the biome
     * generated there.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return PLAINS;
    }

    public Holder<Biome> m_204166_(BlockPos pos) {
        return getBiome(pos);
    }

    /** Sky light only: 15 by day, 4 at night (no blocks shade it here). */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        return Math.max(isDay() ? 15 : 4, getBlockState(pos).getLightEmission());
    }

    public int m_46803_(BlockPos pos) {
        return getMaxLocalRawBrightness(pos);
    }

    /**
     * Decided by the clock alone in every dimension, night being 13000 to 22999 of each 24000-tick
     * day, whereas Minecraft goes by sky darkness, which rain also raises, and never calls it day
     * in a fixed-time dimension such as the Nether.
     */
    public boolean isDay() {
        long time = Math.floorMod(dayTime, 24000L);
        return time < 13000L || time >= 23000L;
    }

    public boolean m_46461_() {
        return isDay();
    }

    public boolean isNight() {
        return !isDay();
    }

    public boolean m_46462_() {
        return isNight();
    }

    public long getGameTime() {
        return gameTime;
    }

    public long m_46467_() {
        return getGameTime();
    }

    public long getDayTime() {
        return dayTime;
    }

    public long m_46468_() {
        return getDayTime();
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Advances the clock by one tick and ticks every entity, posting the tick events around each. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        net.minecraftforge.common.ForgeHooks.onLevelTick(this, net.minecraftforge.event.TickEvent.Phase.START);
        // Day time advances every tick, unlike Minecraft, where turning off the daylight-cycle
        // rule stops it.
        gameTime++;
        dayTime++;
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity.isRemoved() || NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
                continue;
            }
            if (entity instanceof Player player) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
                net.minecraftforge.common.ForgeHooks.onPlayerTick(player, net.minecraftforge.event.TickEvent.Phase.START);
            }
            entity.tick();
            if (entity instanceof Player player) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
                net.minecraftforge.common.ForgeHooks.onPlayerTick(player, net.minecraftforge.event.TickEvent.Phase.END);
            }
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
        net.minecraftforge.common.ForgeHooks.onLevelTick(this, net.minecraftforge.event.TickEvent.Phase.END);
    }

    /**
     * The overworld's range, used for every dimension here, whereas Minecraft's Nether, for one,
     * spans 0 to 256.
     */
    public int getMinBuildHeight() {
        return -64;
    }

    public int m_141937_() {
        return getMinBuildHeight();
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    public int m_151558_() {
        return getMaxBuildHeight();
    }

    /** Every position in the build height is loaded. */
    public boolean hasChunkAt(BlockPos pos) {
        return pos.getY() >= getMinBuildHeight() && pos.getY() < getMaxBuildHeight();
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public BlockState m_8055_(BlockPos pos) {
        return getBlockState(pos);
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** Places the state; a block that carries a block entity gets a new one. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored, so no neighbour updates, block callbacks or client sync run, and
        // true is returned even when the state is unchanged, where Minecraft returns false.
        if (!hasChunkAt(pos)) {
            return false;
        }
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
                blockEntity.setLevel(this);
                blockEntities.put(pos, blockEntity);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Removes the block; with drops, it leaves its item where it stood. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        // Drops the block's own item instead of rolling its loot table, always leaves air instead
        // of the block's fluid, and plays no break effect, unlike Minecraft.
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        if (drop && state.getBlock().asItem() != net.minecraft.world.item.Items.AIR) {
            addFreshEntity(new ItemEntity(this, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D,
                    new net.minecraft.world.item.ItemStack(state.getBlock().asItem())));
        }
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return getBlockEntity(pos);
    }

    /** The block entities whose position lies in the chunk. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> found = new LinkedHashMap<>();
        blockEntities.forEach((pos, blockEntity) -> {
            if (new ChunkPos(pos).equals(chunk)) {
                found.put(pos, blockEntity);
            }
        });
        return found;
    }

    /**
     * Makes a new chunk object on each call, unlike Minecraft, which gives the loaded chunk, so
     * two calls for one chunk give different objects.
     */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int x, int z) {
        return new net.minecraft.world.level.chunk.LevelChunk(this, new ChunkPos(x, z));
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Adds the entity unless a join-level handler keeps it out. */
    public boolean addFreshEntity(Entity entity) {
        // Entities are keyed by id, so one whose id is already here replaces the old entry, where
        // Minecraft refuses an entity whose UUID is already in the level.
        entity.setLevel(this);
        if (!CommonHooks.onEntityJoinLevel(entity, this)
                || !net.minecraftforge.common.ForgeHooks.onEntityJoinLevel(entity, this, false)) {
            return false;
        }
        entities.put(entity.getId(), entity);
        return true;
    }

    public boolean m_7967_(Entity entity) {
        return addFreshEntity(entity);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(area)
                    && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        return getEntitiesOfClass(type, area, filter);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, e -> true);
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area);
    }

    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, area, e -> e != except && filter.test(e));
    }

    public List<Entity> m_6249_(Entity except, AABB area, Predicate<? super Entity> filter) {
        return getEntities(except, area, filter);
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getId()) != null) {
            net.minecraftforge.common.ForgeHooks.onEntityLeaveLevel(entity);
        }
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Entity m_6815_(int id) {
        return getEntity(id);
    }

    public List<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    public List<? extends Player> players() {
        return entities.values().stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }

    public List<? extends Player> m_6907_() {
        return players();
    }

    public Player m_46003_(UUID id) {
        return getPlayerByUUID(id);
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player player : players()) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public DamageSources m_269111_() {
        return damageSources();
    }

    /**
     * Gives the empty registry access, unlike Minecraft, which gives the level's registries.
     */
    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public RegistryAccess m_9598_() {
        return registryAccess();
    }

    /**
     * Does nothing, unlike Minecraft, which plays the sound or sends it to nearby players.
     */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound, source, volume, pitch);
    }

    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
                            double dx, double dy, double dz) {
    }

    public void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
                        double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public boolean m_46805_(BlockPos pos) {
        return hasChunkAt(pos);
    }

    /** The height just above the column's top block: any block for WORLD_SURFACE, a solid one otherwise. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            BlockState state = getBlockState(new BlockPos(x, y, z));
            if (type == net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE ? !state.isAir() : state.isSolid()) {
                return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    @Override
    public int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return getHeight(type, x, z);
    }

    private final GameRules gameRules = new GameRules();

    public GameRules getGameRules() {
        return gameRules;
    }

    public GameRules m_46469_() {
        return getGameRules();
    }

    /** Every chunk is loaded here. */
    public boolean hasChunk(int x, int z) {
        return true;
    }

    public boolean m_7232_(int x, int z) {
        return hasChunk(x, z);
    }

    public net.minecraft.world.level.chunk.LevelChunk m_6325_(int x, int z) {
        return getChunk(x, z);
    }

    /**
     * Any dimension but the Nether gets sky light here, though Minecraft's End has none.
     */
    public net.minecraft.world.level.dimension.DimensionType dimensionType() {
        return new net.minecraft.world.level.dimension.DimensionType(!dimension.equals(NETHER));
    }

    /** Sky light is full wherever the sky lights the dimension (no blocks shade it here); block light is what the block gives. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            return dimensionType().hasSkyLight() ? 15 : 0;
        }
        return getBlockState(pos).getLightEmission();
    }

    /** The weather here is always clear. */
    public boolean isRaining() {
        return false;
    }

    public boolean m_46471_() {
        return isRaining();
    }

    public boolean isThundering() {
        return false;
    }

    public boolean m_46470_() {
        return isThundering();
    }

    /** Sends the entity event (an animation or particles) to the watching clients; nothing is drawn here. */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }
}
