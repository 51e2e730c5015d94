/*
 * Turns game events (owner hits on a maid, eating, damage to a player, deaths, waking, commands)
 * into changes to each maid's emotion stats through MaidStatsStore, and turns those stats back
 * into effects on maids and their owners. The per-level post tick does upkeep for every loaded
 * maid whose owner is online, then ticks each player in that level. For a player, one maid can
 * start a room in the Nether: the player's inventory goes into two fixed chests, the player is
 * teleported there, and the maid's stats are stored in the player's persistent data. tickRoom
 * later opens the door, returns the items and sends the player home, and finishRoom and
 * syncPendingRoomStats write the stored stats back. While a room runs, server difficulty can be
 * held at peaceful through the overworld's PeaceRestoreData, which counts holds and restores the
 * difficulty on release or when a deadline passes. Deadlines use wrapped 32-bit server tick
 * counts, with game-time values kept beside them.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;
import cn.ixvemex.touhou_little_maid_personality.InflatableHammerFeature;
import cn.ixvemex.touhou_little_maid_personality.MaidMissFeature;
import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.integration.EmotionFlowerFeature;
import cn.ixvemex.touhou_little_maid_personality.integration.LootTrinketFeature;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class MaidEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger(MaidEvents.class);

    /**
     * Keys in the player's persistent data that describe that player's one room; ROOM_TAG is true
     * while the room is running, and the other keys keep deadlines, progress flags and the stored
     * stats.
     */
    private static final String ROOM_TAG = "touhou_maid_emotion_room";
    private static final String KEY_ROOM_UNTIL = "touhou_maid_emotion_room_until";
    private static final String KEY_ROOM_MAID_UUID = "touhou_maid_emotion_room_maid_uuid";
    private static final String KEY_ROOM_STATS = "touhou_maid_emotion_room_stats";
    private static final String KEY_ROOM_STATS_PENDING = "touhou_maid_emotion_room_stats_pending";
    private static final String KEY_ROOM_DOOR_OPEN = "touhou_maid_emotion_room_door_open";
    private static final String KEY_ROOM_ITEMS_RETURNED = "touhou_maid_emotion_room_items_returned";
    private static final String KEY_ROOM_GO_HOME_AT = "touhou_maid_emotion_room_go_home_at";
    /**
     * The _TICK keys hold wrapped server-tick deadlines read through before(); KEY_ROOM_UNTIL and
     * KEY_ROOM_GO_HOME_AT hold game-time deadlines, from which roomDeadline derives a tick
     * deadline when the tick key is absent.
     */
    private static final String KEY_ROOM_UNTIL_TICK = "touhou_maid_emotion_room_until_tick";
    private static final String KEY_ROOM_GO_HOME_AT_TICK = "touhou_maid_emotion_room_go_home_at_tick";
    private static final String KEY_ROOM_DIFFICULTY = "touhou_maid_emotion_room_difficulty";
    private static final String KEY_ROOM_DIFFICULTY_RESTORED_ONCE = "touhou_maid_emotion_room_difficulty_restored_once";
    private static final String KEY_ROOM_PEACE_APPLIED = "touhou_maid_emotion_room_peace_applied";
    /**
     * Kept on the maid, not the player: the wrapped server tick until which this maid cannot start
     * another room; writing 0 clears it because before() treats 0 as no deadline.
     */
    private static final String KEY_MAID_IMPRISON_UNTIL = "touhou_maid_emotion_room_maid_until";

    /**
     * KEY_REWARD_DAY on the player stores the last day index that paid rewards; the two obsession
     * keys on the maid record which warning has already been sent.
     */
    private static final String KEY_REWARD_DAY = "maid_reward_day";
    private static final String KEY_MAID_YANDERE = "yandere";
    private static final String KEY_OBSESSION_60 = "obsession_60";
    private static final String KEY_OBSESSION_80 = "obsession_80";

    private static final String ROOM_STRUCTURE = "maid_jbxw";
    private static final ResourceLocation ROOM_STRUCTURE_ID = ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", ROOM_STRUCTURE);
    /**
     * Fixed Nether coordinates that every room uses, so all rooms share one structure site and one
     * pair of chests; roomChestsInUse blocks a new room while those chests still hold items.
     */
    private static final BlockPos ROOM_ORIGIN = new BlockPos(0, 128, 0);
    private static final BlockPos PLAYER_POS = new BlockPos(8, 130, 4);
    private static final BlockPos MAID_POS = new BlockPos(-4, 128, -4);
    private static final BlockPos CHEST_A_POS = new BlockPos(19, 128, 19);
    private static final BlockPos CHEST_B_POS = new BlockPos(20, 128, 19);
    private static final BlockPos DOOR_POS = new BlockPos(-5, 129, -1);
    /**
     * At 20 ticks per second, ROOM_TIME of 36000 ticks is 30 minutes, the send-home delay of 200
     * ticks is 10 seconds and the grace of 2400 ticks is 2 minutes.
     */
    private static final int ROOM_TIME = 36000;
    private static final int ROOM_SEND_HOME_DELAY = 200;
    private static final long ROOM_PENDING_STATS_GRACE = 2400L;

    /**
     * Fixed-id attack speed modifier that the level tick re-syncs on every maid each tick to mood
     * * 0.02, e.g. mood 50 adds 1.0 attack speed.
     */
    private static final UUID MOOD_ATTACK_SPEED = LootTrinketFeature.modifierUuid("mood_attack_speed_maid");
    /**
     * Half-width of the square of columns spawnHasFoothold checks, giving a 5 by 5 area around the
     * spawn.
     */
    private static final int FOOTHOLD_RADIUS = 2;

    private MaidEvents() {
    }

    /**
     * Runs when a maid is hit by its own owner. Hits from the inflatable hammer and from the miss
     * feature return first, so they never change stats. Only a positive amount is reported to
     * EternalVow, but the stat change applies to zero-damage hits too; masochist maids gain on the
     * second stat while others lose one there and gain two on the third.
     */
    @SubscribeEvent
    public static void attacked(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof LivingEntity maid)) {
            return;
        }
        if (InflatableHammerFeature.isHammerMaidHit(maid, event.getSource())) {
            return;
        }
        if (MaidMissFeature.isMaidMissHit(maid, event.getSource())) {
            return;
        }
        if (!MaidCompat.isMaid(maid) || !MaidCompat.isOwner(maid, event.getSource().getEntity())) {
            return;
        }
        // 主人造成了实际伤害时记录下来
        if (event.getAmount() > 0f) {
            EternalVow.recordOwnerDamage(maid);
        }
        if (MaidCompat.isMasochist(maid)) {
            MaidStatsStore.change(maid, 0, 1, 0, 0, 0);
        } else {
            MaidStatsStore.change(maid, 0, -1, 2, 0, 0);
        }
    }

    /**
     * When the attacker is a maid other than the victim and its mood is 100 or more, the victim's
     * invulnerableTime is zeroed so the post-hit immunity timer left by earlier hits does not
     * apply to this one.
     */
    @SubscribeEvent
    public static void strikeThroughInvuln(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == event.getEntity() || !MaidCompat.isMaid(attacker)) {
            return;
        }
        if (MaidStatsStore.get(attacker).mood < 100) {
            return;
        }
        event.getEntity().invulnerableTime = 0;
    }

    /**
     * Golden and enchanted golden apples give the largest boost. Any other food counts only when
     * nutrition times saturation is above 12, e.g. nutrition 4 with saturation 2.4 gives 9.6 and
     * is ignored, while 6 with 7.2 gives 43.2 and counts.
     */
    @SubscribeEvent
    public static void eaten(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof LivingEntity maid) || !MaidCompat.isMaid(maid)) {
            return;
        }
        var stack = event.getItem();
        if (stack.is(Items.GOLDEN_APPLE) || stack.is(Items.ENCHANTED_GOLDEN_APPLE)) {
            MaidStatsStore.change(maid, 5, 5, 0, 3, 0);
        } else if (stack.get(DataComponents.FOOD) != null && stack.get(DataComponents.FOOD).nutrition() * stack.get(DataComponents.FOOD).saturation() > 12f) {
            MaidStatsStore.change(maid, 1, 1, 0, 0, 0);
        }
    }

    /**
     * Scales incoming damage to a player by the highest loyalty among that player's own living
     * maids within 32 blocks. The first such maid with both loyalty and closeness at 100 or more
     * becomes a tank that shares the damage.
     */
    @SubscribeEvent
    public static void damage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        float amount = event.getNewDamage();
        // Zero or negative damage leaves nothing to scale.
        if (amount <= 0f) {
            return;
        }
        // 找出附近属于该玩家的女仆中的最高忠诚度，以及第一只满忠诚满亲密的女仆（挡伤者）
        LivingEntity tank = null;
        int maxLoyalty = -1;
        for (LivingEntity maid : nearbyMaids(player, 32.0)) {
            if (!maid.isAlive() || !MaidCompat.isOwner(maid, player)) {
                continue;
            }
            MaidStats stats = MaidStatsStore.get(maid);
            if (stats.loyalty > maxLoyalty) {
                maxLoyalty = stats.loyalty;
            }
            if (tank == null && stats.loyalty >= 100 && stats.closeness >= 100) {
                tank = maid;
            }
        }
        // A negative maximum, as when no owned living maid is nearby, leaves the damage unchanged.
        if (maxLoyalty < 0) {
            return;
        }
        // 按最高忠诚度缩放伤害；有挡伤者时缩放后的伤害由玩家与挡伤者各承担一半
        float factor = tank != null ? 0.5f
                : maxLoyalty > 90 ? 0.7f
                : maxLoyalty > 70 ? 0.8f
                : maxLoyalty > 40 ? 0.9f
                : maxLoyalty < 10 ? 1.3f
                : 1f;
        // With no tank, loyalty from 10 to 40 maps to a factor of 1, so the event is left
        // untouched.
        if (factor == 1f) {
            return;
        }
        // Example: 10 damage with best loyalty 95 and no tank becomes 7; with a tank it becomes 5,
        // and the player and the tank each take 2.5.
        float finalAmount = amount * factor;
        if (tank != null) {
            event.setNewDamage(finalAmount * 0.5f);
            // The tank's immunity timer is cleared first so its share lands even if it was hit
            // moments ago; it is hurt with the same damage source the player received.
            tank.invulnerableTime = 0;
            tank.hurt(event.getContainer().getSource(), finalAmount * 0.5f);
        } else {
            event.setNewDamage(finalAmount);
        }
    }

    /**
     * Any maid's death lowers its own stats. A player's death also changes the stats of each owned
     * maid within 32 blocks, and an active Rescue effect cancels the death.
     */
    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }
        if (MaidCompat.isMaid(entity)) {
            MaidStatsStore.change(entity, -5, -5, 5, -5, 0);
        }
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        for (LivingEntity maid : nearbyMaids(player, 32.0)) {
            if (!MaidCompat.isOwner(maid, player)) {
                continue;
            }
            MaidStatsStore.change(maid, 0, -5, 0, 0, 5);
        }
        // Cancelling keeps the player alive; health becomes a quarter of max with a floor of 1,
        // e.g. 20 max health gives 5. The effect is used up and the player is moved to their
        // respawn point.
        if (player.hasEffect(MaidEffects.RESCUE)) {
            event.setCanceled(true);
            player.setHealth(Math.max(1f, player.getMaxHealth() * 0.25f));
            player.removeEffect(MaidEffects.RESCUE);
            player.sendSystemMessage(Component.translatable("message.touhou_little_maid_personality.maid_pulled_from_death"));
            teleportToRespawn(player);
        }
    }

    /**
     * Waking from bed can pay the day's rewards before the midnight tick does; the day check
     * inside grantDailyRewards stops the second path from paying again.
     */
    @SubscribeEvent
    public static void wake(PlayerWakeUpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        grantDailyRewards(player, level);
    }

    /**
     * The day index is dayTime / 24000, e.g. dayTime 50000 is day 2. It is stored on the player
     * before the loop, so the wake handler and the day-start tick pay at most once per day index.
     * Each owned maid within 32 blocks gives its own reward, so three maids mean three rolls.
     */
    private static void grantDailyRewards(ServerPlayer player, ServerLevel level) {
        long day = level.getDayTime() / 24000L;
        CompoundTag data = player.getPersistentData();
        if (TlmpTags.getLong(data, KEY_REWARD_DAY) == day) {
            return;
        }
        TlmpTags.putLong(data, KEY_REWARD_DAY, day);
        for (LivingEntity maid : nearbyMaids(player, 32.0)) {
            if (!MaidCompat.isOwner(maid, player)) {
                continue;
            }
            MaidStats stats = MaidStatsStore.get(maid);
            ItemStack reward = reward(stats.closeness, maid, player);
            if (!reward.isEmpty()) {
                player.getInventory().placeItemBackInInventory(reward);
            }
            PersonalityEventTable.morningReward(maid, stats, player);
            FullPersonalityEvents.morningReward(maid, stats, player);
            // Low loyalty together with high resentment also poisons the owner for 600 ticks at
            // amplifier 1, once per paying maid.
            if (stats.loyalty < 20 && stats.resentment >= 60) {
                player.addEffect(new MobEffectInstance(MobEffects.POISON, 600, 1));
            }
        }
    }

    /**
     * Picks a reward by closeness band: below 10 always a poisonous potato; 10 to 40 a 1 in 10
     * chance of cake, otherwise nothing; 41 to 69 rolls out of 10 weighted 4/3/3; 70 to 99 rolls
     * out of 20 weighted 4/10/5/1; 100 and above rolls out of 10 weighted 1/5/3/1.
     */
    private static ItemStack reward(int closeness, LivingEntity maid, Player player) {
        var random = player.level().random;
        if (closeness < 10) {
            return new ItemStack(Items.POISONOUS_POTATO);
        }
        if (closeness <= 40) {
            return random.nextInt(10) == 0 ? new ItemStack(Items.CAKE) : ItemStack.EMPTY;
        }
        if (closeness < 70) {
            int roll = random.nextInt(10);
            if (roll < 4) return new ItemStack(Items.CAKE);
            if (roll < 7) return new ItemStack(Items.PUMPKIN_PIE);
            return new ItemStack(Items.RABBIT_STEW);
        }
        if (closeness < 100) {
            int roll = random.nextInt(20);
            if (roll < 4) return new ItemStack(Items.DIAMOND);
            if (roll < 14) return new ItemStack(Items.EMERALD, 2);
            if (roll < 19) return new ItemStack(Items.ENDER_PEARL, 2);
            return new ItemStack(Items.WITHER_SKELETON_SKULL);
        }
        // At closeness 100 or more, a bound maid also has a 1 in 100 chance to put a named spawn
        // egg straight into the inventory, on top of the returned reward; the egg is built before
        // the roll either way.
        ItemStack egg = childMaidEgg(maid);
        if (EternalVow.isBound(maid) && random.nextInt(100) == 0 && !egg.isEmpty()) {
            player.getInventory().placeItemBackInInventory(egg);
        }
        int roll = random.nextInt(10);
        if (roll < 1) {
            return new ItemStack(Items.DIAMOND_BLOCK);
        } else if (roll < 6) {
            return new ItemStack(Items.POPPY, 3);
        } else if (roll < 9) {
            return new ItemStack(Items.EMERALD_BLOCK);
        }
        return new ItemStack(Items.NETHER_STAR);
    }

    /**
     * The item registry gives air for an unknown id, which is mapped to an empty stack so callers
     * can test isEmpty().
     */
    private static ItemStack childMaidEgg(LivingEntity parent) {
        var egg = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "maid_spawn_egg"));
        if (egg == null || egg == Items.AIR) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(egg);
        // The egg's name takes the parent's custom name, or a translated placeholder for an
        // unnamed maid, as its argument.
        String parentName = parent.getCustomName() != null
                ? parent.getCustomName().getString()
                : Component.translatable("message.touhou_little_maid_personality.unnamed_maid").getString();
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable("message.touhou_little_maid_personality.child_of_maid", parentName));
        return stack;
    }

    /**
     * Runs after each server level tick over every loaded entity, for maids whose owner is online.
     * Stats are read once, changed by the steps below and saved at the end only if changed, then
     * every player in the level is ticked.
     */
    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        long time = level.getGameTime();
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof LivingEntity maid) || !MaidCompat.isMaid(maid) || MaidCompat.ownerOffline(maid)) {
                continue;
            }
            MaidStats stats = MaidStatsStore.get(maid);
            // Caps the maid's immunity timer at 20 - mood/5 with integer division, e.g. mood 50
            // gives 10 and mood 100 or more gives 0; Math.min keeps a timer that is already
            // shorter.
            maid.invulnerableTime = Math.min(maid.invulnerableTime, Math.max(0, 20 - stats.mood / 5));
            LootTrinketFeature.syncModifier(maid, Attributes.ATTACK_SPEED, MOOD_ATTACK_SPEED, "Mood attack speed", stats.mood * 0.02D, AttributeModifier.Operation.ADD_VALUE);
            // Every 12000 game ticks (10 minutes) favorability is re-synced and a nearly still
            // maid gains; a squared speed under 0.0025 means under 0.05 blocks per tick.
            if (time - stats.lastTenMinute >= 12000L) {
                stats.lastTenMinute = time;
                MaidStatsStore.syncFavorability(maid, stats, 0);
                // 几乎静止时小幅提升，身边有其他女仆时更多
                if (!EmotionFlowerFeature.isStabilized(maid) && maid.getDeltaMovement().lengthSqr() < 0.0025) {
                    stats.add(0, 1);
                    stats.add(1, 3 + (MaidCompat.hasOtherMaidNearby(maid, 16.0) ? 2 : 0));
                }
            }
            // Every 36000 ticks (30 minutes) a fixed drift applies. The stamp only moves when the
            // drift fires, so a maid held steady by an emotion flower gets the drift on the first
            // tick after that ends.
            if (time - stats.lastThirtyMinute >= 36000L && !EmotionFlowerFeature.isStabilized(maid)) {
                stats.lastThirtyMinute = time;
                stats.add(1, -1);
                stats.add(2, 2);
                stats.add(3, -1);
            }
            long day = level.getDayTime() / 24000L;
            long tod = level.getDayTime() % 24000L;
            // Fires when dayTime within the day is exactly 0, 6000 or 12000. The stamp day*3 +
            // tod, e.g. 6006 for day 2 at 6000, stops a repeat on later ticks while dayTime stays
            // on that value, as when the daylight cycle is off.
            if ((tod == 0L || tod == 6000L || tod == 12000L) && stats.lastSpecialDay != day * 3L + tod && !EmotionFlowerFeature.isStabilized(maid)) {
                stats.lastSpecialDay = day * 3L + tod;
                boolean owner = MaidCompat.hasOwnerNearby(maid, 16.0);
                boolean other = MaidCompat.hasOtherMaidNearby(maid, 16.0);
                // Four cases by whether the owner and another maid are within 16 blocks: alone is
                // worst, owner with no other maid is best on most stats.
                if (!owner && !other) {
                    stats.add(0, -2);
                    stats.add(1, -1);
                    stats.add(3, -1);
                    stats.add(4, 1);
                } else if (!owner) {
                    stats.add(0, -1);
                    stats.add(3, -1);
                } else if (!other) {
                    stats.add(0, 3);
                    stats.add(1, 3);
                    stats.add(2, -2);
                    stats.add(3, 3);
                    stats.add(4, -1);
                } else {
                    stats.add(0, 1);
                    stats.add(1, 5);
                    stats.add(2, -1);
                    stats.add(3, 1);
                }
            }
            boolean sleeping = maid.isSleeping();
            // Only the change from sleeping to awake gives the gain; the flag is stored so it
            // fires once per wake.
            if (stats.sleeping && !sleeping) {
                stats.add(0, 1);
                stats.add(1, 2);
            }
            stats.sleeping = sleeping;
            PersonalityEventTable.onMaidTick(maid, stats, level, time);
            FullPersonalityEvents.onMaidTick(maid, stats, level, time);
            // The kuudere events need the concrete EntityMaid type, so other maid entities skip
            // them.
            if (maid instanceof EntityMaid entityMaid) {
                KuuderePersonalityEvents.onMaidTick(entityMaid, stats, level, time);
            }
            // Consequences run after all personality events so they see this tick's final values.
            applyMaidConsequences(maid, stats, level, time);
            MaidStatsStore.saveIfChanged(maid, stats);
        }
        // 复制列表再遍历：tickPlayer 中的传送会改动 level.players()
        for (ServerPlayer player : new ArrayList<>(level.players())) {
            tickPlayer(player, level, time);
        }
    }

    /**
     * Resentment of 90 or more, with loyalty or closeness above 80, refreshes Twisted each tick at
     * 240 ticks and clamps health to max; resentment below 90 removes it. With neither above 80
     * the second branch below applies instead.
     */
    private static void applyMaidConsequences(LivingEntity maid, MaidStats stats, ServerLevel level, long time) {
        // 怨念极高但仍忠诚或亲密：扭曲；怨念极高且不再忠诚亲密：离家出走
        if (stats.resentment >= 90 && (stats.loyalty > 80 || stats.closeness > 80)) {
            maid.addEffect(new MobEffectInstance(MaidEffects.TWISTED, 240, 0, false, true));
            if (maid.getHealth() > maid.getMaxHealth()) maid.setHealth(maid.getMaxHealth());
        } else if (stats.resentment < 90) {
            maid.removeEffect(MaidEffects.TWISTED);
        }
        // A maid flagged yandere is spared. Otherwise the maid is untamed and discarded for good,
        // and the note and message reach the owner only when ownerPlayer finds that player.
        if (stats.resentment >= 90 && !(stats.loyalty > 80 || stats.closeness > 80) && !TlmpTags.getBoolean(maid.getPersistentData(), KEY_MAID_YANDERE)) {
            ServerPlayer owner = MaidCompat.ownerPlayer(maid, level);
            if (owner != null) {
                owner.getInventory().placeItemBackInInventory(namedPaper());
                owner.sendSystemMessage(Component.translatable("message.touhou_little_maid_personality.maid_left"));
            }
            if (maid instanceof TamableAnimal tame) {
                tame.setTame(false, true);
            }
            maid.discard();
        }
    }

    private static ItemStack namedPaper() {
        ItemStack paper = new ItemStack(Items.PAPER);
        paper.set(DataComponents.CUSTOM_NAME, Component.translatable("message.touhou_little_maid_personality.farewell_note"));
        return paper;
    }

    /**
     * With imprisonment enabled, an imprisoned player is forced back to survival each tick; with
     * it disabled, any leftover Imprisonment effect is removed.
     */
    private static void tickPlayer(ServerPlayer player, ServerLevel level, long time) {
        if (PersonalityConfig.imprisonEnabled()) {
            if (player.hasEffect(MaidEffects.IMPRISONMENT) && player.gameMode.getGameModeForPlayer() != GameType.SURVIVAL) {
                player.setGameMode(GameType.SURVIVAL);
            }
        } else {
            if (player.hasEffect(MaidEffects.IMPRISONMENT)) {
                player.removeEffect(MaidEffects.IMPRISONMENT);
            }
        }
        PersonalityEventTable.onPlayerTick(player, level, time);
        FullPersonalityEvents.onPlayerTick(player, level, time);
        KuuderePersonalityEvents.onOwnerNear(player, level, time);
        // 每 10 tick 检查一次附近的女仆；每 200 tick 对忠诚为零的女仆施加负面效果
        if (time % 10L == 0) {
            for (LivingEntity maid : nearbyMaids(player, 32.0)) {
                if (!MaidCompat.isOwner(maid, player)) continue;
                MaidStats stats = MaidStatsStore.get(maid);
                // time % 200 == 0 implies time % 10 == 0, so this check only runs inside the block
                // above. The 40-tick effects are reapplied every 200 ticks, covering 40 of each
                // 200.
                if (time % 200L == 0 && stats.loyalty == 0 && maid.isAlive()) {
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 1, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 2, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 40, 4, false, true));
                }
                obsessionNotice(player, maid, stats);
            }
        }
        // The tick where dayTime is a multiple of 24000 starts a new day index; grantDailyRewards
        // skips players already paid by waking.
        if (level.getDayTime() % 24000L == 0L) grantDailyRewards(player, level);
        // The room step runs before the pending sync so stats from a room that finished this tick
        // can be written back on the same tick.
        CompoundRoomData.tick(player, level, time);
        syncPendingRoomStats(player);
        // For each owned maid with obsession 100 or more: if loyalty or closeness is 80 or more
        // the owner gets a hidden Rescue effect for 80 ticks; otherwise resentment above 80 brings
        // debuffs, and lower resentment starts a room unless the player already has one or the
        // maid's cooldown is still running.
        for (LivingEntity maid : nearbyMaids(player, 32.0)) {
            if (!MaidCompat.isOwner(maid, player)) continue;
            MaidStats stats = MaidStatsStore.get(maid);
            if (stats.obsession < 100) continue;
            if (stats.closeness < 80 && stats.loyalty < 80) {
                if (stats.resentment > 80) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 3));
                    player.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 2));
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 80, 2));
                } else if (TlmpTags.getBoolean(player.getPersistentData(), ROOM_TAG) || before(serverTicks(level.getServer()), TlmpTags.getLong(maid.getPersistentData(), KEY_MAID_IMPRISON_UNTIL))) {
                    continue;
                } else createRoom(player, maid, level);
            } else {
                player.addEffect(new MobEffectInstance(MaidEffects.RESCUE, 80, 0, false, false));
            }
        }
    }

    /**
     * 房间结束后把锁定的女仆数值写回附近的目标女仆；超过宽限时间仍未找到则放弃。
     */
    private static void syncPendingRoomStats(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!TlmpTags.getBoolean(data,KEY_ROOM_STATS_PENDING)) return;
        long until = TlmpTags.getLong(data,KEY_ROOM_UNTIL);
        long untilTick = TlmpTags.getLong(data, KEY_ROOM_UNTIL_TICK);
        // The grace is 2400 ticks past the room deadline, checked on wrapped server ticks when a
        // tick deadline was stored, or on game time. Once past, the pending write is dropped for
        // good.
        boolean graceOverTick = untilTick > 0L && !before(serverTicks(player.server), untilTick + ROOM_PENDING_STATS_GRACE);
        if (graceOverTick || (until > 0L && player.level().getGameTime() > until + ROOM_PENDING_STATS_GRACE)) {
            TlmpTags.putBoolean(data,KEY_ROOM_STATS_PENDING,false);
            return;
        }
        UUID targetUuid = TlmpTags.getUuidString(data,KEY_ROOM_MAID_UUID);
        if (targetUuid == null) return;
        // The maid is only found within 32 blocks of the player, so the write waits until the
        // player comes near that maid again.
        LivingEntity maid = player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(32.0),
                entity -> entity.getUUID().equals(targetUuid) && MaidCompat.isMaid(entity)).stream().findFirst().orElse(null);
        if (maid != null) {
            MaidStatsStore.save(maid, MaidStats.load(TlmpTags.getCompound(data,KEY_ROOM_STATS)));
            // Clearing the maid's cooldown lets it start a room again later.
            TlmpTags.putLong(maid.getPersistentData(),KEY_MAID_IMPRISON_UNTIL,0L);
            TlmpTags.putBoolean(data,KEY_ROOM_STATS_PENDING,false);
        }
    }

    /**
     * Each warning is sent once per rise across its threshold: flags reset when obsession drops
     * below, and reaching 80 also sets the 60 flag, so a jump from 55 to 85 sends only the 80
     * message.
     */
    private static void obsessionNotice(ServerPlayer player, LivingEntity maid, MaidStats stats) {
        CompoundTag data = maid.getPersistentData();
        boolean over60 = stats.obsession >= 60;
        boolean over80 = stats.obsession >= 80;
        if (!over60 && TlmpTags.getBoolean(data,KEY_OBSESSION_60)) {
            TlmpTags.putBoolean(data,KEY_OBSESSION_60,false);
        }
        if (!over80 && TlmpTags.getBoolean(data,KEY_OBSESSION_80)) {
            TlmpTags.putBoolean(data,KEY_OBSESSION_80,false);
        }
        if (over80 && !TlmpTags.getBoolean(data,KEY_OBSESSION_80)) {
            TlmpTags.putBoolean(data,KEY_OBSESSION_80,true);
            TlmpTags.putBoolean(data,KEY_OBSESSION_60,true);
            player.sendSystemMessage(Component.translatable("message.touhou_little_maid_personality.maid_up_to_something").withStyle(ChatFormatting.RED));
        } else if (over60 && !TlmpTags.getBoolean(data,KEY_OBSESSION_60)) {
            TlmpTags.putBoolean(data,KEY_OBSESSION_60,true);
            player.sendSystemMessage(Component.translatable("message.touhou_little_maid_personality.maid_strange_gaze").withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Starts a room only when the Nether is loaded, the shared chests are empty and the structure
     * loads. All state is written to the player before items move and the player is teleported, so
     * tickRoom sees a running room from the next tick.
     */
    private static void createRoom(ServerPlayer player, LivingEntity maid, ServerLevel level) {
        ServerLevel nether = level.getServer().getLevel(Level.NETHER);
        if (nether == null) return;
        // The chests are shared; while they still hold another room's items, no new room starts.
        if (roomChestsInUse(nether)) return;
        StructureTemplate template = nether.getServer().getStructureManager().get(ROOM_STRUCTURE_ID).orElse(null);
        if (template == null) {
            player.sendSystemMessage(Component.translatable("message.touhou_little_maid_personality.maid_room_structure_load_failed", ROOM_STRUCTURE_ID));
            return;
        }
        BlockPos origin = ROOM_ORIGIN;
        // Places the template at the fixed origin without its entities; the final argument 2 is
        // the block update flag passed to each set block.
        template.placeInWorld(nether, origin, origin, new StructurePlaceSettings().setIgnoreEntities(true).setKnownShape(true), nether.random, 2);
        CompoundTag data = player.getPersistentData();
        // The stats are serialized now; finishRoom writes this copy back with one value lowered by
        // 30, so changes made to the maid during the room are replaced.
        MaidStats lockedStats = MaidStatsStore.get(maid);
        TlmpTags.putBoolean(data,ROOM_TAG,true);
        TlmpTags.putLong(data,KEY_ROOM_UNTIL,nether.getGameTime() + ROOM_TIME);
        // The room ends on either clock: Nether game time plus 36000 or wrapped server ticks plus
        // 36000.
        TlmpTags.putLong(data, KEY_ROOM_UNTIL_TICK, serverTicks(level.getServer()) + ROOM_TIME);
        TlmpTags.putCompound(data,KEY_ROOM_STATS,lockedStats.save());
        TlmpTags.putUuidString(data,KEY_ROOM_MAID_UUID,maid.getUUID());
        TlmpTags.putBoolean(data,KEY_ROOM_STATS_PENDING,true);
        TlmpTags.putBoolean(data,KEY_ROOM_DOOR_OPEN,false);
        TlmpTags.putBoolean(data,KEY_ROOM_ITEMS_RETURNED,false);
        TlmpTags.putLong(data,KEY_ROOM_GO_HOME_AT,0L);
        TlmpTags.putLong(data, KEY_ROOM_GO_HOME_AT_TICK, 0L);
        TlmpTags.putInt(data, KEY_ROOM_DIFFICULTY, level.getDifficulty().getId());
        TlmpTags.putBoolean(data, KEY_ROOM_DIFFICULTY_RESTORED_ONCE, false);
        // The maid's cooldown covers the room, the send-home delay and the grace: now plus 36000 +
        // 200 + 2400 = 38600 ticks.
        TlmpTags.putLong(maid.getPersistentData(),KEY_MAID_IMPRISON_UNTIL,serverTicks(level.getServer()) + ROOM_TIME + ROOM_SEND_HOME_DELAY + ROOM_PENDING_STATS_GRACE);
        // 按配置在监禁期间把全服难度锁为和平，并记住原难度以便结束时还原
        boolean peaceApplied = PersonalityConfig.IMPRISON_PEACE.get();
        TlmpTags.putBoolean(data, KEY_ROOM_PEACE_APPLIED, peaceApplied);
        moveInventoryToChests(player,nether);
        if (peaceApplied) {
            level.getServer().setDifficulty(Difficulty.PEACEFUL, true);
            holdPeace(level.getServer(), TlmpTags.getInt(data, KEY_ROOM_DIFFICULTY), ROOM_TIME);
        }
        player.teleportTo(nether,PLAYER_POS.getX()+0.5,PLAYER_POS.getY(),PLAYER_POS.getZ()+0.5,player.getYRot(),player.getXRot());
        BlockPos spawn = level.getSharedSpawnPos();
        // The maid stays in its own level and is moved to the shared spawn coordinates of the
        // player's level.
        maid.moveTo(spawn.getX()+0.5,spawn.getY(),spawn.getZ()+0.5);
        // Mining Fatigue at amplifier 19 and Darkness last the full room time; Imprisonment is
        // added only when enabled.
        player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN,ROOM_TIME,19));
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS,ROOM_TIME,1));
        if (PersonalityConfig.imprisonEnabled()) {
            player.addEffect(new MobEffectInstance(MaidEffects.IMPRISONMENT,ROOM_TIME,0));
        }
    }

    /**
     * Both chests are placed again with flag 3, then non-empty stacks are packed in order into
     * chest A and then chest B, so slot positions are not kept, e.g. with 27 slots in A the 28th
     * stack goes to B slot 0. Each stack is copied into the chest before its slot is emptied; once
     * both are full the rest stays with the player.
     */
    private static void moveInventoryToChests(ServerPlayer player, ServerLevel nether) {
        BlockPos a = CHEST_A_POS;
        BlockPos b = CHEST_B_POS;
        nether.setBlock(a, Blocks.CHEST.defaultBlockState(), 3);
        nether.setBlock(b, Blocks.CHEST.defaultBlockState(), 3);
        ChestBlockEntity chestA = nether.getBlockEntity(a) instanceof ChestBlockEntity chest ? chest : null;
        ChestBlockEntity chestB = nether.getBlockEntity(b) instanceof ChestBlockEntity chest ? chest : null;
        if (chestA == null || chestB == null) return;
        int slot = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty()) continue;
            ChestBlockEntity target = slot < chestA.getContainerSize() ? chestA : chestB;
            int targetSlot = slot < chestA.getContainerSize() ? slot : slot - chestA.getContainerSize();
            if (targetSlot >= target.getContainerSize()) {
                return;
            }
            target.setItem(targetSlot, stack.copy());
            player.getInventory().setItem(i, ItemStack.EMPTY);
            slot++;
        }
    }

    /**
     * Drives a running room. Before the deadline it shows a countdown; after it, the door opens,
     * items return, a 200-tick countdown runs, then the door closes and the player is sent home. A
     * player already outside the Nether when the deadline passes gets items back at once and the
     * room finishes.
     */
    private static void tickRoom(ServerPlayer player, ServerLevel level, long time) {
        CompoundTag data = player.getPersistentData();
        if (!TlmpTags.getBoolean(data,ROOM_TAG)) return;
        long nowTick = serverTicks(player.server);
        // For a record without a tick deadline, roomDeadline derives and stores one from the
        // game-time deadline.
        long untilTick = roomDeadline(data, nowTick, time, KEY_ROOM_UNTIL_TICK, KEY_ROOM_UNTIL, ROOM_TIME);
        if (!before(nowTick, untilTick) || legacyDue(data, time, KEY_ROOM_UNTIL)) {
            if (player.level().dimension() != Level.NETHER) {
                ServerLevel nether = player.server.getLevel(Level.NETHER);
                if (nether != null) {
                    closeRoomDoor(nether);
                    if (!TlmpTags.getBoolean(data,KEY_ROOM_ITEMS_RETURNED)) {
                        returnItemsFromChests(player, nether);
                    }
                }
                finishRoom(player, data);
                return;
            }
            // KEY_ROOM_DOOR_OPEN makes the door opening, effect removal and message happen once;
            // the door block is only changed when it has an open property.
            if (!TlmpTags.getBoolean(data,KEY_ROOM_DOOR_OPEN)) {
                BlockPos door = DOOR_POS;
                BlockState state = level.getBlockState(door);
                if (state.hasProperty(DoorBlock.OPEN)) {
                    level.setBlock(door, state.setValue(DoorBlock.OPEN, true), 3);
                }
                TlmpTags.putBoolean(data,KEY_ROOM_DOOR_OPEN,true);
                player.removeEffect(MobEffects.DIG_SLOWDOWN);
                player.removeEffect(MobEffects.DARKNESS);
                player.removeEffect(MaidEffects.IMPRISONMENT);
                player.sendSystemMessage(Component.translatable("message.touhou_little_maid_personality.iron_door_opened"));
            }
            // Items are returned once, and the go-home time is set 200 ticks ahead on both clocks.
            if (!TlmpTags.getBoolean(data,KEY_ROOM_ITEMS_RETURNED)) {
                returnItemsFromChests(player, level);
                TlmpTags.putBoolean(data,KEY_ROOM_ITEMS_RETURNED,true);
                TlmpTags.putLong(data,KEY_ROOM_GO_HOME_AT,time + ROOM_SEND_HOME_DELAY);
                TlmpTags.putLong(data, KEY_ROOM_GO_HOME_AT_TICK, nowTick + ROOM_SEND_HOME_DELAY);
                player.sendSystemMessage(Component.translatable("message.touhou_little_maid_personality.items_returned_overworld_return"));
            }
            long goHomeTick = roomDeadline(data, nowTick, time, KEY_ROOM_GO_HOME_AT_TICK, KEY_ROOM_GO_HOME_AT, ROOM_SEND_HOME_DELAY);
            if (before(nowTick, goHomeTick) && !legacyDue(data, time, KEY_ROOM_GO_HOME_AT)) {
                if (nowTick % 20L == 0L) {
                    // (ticks left + 19) / 20 rounds up to whole seconds, e.g. 21 ticks left shows
                    // 2.
                    player.displayClientMessage(Component.translatable("message.touhou_little_maid_personality.overworld_return_countdown", (goHomeTick - nowTick + 19L) / 20L), true);
                }
                return;
            }
            // The door is closed again so the next room starts with it shut.
            closeRoomDoor(level);
            ServerLevel overworld = player.server.getLevel(Level.OVERWORLD);
            if (overworld != null) {
                ServerLevel destination = overworld;
                BlockPos spawn = overworld.getSharedSpawnPos();
                double targetY = spawn.getY();
                // When no solid block lies under the overworld spawn in the 5 by 5 area, the
                // player's respawn point is used, one block up, if its level and chunk are loaded;
                // otherwise the spawn is used anyway.
                if (!spawnHasFoothold(overworld, spawn)) {
                    BlockPos respawn = player.getRespawnPosition();
                    ServerLevel respawnLevel = usableRespawnLevel(player);
                    if (respawnLevel != null && respawn != null) {
                        destination = respawnLevel;
                        spawn = respawn;
                        targetY = respawn.getY() + 1;
                    }
                }
                player.teleportTo(destination,spawn.getX()+0.5,targetY,spawn.getZ()+0.5,player.getYRot(),player.getXRot());
            }
            finishRoom(player, data);
            return;
        }
        if (nowTick % 20L == 0L) {
            // This countdown rounds down, e.g. 39 ticks left shows 1.
            player.displayClientMessage(Component.translatable("message.touhou_little_maid_personality.release_countdown", (untilTick - nowTick)/20L), true);
        }
    }

    /**
     * getChunk loads the chunk first so the block entity can be read even with no player nearby; a
     * position that is not a chest counts as free.
     */
    private static boolean roomChestsInUse(ServerLevel nether) {
        for (BlockPos pos : new BlockPos[]{CHEST_A_POS, CHEST_B_POS}) {
            nether.getChunk(pos);
            if (nether.getBlockEntity(pos) instanceof ChestBlockEntity chest && !chest.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each non-empty slot is copied to the player through placeItemBackInInventory, which drops
     * what does not fit near the player, and then emptied; setChanged marks the chest for saving.
     */
    private static void returnItemsFromChests(ServerPlayer player, ServerLevel nether) {
        for (BlockPos pos : new BlockPos[]{CHEST_A_POS, CHEST_B_POS}) {
            nether.getChunk(pos);
            if (nether.getBlockEntity(pos) instanceof ChestBlockEntity chest) {
                for (int i = 0; i < chest.getContainerSize(); i++) {
                    ItemStack stack = chest.getItem(i);
                    if (!stack.isEmpty()) {
                        player.getInventory().placeItemBackInInventory(stack.copy());
                        chest.setItem(i, ItemStack.EMPTY);
                    }
                }
                chest.setChanged();
            }
        }
    }

    /**
     * Writes the stored stats, with index 4 lowered by 30, to the maid if it is loaded in the
     * overworld, and stores the same values again with the pending flag set, so
     * syncPendingRoomStats may write them once more near the player within the grace. The room
     * flags are reset so the player can start another room.
     */
    private static void finishRoom(ServerPlayer player, CompoundTag data) {
        MaidStats lockedStats = MaidStats.load(TlmpTags.getCompound(data,KEY_ROOM_STATS));
        lockedStats.add(4,-30);
        UUID maidUuid = TlmpTags.getUuidString(data,KEY_ROOM_MAID_UUID);
        ServerLevel overworld = player.server.getLevel(Level.OVERWORLD);
        if (overworld != null && maidUuid != null) {
            if (overworld.getEntity(maidUuid) instanceof LivingEntity maid && MaidCompat.isMaid(maid)) {
                MaidStatsStore.save(maid, lockedStats);
                TlmpTags.putLong(maid.getPersistentData(),KEY_MAID_IMPRISON_UNTIL,0L);
            }
        }
        TlmpTags.putCompound(data,KEY_ROOM_STATS,lockedStats.save());
        TlmpTags.putBoolean(data,ROOM_TAG,false);
        TlmpTags.putBoolean(data, KEY_ROOM_STATS_PENDING, true);
        TlmpTags.putBoolean(data,KEY_ROOM_ITEMS_RETURNED,false);
        TlmpTags.putLong(data,KEY_ROOM_GO_HOME_AT,0L);
        TlmpTags.putLong(data, KEY_ROOM_GO_HOME_AT_TICK, 0L);
        // 进入房间时开过和平（或旧数据没有记录）才释放；没有持有记录时按房间记录的原难度还原一次
        boolean peaceApplied = !TlmpTags.contains(data, KEY_ROOM_PEACE_APPLIED)
                || TlmpTags.getBoolean(data,KEY_ROOM_PEACE_APPLIED);
        if (peaceApplied && !TlmpTags.getBoolean(data, KEY_ROOM_DIFFICULTY_RESTORED_ONCE)) {
            int recorded = TlmpTags.getInt(data, KEY_ROOM_DIFFICULTY);
            // releasePeace returns false when no hold exists; only then does the room's own stored
            // difficulty get written back, and only while the world is still peaceful and the
            // stored value was not peaceful.
            boolean released = releasePeace(player.server, "事件结束");
            if (!released && TlmpTags.contains(data, KEY_ROOM_DIFFICULTY)
                    && recorded != Difficulty.PEACEFUL.getId()
                    && player.server.overworld().getLevelData().getDifficulty() == Difficulty.PEACEFUL) {
                player.server.setDifficulty(Difficulty.byId(recorded), true);
            }
            // Marks the restore done so it happens at most once per room.
            TlmpTags.putBoolean(data, KEY_ROOM_DIFFICULTY_RESTORED_ONCE, true);
        }
        player.sendSystemMessage(Component.translatable("message.touhou_little_maid_personality.dont_make_me_worry"));
    }

    /**
     * A command whose text contains imprisonment in any letter case is refused for every sender;
     * any command from a player under Imprisonment is refused too.
     */
    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        String command = event.getParseResults().getReader().getString().toLowerCase();
        if (command.contains("imprisonment")) {
            event.setCanceled(true);
            source.sendFailure(Component.translatable("message.touhou_little_maid_personality.effect_command_unavailable"));
            return;
        }
        if (source.getEntity() instanceof ServerPlayer player && player.hasEffect(MaidEffects.IMPRISONMENT)) {
            event.setCanceled(true);
            player.sendSystemMessage(Component.translatable("message.touhou_little_maid_personality.handcuffs_block_commands"));
        }
    }

    /**
     * 监禁期间把全服难度锁为和平的持久化状态：记录原难度、还原时刻与持有计数，
     * 保存在主世界的 SavedData 里。
     */
    public static final class PeaceRestoreData extends SavedData {
        private static final String DATA_ID = "tlmp_imprison_peace";
        /**
         * previousDifficulty of -1 means no usable earlier difficulty; restoreAt is overworld game
         * time, restoreAtTick is a wrapped server tick with -1 for none, and holds counts rooms
         * still holding peace.
         */
        private int previousDifficulty = -1;
        private long restoreAt;
        private long restoreAtTick = -1L;
        private int holds;

        /**
         * Created on first use and kept in the overworld's data storage, so it is saved with the
         * world.
         */
        static PeaceRestoreData get(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                    PeaceRestoreData::new, (tag, provider) -> load(tag)), DATA_ID);
        }

        private static PeaceRestoreData load(CompoundTag tag) {
            PeaceRestoreData data = new PeaceRestoreData();
            data.previousDifficulty = tag.contains("PreviousDifficulty") ? tag.getInt("PreviousDifficulty") : -1;
            // A stored peaceful value is read as -1, so a restore never writes peaceful back.
            if (data.previousDifficulty == Difficulty.PEACEFUL.getId()) {
                data.previousDifficulty = -1;
            }
            data.restoreAt = tag.getLong("RestoreAt");
            data.restoreAtTick = tag.contains("RestoreAtTick") ? tag.getLong("RestoreAtTick") : -1L;
            data.holds = tag.getInt("Holds");
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("PreviousDifficulty", this.previousDifficulty);
            tag.putLong("RestoreAt", this.restoreAt);
            tag.putLong("RestoreAtTick", this.restoreAtTick);
            tag.putInt("Holds", this.holds);
            return tag;
        }

        private boolean active() {
            return this.holds > 0;
        }
    }

    /**
     * The first hold records the previous difficulty and both deadlines; later holds only move
     * each deadline later, each compared on its own clock, e.g. a 36000-tick hold at tick 1000
     * with restoreAtTick 20000 moves it to 37000. Every call adds one hold.
     */
    private static void holdPeace(MinecraftServer server, int difficultyBefore, long ticks) {
        PeaceRestoreData data = PeaceRestoreData.get(server);
        long span = Math.max(0L, ticks);
        long untilTick = serverTicks(server) + span;
        long untilTime = server.overworld().getGameTime() + span;
        if (data.holds <= 0) {
            // 首次持有：记住原难度（和平记为 -1）
            data.previousDifficulty = difficultyBefore == Difficulty.PEACEFUL.getId()
                    ? -1
                    : difficultyBefore;
            data.restoreAt = untilTime;
            data.restoreAtTick = untilTick;
        } else if (data.restoreAtTick < 0L || before(data.restoreAtTick, untilTick)) {
            // 续期只会把还原时刻往后推
            data.restoreAtTick = untilTick;
            if (data.restoreAt < untilTime) {
                data.restoreAt = untilTime;
            }
        } else if (data.restoreAt < untilTime) {
            data.restoreAt = untilTime;
        }
        data.holds++;
        data.setDirty();
    }

    /**
     * Returns false when nothing was held, so finishRoom can fall back to its own record;
     * releasing the last hold restores at once.
     */
    private static boolean releasePeace(MinecraftServer server, String reason) {
        PeaceRestoreData data = PeaceRestoreData.get(server);
        if (!data.active()) {
            return false;
        }
        data.holds--;
        if (data.holds <= 0) {
            restorePeace(server, data, reason);
        } else {
            data.setDirty();
        }
        return true;
    }

    /**
     * Checked every 20 server ticks. When either deadline has passed, restorePeace runs and the
     * hold count drops to 0 even if holds remain.
     */
    @SubscribeEvent
    public static void onServerTickPeaceRestore(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long nowTick = serverTicks(server);
        if (nowTick % 20L != 0L) {
            return;
        }
        PeaceRestoreData data = PeaceRestoreData.get(server);
        if (!data.active()) {
            return;
        }
        // A restoreAtTick below 0 means no tick deadline, which counts as due.
        boolean tickDue = data.restoreAtTick < 0L || !before(nowTick, data.restoreAtTick);
        boolean timeDue = server.overworld().getGameTime() >= data.restoreAt;
        if (tickDue || timeDue) {
            restorePeace(server, data, tickDue ? "到点(服务器刻)" : "到点(gameTime)");
        }
    }

    /**
     * 只在「当前还是和平」且有可信原难度时才写回难度——玩家在事件途中主动改过难度就尊重他的最新选择，
     * 什么都不做，只记一笔日志。
     */
    private static void restorePeace(MinecraftServer server, PeaceRestoreData data, String reason) {
        Difficulty previous = data.previousDifficulty >= 0 ? Difficulty.byId(data.previousDifficulty) : null;
        Difficulty current = server.overworld().getLevelData().getDifficulty();
        if (current == Difficulty.PEACEFUL && previous != null && previous != Difficulty.PEACEFUL) {
            server.setDifficulty(previous, true);
            LOGGER.info("监禁事件结束（{}）：全服难度已从和平还原为 {}", reason, previous);
        } else if (current == Difficulty.PEACEFUL) {
            // 没有可信的原难度但世界仍处在和平：保持不动，不替玩家决定回写到哪个难度
            LOGGER.warn("监禁事件结束（{}）：没有可信的原始难度（记录 {}），保持和平不动，不再写回难度", reason, data.previousDifficulty);
        } else {
            LOGGER.info("监禁事件结束（{}）：当前难度已被改为 {}，不再还原（尊重手动设置）", reason, current);
        }
        // Every branch ends by resetting the record, so the next hold starts fresh.
        data.previousDifficulty = -1;
        data.restoreAt = 0L;
        data.restoreAtTick = -1L;
        data.holds = 0;
        data.setDirty();
    }

    /**
     * Keeps the low 32 bits of the tick count as a non-negative long, so it runs from 0 to
     * 4294967295 and then wraps to 0.
     */
    private static long serverTicks(net.minecraft.server.MinecraftServer server) {
        return server.getTickCount() & 0xffffffffL;
    }

    /**
     * Wrap-aware test that now is before at: the forward distance from now to at, taken mod 2^32,
     * must be above 0 and below 2^31. E.g. now 4294967290 and at 10 give 16, so true; now 10 and
     * at 5 give 4294967291, so false. An at of 0 or less means no deadline and returns false.
     */
    private static boolean before(long now, long at) {
        if (at <= 0L) {
            return false;
        }
        long delta = (at - now) & 0xffffffffL;
        return delta != 0L && delta < 0x80000000L;
    }

    /**
     * Returns the stored tick deadline, or derives one from the game-time deadline: remaining game
     * time, clamped to 0 through span, is added to nowTick and stored, e.g. 1000 ticks left gives
     * nowTick + 1000.
     */
    private static long roomDeadline(CompoundTag data, long nowTick, long gameTime, String tickKey, String legacyKey, long span) {
        long tickAt = TlmpTags.getLong(data,tickKey);
        if (tickAt <= 0L) {
            long remaining = Math.max(0L, Math.min(span, TlmpTags.getLong(data,legacyKey) - gameTime));
            tickAt = nowTick + remaining;
            TlmpTags.putLong(data,tickKey,tickAt);
        }
        return tickAt;
    }

    /**
     * True once game time reaches the stored game-time deadline; tickRoom ends a phase when either
     * this or the tick check says so.
     */
    private static boolean legacyDue(CompoundTag data, long gameTime, String legacyKey) {
        return gameTime >= TlmpTags.getLong(data,legacyKey);
    }

    private static int nearbyLoyalty(ServerPlayer player) {
        return nearbyMaids(player, 32.0).stream().mapToInt(m -> MaidStatsStore.get(m).loyalty).max().orElse(0);
    }

    /**
     * Returns maids of any owner within radius of the player's bounding box; callers filter by
     * ownership themselves.
     */
    private static List<LivingEntity> nearbyMaids(Player player, double radius) {
        return player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(radius), MaidCompat::isMaid);
    }

    /**
     * Only a block with an open property is changed, so a missing or replaced door is left alone.
     */
    private static void closeRoomDoor(ServerLevel level) {
        BlockState state = level.getBlockState(DOOR_POS);
        if (state.hasProperty(DoorBlock.OPEN)) {
            level.setBlock(DOOR_POS, state.setValue(DoorBlock.OPEN, false), 3);
        }
    }

    /**
     * Scans each loaded column of the 5 by 5 area downward from the spawn's Y to the build floor:
     * air is skipped, a fluid ends that column, and the first block with a collision shape proves
     * a foothold. Unloaded columns are skipped, so a fully unloaded area reports none.
     */
    private static boolean spawnHasFoothold(ServerLevel level, BlockPos center) {
        int minY = level.getMinBuildHeight();
        for (int dx = -FOOTHOLD_RADIUS; dx <= FOOTHOLD_RADIUS; dx++) {
            for (int dz = -FOOTHOLD_RADIUS; dz <= FOOTHOLD_RADIUS; dz++) {
                BlockPos column = new BlockPos(center.getX() + dx, center.getY(), center.getZ() + dz);
                if (!level.hasChunkAt(column)) {
                    continue;
                }
                for (int y = center.getY(); y >= minY; y--) {
                    BlockPos pos = new BlockPos(column.getX(), y, column.getZ());
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    if (!state.getFluidState().isEmpty()) {
                        break;
                    }
                    if (!state.getCollisionShape(level, pos).isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Gives the respawn level only when a respawn position is set and its chunk is loaded in that
     * level.
     */
    private static ServerLevel usableRespawnLevel(ServerPlayer player) {
        BlockPos respawn = player.getRespawnPosition();
        if (respawn == null) {
            return null;
        }
        ServerLevel level = player.server.getLevel(player.getRespawnDimension());
        if (level == null || !level.hasChunkAt(respawn)) {
            return null;
        }
        return level;
    }

    /**
     * Uses the respawn dimension's shared spawn when no respawn position is set, and lands one
     * block above the chosen position.
     */
    private static void teleportToRespawn(ServerPlayer player) {
        BlockPos respawn = player.getRespawnPosition();
        ServerLevel target = player.server.getLevel(player.getRespawnDimension());
        if (target == null) return;
        if (respawn == null) {
            respawn = target.getSharedSpawnPos();
        }
        player.teleportTo(target, respawn.getX() + 0.5, respawn.getY() + 1, respawn.getZ() + 0.5, player.getYRot(), player.getXRot());
    }

    /**
     * Holder whose tick forwards to tickRoom; tickPlayer runs the room step through it.
     */
    private static final class CompoundRoomData {
        private static void tick(ServerPlayer player, ServerLevel level, long time) {
            MaidEvents.tickRoom(player, level, time);
        }
    }
}
