/*
 * Connects the loot trinket items to the maid bauble system and applies their effects while a maid
 * wears them. bindAll registers one shared, stateless handler for every trinket item it can find.
 * The handler passes each tick and each take-off to onTick and onTakeOff, which pick a branch from
 * the item's registry path. Per-maid state, such as the placed light position, dream points and
 * step stacks, is kept in the maid's persistent data rather than in this class. Periodic effects
 * fire when tickCount reaches a set remainder of a period, and the offsets spread the work over
 * different ticks.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the loot trinkets work as maid baubles: per-tick effects while worn, and cleanup of
 * attribute modifiers and placed light blocks when taken off.
 */
public final class LootTrinketMaidBauble {

    private static final Logger LOGGER = LoggerFactory.getLogger(LootTrinketMaidBauble.class);

    /** Registry paths of all trinkets bound as maid baubles. */
    public static final String[] TRINKETS = {
            "bloody_butcher", "unfinished_dream", "krabby_patty", "living_the_good_life",
            "freeze_this_moment", "snow_in_a_globe", "echoes_of_days_past", "insatiable",
            "a_patch_of_light", "exterminator", "daydream", "vessel_of_sin",
            "red_stone_of_aja", "dead_shot", "jarring_noise", "stargazer",
            "grandet", "moment_of_surprise", "glory_of_courage", "reserved_sweetness",
            "spiritual_comfort", "fortunes_gift", "giant_steak", "healthy_diet",
            "budding_affection", "child_of_the_forest", "the_ordinary", "pet_collar",
            "here_is_johnny", "next_step", "name_knot"
    };

    private LootTrinketMaidBauble() {
    }

    /**
     * Binds every registered trinket to the shared bauble handler.
     */
    public static void bindAll(BaubleManager manager) {
        // Counts only the items actually bound, so the log can compare the count against
        // TRINKETS.length.
        int bound = 0;
        for (String path : TRINKETS) {
            Item item = LootTrinketFeature.item(path);
            // A null or AIR item is skipped and not counted; for example, 29 items found out of 31
            // gives the warning branch with 29/31.
            if (item == null || item == Items.AIR) {
                continue;
            }
            // Every bound item shares the one BAUBLE instance, which has no fields, so sharing it
            // across items and maids keeps no per-maid state.
            manager.bind(item, BAUBLE);
            bound++;
        }
        // Logs at info level only when every path was bound; otherwise it warns, and the format
        // passes the total twice to fill its three placeholders.
        if (bound == TRINKETS.length) {
            LOGGER.info("\u6218\u5229\u54c1\u9970\u54c1\u7ed1\u5b9a\u5b8c\u6210\uff1a{}/{}", bound, TRINKETS.length);
        } else {
            LOGGER.warn("\u6218\u5229\u54c1\u9970\u54c1\u7ed1\u5b9a\u4e0d\u5b8c\u6574\uff1a{}/{} \u2014\u2014 \u672a\u7ed1\u4e0a\u7684\u4e0d\u4f1a\u88ab\u524d\u7f6e\u5f53\u6210\u5973\u4ec6\u9970\u54c1\uff1b\u82e5\u4e3a 0/{} \u8bf4\u660e\u7ed1\u5b9a\u65f6\u673a\u65e9\u4e8e\u7269\u54c1\u6ce8\u518c",
                    bound, TRINKETS.length, TRINKETS.length);
        }
    }

    /**
     * Adapter from the bauble interface to this class's static methods, so one instance can serve
     * all trinkets.
     */
    private static final class TrinketBauble implements IMaidBauble {
        @Override
        public void onTick(EntityMaid maid, ItemStack stack) {
            LootTrinketMaidBauble.onTick(maid, stack);
        }

        @Override
        public void onTakeOff(EntityMaid maid, ItemStack stack) {
            LootTrinketMaidBauble.onTakeOff(maid, stack);
        }
    }

    /**
     * A static final set during class initialization, so it is ready before bindAll hands it to
     * the manager, even though it is declared later.
     */
    private static final IMaidBauble BAUBLE = new TrinketBauble();

