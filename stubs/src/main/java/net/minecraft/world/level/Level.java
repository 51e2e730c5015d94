// Stand-in for Minecraft's level: the entities in it, the blocks set in it (air elsewhere), its clock and its
// random source.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
            ResourceLocation.withDefaultNamespace("overworld"));
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final DamageSources damageSources = new DamageSources();
    private long gameTime;
    private long dayTime;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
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

    public RandomSource getRandom() {
        return random;
    }

    public MinecraftServer getServer() {
        return null;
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

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Night runs from time of day 13000 to 23000. */
    public boolean isNight() {
        long time = dayTime % 24000L;
        return time >= 13000L && time < 23000L;
    }

    public boolean m_46462_() {
        return isNight();
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public BlockState m_8055_(BlockPos pos) {
        return getBlockState(pos);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (state.isAir()) {
            blocks.remove(pos.immutable());
        } else {
            blocks.put(pos.immutable(), state);
        }
        return true;
    }

    /** Advances the clock by one tick and ticks every entity. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
    }

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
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

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }
}
