/*
 * Keeps per-level spawn timers and a rising spawn chance in SavedData, and, when tick is called
 * once per game tick, now and then places one HoyiEntity near a random player. The three counters
 * are written and read back under fixed tag keys, so those keys must stay in step. tick counts
 * down tickDelay, then spawnDelay in steps of 1200. Only when spawnDelay runs out does it check
 * the game rules, roll the chance and call spawn. spawn applies a further one-in-ten roll and the
 * alive cap, then picks a surface spot and checks it for room.
 */
package cn.ixvemex.touhou_little_maid_personality.hoyi;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 怪老头的随机现身调度器：世界级 {@link SavedData}，由 {@link #tick(ServerLevel)} 每 tick 驱动。
 *
 * <p>每 1200 游戏刻（约 60 秒）结算一次：刷怪延迟减去 1200，归零后重置为 24000 刻（约 20 分钟一轮）并做一次出现判定。
 * 判定按累计成功率（{@value #MIN_SPAWN_CHANCE}% 起，每轮 +{@value #SPAWN_CHANCE_INCREASE}%，
 * 上限 {@value #MAX_SPAWN_CHANCE}%）进行；命中后在随机玩家附近尝试生成，
 * 存活 {@link HoyiEntity} ≥ {@value #MAX_ALIVE_PER_LEVEL} 时不生成。</p>
 */
public final class HoyiSpawner extends SavedData {
    /**
     * Key for this data in the level's saved data storage. Changing it starts every existing world
     * with fresh counters.
     */
    private static final String DATA_NAME = "touhou_little_maid_personality_hoyi_spawner";

    /**
     * These keys tie saving and loading together. If one is renamed, load reads zero for that
     * field.
     */
    private static final String TAG_TICK_DELAY = "TickDelay";
    private static final String TAG_SPAWN_DELAY = "SpawnDelay";
    private static final String TAG_SPAWN_CHANCE = "SpawnChance";

    /** 调度 tick 间隔（游戏刻，60 秒）。 */
    private static final int TICK_DELAY = 1200;
    /** 两轮出现判定的间隔（游戏刻，1200 × 20 = 约 20 分钟），结算延迟后重置。 */
    private static final int DEFAULT_SPAWN_DELAY = TICK_DELAY * 20;
    /** 初始/生成成功后重置的累计成功率（百分比）；每轮出现判定后累加 {@link #SPAWN_CHANCE_INCREASE}。 */
    private static final int MIN_SPAWN_CHANCE = 25;
    private static final int MAX_SPAWN_CHANCE = 75;
    private static final int SPAWN_CHANCE_INCREASE = 25;

    /** 概率命中后真正尝试生成的几率为 1/该值。 */
    private static final int SPAWN_ONE_IN_X_CHANCE = 10;

    /** 生成中心周围用于搜索落点的尝试半径（方块）。 */
    private static final int SPAWN_RADIUS = 48;
    /** 单次尝试生成时寻找可用落点的最大尝试次数。 */
    private static final int SPAWN_ATTEMPTS = 10;
    /** 每个维度（本世界）同时存活的现身怪老头上限；达到后本次出现判定跳过生成。 */
    private static final int MAX_ALIVE_PER_LEVEL = 1;
    /** 生成后限制活动范围的半径（方块），以玩家位置为中心。 */
    private static final int RESTRICT_RADIUS = 16;
    /** 现身怪老头的自动消失时间（游戏刻，40 分钟）。 */
    private static final int DESPAWN_DELAY_TICKS = 40 * 60 * 20;

    /**
     * This random source is not part of the saved state.
     */
    private final RandomSource random = RandomSource.m_216327_();
    private int tickDelay = TICK_DELAY;
    private int spawnDelay = DEFAULT_SPAWN_DELAY;
    private int spawnChance = MIN_SPAWN_CHANCE;

    private HoyiSpawner() {
    }

    public static HoyiSpawner get(ServerLevel level) {
        // Uses load when stored data exists and the private constructor otherwise, so a new world
        // starts with the field defaults.
        return level.m_8895_().m_164861_(HoyiSpawner::load, HoyiSpawner::new, DATA_NAME);
    }

    private static HoyiSpawner load(CompoundTag tag) {
        HoyiSpawner spawner = new HoyiSpawner();
        spawner.tickDelay = tag.m_128451_(TAG_TICK_DELAY);
        spawner.spawnDelay = tag.m_128451_(TAG_SPAWN_DELAY);
        spawner.spawnChance = tag.m_128451_(TAG_SPAWN_CHANCE);
        return spawner;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_(TAG_TICK_DELAY, this.tickDelay);
        tag.m_128405_(TAG_SPAWN_DELAY, this.spawnDelay);
        tag.m_128405_(TAG_SPAWN_CHANCE, this.spawnChance);
        return tag;
    }

    /**
     * 调度 tick 入口：关闭 {@link GameRules#f_46125_} 时整体停摆（不结算延迟）；每 60 秒结算一次延迟，
     * 归零则重置为约 20 分钟并做一次出现判定。
     */
    public void tick(ServerLevel level) {
        // With this rule off, no counter moves at all, so the countdown resumes where it stopped
        // once the rule is turned back on.
        if (!level.m_46469_().m_46207_(GameRules.f_46125_)) {
            return;
        }
        // Because of the pre-decrement, a tickDelay starting at 1200 lets the code below run on
        // the 1200th call.
        if (--tickDelay > 0) {
            return;
        }
        tickDelay = TICK_DELAY;
        // spawnDelay drops by 1200 on each pass, so from 24000 it reaches 0 after 20 passes.
        spawnDelay -= TICK_DELAY;
        m_77762_();
        if (spawnDelay > 0) {
            return;
        }
        // The delay is reset before the second rule check, so a round still passes even when that
        // rule is off.
        spawnDelay = DEFAULT_SPAWN_DELAY;
        if (!level.m_46469_().m_46207_(GameRules.f_46134_)) {
            return;
        }
        int chance = spawnChance;
        // The chance grows on every round that reaches this point, whether or not anything spawns:
        // 25, 50, 75, then capped at 75. The roll below uses the value from before the increase.
        spawnChance = Mth.m_14045_(spawnChance + SPAWN_CHANCE_INCREASE, MIN_SPAWN_CHANCE, MAX_SPAWN_CHANCE);
        m_77762_();
        // A roll above the old chance ends the round and keeps the raised chance.
        if (random.m_188503_(100) > chance) {
            return;
        }
        // 本轮命中：spawn 返回 true 时才重置累计概率。
        if (spawn(level)) {
            spawnChance = MIN_SPAWN_CHANCE;
            m_77762_();
        }
    }

    /**
     * 尝试生成一位怪老头。
     * @return 生成成功或没有可用玩家时返回 true；否则返回 false（累计概率保留）
     */
    private boolean spawn(ServerLevel level) {
        Player player = level.m_8890_();
        if (player == null) {
            // Having no player counts as success, so the chance resets even though nothing
            // spawned.
            return true;
        }
        // 概率命中后只有 1/10 的几率真正尝试生成。
        if (random.m_188503_(SPAWN_ONE_IN_X_CHANCE) != 0) {
            // A failed one-in-ten roll keeps the raised chance for the next round.
            return false;
        }
        // 本世界存活数达上限时跳过本次生成。
        if (level.m_143280_(EntityTypeTest.m_156916_(HoyiEntity.class), entity -> true).size()
                >= MAX_ALIVE_PER_LEVEL) {
            // Every HoyiEntity in the level counts toward the cap, not only the ones placed here.
            return false;
        }
        // The player position is taken once and serves both as the search centre and as the centre
        // of the restricted area.
        BlockPos playerPos = player.m_20183_();
        BlockPos spawnPos = findSpawnPositionNear(level, playerPos, SPAWN_RADIUS);
        if (spawnPos != null && hasEnoughSpace(level, spawnPos)) {
            HoyiEntity hoyi = TouhouLittleMaidPersonality.HOYI.get()
                    .m_262496_(level, spawnPos, MobSpawnType.EVENT);
            // A null result from the spawn call is treated like a failed placement.
            if (hoyi == null) {
                return false;
            }
            // 40 分钟自动消失 + 以玩家位置为中心 16 格的活动范围。
            hoyi.setDespawnDelay(DESPAWN_DELAY_TICKS);
            hoyi.m_21446_(playerPos, RESTRICT_RADIUS);
            return true;
        } else {
            return false;
        }
    }

    /** 在水平方向随机取点（以玩家脚下 Y 检查区块已加载），找到最高地表方块上方且该面可支撑实体的落点。 */
    @Nullable
    private BlockPos findSpawnPositionNear(LevelReader level, BlockPos pos, int radius) {
        for (int attempt = 0; attempt < SPAWN_ATTEMPTS; ++attempt) {
            // The offset is a random value below radius*2, minus radius. With radius 48, x lands
            // between px-48 and px+47.
            int x = pos.m_123341_() + this.random.m_188503_(radius * 2) - radius;
            int z = pos.m_123343_() + this.random.m_188503_(radius * 2) - radius;
            // The loaded check uses the player's Y; the actual height comes from the surface
            // heightmap below.
            if (level.m_46805_(new BlockPos(x, pos.m_123342_(), z))) {
                int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
                BlockPos candidate = new BlockPos(x, surfaceY, z);
                BlockState below = level.m_8055_(candidate.m_7495_());
                // When all ten attempts miss a sturdy top face below, the method returns null and
                // spawn reports failure.
                if (below.m_60783_(level, candidate.m_7495_(), Direction.UP)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /** 落点起 2×3×2 的方块区域须全部无碰撞箱。 */
    private boolean hasEnoughSpace(BlockGetter level, BlockPos pos) {
        // Both corners are inclusive, from pos to pos+(1,2,1), which gives 12 blocks. Any one of
        // them with a collision shape rejects the spot.
        for (BlockPos candidate : BlockPos.m_121940_(pos, pos.m_7918_(1, 2, 1))) {
            if (!level.m_8055_(candidate).m_60812_(level, candidate).m_83281_()) {
                return false;
            }
        }
        return true;
    }
}
