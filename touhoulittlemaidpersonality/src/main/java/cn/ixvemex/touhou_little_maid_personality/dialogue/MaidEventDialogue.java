/*
 * Drives the maids' personality event behaviours on the server, keyed by the numeric personality
 * ids that a maid holds in its first or second roll. Each maid tick runs continuous movement,
 * looking and state tracking in fastTick, and once a second, at a phase set by the maid's id, runs
 * world scans in scanTick. Player interaction, food use, death, fishing, item-join and
 * container-close handlers set or read the same state. That state lives in the maid's persistent
 * data under the ev_* keys: cooldowns are stored as the game time when the action is next allowed,
 * and chase targets as entity ids. Lucky maids near their owner temporarily raise Fortune on the
 * owner's held item, with a marker in custom data so the original level can be restored.
 */
package cn.ixvemex.touhou_little_maid_personality.dialogue;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.IPersonalityData;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidCompat;
import cn.ixvemex.touhou_little_maid_personality.springflower.SpringFlowerItem;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidFishedEvent;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.items.ItemStackHandler;

@EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class MaidEventDialogue {

    // ---- per-maid ev_* keys (CompoundTag getPersistentData) ----
    private static final String EV_GLARE_UNTIL = "ev_glare_until";      // 3 glutton: game-time the glare ends
    /**
     * Stores the world day number, dayTime / 24000, so a glutton maid glares at most once per day.
     */
    private static final String EV_GLARE_DAY = "ev_glare_day";          // 3 glutton: day number already glared this day
    private static final String EV_LOVE_LOCK = "ev_love_lock";          // 2 loveatfirst: locked player UUID before taming
    private static final String EV_TSUND_CD = "ev_tsund_tough_cd";      // 13 tsundere: throw-food cooldown
    private static final String EV_TSUND_TURN = "ev_tsund_turn_until";  // 13: game-time to keep turned away from the owner
    private static final String EV_TSUND_TREASURE = "ev_tsund_treasure"; // 13: 0 no treasure, 1 treasure stored
    /**
     * Registry id string of the gift item stored as the tsundere treasure; isTreasure matches held
     * and backpack stacks against it.
     */
    private static final String EV_TSUND_TID = "ev_tsund_tid";
    /**
     * Game time after which the tsundere may say her gift line again when she hides the treasure
     * from the owner.
     */
    private static final String EV_TSUND_SAY_CD = "ev_tsund_say_cd";
    private static final String EV_YAN_ITEM = "ev_yan_item";            // 1 yandere: target ItemEntity id (0 none)
    private static final String EV_YAN_MODE = "ev_yan_mode";            // 1 yandere: 0 idle / 1 heading to seat / 2 staring
    private static final String EV_YAN_GOAL = "ev_yan_goal";            // 1 yandere: seat BlockPos long
    /**
     * Deadline game time for reaching the yandere seat; once passed while still walking, mode
     * drops back to idle.
     */
    private static final String EV_YAN_DEAD = "ev_yan_dead";
    private static final String EV_YAN_PREV = "ev_yan_prev_sleep";      // 1 yandere: last observed owner-sleep flag
    private static final String EV_LB_SLEPT = "ev_lb_slept";            // 6 lovebrain: maid was asleep at the last poll
    private static final String EV_LB_MISS = "ev_lb_miss";              // 6 lovebrain: 1 = owner away when the sleep began
    private static final String EV_VEG_FARM = "ev_veg_farm";            // 12 vegetarian: farmland prep rescan time
    private static final String EV_VEG_TARGET = "ev_veg_target";        // 12: carnivore maid id currently chased
    private static final String EV_VEG_CD = "ev_veg_cd";                // 12: chase-target scan cooldown
    private static final String EV_CARN_TARGET = "ev_carn_target";      // 11 carnivore: vegetarian maid id currently chased
    /**
     * Cooldown for the carnivore's picking of a new vegetarian target, in the same shape as
     * EV_VEG_CD.
     */
    private static final String EV_CARN_CD = "ev_carn_cd";
    private static final String EV_CARN_COOK = "ev_carn_cook";          // 11: cook-raw-meat scan cooldown
    private static final String EV_PICKY_DROP_CD = "ev_picky_drop_cd";  // 16: drop-unfit-food scan cooldown
    private static final String EV_COWARD_TALK_CD = "ev_coward_talk_cd"; // 19: scared line limiter when weapon equipped
    private static final String EV_CARE_CD = "ev_care_cd";              // 21 caring: same-type animal pair scan cooldown
    private static final String EV_CRUEL_TARGET = "ev_cruel_target";    // 22 cruel: chased baby animal id (0 none)
    private static final String EV_CRUEL_PRANK_CD = "ev_cruel_prank_cd"; // 22: eat-food-near-animal cooldown
    /**
     * Game time of the next inferior self-deprecating line, rescheduled 2400 to 3599 ticks ahead
     * after each line.
     */
    private static final String EV_INF_NEXT = "ev_inf_next";            // 18
    private static final String EV_LAZY_SINCE = "ev_lazy_since";        // 5: idle-since time
    private static final String EV_LAZY_SLEEPING = "ev_lazy_sleeping";  // 5: 1 = current sleep was done by this maid
    /**
     * Cooldown game time for the mischief prank sound.
     */
    private static final String EV_MIS_VOICE_CD = "ev_mis_voice_cd";    // 4
    /**
     * Cooldown game time for the greedy take; long after a successful take, short after a miss.
     */
    private static final String EV_GREED_CD = "ev_greed_cd";            // 17
    private static final String EV_LONELY_SINCE = "ev_lonely_since";    // 10: 0 = currently near owner
    private static final String EV_LONELY_STAND = "ev_lonely_stand";    // 10: spawned armor stand UUID
    private static final String EV_SOL_CD = "ev_sol_cd";                // 27 solitary
    /**
     * Packed BlockPos (BlockPos.asLong) of the chosen hide spot; zero when no hide is in progress.
     */
    private static final String EV_SOL_GOAL = "ev_sol_goal";
    /**
     * Deadline game time for reaching the hide spot; a non-zero value also blocks a new solitary
     * scan.
     */
    private static final String EV_SOL_DEAD = "ev_sol_dead";
    private static final String EV_SOL_SIT = "ev_sol_sit";              // 27: sit-reset game-time
    /**
     * Cooldown game time for the vigilant hostile report; the keys below to EV_CLUMSY_CD are
     * cooldowns in the same shape.
     */
    private static final String EV_VIG_CD = "ev_vig_cd";                // 20
    private static final String EV_SOC_CD = "ev_soc_cd";                // 28
    private static final String EV_NOBLE_CD = "ev_noble_cd";            // 29
    private static final String EV_ARR_CD = "ev_arr_cd";                // 26
    private static final String EV_BIGOT_CD = "ev_bigot_cd";            // 24
    private static final String EV_FOCUS_CD = "ev_focus_cd";            // 23
    private static final String EV_CLUMSY_CD = "ev_clumsy_cd";          // 25
    private static final String EV_MASO_LEASHED = "ev_maso_leashed";    // 8: leashed last tick
    private static final String EV_MASO_BUSH = "ev_maso_bush_cd";       // 8: bush sweep cooldown
    private static final String EV_DARK_HOLD = "ev_dark_hold";          // 14: offhand temp torch held
    private static final String EV_BUG_CD = "ev_bug_cd";                // 15: spider/silverfish "see" line cd
    private static final String EV_CALM_DEATH = "ev_calm_death";        // 30: owner death game-time
    private static final String EV_CALM_DONE = "ev_calm_done";          // 30: death time the critique was done for

    // loot_table registry id of the fishing treasure loot table
    private static final ResourceLocation FISHING_TREASURE = ResourceLocation.parse("gameplay/fishing/treasure");

    /**
     * Holds only static handlers and helpers, so it has no instances.
     */
    private MaidEventDialogue() {
    }

    // =========================================================================
    // Per-maid fast tick (every server tick)
    // =========================================================================
    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        // Client-side maids and a missing maid are skipped; every effect below needs the server
        // level.
        if (maid == null || !(maid.level() instanceof ServerLevel level)) {
            return;
        }
        if (!maid.isAlive()) {
            return;
        }
        long now = level.getGameTime();
        IPersonalityData data = PersonalityCapabilities.of(maid).orElse(null);
        // Both tick paths read the personality rolls through has(), so a maid without data or
        // rolls does nothing.
        if (data == null || data.getFirstRoll() < 0) {
            return; // not personalized yet
        }

        // Fast continuous behaviors
        fastTick(maid, level, data, now);

        // Rate-limited world scans, ~1/sec at a per-maid phase
        if (now % 20L == maid.getId() % 20L) {
            // Per-maid phase spreads the scans over the 20 ticks of a second; a maid with id 45
            // scans when the game time modulo 20 is 5, so at 5, 25, 45 and so on.
            scanTick(maid, level, data, now);
        }
    }

    // =========================================================================
    // Player tick: Lucky fortune recalculation, owner-scoped + cheap
    // =========================================================================
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        long now = player.level().getGameTime();
        // Same one-second stagger as the maid scan, keyed on the player's entity id.
        if (now % 20L != player.getId() % 20L) {
            return; // ~1/sec stagger
        }
        // Is any in-range same-owner Lucky maid present at all?
        AABB area = player.getBoundingBox().inflate(7.0D);
        // A lucky maid counts only if it is alive, holds personality 9, is owned by this player
        // and stands within 7 blocks of the player's bounding box.
        boolean hasLucky = !player.level().getEntitiesOfClass(LivingEntity.class, area,
                e -> e != player && e.isAlive()
                        && MaidCompat.isMaid(e)
                        && PersonalityLogic.hasPersonality(e, 9)
                        && MaidCompat.isOwner(e, player)).isEmpty();
        // Called even when no lucky maid is near, so marked stacks lose their boost as soon as the
        // maid is gone.
        applyLuckyFortune(player, hasLucky);
    }

    // =========================================================================
    // Item interaction on maid (loveatfirst / lazy / tsundere / glutton)
    // =========================================================================
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Interaction is handled only on the server; the client side returns before any state is
        // touched.
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getTarget() instanceof EntityMaid maid) || !(maid.level() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        long now = level.getGameTime();
        // The ev_* state lives in the maid's persistent CompoundTag, shared with the tick and scan
        // code.
        CompoundTag tag = maid.getPersistentData();
        IPersonalityData data = PersonalityCapabilities.of(maid).orElse(null);
        if (data == null) {
            return;
        }

        // ---- 2 loveatfirst: a locked player feeds the poppy -> tame ----
        if (has(data, 2) && !maid.isTame()) {
            // The raw string tells whether a lock was ever set; the parsed UUID can be null when
            // the stored string does not parse, in which case no player counts as the locked one.
            String lockRaw = TlmpTags.getString(tag, EV_LOVE_LOCK);
            UUID lock = TlmpTags.getUuidString(tag, EV_LOVE_LOCK);
            if (!lockRaw.isEmpty()) {
                boolean iLocked = lock != null && player.getUUID().equals(lock);
                boolean mainHand = event.getHand() == InteractionHand.MAIN_HAND;
                // The locked player tames the maid by feeding a poppy (not crouching); the poppy is
                // consumed and the interaction is cancelled.
                if (iLocked && mainHand && !player.isSecondaryUseActive() && stack.is(Items.POPPY)) {
                    // Creative players keep their poppy; the taming still happens.
                    if (!player.isCreative()) {
                        stack.shrink(1);
                    }
                    // Taming sets the owner directly, so the maid's normal taming path never runs
                    // for this click.
                    tameByLoveAtFirstSight(maid, player);
                    say(maid, level, "loveatfirst_firstsight");
                    event.setCanceled(true);
                    return;
                }
                // Any other player cannot tame the locked maid with cake.
                if (!iLocked && mainHand && stack.is(Items.CAKE)) {
                    // Cancelling the cake click keeps another player from taming a maid already
                    // locked to someone else.
                    event.setCanceled(true);
                    return;
                }
            }
        }

        // ---- 5 lazy: tapping a self-slept maid wakes her up ----
        if (has(data, 5) && maid.isSleeping()
                && TlmpTags.getInt(tag, EV_LAZY_SLEEPING) == 1) {
            // Only a sleep that this handler's lazy scan started is ended here; a flag of 1 marks
            // such a sleep.
            maid.stopSleeping();
            TlmpTags.putInt(tag, EV_LAZY_SLEEPING, 0);
            // Resetting the idle-since time restarts the five-minute idle count, so she does not
            // fall asleep again at once.
            TlmpTags.putLong(tag, EV_LAZY_SINCE, now);
            say(maid, level, "lazy_sleep");
            event.setCanceled(true);
            return;
        }

        // ---- 13 tsundere: right-click gift is put in the backpack as a treasure ----
        if (has(data, 13) && MaidCompat.isOwner(maid, player)
                && event.getHand() == InteractionHand.MAIN_HAND && !player.isSecondaryUseActive()
                && stack.has(DataComponents.CUSTOM_NAME) && isGiftNamed(stack)
                && TlmpTags.getInt(tag, EV_TSUND_TREASURE) == 0) {
            // A one-item copy is stored, so the player's stack shrinks by exactly one only when
            // the copy fits.
            ItemStack gift = stack.copyWithCount(1);
            addTreasureLore(gift);
            // insertBackpack works on its own copy and returns what did not fit; an empty
            // remainder means the gift was stored.
            ItemStack rest = insertBackpack(maid, gift);
            if (rest.isEmpty()) {
                if (!player.isCreative()) {
                    stack.shrink(1);
                }
                // With the flag at 1 no further gift is accepted, and fastTick starts to move the
                // treasure between hand and backpack.
                TlmpTags.putInt(tag, EV_TSUND_TREASURE, 1);
                // The item id is kept so that the same gift can be recognised later in the hand or
                // backpack.
                TlmpTags.putString(tag, EV_TSUND_TID, BuiltInRegistries.ITEM.getKey(gift.getItem()).toString());
                event.setCanceled(true);
                return;
            }
            // no backpack room: fall through to the normal interaction
        }

        // ---- 3 glutton: owner hands the maid a food item clears the craving early ----
        if (has(data, 3) && MaidCompat.isOwner(maid, player)
                && TlmpTags.getLong(tag, EV_GLARE_UNTIL) > now && stack.has(DataComponents.FOOD)) {
            // Clearing the glare time ends the craving before its 600-tick window; fastTick then
            // sees zero and says nothing more.
            TlmpTags.putLong(tag, EV_GLARE_UNTIL, 0L);
            say(maid, level, "glutton_give");
        }
    }

    // =========================================================================
    // Food use start: a picky maid eats slowly; an owner eating near a glutton maid
    // starts that maid's daily glare.
    // =========================================================================
    @SubscribeEvent
    public static void onUseItemStart(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        ItemStack stack = event.getItem();
        // Only food use matters for both personalities handled here.
        if (!stack.has(DataComponents.FOOD)) {
            return;
        }
        if (event.getEntity() instanceof LivingEntity user) {
            // ---- 16 picky: eats twice as slowly ----
            if (user instanceof EntityMaid maidPicky && PersonalityLogic.hasPersonality(maidPicky, 16)) {
                // Doubling the use duration makes a picky maid eat slowly; a food with a 32-tick
                // duration takes 64 ticks.
                event.setDuration(event.getDuration() * 2);
                return;
            }

            if (!(user instanceof ServerPlayer player) || player.isSpectator()) {
                return;
            }
            long now = level.getGameTime();
            // Day number from day time; day time 50000 gives day 2, so a glare recorded on day 2
            // blocks every other glare until day time reaches 72000.
            long day = level.getDayTime() / 24000L;
            // find nearest owned not-yet-glared-today glutton maid within 16 blocks
            EntityMaid nearest = null;
            // Squared distance limit of 16 blocks, compared with distanceToSqr values.
            double best = 16.0D * 16.0D;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(16.0D),
                    c -> c instanceof EntityMaid m && c.isAlive() && !m.isSleeping()
                            && MaidCompat.isOwner(m, player)
                            && PersonalityLogic.hasPersonality(m, 3))) {
                EntityMaid m = (EntityMaid) e;
                // A maid that already glared today, or is still glaring, is passed over so that
                // the next nearest maid can be chosen.
                if (TlmpTags.getLong(m.getPersistentData(), EV_GLARE_DAY) == day
                        || TlmpTags.getLong(m.getPersistentData(), EV_GLARE_UNTIL) > now) {
                    continue;
                }
                double d = m.distanceToSqr(player);
                if (d < best) {
                    best = d;
                    nearest = m;
                }
            }
            if (nearest != null) {
                // Marking the day before the glare starts keeps the same maid from being triggered
                // twice that day.
                TlmpTags.putLong(nearest.getPersistentData(), EV_GLARE_DAY, day);
                // ~30s craving window; cleared early if the owner gives any food
                TlmpTags.putLong(nearest.getPersistentData(), EV_GLARE_UNTIL, now + 600L);
            }
        }
    }

    // =========================================================================
    // 30 calm: record the owner's death time on the owner's maids
    // =========================================================================
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only a server player's death counts; mobs dying are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        long now = level.getGameTime();
        // Every owned maid within 128 blocks of the dead player records the time, and
        // calmCritiqueScan reads it later.
        for (LivingEntity maid : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(128.0D),
                e -> MaidCompat.isMaid(e) && MaidCompat.isOwner(e, player))) {
            TlmpTags.putLong(maid.getPersistentData(), EV_CALM_DEATH, now);
        }
    }

    // =========================================================================
    // 9 lucky: replace the maid's fishing catch with a roll of the fishing treasure
    // loot table; a name tag is the fallback when the roll yields nothing.
    // =========================================================================
    @SubscribeEvent
    public static void onMaidFished(MaidFishedEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid == null || !(maid.level() instanceof ServerLevel level)) {
            return;
        }
        // Only maids with personality 9 have their catch replaced; others keep the normal drops.
        if (!PersonalityLogic.hasPersonality(maid, 9)) {
            return;
        }
        List<ItemStack> treasure;
        // Building the parameters or rolling may throw; any failure leads to the name-tag
        // fallback.
        try {
            LootParams params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.ORIGIN, maid.position())
                    .withParameter(LootContextParams.THIS_ENTITY, maid)
                    .withParameter(LootContextParams.ATTACKING_ENTITY, maid)
                    .withParameter(LootContextParams.TOOL, maid.getMainHandItem())
                    .create(LootContextParamSets.FISHING);
            treasure = rollFishingTreasure(level, params);
        } catch (Throwable t) {
            treasure = java.util.Collections.emptyList();
        }
        // The normal catch is removed before the treasure is added, so the maid never gets both.
        event.getDrops().clear();
        if (treasure != null && !treasure.isEmpty()) {
            event.getDrops().addAll(treasure);
        } else {
            // Loot table missing or empty: deterministic fallback so a lucky catch
            // can never silently yield nothing.
            event.getDrops().add(new ItemStack(Items.NAME_TAG));
        }
    }

    /**
     * Resolved once when the class loads; rollFishingTreasure checks for null before using it.
     */
    private static final Method RELOADABLE_REGISTRIES = findReloadableRegistries();

    // Looked up once by reflection; null when the method is unavailable.
    private static Method findReloadableRegistries() {
        try {
            // getMethod finds only public methods, including inherited ones; a missing method
            // leaves the field null.
            Method m = MinecraftServer.class.getMethod("reloadableRegistries");
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    // Roll the fishing treasure loot table, first through the reflected lookup, then directly.
    // Any failure means no roll and an empty result.
    private static List<ItemStack> rollFishingTreasure(ServerLevel level, LootParams params) {
        MinecraftServer server = level.getServer();
        // The reflective path is tried first; if it throws or yields no table, the direct call
        // below gets a second try.
        if (RELOADABLE_REGISTRIES != null) {
            try {
                Object registries = RELOADABLE_REGISTRIES.invoke(server);
                // The registry key is built by name from loot_table, matching the key the direct
                // path takes from Registries.LOOT_TABLE.
                ResourceKey<Registry<LootTable>> lootRegistry = ResourceKey.createRegistryKey(
                        ResourceLocation.parse("loot_table"));
                ResourceKey<LootTable> key = ResourceKey.create(lootRegistry, FISHING_TREASURE);
                // getLootTable is found on the runtime class of the registries object, so this
                // works with whatever type the reflected call returned.
                LootTable table = (LootTable) registries.getClass()
                        .getMethod("getLootTable", ResourceKey.class)
                        .invoke(registries, key);
                if (table != null) {
                    List<ItemStack> rolled = table.getRandomItems(params);
                    if (rolled != null) {
                        return rolled;
                    }
                }
            } catch (Throwable ignored) {
                // fall through to the direct lookup
            }
        }
        // Direct lookup through the same registries accessor; its exceptions are caught too, so
        // the method returns an empty list instead of throwing.
        try {
            LootTable table = server.reloadableRegistries()
                    .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, FISHING_TREASURE));
            if (table != null) {
                List<ItemStack> rolled = table.getRandomItems(params);
                if (rolled != null) {
                    return rolled;
                }
            }
        } catch (Throwable ignored) {
            // no roll
        }
        return Collections.emptyList();
    }

    // =========================================================================
    // Fast tick (every server tick): continuous movement, looking and state tracking.
    // =========================================================================
    private static void fastTick(EntityMaid maid, ServerLevel level, IPersonalityData data, long now) {
        CompoundTag tag = maid.getPersistentData();
        // Null when the owner is offline or unknown, so every owner-based branch below checks for
        // null.
        ServerPlayer owner = ownerOf(maid, level);

        // ---- 2 loveatfirst: turn and face the owner inside 7 blocks ----
        if (has(data, 2) && owner != null && owner.isAlive() && !maid.isSleeping()
                && maid.isTame() && PersonalityLogic.isIdleMode(maid) && maid.distanceToSqr(owner) <= 49.0D) {
            // Look-at only steers the head; 49 is 7 squared, so she faces the owner within 7
            // blocks while tame, awake and idle.
            maid.getLookControl().setLookAt(owner, 30.0F, 30.0F);
        }

        // ---- 19 coward: shivering while holding a weapon (small nudge every 2 ticks) ----
        if (has(data, 19) && isWeapon(maid.getMainHandItem())
                && !maid.isSleeping() && !maid.hasPose(Pose.SITTING)
                && (now % 2L == maid.getId() % 2L)) {
            // The jitter adds at most 0.008 in each horizontal direction on every other tick,
            // which shakes her in place without moving her off.
            Vec3 vel = maid.getDeltaMovement();
            double jitter = 0.016D;
            maid.setDeltaMovement(vel.add(
                    (level.getRandom().nextDouble() - 0.5D) * jitter,
                    0.0D,
                    (level.getRandom().nextDouble() - 0.5D) * jitter));
        }

        // ---- 13 tsundere: keep facing away from the owner until the turn time ends ----
        if (has(data, 13) && owner != null
                && TlmpTags.getLong(tag, EV_TSUND_TURN) > now) {
            // Vector from maid to owner on the horizontal plane, used for the away yaw below.
            double dx = owner.getX() - maid.getX();
            double dz = owner.getZ() - maid.getZ();
            // atan2 minus 90 is the yaw that faces the owner; adding 180 turns it around. An owner
            // due east (dx 1, dz 0) gives 0 - 90 + 180 = 90, which faces west, away from the
            // owner.
            float awayYaw = Mth.wrapDegrees((float) Math.toDegrees(Mth.atan2(dz, dx)) - 90.0F + 180.0F);
            // Body, head and pitch are all set each tick, since setting only one would let the
            // others turn her back toward the owner.
            maid.setYRot(awayYaw);
            maid.setXRot(0.0F);
            maid.setYBodyRot(awayYaw);
            maid.setYHeadRot(awayYaw);
        }

        // ---- 3 glutton: triggered glare actively goes to the owner (low-frequency nav) ----
        if (has(data, 3)) {
            long until = TlmpTags.getLong(tag, EV_GLARE_UNTIL);
            // A stored time that has passed ends the craving with the gone line and is cleared so
            // the line is said once.
            if (until > 0L && (now >= until)) {
                TlmpTags.putLong(tag, EV_GLARE_UNTIL, 0L);
                say(maid, level, "glutton_gone");
            } else if (until > now && owner != null && owner.isAlive()) {
                if (!maid.getMainHandItem().has(DataComponents.FOOD) && !maid.isSleeping()) {
                    double dist = maid.distanceTo(owner);
                    if (dist > 1.7D) {
                        // The path is only renewed every 10 ticks at a per-maid phase, not every
                        // tick.
                        if (now % 10L == maid.getId() % 10L) {
                            maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 1.15D);
                        }
                    } else if (now % 10L == maid.getId() % 10L) {
                        // Within 1.7 blocks she stops to stand in front of the owner instead of
                        // pushing into them.
                        maid.getNavigation().stop(); // stop moving once close
                    }
                    maid.getLookControl().setLookAt(owner, 30.0F, 30.0F);
                } else {
                    TlmpTags.putLong(tag, EV_GLARE_UNTIL, 0L); // already holding food -> craving clears
                }
            }
        }

        // ---- 6 lovebrain: sleep start/end detected by polling.
        //        sleep-start: owner absent or farther than 16 blocks -> set EV_LB_MISS + angry_villager.
        //        sleep-end:   hearts + dream line, and EV_LB_MISS is cleared.
        if (has(data, 6)) {
            boolean sleeping = maid.isSleeping();
            int prev = TlmpTags.getInt(tag, EV_LB_SLEPT);
            // Sleep is detected by polling; the flag stores the last seen state so the start and
            // end each act once.
            if (sleeping && prev == 0) {
                TlmpTags.putInt(tag, EV_LB_SLEPT, 1);
                // 256 is 16 squared; an offline, dead or distant owner at the start of sleep
                // counts as missing.
                boolean miss = owner == null || !owner.isAlive() || maid.distanceToSqr(owner) > 256.0D;
                TlmpTags.putInt(tag, EV_LB_MISS, miss ? 1 : 0);
                if (miss) {
                    level.sendParticles(ParticleTypes.ANGRY_VILLAGER, maid.getX(), maid.getY() + 1.6D, maid.getZ(),
                            1, 0.1D, 0.1D, 0.1D, 0.0D);
                }
            } else if (!sleeping && prev == 1) {
                TlmpTags.putInt(tag, EV_LB_SLEPT, 0);
                level.sendParticles(ParticleTypes.HEART, maid.getX(), maid.getY() + 1.6D, maid.getZ(), 6,
                        0.25D, 0.3D, 0.25D, 0.02D);
                if (TlmpTags.getInt(tag, EV_LB_MISS) == 1) {
                    TlmpTags.putInt(tag, EV_LB_MISS, 0);
                }
                // The dream line is said at every wake-up, whether or not the owner was missing.
                say(maid, level, "lovebrain_dream");
            }
        }

        // ---- 8 masochist: leashed/tied -> blush hearts + line ----
        if (has(data, 8)) {
            boolean leashed = maid.isLeashed();
            int prev = TlmpTags.getInt(tag, EV_MASO_LEASHED);
            // Hearts and line fire only on the change from unleashed to leashed, not on every
            // leashed tick.
            if (leashed && prev == 0) {
                level.sendParticles(ParticleTypes.HEART, maid.getX(), maid.getY() + 1.6D, maid.getZ(),
                        6, 0.25D, 0.3D, 0.25D, 0.02D);
                say(maid, level, "masochist_leash");
            }
            // The stored flag is refreshed every tick so the next leash after an unleash fires
            // again.
            TlmpTags.putInt(tag, EV_MASO_LEASHED, leashed ? 1 : 0);
        }

        // ---- 1 yandere: walk to the seat beside the sleeping owner and sit staring ----
        if (has(data, 1)) {
            int mode = TlmpTags.getInt(tag, EV_YAN_MODE);
            if (mode > 0) {
                boolean ownerSleeping = owner != null && owner.isSleeping();
                // Any mode ends as soon as the owner wakes, goes offline or loses the sleeping
                // state; a staring maid also stands up.
                if (!ownerSleeping) {
                    if (mode == 2) {
                        maid.setInSittingPose(false); // stop staring when the watch target wakes
                    }
                    TlmpTags.putInt(tag, EV_YAN_MODE, 0);
                } else if (mode == 1) {
                    if (now > TlmpTags.getLong(tag, EV_YAN_DEAD)) {
                        TlmpTags.putInt(tag, EV_YAN_MODE, 0);
                    } else {
                        BlockPos goal = BlockPos.of(TlmpTags.getLong(tag, EV_YAN_GOAL));
                        // 1.69 is 1.3 squared; within 1.3 blocks of the seat's centre she sits,
                        // switches to staring and says the stalk line.
                        if (maid.distanceToSqr(Vec3.atCenterOf(goal)) <= 1.69D) {
                            maid.setInSittingPose(true);
                            TlmpTags.putInt(tag, EV_YAN_MODE, 2);
                            say(maid, level, "yandere_stalk");
                        } else if (now % 10L == maid.getId() % 10L) {
                            // Navigation is renewed every 10 ticks at a per-maid phase while she
                            // is still on the way.
                            maid.getNavigation().moveTo(goal.getX() + 0.5D, goal.getY(), goal.getZ() + 0.5D, 1.0D);
                        }
                    }
                }
            }
        }

        // ---- 13 tsundere: hide the treasure when the owner is near, hold it when alone ----
        if (has(data, 13)
                && TlmpTags.getInt(tag, EV_TSUND_TREASURE) == 1) {
            String tid = TlmpTags.getString(tag, EV_TSUND_TID);
            // Holding means the main hand has a stack named as a gift, with the stored item id and
            // treasure lore.
            boolean holding = isTreasure(maid.getMainHandItem(), tid);
            boolean ownerClose = owner != null && owner.isAlive() && maid.distanceToSqr(owner) <= 49.0D;
            if (holding && ownerClose) {
                ItemStack held = maid.getMainHandItem();
                maid.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                // The hand is cleared before the insert, and what does not fit is dropped at her
                // feet so the treasure is not lost.
                ItemStack rest = insertBackpack(maid, held);
                if (!rest.isEmpty()) {
                    maid.spawnAtLocation(rest);
                }
                // The gift line has its own one-minute cooldown, so repeated hiding does not
                // repeat the line each tick.
                if (ready(tag, EV_TSUND_SAY_CD, now)) {
                    setCd(tag, EV_TSUND_SAY_CD, now, 1200L);
                    say(maid, level, "tsundere_gift");
                }
            } else if (!holding && !maid.isSleeping() && !ownerClose
                    && PersonalityLogic.isIdleMode(maid)) {
                // Alone, awake and idle, she takes one treasure item from the first matching slot
                // into her main hand.
                ItemStackHandler inv = maid.getMaidInv();
                for (int i = 0; i < inv.getSlots(); i++) {
                    ItemStack cand = inv.getStackInSlot(i);
                    if (isTreasure(cand, tid)) {
                        ItemStack out = inv.extractItem(i, 1, false);
                        if (!out.isEmpty()) {
                            ItemStack prev = maid.getItemInHand(InteractionHand.MAIN_HAND);
                            maid.setItemInHand(InteractionHand.MAIN_HAND, out);
                            // The previous hand item goes back into the slot the treasure came
                            // from if that slot is now empty, otherwise into the backpack or onto
                            // the ground.
                            returnToBackpack(maid, prev, i);
                            break;
                        }
                    }
                }
            }
        }

        // ---- 22 cruel: chase the tracked baby animal and hit it every 10 ticks ----
        if (has(data, 22)) {
            int targetId = TlmpTags.getInt(tag, EV_CRUEL_TARGET);
            // A stored id of zero means no target; the id is looked up in the level each tick.
            net.minecraft.world.entity.Entity rawTarget = targetId == 0
                    ? null : level.getEntity(targetId);
            // The target is dropped once it dies, grows up, is not an animal or cannot be found.
            Animal target = rawTarget instanceof Animal a
                    && a.isAlive() && a.isBaby() ? a : null;
            if (target == null) {
                TlmpTags.putInt(tag, EV_CRUEL_TARGET, 0);
            } else if (maid.distanceToSqr(target) <= 4.0D) {
                // Within 2 blocks (4 squared) she hits the baby for 6 damage every 10 ticks, at a
                // per-maid phase.
                if (now % 10L == maid.getId() % 10L) {
                    target.hurt(level.damageSources().mobAttack(maid), 6.0F);
                    maid.swing(InteractionHand.MAIN_HAND);
                }
            } else if (now % 10L == maid.getId() % 10L) {
                maid.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.1D);
            }
        }

        // ---- 1 yandere: walk to + pick up the scanned drop of the owner (pickup goes through insertBackpack) ----
        if (has(data, 1) && owner != null) {
            int itemId = TlmpTags.getInt(tag, EV_YAN_ITEM);
            net.minecraft.world.entity.Entity rawItem = itemId == 0
                    ? null : level.getEntity(itemId);
            // A drop is tracked only while it is alive and not empty; otherwise the id is cleared
            // and the scan may pick a new one.
            ItemEntity tracked = rawItem instanceof ItemEntity it
                    && it.isAlive() && !it.getItem().isEmpty() ? it : null;
            if (tracked == null) {
                TlmpTags.putInt(tag, EV_YAN_ITEM, 0);
            } else if (maid.distanceToSqr(tracked) <= 1.69D) {
                // Pickup respects the item's pickup delay; she waits beside a freshly thrown drop.
                if (!tracked.hasPickUpDelay()) {
                    ItemStack rest = insertBackpack(maid, tracked.getItem());
                    // The drop keeps whatever did not fit; it is only discarded when the whole
                    // stack went into the backpack.
                    tracked.setItem(rest);
                    if (rest.isEmpty()) {
                        tracked.discard();
                        level.sendParticles(ParticleTypes.HEART, maid.getX(), maid.getY() + 1.4D, maid.getZ(),
                                5, 0.2D, 0.25D, 0.2D, 0.01D);
                    }
                }
            } else if (now % 10L == maid.getId() % 10L) {
                maid.getNavigation().moveTo(tracked.getX(), tracked.getY(), tracked.getZ(), 1.1D);
            }
        }

        // ---- 27 solitary: end the sit when it times out, sit down on reaching the hide spot ----
        long solSit = TlmpTags.getLong(tag, EV_SOL_SIT);
        // This reset runs for any maid, not only solitary ones: a timed-out sit, a switch out of
        // idle mode or falling asleep all end the solitary sit.
        if (solSit > 0L && (now > solSit || !PersonalityLogic.isIdleMode(maid) || maid.isSleeping())) {
            if (maid.isInSittingPose()) {
                maid.setInSittingPose(false);
            }
            TlmpTags.putLong(tag, EV_SOL_SIT, 0L);
        }
        if (has(data, 27) && TlmpTags.getLong(tag, EV_SOL_DEAD) > 0L) {
            // A passed deadline abandons the hide walk and clears its goal.
            if (now > TlmpTags.getLong(tag, EV_SOL_DEAD)) {
                TlmpTags.putLong(tag, EV_SOL_DEAD, 0L);
                TlmpTags.putLong(tag, EV_SOL_GOAL, 0L);
            } else {
                BlockPos goal = BlockPos.of(TlmpTags.getLong(tag, EV_SOL_GOAL));
                // 2.25 is 1.5 squared; on arrival she sits for 1200 ticks, and goal and deadline
                // are cleared so a later scan may start a new hide.
                if (maid.distanceToSqr(Vec3.atCenterOf(goal)) <= 2.25D) {
                    maid.setInSittingPose(true);
                    TlmpTags.putLong(tag, EV_SOL_SIT, now + 1200L);
                    TlmpTags.putLong(tag, EV_SOL_DEAD, 0L);
                    TlmpTags.putLong(tag, EV_SOL_GOAL, 0L);
                }
            }
        }
    }

    // =========================================================================
    // Slow scan (~1/sec per maid): world scans, lines and navigation requests.
    // =========================================================================
    private static void scanTick(EntityMaid maid, ServerLevel level, IPersonalityData data, long now) {
        CompoundTag tag = maid.getPersistentData();
        // Resolved once per scan and passed to the scans that need the online owner.
        ServerPlayer owner = ownerOf(maid, level);

        // ---- 1 yandere: collect the owner's nearest drop within 12 blocks; watch the sleeping owner ----
        if (has(data, 1)) {
            // Collecting runs first, so a yandere maid with a tracked drop keeps it while the
            // stalk scan checks the owner's sleep.
            yandereCollectScan(maid, level, tag, owner);
            yandereStalkScan(maid, level, tag, owner, now);
        }

        // ---- 13 tsundere: throw half the food to the owner when the owner is starving ----
        if (has(data, 13)) {
            tsundereToughScan(maid, level, data, tag, owner, now);
        }

        // ---- 2 loveatfirst: first player to approach within 3 blocks gets locked + poppy ----
        if (has(data, 2)) {
            loveAtFirstSightScan(maid, level, tag, now);
        }

        // ---- 3 glutton: craving a nearby cooking fire ----
        if (has(data, 3)) {
            gluttonCraveScan(maid, level, tag, now);
        }

        // ---- 12/11 vegetarian/carnivore: farmland prep / cooking / handing disliked food to each other ----
        if (has(data, 12)) {
            vegetarianFarmScan(maid, level, tag, now);
        }
        // A vegetarian walks to the nearest carnivore maid and drops her meat at its feet;
        // a carnivore does the same with non-meat food for the nearest vegetarian maid.
        if (has(data, 12)) {
            // Vegetarian side: she looks for maids with personality 11 and drops meat
            // (dislikesMeat true) at their feet.
            throwToNearestScan(maid, level, tag, now,
                    12, 11,
                    EV_VEG_TARGET, EV_VEG_CD, true, "vegetarian_hate_meat");
        }
        if (has(data, 11)) {
            // Carnivore side: she looks for maids with personality 12 and drops non-meat food
            // (dislikesMeat false).
            throwToNearestScan(maid, level, tag, now,
                    11, 12,
                    EV_CARN_TARGET, EV_CARN_CD, false, "carnivore_hate_veg");
            carnivoreCookScan(maid, level, tag, now);
        }

        // ---- 16 picky: keeps only fit food — unfit food is spat out on scan ----
        if (has(data, 16)) {
            pickyDropScan(maid, level, tag, now);
        }

        // ---- 19 coward: keep a shield in offhand if backpack has one ----
        if (has(data, 19)) {
            cowardShieldScan(maid, level, tag, now);
            // scared feedback when weapon equipped and rate limit permits
            if (isWeapon(maid.getMainHandItem()) && ready(tag, EV_COWARD_TALK_CD, now)) {
                // 3600 ticks is three minutes between scared lines.
                setCd(tag, EV_COWARD_TALK_CD, now, 3600L);
                say(maid, level, "coward_scared");
            }
        }

        // ---- 7 battlefanatic: take a weapon in hand when any creature is near ----
        if (has(data, 7)) {
            battleFanaticScan(maid, level, owner);
        }

        // ---- 21 caring: tend a pair of same-type animals ----
        if (has(data, 21)) {
            caringFeedScan(maid, level, tag, now);
        }
        // ---- 22 cruel: pick a baby animal to chase (goal handled in fastTick) ----
        if (has(data, 22)) {
            cruelTargetScan(maid, level, tag, now);
            cruelPrankScan(maid, level, tag, now);
        }

        // ---- 18 inferior: periodic self-deprecating line ----
        if (has(data, 18) && now >= TlmpTags.getLong(tag, EV_INF_NEXT)) {
            say(maid, level, "inferior_daily");
            // Next line lands 2400 to 3599 ticks ahead, two to three minutes.
            TlmpTags.putLong(tag, EV_INF_NEXT, now + 2400L + level.getRandom().nextInt(1200));
        }

        // ---- 5 lazy: nap after a long idle stretch ----
        if (has(data, 5)) {
            lazySleepScan(maid, level, tag, now);
        }

        // ---- 4 mischief: random non-damaging ambience cue ----
        if (has(data, 4) && ready(tag, EV_MIS_VOICE_CD, now)) {
            // The prank cooldown is set before the sound plays, five minutes between sounds.
            setCd(tag, EV_MIS_VOICE_CD, now, 6000L);
            playPrankSound(maid, level);
        }

        // ---- 17 greedy: owner online and no coin pouch worn -> take valuables ----
        if (has(data, 17) && owner != null && ready(tag, EV_GREED_CD, now)
                && !PersonalityLogic.wearsTrinket(maid, TouhouLittleMaidPersonality.COIN_POUCH.get())) {
            // A successful take waits ten minutes (12000 ticks); a scan that found nothing retries
            // after ten seconds.
            if (greedyTakeScan(maid, level, owner)) {
                setCd(tag, EV_GREED_CD, now, 12000L);
                say(maid, level, "greedy_take");
            } else {
                setCd(tag, EV_GREED_CD, now, 200L);
            }
        }

        // ---- 10 lonely: armor stand with the owner's head after 10 minutes apart ----
        if (has(data, 10)) {
            lonelyStandScan(maid, level, data, tag, owner, now);
        }

        // ---- 27 solitary: walk to the darkest free spot away from a nearby player ----
        if (has(data, 27) && ready(tag, EV_SOL_CD, now)) {
            // A started hide waits ten minutes before the next one; a failed search retries after
            // ten seconds.
            if (solitaryScan(maid, level, tag, now)) {
                setCd(tag, EV_SOL_CD, now, 12000L);
            } else {
                setCd(tag, EV_SOL_CD, now, 200L);
            }
        }

        // ---- 20 vigilant: report the most numerous hostile kind + count ----
        if (has(data, 20) && ready(tag, EV_VIG_CD, now)) {
            setCd(tag, EV_VIG_CD, now, 6000L);
            // The cooldown is set before reporting, so the all-clear line also waits five minutes.
            vigilantReport(maid, level, tag);
        }

        // ---- 28 social: another maid within 5 blocks -> natural chat ----
        if (has(data, 28) && ready(tag, EV_SOC_CD, now)) {
            // Any other maid within 5 blocks counts, whatever her personality.
            List<LivingEntity> others = level.getEntitiesOfClass(LivingEntity.class,
                    maid.getBoundingBox().inflate(5.0D),
                    c -> c != maid && MaidCompat.isMaid(c));
            if (!others.isEmpty()) {
                setCd(tag, EV_SOC_CD, now, 3600L);
                say(maid, level, "social_chatter");
            }
        }

        // ---- 29 noble: near a glowing block -> line ----
        if (has(data, 29) && ready(tag, EV_NOBLE_CD, now)) {
            // Finding a light is rewarded with a ten-minute cooldown; not finding one retries
            // after ten seconds.
            if (hasGlowingBlockNear(maid, level)) {
                setCd(tag, EV_NOBLE_CD, now, 12000L);
                say(maid, level, "noble_lamp");
            } else {
                setCd(tag, EV_NOBLE_CD, now, 200L);
            }
        }

        // ---- 26 arrogant: near a piglin or villager -> sneer ----
        if (has(data, 26) && ready(tag, EV_ARR_CD, now)) {
            // Piglins and villagers within 16 blocks; the villager query is skipped when a piglin
            // is already found.
            boolean near = !level.getEntitiesOfClass(net.minecraft.world.entity.monster.piglin.Piglin.class,
                    maid.getBoundingBox().inflate(16.0D)).isEmpty()
                    || !level.getEntitiesOfClass(net.minecraft.world.entity.npc.Villager.class,
                            maid.getBoundingBox().inflate(16.0D)).isEmpty();
            if (near) {
                setCd(tag, EV_ARR_CD, now, 3600L);
                say(maid, level, "arrogant_sneer");
            }
        }

        // ---- 24 bigot: push away non-player non-maid creatures within 7 blocks ----
        if (has(data, 24)) {
            // The repel runs every scan; only the line has a cooldown.
            bigotRepelScan(maid, level, tag, now);
        }

        // ---- 23 focused: merge matching items across nearby chests ----
        if (has(data, 23) && ready(tag, EV_FOCUS_CD, now)) {
            // Tidying that moved anything waits one minute; a scan that moved nothing retries
            // after ten seconds.
            if (focusedTidy(maid, level)) {
                setCd(tag, EV_FOCUS_CD, now, 1200L);
                say(maid, level, "focused_tidy");
            } else {
                setCd(tag, EV_FOCUS_CD, now, 200L);
            }
        }

        // ---- 25 clumsy: occasional self-doubt line ----
        if (has(data, 25) && ready(tag, EV_CLUMSY_CD, now)) {
            // Clumsy line every five minutes, with no world condition.
            setCd(tag, EV_CLUMSY_CD, now, 6000L);
            say(maid, level, "clumsy_doubt");
        }

        // ---- 8 masochist: walk toward the nearest sweet berry bush ----
        if (has(data, 8)) {
            masochistBushScan(maid, level, tag, now);
        }

        // ---- 14 dark: night + no lamp -> hold a torch from the backpack in offhand ----
        if (has(data, 14)) {
            darkTorchScan(maid, level, tag, now);
        }

        // ---- 15 bugscare: spider/silverfish within 7m -> cautious line (1min cd) ----
        if (has(data, 15) && ready(tag, EV_BUG_CD, now)) {
            // Spiders and silverfish within 7 blocks; the one-minute cooldown only starts when one
            // is seen.
            List<LivingEntity> bugs = level.getEntitiesOfClass(LivingEntity.class,
                    maid.getBoundingBox().inflate(7.0D),
                    e -> e instanceof net.minecraft.world.entity.monster.Spider
                            || e instanceof net.minecraft.world.entity.monster.Silverfish);
            if (!bugs.isEmpty()) {
                setCd(tag, EV_BUG_CD, now, 1200L);
                say(maid, level, "bugscare_see");
            }
        }

        // ---- 30 calm: critique line once after the owner's death ----
        if (has(data, 30)) {
            calmCritiqueScan(maid, level, tag, now);
        }
    }

    // ---- 1 yandere: scan for the nearest item dropped by the owner within 12 blocks ----
    private static void yandereCollectScan(EntityMaid maid, ServerLevel level, CompoundTag tag, ServerPlayer owner) {
        // An offline owner or an already tracked drop skips the scan; fastTick owns the tracked
        // drop until it is cleared.
        if (owner == null || TlmpTags.getInt(tag, EV_YAN_ITEM) != 0) {
            return;
        }
        ItemEntity best = null;
        // Squared 12-block limit; the nearest qualifying drop wins.
        double bestDist = 12.0D * 12.0D;
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, maid.getBoundingBox().inflate(12.0D),
                e -> e.isAlive() && !e.getItem().isEmpty()
                        && owner.equals(e.getOwner()));
        for (ItemEntity e : drops) {
            double d = maid.distanceToSqr(e);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        if (best != null) {
            TlmpTags.putInt(tag, EV_YAN_ITEM, best.getId());
            // An immediate path request starts the walk; fastTick keeps renewing it afterwards.
            maid.getNavigation().moveTo(best.getX(), best.getY(), best.getZ(), 1.1D);
        }
    }

    // ---- 1 yandere: owner fell asleep nearby -> walk to a free seat beside the bed ----
    private static void yandereStalkScan(EntityMaid maid, ServerLevel level, CompoundTag tag, ServerPlayer owner, long now) {
        boolean sleeping = owner != null && owner.isSleeping();
        // Previous owner-sleep flag, read before the update just below.
        int prev = TlmpTags.getInt(tag, EV_YAN_PREV) == 1 ? 1 : 0;
        // The flag is written before the checks, so the seat search runs only on the scan where
        // the owner starts sleeping, and only once per sleep.
        TlmpTags.putInt(tag, EV_YAN_PREV, sleeping ? 1 : 0);
        if (!sleeping || prev != 0 || TlmpTags.getInt(tag, EV_YAN_MODE) != 0) {
            return;
        }
        // The owner's sleep must start within 7 blocks (49 squared) of the maid.
        if (maid.distanceToSqr(owner) > 49.0D) {
            return;
        }
        BlockPos bed = owner.getSleepingPos().orElse(null);
        if (bed == null) {
            return;
        }
        BlockPos seat = findSeatNear(level, bed);
        if (seat != null) {
            TlmpTags.putInt(tag, EV_YAN_MODE, 1);
            TlmpTags.putLong(tag, EV_YAN_GOAL, seat.asLong());
            // The maid has 1200 ticks to reach the seat before fastTick gives up.
            TlmpTags.putLong(tag, EV_YAN_DEAD, now + 1200L);
            maid.getNavigation().moveTo(seat.getX() + 0.5D, seat.getY(), seat.getZ() + 0.5D, 1.0D);
        }
    }

    // First free two-high air spot with a solid floor within 3 blocks of the bed.
    private static BlockPos findSeatNear(ServerLevel level, BlockPos bed) {
        // Search box of 5 by 3 by 5 around the bed, trimmed by the distance check below.
        for (BlockPos pos : BlockPos.betweenClosed(bed.offset(-2, -1, -2), bed.offset(2, 1, 2))) {
            // Squared distance above 9 drops the far corners; positions in unloaded chunks are
            // skipped to avoid loading them.
            if (pos.distSqr(bed) > 9.0D || !level.hasChunkAt(pos)) {
                continue;
            }
            // A seat needs two air blocks, for the maid's feet and head.
            if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()) {
                continue;
            }
            if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
                continue;
            }
            // betweenClosed yields a single mutable position that changes on each step, so the
            // found one is copied.
            return pos.immutable();
        }
        return null;
    }

    // ---- 13 tsundere: owner hungry and inventory food-less -> throw half of each of the maid's
    // ---- food stacks toward the owner and turn away for 10s.
    private static void tsundereToughScan(EntityMaid maid, ServerLevel level, IPersonalityData data, CompoundTag tag,
                                          ServerPlayer owner, long now) {
        // The throw is limited by a ten-minute cooldown and needs a live, online owner.
        if (owner == null || !owner.isAlive() || !ready(tag, EV_TSUND_CD, now)) {
            return;
        }
        // Only an owner below food level 10 counts as starving.
        if (owner.getFoodData().getFoodLevel() >= 10) {
            return;
        }
        // Any food in the owner's main inventory list ends the scan; armor and offhand slots are
        // not part of that list.
        for (ItemStack s : owner.getInventory().items) {
            if (!s.isEmpty() && s.has(DataComponents.FOOD)) {
                return;
            }
        }
        ItemStackHandler inv = maid.getMaidInv();
        boolean hasFood = false;
        for (int i = 0; i < inv.getSlots(); i++) {
            ItemStack s = inv.getStackInSlot(i);
            if (!s.isEmpty() && s.has(DataComponents.FOOD)) {
                hasFood = true;
                break;
            }
        }
        // Without food in the backpack nothing is thrown, and the cooldown and turn-away are not
        // started.
        if (!hasFood) {
            return;
        }
        for (int i = 0; i < inv.getSlots(); i++) {
            ItemStack s = inv.getStackInSlot(i);
            if (s.isEmpty() || !s.has(DataComponents.FOOD)) {
                continue;
            }
            // Half of each stack, rounded down: 7 gives 3 thrown and 4 kept; a single item gives 0
            // and the slot is skipped.
            int give = s.getCount() / 2;
            if (give <= 0) {
                continue;
            }
            ItemStack thrown = inv.extractItem(i, give, false);
            throwTo(maid, level, thrown, owner);
        }
        setCd(tag, EV_TSUND_CD, now, 12000L);
        // She turns away from the owner for 200 ticks, and fastTick enforces the facing.
        TlmpTags.putLong(tag, EV_TSUND_TURN, now + 200L);
        say(maid, level, "tsundere_tough");
    }

    // Drop a stack at the maid's position with a gentle push toward the target.
    private static void throwTo(EntityMaid maid, ServerLevel level, ItemStack stack, LivingEntity target) {
        if (stack.isEmpty()) {
            return;
        }
        ItemEntity item = new ItemEntity(level, maid.getX(), maid.getY() + 1.0D, maid.getZ(), stack);
        double dx = target.getX() - maid.getX();
        double dz = target.getZ() - maid.getZ();
        // The horizontal length is at least 0.5, so a target right above the maid does not make a
        // huge push; dx 3 and dz 4 give length 5 and velocity (0.24, 0.15, 0.32).
        double len = Math.max(0.5D, Math.sqrt(dx * dx + dz * dz));
        item.setDeltaMovement(dx / len * 0.4D, 0.15D, dz / len * 0.4D);
        level.addFreshEntity(item);
    }

    // ---- 2 loveatfirst: the nearest player within 3 blocks gets the lock (stored as a uuid string).
    private static void loveAtFirstSightScan(EntityMaid maid, ServerLevel level, CompoundTag tag, long now) {
        // A tame maid or one with a lock already set is skipped, so only the first approaching
        // player is locked.
        if (maid.isTame() || !TlmpTags.getString(tag, EV_LOVE_LOCK).isEmpty()) {
            return;
        }
        Player near = null;
        // Squared 3 blocks; the closest player within it takes the lock.
        double bestDist = 9.0D; // 3 blocks
        for (Player p : level.getEntitiesOfClass(Player.class, maid.getBoundingBox().inflate(3.0D),
                p -> !p.isSpectator() && p.isAlive())) {
            double d = maid.distanceToSqr(p);
            if (d <= bestDist) {
                bestDist = d;
                near = p;
            }
        }
        if (near == null) {
            return;
        }
        // The lock holds only the player's UUID as a string; onEntityInteract compares against it.
        TlmpTags.putUuidString(tag, EV_LOVE_LOCK, near.getUUID());
        // first-sight gift: one poppy (fed back to finish taming) + hearts
        ItemStack gift = new ItemStack(Items.POPPY);
        // A full inventory makes the poppy drop at the player instead.
        if (!near.getInventory().add(gift)) {
            near.drop(gift, false);
        }
        level.sendParticles(ParticleTypes.HEART, maid.getX(), maid.getY() + 1.5D, maid.getZ(),
                8, 0.3D, 0.35D, 0.3D, 0.02D);
        say(maid, level, "loveatfirst_firstsight");
    }

    // Tame the maid for the player directly: owner, tame flag, cleared targets and the tame event.
    private static void tameByLoveAtFirstSight(EntityMaid maid, ServerPlayer player) {
        maid.setOwnerUUID(player.getUUID());
        // Owner and tame flag are set together before the brain and targets are cleared.
        maid.setTame(true, true);
        maid.getNavigation().stop();
        maid.setTarget(null);
        // Attack target is erased in both the mob target and the brain memory so she stops hostile
        // behaviour at once.
        maid.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        maid.level().broadcastEntityEvent(maid, (byte) 7);
        if (maid.level() instanceof ServerLevel level) {
            // refreshBrain(ServerLevel) is looked up by name and invoked when present.
            for (java.lang.reflect.Method method : maid.getClass().getMethods()) {
                if (method.getName().equals("refreshBrain")
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == ServerLevel.class) {
                    try {
                        method.invoke(maid, level);
                        return;
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        return;
                    }
                }
            }
        }
    }

    // ---- 3 glutton: walk to a nearby lit campfire or smoker that has food on it ----
    private static void gluttonCraveScan(EntityMaid maid, ServerLevel level, CompoundTag tag, long now) {
        // No craving walk while asleep, sitting or already glaring at the owner.
        if (maid.isSleeping() || maid.hasPose(Pose.SITTING) || TlmpTags.getLong(tag, EV_GLARE_UNTIL) > now) {
            return;
        }
        // The cooking-fire search runs on every fifth once-a-second scan, at a per-maid phase,
        // so it happens about once every 100 ticks.
        if ((((now / 20L) + maid.getId()) % 5L) != 0L) {
            return;
        }
        BlockPos centre = maid.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-4, -2, -4), centre.offset(4, 2, 4))) {
            // 16 is 4 squared, keeping a sphere of radius 4 inside the 9 by 5 by 9 box; unloaded
            // chunks are skipped.
            if (maid.distanceToSqr(Vec3.atCenterOf(pos)) > 16.0D || !level.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            BlockEntity be = level.getBlockEntity(pos);
            boolean cooking = false;
            if (be instanceof net.minecraft.world.level.block.entity.CampfireBlockEntity cb) {
                // A campfire counts only when lit and holding food in one of its first slots.
                cooking = state.getValue(net.minecraft.world.level.block.CampfireBlock.LIT)
                        && !firstFood(cb).isEmpty();
            } else if (be instanceof net.minecraft.world.level.block.entity.SmokerBlockEntity sb) {
                // Slot 0 of a smoker holds its input, so an input item means it is cooking.
                cooking = !sb.getItem(0).isEmpty();
            }
            if (cooking) {
                // 2.25 is 1.5 squared; she walks only if farther than 1.5 blocks, and the first
                // cooking block found ends the search.
                if (maid.distanceToSqr(Vec3.atCenterOf(pos)) > 2.25D) {
                    maid.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 1.0D);
                }
                return;
            }
        }
    }

    private static ItemStack firstFood(net.minecraft.world.level.block.entity.CampfireBlockEntity campfire) {
        List<?> slots = campfire.getItems();
        // At most the first four slots are checked; non-stack entries are skipped.
        for (int i = 0; i < slots.size() && i < 4; i++) {
            if (slots.get(i) instanceof ItemStack stack && !stack.isEmpty()) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    // ---- 12 vegetarian: till grass next to water, then plant seeds from the backpack (~1/min) ----
    private static void vegetarianFarmScan(EntityMaid maid, ServerLevel level, CompoundTag tag, long now) {
        if (now < TlmpTags.getLong(tag, EV_VEG_FARM)) {
            return;
        }
        // The next run is set before scanning, so the one-minute interval holds whether or not
        // anything is tilled.
        TlmpTags.putLong(tag, EV_VEG_FARM, now + 1200L);
        BlockPos centre = maid.blockPosition();
        List<BlockPos> prepared = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-3, -1, -3), centre.offset(3, 1, 3))) {
            if (maid.distanceToSqr(Vec3.atCenterOf(pos)) > 9.0D || !level.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // Only grass with air above can be tilled.
            if (!state.is(Blocks.GRASS_BLOCK) || !level.getBlockState(pos.above()).isAir()) {
                continue;
            }
            boolean water = false;
            // Water must touch one of the four horizontal sides; diagonal or vertical water does
            // not count.
            for (Direction d : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                if (level.getBlockState(pos.relative(d)).is(Blocks.WATER)) {
                    water = true;
                    break;
                }
            }
            if (water) {
                // Tilling happens whether or not a seed is available, so farmland can be left
                // unplanted.
                level.setBlockAndUpdate(pos, Blocks.FARMLAND.defaultBlockState());
                prepared.add(pos.immutable());
            }
        }
        if (prepared.isEmpty()) {
            return;
        }
        ItemStackHandler inv = maid.getMaidInv();
        // Each tilled block takes the first seed slot; when seeds run out planting stops and the
        // rest stays bare.
        for (BlockPos soil : prepared) {
            int slot = findSeedSlot(inv);
            if (slot < 0) {
                break;
            }
            ItemStack seed = inv.getStackInSlot(slot);
            Block crop = cropFor(seed);
            if (crop == null) {
                continue;
            }
            // One item is removed per planted crop.
            inv.extractItem(slot, 1, false);
            level.setBlockAndUpdate(soil.above(), crop.defaultBlockState());
        }
    }

    private static int findSeedSlot(ItemStackHandler inv) {
        // First slot whose stack maps to a crop, or -1 when none does.
        for (int i = 0; i < inv.getSlots(); i++) {
            if (cropFor(inv.getStackInSlot(i)) != null) {
                return i;
            }
        }
        return -1;
    }

    private static net.minecraft.world.level.block.Block cropFor(ItemStack seed) {
        // Maps a planting item to its crop block; carrots and potatoes plant themselves, and
        // anything else maps to null.
        if (seed.is(Items.WHEAT_SEEDS)) {
            return Blocks.WHEAT;
        }
        if (seed.is(Items.BEETROOT_SEEDS)) {
            return Blocks.BEETROOTS;
        }
        if (seed.is(Items.CARROT)) {
            return Blocks.CARROTS;
        }
        if (seed.is(Items.POTATO)) {
            return Blocks.POTATOES;
        }
        return null;
    }

    // ---- Shared diet quarrel: the id stored under targetKey is a nearby maid with the otherFor
    // ---- personality. Without a valid target, and once the cooldown is over, a new one within
    // ---- 7 blocks is picked when the backpack holds disliked food. The maid walks to the target
    // ---- and, within 2 blocks, drops all disliked food at its feet, says the line and starts
    // ---- the cooldown.
    private static void throwToNearestScan(EntityMaid maid, ServerLevel level, CompoundTag tag, long now,
                                           int throwFor, int otherFor, String targetKey, String cdKey,
                                           boolean dislikesMeat, String sayId) {
        // Target id is kept as a string of the entity id; an empty string means no target.
        String stored = TlmpTags.getString(tag, targetKey);
        net.minecraft.world.entity.Entity rawTarget = stored.isEmpty()
                ? null : level.getEntity(parseInt(stored));
        // A stored target stays valid only while alive, a maid, and holding the other diet
        // personality.
        LivingEntity target = rawTarget instanceof LivingEntity t && t.isAlive()
                && MaidCompat.isMaid(t)
                && PersonalityLogic.hasPersonality(t, otherFor) ? t : null;
        if (target == null) {
            if (!stored.isEmpty()) {
                TlmpTags.putString(tag, targetKey, ""); // lost/dead/unloaded: prune the reference
            }
            // Picking a new target waits for the cooldown; the stale reference is still cleared
            // above.
            if (!ready(tag, cdKey, now)) {
                return;
            }
            // a new target is only picked while disliked food is in the backpack
            ItemStackHandler inv = maid.getMaidInv();
            boolean hasOffending = false;
            for (int i = 0; i < inv.getSlots(); i++) {
                if (isOffendingFood(level, inv.getStackInSlot(i), dislikesMeat)) {
                    hasOffending = true;
                    break;
                }
            }
            if (!hasOffending) {
                return;
            }
            List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class, maid.getBoundingBox().inflate(7.0D),
                    c -> c != maid && MaidCompat.isMaid(c) && c.isAlive() && PersonalityLogic.hasPersonality(c, otherFor));
            if (!nearby.isEmpty()) {
                // The first maid the query returns is taken, not the nearest.
                LivingEntity e = nearby.iterator().next();
                TlmpTags.putString(tag, targetKey, String.valueOf(e.getId()));
                maid.getNavigation().moveTo(e.getX(), e.getY(), e.getZ(), 1.05D);
            }
            return;
        }
        // Within 2 blocks (4 squared) she unloads; otherwise she walks on every 10 ticks.
        if (maid.distanceToSqr(target) <= 4.0D) {
            ItemStackHandler inv = maid.getMaidInv();
            int thrown = 0;
            // The slots are walked from last to first; each disliked stack is taken whole.
            for (int i = inv.getSlots() - 1; i >= 0; i--) {
                ItemStack s = inv.getStackInSlot(i);
                if (!isOffendingFood(level, s, dislikesMeat)) {
                    continue;
                }
                ItemStack out = inv.extractItem(i, s.getCount(), false);
                // The dropped items appear at the target's position, half a block up, without any
                // push.
                ItemEntity itemEnt = new ItemEntity(level, target.getX(), target.getY() + 0.5D,
                        target.getZ(), out);
                level.addFreshEntity(itemEnt);
                thrown++;
            }
            if (thrown > 0) {
                say(maid, level, sayId);
            }
            // Target and cooldown are reset even when nothing was dropped, so a new target waits
            // 600 ticks.
            TlmpTags.putString(tag, targetKey, "");
            setCd(tag, cdKey, now, 600L);
        } else if (now % 10L == maid.getId() % 10L) {
            maid.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.05D);
        }
    }

    // Disliked food: meat when dislikesMeat is set, non-meat food otherwise.
    private static boolean isOffendingFood(ServerLevel level, ItemStack stack, boolean dislikesMeat) {
        if (stack.isEmpty() || !stack.has(DataComponents.FOOD)) {
            return false;
        }
        boolean meat = PersonalityLogic.isMeatFood(level, stack);
        // Disliked when the meat flag equals the preference: with dislikesMeat true meat is
        // disliked, and with false non-meat food is.
        return dislikesMeat == meat;
    }

    // ---- 11 carnivore: cook raw meat in the backpack (~every 3 min) ----
    private static void carnivoreCookScan(EntityMaid maid, ServerLevel level, CompoundTag tag, long now) {
        if (now < TlmpTags.getLong(tag, EV_CARN_COOK)) {
            return;
        }
        // The next cook time is set first, so the three-minute spacing holds even when nothing is
        // raw.
        TlmpTags.putLong(tag, EV_CARN_COOK, now + 3600L);
        ItemStackHandler inv = maid.getMaidInv();
        boolean cooked = false;
        for (int i = 0; i < inv.getSlots(); i++) {
            ItemStack s = inv.getStackInSlot(i);
            ItemStack swapped = cookedVariant(level, s);
            if (swapped.isEmpty()) {
                continue;
            }
            // The cooked stack keeps the raw stack's count, so 5 raw beef become 5 cooked beef.
            swapped.setCount(s.getCount());
            // Type 10 is a compound tag; only a compound display entry is copied to the cooked
            // stack.
            if (s.has(DataComponents.CUSTOM_DATA)
                    && TouhouLittleMaidPersonality.tagOf(s).contains("display", 10)) {
                // keep the source stack's display data across the swap
                TouhouLittleMaidPersonality.editTag(swapped,
                        t -> t.put("display", TouhouLittleMaidPersonality.tagOf(s).getCompound("display").copy()));
            }
            // The slot is replaced directly rather than extracted and inserted.
            inv.setStackInSlot(i, swapped);
            cooked = true;
        }
        if (cooked) {
            say(maid, level, "carnivore_cook");
        }
    }

    private static ItemStack cookedVariant(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // vanilla foods first
        net.minecraft.world.item.Item cooked = null;
        if (stack.is(Items.BEEF)) cooked = Items.COOKED_BEEF;
        else if (stack.is(Items.PORKCHOP)) cooked = Items.COOKED_PORKCHOP;
        else if (stack.is(Items.CHICKEN)) cooked = Items.COOKED_CHICKEN;
        else if (stack.is(Items.MUTTON)) cooked = Items.COOKED_MUTTON;
        else if (stack.is(Items.RABBIT)) cooked = Items.COOKED_RABBIT;
        else if (stack.is(Items.COD)) cooked = Items.COOKED_COD;
        else if (stack.is(Items.SALMON)) cooked = Items.COOKED_SALMON;
        if (cooked == null) {
            // modded raw_*/cooked_* pairs
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Items outside the vanilla list are only cooked when their path starts with raw_.
            if (id == null || !id.getPath().startsWith("raw_")) {
                return ItemStack.EMPTY;
            }
            // The four characters of raw_ are cut off and cooked_ is put in front in the same
            // namespace, so a path raw_x maps to cooked_x.
            String cookedPath = "cooked_" + id.getPath().substring(4);
            net.minecraft.world.item.Item guess = BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath(id.getNamespace(), cookedPath));
            // The item registry answers an unknown id with air, which means no cooked pair exists;
            // the raw item must also look like meat.
            if (guess == Items.AIR || !isMeatLike(stack)) {
                return ItemStack.EMPTY;
            }
            cooked = guess;
        }
        return new ItemStack(cooked);
    }

    private static boolean isMeatLike(ItemStack stack) {
        PersonalityLogic.safeFoodProperties(stack);
        // Meat is the vanilla meat item tag, or any item whose path contains meat.
        if (stack.is(ItemTags.MEAT)) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && id.getPath().contains("meat");
    }

    // ---- 16 picky: spit out the backpack's "unfit" food (3 min cooldown after a drop) ----
    private static void pickyDropScan(EntityMaid maid, ServerLevel level, CompoundTag tag, long now) {
        // While the cooldown runs, unfit food stays in the backpack.
        if (!ready(tag, EV_PICKY_DROP_CD, now)) {
            return;
        }
        ItemStackHandler inv = maid.getMaidInv();
        boolean dropped = false;
        // Every unfit stack, from the last slot to the first, is taken whole and dropped at her
        // feet.
        for (int i = inv.getSlots() - 1; i >= 0; i--) {
            ItemStack s = inv.getStackInSlot(i);
            if (!isUnfitFood(s)) {
                continue;
            }
            ItemStack out = inv.extractItem(i, s.getCount(), false);
            maid.spawnAtLocation(out);
            dropped = true;
        }
        if (dropped) {
            // The cooldown is only set after a drop, so a backpack without unfit food is checked
            // again each second.
            setCd(tag, EV_PICKY_DROP_CD, now, 3600L);
            say(maid, level, "picky_drop");
        }
    }

    // Unfit = food that is either filling-poor (nutrition < 4) or has any possible effect that
    // is not beneficial. Food with only beneficial effects is fit when nutrition >= 4.
    private static boolean isUnfitFood(ItemStack stack) {
        if (stack.isEmpty() || !stack.has(DataComponents.FOOD)) {
            return false;
        }
        FoodProperties food = PersonalityLogic.safeFoodProperties(stack);
        if (food == null) {
            return false;
        }
        // Nutrition under 4 alone makes food unfit; with 3 nutrition the effects are not checked.
        if (food.nutrition() < 4) {
            return true;
        }
        for (FoodProperties.PossibleEffect effect : food.effects()) {
            // A single effect that is not beneficial is enough, whatever its chance of applying.
            if (!effect.effect().getEffect().value().isBeneficial()) {
                return true;
            }
        }
        return false;
    }

    // ---- 19 coward: proactively equip a backpack shield into offhand ----
    private static void cowardShieldScan(EntityMaid maid, ServerLevel level, CompoundTag tag, long now) {
        // A shield already in the offhand ends the scan.
        if (maid.getItemBySlot(EquipmentSlot.OFFHAND).is(Items.SHIELD)) {
            return;
        }
        ItemStackHandler inv = maid.getMaidInv();
        for (int i = 0; i < inv.getSlots(); i++) {
            ItemStack s = inv.getStackInSlot(i);
            if (s.is(Items.SHIELD)) {
                ItemStack got = inv.extractItem(i, 1, false);
                if (!got.isEmpty()) {
                    ItemStack prev = maid.getItemBySlot(EquipmentSlot.OFFHAND);
                    maid.setItemSlot(EquipmentSlot.OFFHAND, got);
                    // The old offhand item goes to the slot the shield came from when it is empty,
                    // else into the backpack or to the ground.
                    returnToBackpack(maid, prev, i);
                    break;
                }
            }
        }
    }

    // ---- 7 battlefanatic: equip a weapon from the backpack while any non-maid creature is near ----
    private static void battleFanaticScan(EntityMaid maid, ServerLevel level, ServerPlayer owner) {
        // Already armed or asleep means no swap.
        if (isWeapon(maid.getMainHandItem()) || maid.isSleeping()) {
            return;
        }
        boolean hostileNear = false;
        // Any living creature within 16 blocks that is not the maid, the owner or another maid
        // counts, including passive animals and other players.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                maid.getBoundingBox().inflate(16.0D),
                c -> c != maid && c.isAlive() && c != owner && !MaidCompat.isMaid(c))) {
            hostileNear = true;
            break;
        }
        if (!hostileNear) {
            return;
        }
        ItemStackHandler inv = maid.getMaidInv();
        for (int i = 0; i < inv.getSlots(); i++) {
            ItemStack s = inv.getStackInSlot(i);
            if (isWeapon(s)) {
                ItemStack weapon = inv.extractItem(i, 1, false);
                if (!weapon.isEmpty()) {
                    ItemStack prev = maid.getItemInHand(InteractionHand.MAIN_HAND);
                    maid.setItemInHand(InteractionHand.MAIN_HAND, weapon);
                    // The displaced main-hand item returns to the weapon's old slot when that slot
                    // is empty.
                    returnToBackpack(maid, prev, i);
                    break;
                }
            }
        }
    }

    // ---- 21 caring: two nearby animals of the same type -> hearts, babies grow, adults heal ----
    private static void caringFeedScan(EntityMaid maid, ServerLevel level, CompoundTag tag, long now) {
        if (!ready(tag, EV_CARE_CD, now)) {
            return;
        }
        // Animals within 8 blocks are grouped by entity type to find two of a kind.
        Map<net.minecraft.world.entity.EntityType<?>, List<Animal>> groups = new HashMap<>();
        for (Animal a : level.getEntitiesOfClass(Animal.class, maid.getBoundingBox().inflate(8.0D),
                a -> a.isAlive() && !a.isSleeping())) {
            groups.computeIfAbsent(a.getType(), k -> new ArrayList<>()).add(a);
        }
        List<Animal> pair = null;
        // HashMap order is unspecified, so with several qualifying types which pair is tended is
        // not fixed.
        for (List<Animal> g : groups.values()) {
            if (g.size() >= 2) {
                pair = g.subList(0, 2);
                break;
            }
        }
        if (pair == null) {
            return;
        }
        // The five-minute cooldown starts only when a pair was found.
        setCd(tag, EV_CARE_CD, now, 6000L);
        for (Animal a : pair) {
            level.sendParticles(ParticleTypes.HEART, a.getX(), a.getY() + 0.6D, a.getZ(), 4, 0.2D, 0.25D, 0.2D, 0.01D);
            if (a.isBaby()) {
                // Baby age is negative and counts up to zero; scaling by 0.75 brings it closer, so
                // -24000 becomes -18000.
                a.setAge((int) (a.getAge() * 0.75F));
            } else {
                // Adults regain 2 health, one heart.
                a.heal(2.0F);
            }
        }
        say(maid, level, "caring_feed");
    }

    // ---- 22 cruel: pick the nearest baby animal to chase (goal is executed in fastTick) ----
    private static void cruelTargetScan(EntityMaid maid, ServerLevel level, CompoundTag tag, long now) {
        // A current target, sleep or sitting blocks picking a new baby; fastTick clears the target
        // when it becomes invalid.
        if (TlmpTags.getInt(tag, EV_CRUEL_TARGET) != 0 || maid.isSleeping() || maid.hasPose(Pose.SITTING)) {
            return;
        }
        Animal best = null;
        // Squared 16 blocks; the nearest baby animal is chosen.
        double bestDist = 16.0D * 16.0D;
        for (Animal a : level.getEntitiesOfClass(Animal.class, maid.getBoundingBox().inflate(16.0D),
                a -> a.isAlive() && a.isBaby())) {
            double d = maid.distanceToSqr(a);
            if (d < bestDist) {
                bestDist = d;
                best = a;
            }
        }
        if (best != null) {
            TlmpTags.putInt(tag, EV_CRUEL_TARGET, best.getId());
        }
    }

    // ---- 22 cruel: eat one food item from the backpack in front of a nearby animal ----
    private static void cruelPrankScan(EntityMaid maid, ServerLevel level, CompoundTag tag, long now) {
        if (!ready(tag, EV_CRUEL_PRANK_CD, now) || maid.isSleeping()) {
            return;
        }
        // Any live animal within 3 blocks is enough for the prank.
        boolean hasAnimal = !level.getEntitiesOfClass(Animal.class, maid.getBoundingBox().inflate(3.0D),
                a -> a.isAlive()).isEmpty();
        if (!hasAnimal) {
            return;
        }
        ItemStackHandler inv = maid.getMaidInv();
        // The last food slot is eaten from, one item at a time.
        for (int i = inv.getSlots() - 1; i >= 0; i--) {
            ItemStack s = inv.getStackInSlot(i);
            if (!s.isEmpty() && s.has(DataComponents.FOOD)) {
                // eat one, then keep any leftover (bowls etc.) in the backpack or drop it
                ItemStack eaten = inv.extractItem(i, 1, false);
                // finishUsingItem applies the food to the maid and returns what remains, such as a
                // bowl.
                ItemStack leftover = eaten.finishUsingItem(level, maid);
                if (!leftover.isEmpty()) {
                    // The leftover goes back into the same slot; what that slot rejects is
                    // dropped.
                    ItemStack rest = inv.insertItem(i, leftover, false);
                    if (!rest.isEmpty()) {
                        maid.spawnAtLocation(rest);
                    }
                }
                setCd(tag, EV_CRUEL_PRANK_CD, now, 3600L);
                say(maid, level, "cruel_prank");
                return;
            }
        }
    }

    // ---- 5 lazy: detect self-sleep end, sleep after 5min idle ----
    private static void lazySleepScan(EntityMaid maid, ServerLevel level, CompoundTag tag, long now) {
        // While the maid is in a sleep this scan started, nothing else runs; once it ends, the
        // idle count restarts at now.
        if (TlmpTags.getInt(tag, EV_LAZY_SLEEPING) == 1) {
            if (!maid.isSleeping()) {
                TlmpTags.putInt(tag, EV_LAZY_SLEEPING, 0);
                TlmpTags.putLong(tag, EV_LAZY_SINCE, now);
            } else {
                return; // still self-sleeping
            }
        }
        if (!maid.isSleeping() && PersonalityLogic.isIdleMode(maid)) {
            long idleSince = TlmpTags.getLong(tag, EV_LAZY_SINCE);
            // A zero idle-since value is taken as unset and starts counting now.
            if (idleSince == 0L) {
                TlmpTags.putLong(tag, EV_LAZY_SINCE, now);
            } else if (now - idleSince >= 6000L) {
                maid.startSleeping(maid.blockPosition());
                TlmpTags.putInt(tag, EV_LAZY_SLEEPING, 1);
            }
        } else {
            // Leaving idle mode or sleeping for another reason resets the count.
            TlmpTags.putLong(tag, EV_LAZY_SINCE, 0L);
        }
    }

    // ---- 4 mischief: a non-damaging prank cue — a random hostile mob sound ----
    private static void playPrankSound(EntityMaid maid, ServerLevel level) {
        // Each of the three sounds has a one-in-three chance; the pitch falls between 0.9 and 1.1.
        net.minecraft.sounds.SoundEvent sound = switch (level.getRandom().nextInt(3)) {
            case 0 -> net.minecraft.sounds.SoundEvents.CREEPER_PRIMED;
            case 1 -> net.minecraft.sounds.SoundEvents.ZOMBIE_AMBIENT;
            default -> net.minecraft.sounds.SoundEvents.SPIDER_AMBIENT;
        };
        level.playSound(null, maid.getX(), maid.getY(), maid.getZ(), sound,
                net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 0.9F + level.getRandom().nextFloat() * 0.2F);
    }

    // ---- 17 greedy: move valuables from owner's inventory into the maid's backpack ----
    private static boolean greedyTakeScan(EntityMaid maid, ServerLevel level, ServerPlayer owner) {
        boolean took = false;
        // Only the owner's main inventory list is searched; armor and offhand are not touched.
        var items = owner.getInventory().items;
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            if (s.isEmpty()) {
                continue;
            }
            if (!(s.is(Items.DIAMOND) || s.is(Items.EMERALD) || s.is(Items.GOLD_INGOT))) {
                continue;
            }
            // The whole stack is moved and the slot emptied before insertion.
            ItemStack taken = s.split(s.getCount());
            items.set(i, ItemStack.EMPTY);
            ItemStack rest = insertBackpack(maid, taken);
            if (!rest.isEmpty()) {
                // What the backpack rejects goes back into the owner's inventory through add.
                owner.getInventory().add(rest);
            }
            took = true;
        }
        return took;
    }

    // ---- 10 lonely: after 10 minutes away from the owner, place an armor stand wearing the
    // ---- owner's head in front of the maid ----
    private static void lonelyStandScan(EntityMaid maid, ServerLevel level, IPersonalityData data,
                                        CompoundTag tag, ServerPlayer owner, long now) {
        // An owner within 7 blocks, offline or dead, resets the timer to zero.
        if (owner == null || !owner.isAlive() || maid.distanceToSqr(owner) <= 49.0D) {
            TlmpTags.putLong(tag, EV_LONELY_SINCE, 0L);
            return;
        }
        long since = TlmpTags.getLong(tag, EV_LONELY_SINCE);
        if (since == 0L) {
            // The first scan apart only records the start time.
            TlmpTags.putLong(tag, EV_LONELY_SINCE, now);
            return;
        }
        // 12000 ticks is ten minutes apart before a stand is placed.
        if (now - since < 12000L) {
            return;
        }
        // A remembered stand that still lives prevents another; a gone one is forgotten.
        UUID standId = TlmpTags.getUuid(tag, EV_LONELY_STAND);
        boolean already = false;
        if (standId != null) {
            net.minecraft.world.entity.Entity prev = level.getEntity(standId);
            already = prev instanceof ArmorStand a && a.isAlive();
            if (!already) {
                TlmpTags.remove(tag, EV_LONELY_STAND);
            }
        }
        if (!already) {
            // any live armor stand close by counts as already placed
            already = !level.getEntitiesOfClass(ArmorStand.class, maid.getBoundingBox().inflate(3.0D),
                    Entity::isAlive).isEmpty();
        }
        if (already) {
            return;
        }
        ArmorStand stand = net.minecraft.world.entity.EntityType.ARMOR_STAND.create(level);
        if (stand == null) {
            return;
        }
        Vec3 look = maid.getLookAngle();
        // The stand goes 0.9 blocks along the look direction; a NaN look falls back to 0.8 blocks
        // along x.
        double ox = Double.isNaN(look.x) ? 0.8D : look.x * 0.9D;
        double oz = Double.isNaN(look.z) ? 0.0D : look.z * 0.9D;
        stand.setPos(maid.getX() + ox, maid.getY(), maid.getZ() + oz);
        stand.setNoGravity(true);
        // owner's name head as helmet
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        // The head stores the owner's name under SkullOwner in its custom data.
        TouhouLittleMaidPersonality.editTag(head, t -> t.putString("SkullOwner", owner.getName().getString()));
        stand.setItemSlot(EquipmentSlot.HEAD, head);
        level.addFreshEntity(stand);
        TlmpTags.putUuid(tag, EV_LONELY_STAND, stand.getUUID());
        say(maid, level, "lonely_stand");
    }

    // ---- 27 solitary: walk to a hide spot (darkest, >= 6 blocks from the player and farther than now) ----
    private static boolean solitaryScan(EntityMaid maid, ServerLevel level, CompoundTag tag, long now) {
        // A hide needs an awake, standing, idle maid with no hide walk in progress.
        if (maid.isSleeping() || maid.hasPose(Pose.SITTING)
                || !PersonalityLogic.isIdleMode(maid)
                || TlmpTags.getLong(tag, EV_SOL_DEAD) > 0L) {
            return false;
        }
        // Only a player within 3 blocks triggers a hide; the first one the query returns is used.
        Player player = level.getEntitiesOfClass(Player.class, maid.getBoundingBox().inflate(3.0D),
                p -> !p.isSpectator() && p.isAlive()).stream().findFirst().orElse(null);
        if (player == null) {
            return false;
        }
        BlockPos base = maid.blockPosition();
        BlockPos best = null;
        int bestLight = Integer.MAX_VALUE;
        double bestPlayerDist = -1.0D;
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-10, -2, -10), base.offset(10, 2, 10))) {
            // Candidates lie within 10.5 blocks of the maid inside the 21 by 5 by 21 box; unloaded
            // chunks are skipped.
            if (!level.hasChunkAt(pos) || !pos.closerToCenterThan(maid.position(), 10.5D)) {
                continue;
            }
            if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()) {
                continue;
            }
            if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
                continue;
            }
            double playerDist = pos.distSqr(player.blockPosition());
            // 36 is 6 squared; spots closer than 6 blocks to the player are rejected.
            if (playerDist < 36.0D) {
                continue;
            }
            // A spot must be farther from the player than the maid is now.
            if (playerDist <= maid.distanceToSqr(player)) {
                continue;
            }
            int light = level.getMaxLocalRawBrightness(pos);
            // Darkest spot wins; between equal light, the one farther from the player. Light 3 at
            // squared distance 50 beats light 3 at 40, and light 2 beats both.
            if (light < bestLight || (light == bestLight && playerDist > bestPlayerDist)) {
                bestLight = light;
                bestPlayerDist = playerDist;
                best = pos.immutable();
            }
        }
        if (best == null) {
            return false;
        }
        TlmpTags.putLong(tag, EV_SOL_GOAL, best.asLong());
        // The walk must end within 600 ticks, after which fastTick drops it.
        TlmpTags.putLong(tag, EV_SOL_DEAD, now + 600L);
        maid.getNavigation().moveTo(best.getX() + 0.5D, best.getY(), best.getZ() + 0.5D, 1.1D);
        say(maid, level, "solitary_hide");
        return true;
    }

    // ---- 20 vigilant: most numerous hostile kind + count within 32 ----
    private static void vigilantReport(EntityMaid maid, ServerLevel level, CompoundTag tag) {
        Map<net.minecraft.world.entity.EntityType<?>, Integer> counts = new HashMap<>();
        for (Monster m : level.getEntitiesOfClass(Monster.class, maid.getBoundingBox().inflate(32.0D),
                m -> m.isAlive() && m.getId() != maid.getId())) {
            counts.merge(m.getType(), 1, Integer::sum);
        }
        if (counts.isEmpty()) {
            // no monsters: all-clear line
            String safe = MaidEventLibrary.line("vigilant_report", 1);
            if (safe != null) {
                sayRaw(maid, Component.translatable(safe));
            }
            return;
        }
        // pick the most numerous kind (report its count + translated mob name)
        net.minecraft.world.entity.EntityType<?> mostNumerousKind = null;
        int mostNumerousCount = -1;
        // The strictly largest count wins, so on a tie the kind met first in HashMap order is
        // kept.
        for (Map.Entry<net.minecraft.world.entity.EntityType<?>, Integer> e : counts.entrySet()) {
            if (e.getValue() > mostNumerousCount) {
                mostNumerousCount = e.getValue();
                mostNumerousKind = e.getKey();
            }
        }
        String reportKey = MaidEventLibrary.line("vigilant_report", 0);
        if (reportKey != null && mostNumerousKind != null) {
            // Index 0 is the report key, filled with the count and the translated mob name as
            // arguments.
            sayRaw(maid, Component.translatable(reportKey, mostNumerousCount, mostNumerousKind.getDescription()));
        }
    }

    // Sequential placeholder substitution: only the two known placeholders ({数量} -> count,
    // {怪物名} -> mob name); any other token is left literal.
    private static Component withPlaceholders(String line, int count, Component mobName) {
        MutableComponent out = Component.empty();
        int i = 0;
        while (i < line.length()) {
            int open = line.indexOf('{', i);
            if (open < 0) {
                out.append(Component.literal(line.substring(i)));
                break;
            }
            out.append(Component.literal(line.substring(i, open)));
            int close = line.indexOf('}', open);
            if (close < 0) {
                out.append(Component.literal(line.substring(open)));
                break;
            }
            String key = line.substring(open + 1, close);
            if ("数量".equals(key)) {
                out.append(Component.literal(String.valueOf(count)));
            } else if ("怪物名".equals(key)) {
                out.append(mobName);
            } else {
                out.append(Component.literal(line.substring(open, close + 1)));
            }
            i = close + 1;
        }
        return out;
    }

    // ---- 29 noble: any light-emitting block within 8 blocks horizontally, 4 vertically ----
    private static boolean hasGlowingBlockNear(EntityMaid maid, ServerLevel level) {
        BlockPos base = maid.blockPosition();
        // Box of 17 by 9 by 17 positions; the first block with light emission above zero ends the
        // scan.
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-8, -4, -8), base.offset(8, 4, 8))) {
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            if (level.getBlockState(pos).getLightEmission() > 0) {
                return true;
            }
        }
        return false;
    }

    // ---- 24 bigot: push away non-player non-maid creatures within 7 blocks and drop their aggro ----
    private static void bigotRepelScan(EntityMaid maid, ServerLevel level, CompoundTag tag, long now) {
        List<LivingEntity> foreign = level.getEntitiesOfClass(LivingEntity.class,
                maid.getBoundingBox().inflate(7.0D),
                e -> e != maid && e.isAlive() && !(e instanceof Player) && !MaidCompat.isMaid(e));
        if (foreign.isEmpty()) {
            return;
        }
        for (LivingEntity e : foreign) {
            // A mob targeting the maid loses that target.
            if (e instanceof Mob mob && mob.getTarget() == maid) {
                mob.setTarget(null);
            }
            double dx = e.getX() - maid.getX();
            double dz = e.getZ() - maid.getZ();
            // Length of at least 0.3 keeps the push finite for an entity on the maid's position;
            // each scan adds 0.12 of velocity away from her.
            double len = Math.max(0.3D, Math.sqrt(dx * dx + dz * dz));
            e.setDeltaMovement(e.getDeltaMovement().add(dx / len * 0.12D, 0.0D, dz / len * 0.12D));
        }
        // The line has a two-minute cooldown; the push happens every scan.
        if (ready(tag, EV_BIGOT_CD, now)) {
            setCd(tag, EV_BIGOT_CD, now, 2400L);
            say(maid, level, "bigot_repel");
        }
    }

    // ---- 23 focused: merge items into earlier nearby chests that already hold the same item ----
    private static boolean focusedTidy(EntityMaid maid, ServerLevel level) {
        List<ChestBlockEntity> chests = new ArrayList<>();
        BlockPos base = maid.blockPosition();
        // Chests in an 11 by 5 by 11 box are collected in scan order, which sets earlier and
        // later.
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-5, -2, -5), base.offset(5, 2, 5))) {
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            if (level.getBlockEntity(pos) instanceof ChestBlockEntity c) {
                chests.add(c);
            }
        }
        // With fewer than two chests nothing can be merged.
        if (chests.size() < 2) {
            return false;
        }
        // each stack of a later chest moves into an earlier chest already holding that item;
        // overflow goes into the other chests, and what is still left returns to the source
        int moved = 0;
        // Each pair takes from the later chest b into the earlier chest a.
        for (int a = 0; a < chests.size(); a++) {
            for (int b = a + 1; b < chests.size(); b++) {
                ChestBlockEntity from = chests.get(b);
                ChestBlockEntity to = chests.get(a);
                for (int i = 0; i < from.getContainerSize(); i++) {
                    ItemStack s = from.getItem(i);
                    // Only stacks whose item already sits in the earlier chest are moved.
                    if (s.isEmpty() || !containsSameItem(to, s) || !containsSameItem(from, s)) {
                        continue;
                    }
                    ItemStack take = from.removeItem(i, s.getCount());
                    ItemStack left = addToContainer(to, take);
                    if (!left.isEmpty()) {
                        // destination full: spread the remainder over the other chests
                        for (int k = 0; k < chests.size() && !left.isEmpty(); k++) {
                            if (k == a) {
                                continue;
                            }
                            left = addToContainer(chests.get(k), left);
                        }
                    }
                    if (!left.isEmpty()) {
                        // What still fits nowhere goes back into the source.
                        addToContainer(from, left);
                    }
                    from.setChanged();
                    to.setChanged();
                    // The count rises for every stack handled, even when all of it ended up back
                    // in the source.
                    moved++;
                }
            }
        }
        return moved > 0;
    }

    private static boolean containsSameItem(ChestBlockEntity chest, ItemStack stack) {
        for (int i = 0; i < chest.getContainerSize(); i++) {
            ItemStack s = chest.getItem(i);
            // isSameItem compares only the item type, not components; merging itself demands equal
            // components.
            if (!s.isEmpty() && ItemStack.isSameItem(s, stack)) {
                return true;
            }
        }
        return false;
    }

    private static ItemStack addToContainer(ChestBlockEntity chest, ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        for (int i = 0; i < chest.getContainerSize() && !stack.isEmpty(); i++) {
            ItemStack s = chest.getItem(i);
            // First pass tops up stacks with the same item and components.
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                int space = s.getMaxStackSize() - s.getCount();
                if (space > 0) {
                    int put = Math.min(space, stack.getCount());
                    s.grow(put);
                    stack.shrink(put);
                    chest.setItem(i, s);
                }
            }
        }
        for (int i = 0; i < chest.getContainerSize() && !stack.isEmpty(); i++) {
            if (chest.getItem(i).isEmpty()) {
                // Second pass fills empty slots, at most one full stack per slot.
                chest.setItem(i, stack.split(Math.min(stack.getMaxStackSize(), stack.getCount())));
            }
        }
        chest.setChanged();
        // The stack has been shrunk in place; what is returned is the part that did not fit.
        return stack;
    }

    // ---- 8 masochist: while idle, walk toward the nearest sweet berry bush ----
    private static void masochistBushScan(EntityMaid maid, ServerLevel level, CompoundTag tag, long now) {
        if (maid.isSleeping() || maid.hasPose(Pose.SITTING) || !PersonalityLogic.isIdleMode(maid)) {
            return;
        }
        if (!ready(tag, EV_MASO_BUSH, now)) {
            return;
        }
        // The bush search runs at most every 100 ticks.
        setCd(tag, EV_MASO_BUSH, now, 100L);
        BlockPos feet = maid.blockPosition();
        // Standing inside a bush already ends the scan.
        if (level.getBlockState(feet).getBlock() instanceof net.minecraft.world.level.block.SweetBerryBushBlock) {
            return;
        }
        BlockPos centre = maid.blockPosition();
        BlockPos best = null;
        // Squared 12 blocks; the nearest bush in the 25 by 5 by 25 box wins.
        double bestDist = 144.0D;
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-12, -2, -12), centre.offset(12, 2, 12))) {
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            if (level.getBlockState(pos).getBlock() instanceof net.minecraft.world.level.block.SweetBerryBushBlock) {
                double d = maid.distanceToSqr(Vec3.atCenterOf(pos));
                if (d < bestDist) {
                    bestDist = d;
                    best = pos.immutable();
                }
            }
        }
        if (best != null) {
            maid.getNavigation().moveTo(best.getX() + 0.5D, best.getY(), best.getZ() + 0.5D, 1.0D);
        }
    }

    // ---- 14 dark: night + no lamp -> hold one from backpack in offhand; daytime -> stash it back ----
    private static void darkTorchScan(EntityMaid maid, ServerLevel level, CompoundTag tag, long now) {
        // Dimensions with sky light use day and night; others use a local brightness of 7 or less
        // at the maid's feet.
        boolean night = level.dimensionType().hasSkyLight() ? !level.isDay()
                : level.getMaxLocalRawBrightness(maid.blockPosition()) <= 7;
        ItemStack off = maid.getItemBySlot(EquipmentSlot.OFFHAND);
        if (night) {
            // Already holding a light source, or any other offhand item, leaves the offhand as it
            // is.
            if (isLightSource(off)) {
                return;
            }
            if (!off.isEmpty()) {
                return; // leave other offhand items alone
            }
            ItemStackHandler inv = maid.getMaidInv();
            for (int i = 0; i < inv.getSlots(); i++) {
                if (isLightSource(inv.getStackInSlot(i))) {
                    ItemStack lamp = inv.extractItem(i, 1, false);
                    if (!lamp.isEmpty()) {
                        maid.setItemSlot(EquipmentSlot.OFFHAND, lamp);
                        // The flag marks that this scan put the light in the offhand.
                        TlmpTags.putInt(tag, EV_DARK_HOLD, 1);
                        break;
                    }
                }
            }
        } else if (TlmpTags.getInt(tag, EV_DARK_HOLD) == 1) {
            TlmpTags.putInt(tag, EV_DARK_HOLD, 0);
            if (isLightSource(off)) {
                maid.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                // The light goes back into the backpack, and any rest is dropped.
                ItemStack rest = insertBackpack(maid, off);
                if (!rest.isEmpty()) {
                    maid.spawnAtLocation(rest);
                }
            }
        }
    }

    private static boolean isLightSource(ItemStack stack) {
        return stack.is(Items.TORCH) || stack.is(Items.LANTERN) || stack.is(Items.SOUL_TORCH)
                || stack.is(Items.SOUL_LANTERN);
    }

    // ---- 30 calm: one critique line within a minute of a recorded owner death ----
    private static void calmCritiqueScan(EntityMaid maid, ServerLevel level, CompoundTag tag, long now) {
        long death = TlmpTags.getLong(tag, EV_CALM_DEATH);
        // Runs only within 1200 ticks of the recorded death, and only once for that death time.
        if (death == 0L || now - death > 1200L || TlmpTags.getLong(tag, EV_CALM_DONE) == death) {
            return;
        }
        // A separate ten-minute cooldown also limits the line across deaths in quick succession.
        if (!ready(tag, "ev_calm_cd", now)) {
            return;
        }
        TlmpTags.putLong(tag, EV_CALM_DONE, death);
        setCd(tag, "ev_calm_cd", now, 12000L);
        say(maid, level, "calm_critique");
    }

    // =========================================================================
    // helpers
    // =========================================================================
    private static boolean has(IPersonalityData data, int id) {
        // A maid holds a personality when either of her two rolls equals its id.
        return data.getFirstRoll() == id || data.getSecondRoll() == id;
    }

    private static ServerPlayer ownerOf(EntityMaid maid, ServerLevel level) {
        UUID owner = PersonalityLogic.ownerUuid(maid);
        // Looks the owner up among online players only, so an offline owner reads as null.
        return owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
    }

    private static boolean ready(CompoundTag tag, String key, long now) {
        // Ready once the game time reaches the stored time.
        return now >= TlmpTags.getLong(tag, key);
    }

    private static void setCd(CompoundTag tag, String key, long now, long interval) {
        // Stores now plus interval; setCd(tag, key, 1000, 600) makes the key ready at 1600.
        TlmpTags.putLong(tag, key, now + interval);
    }

    private static boolean isWeapon(ItemStack stack) {
        // Swords, axes and the trident count as weapons.
        return !stack.isEmpty()
                && (stack.getItem() instanceof SwordItem || stack.getItem() instanceof AxeItem
                || stack.is(Items.TRIDENT));
    }

    // Show a random translatable line for the event in the maid's chat bubble.
    private static void say(EntityMaid maid, ServerLevel level, String eventId) {
        // A null key means the event has no line, and then nothing is shown.
        String key = MaidEventLibrary.randomLine(eventId, level.getRandom());
        if (key == null) {
            return;
        }
        sayRaw(maid, Component.translatable(key));
    }

    // Emit an already-built Component (used when a line needs runtime argument substitution).
    private static void sayRaw(EntityMaid maid, Component line) {
        // The line appears as a text chat bubble above the maid.
        maid.getChatBubbleManager().addChatBubble(TextChatBubbleData.type2(line));
    }

    // The maid's backpack, or null when it cannot be obtained.
    private static ItemStackHandler backpack(EntityMaid maid) {
        // A failing backpack lookup gives null, and callers treat that as no backpack.
        try {
            return maid.getMaidInv();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // Return a displaced hand-slot item to the backpack slot it came from when that slot is still
    // empty; otherwise insert it normally and drop only the leftover.
    private static void returnToBackpack(EntityMaid maid, ItemStack stack, int preferredSlot) {
        if (stack.isEmpty()) {
            return;
        }
        ItemStackHandler inv = maid.getMaidInv();
        // The original slot is reused only if it is in range and empty; otherwise the item is
        // inserted normally.
        if (preferredSlot >= 0 && preferredSlot < inv.getSlots() && inv.getStackInSlot(preferredSlot).isEmpty()) {
            inv.setStackInSlot(preferredSlot, stack);
            return;
        }
        ItemStack rest = insertBackpack(maid, stack);
        if (!rest.isEmpty()) {
            maid.spawnAtLocation(rest);
        }
    }

    // Insert into the backpack, topping up matching stacks first; returns what did not fit.
    private static ItemStack insertBackpack(EntityMaid maid, ItemStack stack) {
        ItemStackHandler inv = backpack(maid);
        if (inv == null || stack.isEmpty()) {
            return stack;
        }
        // The caller's stack is copied, so it is not changed; the result is the part that did not
        // fit.
        ItemStack rest = stack.copy();
        for (int i = 0; i < inv.getSlots() && !rest.isEmpty(); i++) {
            ItemStack existing = inv.getStackInSlot(i);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, rest)
                    && inv.isItemValid(i, rest)) {
                // A slot's room is the smaller of its slot limit and the item's stack size; 50 in
                // a 64 slot takes 14 more.
                int limit = Math.min(inv.getSlotLimit(i), existing.getMaxStackSize());
                int move = Math.min(limit - existing.getCount(), rest.getCount());
                if (move > 0) {
                    existing.grow(move);
                    inv.setStackInSlot(i, existing);
                    rest.shrink(move);
                }
            }
        }
        // Second pass puts the rest into empty valid slots.
        for (int i = 0; i < inv.getSlots() && !rest.isEmpty(); i++) {
            if (inv.getStackInSlot(i).isEmpty() && inv.isItemValid(i, rest)) {
                int move = Math.min(Math.min(inv.getSlotLimit(i), rest.getMaxStackSize()), rest.getCount());
                inv.setStackInSlot(i, rest.split(move));
            }
        }
        return rest;
    }

    // True when at least one backpack slot can accept one more item.
    private static boolean backpackHasSpace(EntityMaid maid) {
        ItemStackHandler inv = backpack(maid);
        if (inv == null) {
            return false;
        }
        for (int i = 0; i < inv.getSlots(); i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (stack.isEmpty() || stack.getCount() < Math.min(inv.getSlotLimit(i), stack.getMaxStackSize())) {
                return true;
            }
        }
        return false;
    }

    // A gift is an item with a custom name of "礼物" or "Gift".
    private static boolean isGiftNamed(ItemStack stack) {
        if (stack.isEmpty() || !stack.has(DataComponents.CUSTOM_NAME)) {
            return false;
        }
        // Surrounding whitespace is trimmed before comparing the name.
        String name = stack.getHoverName().getString().trim();
        return "礼物".equals(name) || "Gift".equals(name);
    }

    private static boolean isTreasure(ItemStack stack, String tid) {
        if (!isGiftNamed(stack)) {
            return false;
        }
        // A treasure is a gift-named stack whose item id equals the stored id and which carries
        // treasure lore.
        return tid.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()) && hasTreasureLore(stack);
    }

    private static boolean hasTreasureLore(ItemStack stack) {
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        // Type 9 is a list and type 8 a string, so only a list of string lore lines is read.
        if (tag == null || !tag.contains("Lore", 9)) {
            return false;
        }
        ListTag lore = tag.getList("Lore", 8);
        for (int i = 0; i < lore.size(); i++) {
            String line = lore.getString(i);
            // accept both the literal lore and the translatable-key lore
            if (line.contains("珍藏") || line.contains("message.touhou_little_maid_personality.treasure_item")) {
                return true;
            }
        }
        return false;
    }

    private static void addTreasureLore(ItemStack stack) {
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        // Existing lore lines are kept and the treasure line is appended.
        ListTag lore = tag != null && tag.contains("Lore", 9) ? tag.getList("Lore", 8) : new ListTag();
        // translatable component JSON so the tooltip follows the player's locale
        lore.add(StringTag.valueOf(Component.Serializer.toJson(
                Component.translatable("message.touhou_little_maid_personality.treasure_item"),
                RegistryAccess.EMPTY)));
        // The lore is written into the stack's custom data through editTag.
        TouhouLittleMaidPersonality.editTag(stack, t -> t.put("Lore", lore));
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // Non-numeric text yields 0, which the caller's entity lookup treats as no target.
            return 0;
        }
    }

    // =========================================================================
    // 9 lucky: while a lucky maid is near, the held item gets one extra fortune level; the
    // marker keeps the original level so it is restored once the item is no longer boosted.
    // =========================================================================
    private static void applyLuckyFortune(ServerPlayer player, boolean hasLucky) {
        // The main-hand stack instance is captured first and compared by reference in the loop.
        ItemStack main = player.getMainHandItem();
        var inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.getItem(i);
            if (!isFortuneMarked(s)) {
                continue;
            }
            // A marked stack stays boosted only while it is the exact main-hand instance
            // (reference equality) and a lucky maid is near. Any other marked stack in the
            // inventory, armor or off hand gets its original fortune level back.
            boolean shouldMark = hasLucky && s == main;
            if (!shouldMark) {
                unmarkFortune(player.level(), s);
            }
        }
        // Only an enchantable, non-empty, unmarked main-hand stack with a lucky maid near is
        // boosted.
        if (!hasLucky || main.isEmpty() || !main.isEnchantable() || isFortuneMarked(main)) {
            return;
        }
        int level = SpringFlowerItem.enchLevel(main, Enchantments.FORTUNE);
        // Stacks already at Fortune's maximum level get no boost and no marker.
        if (level >= player.level().registryAccess().holderOrThrow(Enchantments.FORTUNE).value().getMaxLevel()) {
            return;
        }
        // The marker records the original level before enchanting, so it can be restored.
        TouhouLittleMaidPersonality.editTag(main, tag -> {
            tag.putInt("TLMPEvF", 1);
            tag.putInt("TLMPEvFO", level);
        });
        // Fortune is set one above the original: level 0 becomes 1 and level 2 becomes 3.
        main.enchant(player.level().registryAccess().holderOrThrow(Enchantments.FORTUNE), level + 1);
    }

    // A boosted stack that is dropped or put away in a container gets its original level back.
    @SubscribeEvent
    public static void onItemJoin(EntityJoinLevelEvent event) {
        // A marked stack entering the world as an item entity is restored on the server.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof ItemEntity item) {
            unmarkFortune(event.getLevel(), item.getItem());
        }
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        for (Slot slot : event.getContainer().slots) {
            // Only slots of the opened container are restored; the player's own inventory is
            // handled by the player tick.
            if (slot.container != event.getEntity().getInventory()) {
                unmarkFortune(event.getEntity().level(), slot.getItem());
            }
        }
    }

    private static boolean isFortuneMarked(ItemStack stack) {
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        return tag != null && tag.getInt("TLMPEvF") == 1;
    }

    private static void unmarkFortune(net.minecraft.world.level.Level level, ItemStack stack) {
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        if (tag == null || tag.getInt("TLMPEvF") != 1) {
            return;
        }
        // The stored original level is read before the marker keys are removed.
        int original = tag.getInt("TLMPEvFO");
        tag.remove("TLMPEvF");
        tag.remove("TLMPEvFO");
        if (original > 0) {
            // The original level is written back; a level of 0 removes the Fortune entry.
            EnchantmentHelper.updateEnchantments(stack, map -> map.set(level.registryAccess().holderOrThrow(Enchantments.FORTUNE), original));
        } else {
            // was unenchanted: level 0 removes the fortune entry
            EnchantmentHelper.updateEnchantments(stack, map -> map.set(level.registryAccess().holderOrThrow(Enchantments.FORTUNE), 0));
        }
        // Custom data left empty after removing the markers is removed from the stack; otherwise
        // the cleaned tag is stored back.
        if (tag.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }
}