    /**
     * Checks whether the maid wears the given item in a bauble slot. The bauble inventory is
     * looked up reflectively; any failure counts as not worn.
     */
    public static boolean hasBauble(LivingEntity maid, Item item) {
        // An absent item can never be worn, so the answer is false without any reflection.
        if (item == null || item == Items.AIR) {
            return false;
        }
        try {
            // Resolved once per runtime class through the cache; null means the class has no
            // public getMaidBauble.
            Method getter = baubleGetter(maid.getClass());
            if (getter == null) {
                return false;
            }
            Object handler = getter.invoke(maid);
            // Any result that is not an IItemHandler, including null, counts as not worn.
            if (!(handler instanceof IItemHandler inv)) {
                return false;
            }
            // Scans the slots in order and stops at the first match; is(item) compares only the
            // item type, not the count.
            for (int i = 0; i < inv.getSlots(); i++) {
                if (inv.getStackInSlot(i).is(item)) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Reflection failures and runtime errors from the getter or the handler both end as
            // false, so callers never see an exception from here.
            return false;
        }
    }

    /** Cached bauble getter per entity class; empty when the class has none. */
    private static final Map<Class<?>, Optional<Method>> BAUBLE_GETTERS = new ConcurrentHashMap<>();

    /**
     * computeIfAbsent stores nothing for a null result, so each lookup is wrapped in Optional; a
     * class without the method caches Optional.empty and is never searched again.
     */
    static Method baubleGetter(Class<?> type) {
        return BAUBLE_GETTERS.computeIfAbsent(type, t -> {
            try {
                // getMethod finds public methods only, inherited ones included, so each maid
                // subclass gets its own cache entry pointing at the inherited getter.
                Method m = t.getMethod("getMaidBauble");
                m.setAccessible(true);
                return Optional.of(m);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    /** Resets the modifiers and light block left by a trinket that was removed. */
    private static void onTakeOff(Mob maid, ItemStack stack) {
        // Only the path is used to pick a branch; the namespace is ignored.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String trinket = id.getPath();
        // Each branch calls the same modifier id and name that the matching onTick branch sets,
        // with an amount of 0. Trinkets that leave no modifier or block fall to the default, and
        // their potion effects simply run out.
        switch (trinket) {
            case "echoes_of_days_past" ->
                LootTrinketFeature.syncModifier(maid, Attributes.ARMOR_TOUGHNESS,
                        LootTrinketFeature.modifierUuid("music_box_maid"),
                        "Music box toughness", 0, Operation.ADD_VALUE);
            // The collar sets two modifiers while worn, so both are zeroed here.
            case "pet_collar" -> {
                LootTrinketFeature.syncModifier(maid, Attributes.MAX_HEALTH,
                        LootTrinketFeature.modifierUuid("collar_maid"),
                        "Collar health", 0, Operation.ADD_MULTIPLIED_TOTAL);
                LootTrinketFeature.syncModifier(maid, Attributes.ARMOR,
                        LootTrinketFeature.modifierUuid("collar_maid_armor"),
                        "Collar masochist armor", 0, Operation.ADD_MULTIPLIED_TOTAL);
            }
            case "healthy_diet" ->
                LootTrinketFeature.syncModifier(maid, Attributes.ATTACK_SPEED,
                        LootTrinketFeature.modifierUuid("salad_maid"),
                        "Salad attack speed", 0, Operation.ADD_MULTIPLIED_TOTAL);
            case "the_ordinary" ->
                LootTrinketFeature.syncModifier(maid, Attributes.ARMOR,
                        LootTrinketFeature.modifierUuid("iron_ring_maid"),
                        "Iron ring armor", 0, Operation.ADD_MULTIPLIED_TOTAL);
            // Uses the same coin_pouch_attack id as the grandet tick branch, so the gold-block
            // bonus is reset.
            case "grandet" ->
                LootTrinketFeature.syncModifier(maid, Attributes.ATTACK_DAMAGE,
                        LootTrinketFeature.modifierUuid("coin_pouch_attack"),
                        "Coin pouch attack", 0, Operation.ADD_VALUE);
            // Removes the placed light block if it is still there and drops its recorded position.
            case "a_patch_of_light" -> clearLight(maid);
            default -> {
            }
        }
    }

    // Persistent-data key holding the position of the light block placed by a_patch_of_light.
    private static final String LIGHT_POS = "TlmpLanternPos";

    /**
     * Server-side per-tick effects of the worn trinkets; each trinket acts on its own tick offset.
     */
    private static void onTick(Mob maid, ItemStack stack) {
        // Effects, modifiers and persistent data change only on the server; the client side
        // returns at once.
        if (maid.level().isClientSide()) {
            return;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String trinket = id.getPath();
        // Each branch tests tick % period == offset. For example, at tick 42, 42 % 20 == 2, so
        // freeze_this_moment fires, while krabby_patty waits until tick 60.
        long tick = maid.tickCount;
        switch (trinket) {
            case "krabby_patty" -> {
                if (tick % 20L == 0L) {
                    // Heals 1 each second, plus 5% of max health for personality 3; with max
                    // health 20 that adds 1.0, giving 2.0 per second.
                    maid.heal(1.0F);
                    if (PersonalityLogic.hasPersonality(maid, 3)) {
                        maid.heal(maid.getMaxHealth() * 0.05F);
                    }
                }
            }
            case "freeze_this_moment" -> {
                if (tick % 20L == 2L) {
                    boolean oxian = PersonalityLogic.hasPersonality(maid, 2);
                    // Collects living mobs in the maid's box grown by 7 blocks on each side; the
                    // loop below keeps only those in the MONSTER category.
                    List<Mob> enemies = maid.level().getEntitiesOfClass(
                            Mob.class,
                            maid.getBoundingBox().inflate(7),
                            LivingEntity::isAlive
                    );
                    for (Mob enemy : enemies) {
                        if (enemy.getType().getCategory() != MobCategory.MONSTER) {
                            continue;
                        }
                        // Slowness amplifier 2 lasts 60 ticks and is renewed every 20 ticks, so it
                        // holds while a monster stays in range.
                        enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2));
                        if (oxian) {
                            // With personality 2, adds Weakness and stronger Slowness, both
                            // amplifier 4 for 80 ticks, ambient and without particles.
                            enemy.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 4, true, false));
                            enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 4, true, false));
                        }
                    }
                }
            }
            case "daydream" -> {
                // Every 10 ticks, each mob within 32 blocks whose target is this maid has its
                // target cleared.
                if (tick % 10L == 3L) {
                    List<Mob> hostiles = maid.level().getEntitiesOfClass(
                            Mob.class,
                            maid.getBoundingBox().inflate(32),
                            entity -> entity.getTarget() == maid
                    );
                    for (Mob hostile : hostiles) {
                        hostile.setTarget(null);
                    }
                }
                // Out of combat for long enough, one dream point is gained per minute (capped at 200).
                if (tick % 20L == 4L && PersonalityLogic.hasPersonality(maid, 5)) {
                    CompoundTag daydreamData = maid.getPersistentData();
                    long now = maid.level().getGameTime();
                    boolean fighting = maid.getTarget() != null && maid.getTarget().isAlive();
                    // The last fight time is the later of the two stored times; this branch writes
                    // only TlmpDreamCombatEnd.
                    long lastFight = Math.max(TlmpTags.getLong(daydreamData, "TlmpDreamLastCombat"),
                            TlmpTags.getLong(daydreamData, "TlmpDreamCombatEnd"));
                    if (fighting) {
                        TlmpTags.putLong(daydreamData, "TlmpDreamCombatEnd", now);
                        // Math.max(1, 60 * 20) is 1200 ticks, one minute at 20 ticks per second;
                        // while fighting, the next award keeps being pushed back.
                        TlmpTags.putLong(daydreamData, "TlmpDreamNextMinute", now + Math.max(1, 60 * 20));
                    } else if (now - lastFight >= 6000 && now >= TlmpTags.getLong(daydreamData, "TlmpDreamNextMinute")) {
                        // Example: combat ends at game time 10000, so no point is given before
                        // 16000, and the next one comes at 17200 or later. Checks run every 20
                        // ticks, so an award can land a little late, and min keeps the total at
                        // 200.
                        TlmpTags.putInt(daydreamData, "TlmpDreamPoints",
                                Math.min(200, TlmpTags.getInt(daydreamData, "TlmpDreamPoints") + 1));
                        TlmpTags.putLong(daydreamData, "TlmpDreamNextMinute", now + Math.max(1, 60 * 20));
                    }
                }
            }
            case "grandet" -> {
                if (tick % 20L == 12L) {
                    // The bonus is 0 unless the maid has personality 17 and holds gold blocks in
                    // her off hand, at 0.5 per block; a stack of 64 gives +32.
                    double attackBonus = 0;
                    if (PersonalityLogic.hasPersonality(maid, 17)) {
                        ItemStack offhand = maid.getOffhandItem();
                        if (offhand.is(Items.GOLD_BLOCK)) {
                            attackBonus = offhand.getCount() * 0.5D;
                        }
                    }
                    // Synced every second even when the bonus is 0, so removing the blocks drops
                    // the bonus within a second.
                    LootTrinketFeature.syncModifier(maid, Attributes.ATTACK_DAMAGE,
                            LootTrinketFeature.modifierUuid("coin_pouch_attack"),
                            "Coin pouch attack", attackBonus, Operation.ADD_VALUE);
                }
            }
            case "vessel_of_sin" -> {
                if (tick % 40L == 0L) {
                    // Strength amplifier 5 lasts 100 ticks and is refreshed every 40 ticks, so it
                    // never lapses while worn.
                    maid.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 100, 5, false, true));
                }
            }
            case "fortunes_gift" -> {
                if (tick % 40L == 1L) {
                    // Every player within 16 blocks receives Luck amplifier 4 for 100 ticks,
                    // refreshed every 40 ticks.
                    List<Player> players = maid.level().getEntitiesOfClass(
                            Player.class,
                            maid.getBoundingBox().inflate(16)
                    );
                    for (Player player : players) {
                        player.addEffect(new MobEffectInstance(MobEffects.LUCK, 100, 4, false, true));
                    }
                }
            }
            case "glory_of_courage" -> {
                // Resistance lasts 100 ticks but is refreshed only every 600, so it covers about
                // the first 100 ticks of each cycle; tick 0 also counts here.
                if (tick % 600L == 0L) {
                    maid.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 4, false, true));
                }
            }
            case "echoes_of_days_past" -> {
                if (tick % 20L == 4L) {
                    // Adds a flat +20 armor toughness, synced each second and zeroed again in
                    // onTakeOff.
                    LootTrinketFeature.syncModifier(maid, Attributes.ARMOR_TOUGHNESS,
                            LootTrinketFeature.modifierUuid("music_box_maid"),
                            "Music box toughness", 20, Operation.ADD_VALUE);
                }
            }
            case "pet_collar" -> {
                if (tick % 20L == 5L) {
                    LootTrinketFeature.syncModifier(maid, Attributes.MAX_HEALTH,
                            LootTrinketFeature.modifierUuid("collar_maid"),
                            "Collar health", 0.5D, Operation.ADD_MULTIPLIED_TOTAL);
                    // Armor gets +50% only with personality 8; otherwise 0 is synced, so losing
                    // that personality drops the bonus.
                    LootTrinketFeature.syncModifier(maid, Attributes.ARMOR,
                            LootTrinketFeature.modifierUuid("collar_maid_armor"),
                            "Collar masochist armor", PersonalityLogic.hasPersonality(maid, 8)
                                    ? 0.5D : 0,
                            Operation.ADD_MULTIPLIED_TOTAL);
                }
            }
            case "healthy_diet" -> {
                if (tick % 20L == 6L) {
                    LootTrinketFeature.syncModifier(maid, Attributes.ATTACK_SPEED,
                            LootTrinketFeature.modifierUuid("salad_maid"),
                            "Salad attack speed", 0.25D, Operation.ADD_MULTIPLIED_TOTAL);
                }
            }
            case "the_ordinary" -> {
                if (tick % 20L == 7L) {
                    // Uses a different id from the collar armor modifier, so both can apply at
                    // once.
                    LootTrinketFeature.syncModifier(maid, Attributes.ARMOR,
                            LootTrinketFeature.modifierUuid("iron_ring_maid"),
                            "Iron ring armor", 0.5D, Operation.ADD_MULTIPLIED_TOTAL);
                }
            }

            // Slow stat changes; skipped on tick 0 so a freshly loaded maid is not changed at once.
            case "budding_affection" -> {
                if (tick % 36000L == 0L && tick != 0L) {
                    // The meaning of each argument position is set by MaidStatsStore.change; this
                    // adds 6 at the first position every 36000 ticks.
                    MaidStatsStore.change(maid, 6, 0, 0, 0, 0);
                }
            }
            case "spiritual_comfort" -> {
                if (tick % 12000L == 0L && tick != 0L) {
                    // Adds -2 at the third position every 12000 ticks.
                    MaidStatsStore.change(maid, 0, 0, -2, 0, 0);
                }
            }
            case "living_the_good_life" -> {
                if (tick % 12000L == 0L && tick != 0L) {
                    // Adds 3 at the second position every 12000 ticks.
                    MaidStatsStore.change(maid, 0, 3, 0, 0, 0);
                }
                // Nearby mobs without a target join in against the maid's current target.
                if (tick % 40L == 1L && PersonalityLogic.hasPersonality(maid, 28)) {
                    LivingEntity target = maid.getTarget();
                    if (target != null && target.isAlive()) {
                        // Skips the maid and the target themselves; a mob qualifies if it is a
                        // monster or can attack the target.
                        List<Mob> nearby = maid.level().getEntitiesOfClass(
                                Mob.class,
                                maid.getBoundingBox().inflate(32),
                                e -> e != maid && e.isAlive() && e != target
                                        && (e.getType().getCategory() == MobCategory.MONSTER
                                        || e.canAttack(target))
                        );
                        for (Mob ally : nearby) {
                            // Only idle mobs are recruited; a mob that already has a target keeps
                            // it.
                            if (ally.getTarget() == null) {
                                ally.setTarget(target);
                            }
                        }
                    }
                }
            }
            case "a_patch_of_light" -> {
                if (tick % 20L == 8L) {
                    updateLight(maid);
                }
            }
            case "next_step" -> {
                if (tick % 20L == 9L) {
                    CompoundTag nextStepData = maid.getPersistentData();
                    // Stacks are cleared once game time reaches the stored Until time; since the
                    // check runs every 20 ticks, this can happen up to 19 ticks late.
                    if (TlmpTags.getInt(nextStepData, "TlmpNextStepMaidStacks") > 0
                            && maid.level().getGameTime() >= TlmpTags.getLong(nextStepData,
                            "TlmpNextStepMaidUntil")) {
                        TlmpTags.putInt(nextStepData, "TlmpNextStepMaidStacks", 0);
                    }
                }
            }
            default -> {
            }
        }
    }

    /** Whether a placed light block position is recorded for this maid. */
    static boolean hasLightRecord(Mob maid) {
        // True whenever the key is present, whether or not the block still stands.
        return TlmpTags.contains(maid.getPersistentData(), LIGHT_POS);
    }

    /**
     * Keeps a light block near the maid: the old one stays while it is within range, otherwise it
     * is removed and a new one is placed at her feet or the block above.
     */
    private static void updateLight(Mob maid) {
        Level level = maid.level();
        if (!(level instanceof ServerLevel)) {
            return;
        }
        BlockPos old = readLightPos(maid);
        if (old != null) {
            // The old light stays while it is still a LIGHT block within 6 blocks of the maid;
            // moving 7 blocks away makes it move.
            if (level.getBlockState(old).is(Blocks.LIGHT) && old.closerToCenterThan(maid.position(), 6.0)) {
                return;
            }
            // Clears the old light before placing a new one, so each maid has at most one recorded
            // light.
            clearLight(maid);
        }
        BlockPos target = maid.blockPosition();
        // Only air counts as empty: if the feet block is taken, the block above is tried. If both
        // are taken, nothing is placed, the record stays cleared, and the next second tries again.
        if (!level.isEmptyBlock(target)) {
            target = target.above();
        }
        if (!level.isEmptyBlock(target)) {
            return;
        }
        // Uses the light block's full level of 15.
        BlockState light = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15);
        // Flag 3 updates neighbours and sends the change to clients; the position is recorded only
        // if placement succeeded.
        if (level.setBlock(target, light, 3)) {
            writeLightPos(maid, new int[] {target.getX(), target.getY(), target.getZ()});
        }
    }

    /** Removes the recorded light block if it is still there and forgets its position. */
    static void clearLight(Mob maid) {
        BlockPos pos = readLightPos(maid);
        // The block is removed only if its chunk is loaded and it is still a LIGHT block, so a
        // block that has since replaced it is left alone.
        if (pos != null && maid.level().hasChunkAt(pos) && maid.level().getBlockState(pos).is(Blocks.LIGHT)) {
            maid.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
        // The record is dropped in every case, even when the block was not removed.
        TlmpTags.remove(maid.getPersistentData(), LIGHT_POS);
    }

    private static int[] readLightArray(Mob maid) {
        return TlmpTags.getIntArray(maid.getPersistentData(), LIGHT_POS);
    }

    private static void writeLightPos(Mob maid, int[] xyz) {
        TlmpTags.putIntArray(maid.getPersistentData(), LIGHT_POS, xyz);
    }

    private static net.minecraft.core.BlockPos readLightPos(Mob maid) {
        int[] xyz = readLightArray(maid);
        // Any array other than exactly three ints counts as no record.
        return xyz.length == 3 ? new net.minecraft.core.BlockPos(xyz[0], xyz[1], xyz[2]) : null;
    }
}
