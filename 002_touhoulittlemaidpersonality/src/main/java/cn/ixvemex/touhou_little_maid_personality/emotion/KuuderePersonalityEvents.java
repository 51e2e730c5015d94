/*
 * Runs the reactions of maids with personality 31, keeping their timers and once-a-day markers as
 * longs and booleans in each maid's persistent data. onMaidTick and onOwnerNear carry no
 * subscriber annotation, so a caller has to drive them each tick, while the annotated handlers
 * react to targeting, damage and effect events. A name knot item links the owner to the maid:
 * harmful effects the wearing owner receives move to the nearest owned maid and are logged on her
 * knot, and the length of that log raises the damage she deals. The shared static flag
 * allowNameKnotTransfer briefly lifts the maid's harmful-effect immunity while a transfer is
 * applied.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.integration.LootTrinketFeature;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.items.ItemStackHandler;

@EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class KuuderePersonalityEvents {
    /**
     * Keys in the maid's persistent data, except K_RECORDS, which lives in the name knot item's
     * own tag.
     */
    private static final String K_DAY = "ku_day";
    private static final String K_IDLE_SINCE = "ku_idle_since";
    private static final String K_NON_COMBAT_SINCE = "ku_noncombat_since";
    private static final String K_PREV_IDLE = "ku_prev_idle";
    private static final String K_DAILY_1 = "ku_daily_1";
    private static final String K_DAILY_2 = "ku_daily_2";
    private static final String K_GOOD = "ku_good";
    private static final String K_BAD = "ku_bad";
    private static final String K_RECORDS = "ku_recorded_effects";
    private static final String K_OBSESS_SINCE = "ku_obsess_since";

    /**
     * Radii in blocks: monster, mate and transfer checks inflate the bounding box, while the owner
     * check compares straight-line distance.
     */
    private static final int RADIUS_MONSTER = 8;
    private static final int RADIUS_OWNER = 12;
    private static final int RADIUS_MATE = 16;
    private static final int RADIUS_TRANSFER = 16;
    /**
     * 6000 ticks is five minutes at 20 ticks per second.
     */
    private static final long IDLE_SIT_TICKS = 6000L;
    private static final long NON_COMBAT_GOOD_TICKS = 6000L;
    /**
     * Obsession above 50 loses one point per interval, and the interval grows with resentment from
     * half a day (12000 ticks) to a day and a half (36000).
     */
    private static final int OBSESSION_DECAY_THRESHOLD = 50;
    private static final long OBSESSION_DECAY_TICKS_LOW = 12000L;
    private static final long OBSESSION_DECAY_TICKS_MID = 24000L;
    private static final long OBSESSION_DECAY_TICKS_HIGH = 36000L;

    /**
     * Set only inside the try/finally of transferNegativeToNearestMaid and read by onEffectApply
     * during the synchronous addEffect call; it is shared by every level.
     */
    private static boolean allowNameKnotTransfer;

    private KuuderePersonalityEvents() {}

    public static void onMaidTick(EntityMaid maid, MaidStats stats, ServerLevel level, long time) {
        if (!PersonalityLogic.hasPersonality(maid, 31)) {
            return;
        }
        CompoundTag tag = maid.getPersistentData();
        // 24000 ticks per in-game day, so a day time of 50000 gives day 2.
        long day = level.getDayTime() / 24000L;
        if (TlmpTags.getLong(tag, K_DAY) != day) {
            TlmpTags.putLong(tag, K_DAY, day);
        }

        boolean idle = PersonalityLogic.isIdleMode(maid);
        // Last tick's idle state, written at the very end of the method, so an idle transition is
        // seen exactly once.
        boolean wasIdle = TlmpTags.getBoolean(tag, K_PREV_IDLE);
        if (idle) {
            // Entering idle starts the idle clock, and a named maid gains the daily bonus of +2
            // closeness, +2 mood, +1 loyalty and +1 obsession at most once per day.
            if (!wasIdle) {
                TlmpTags.putLong(tag, K_IDLE_SINCE, time);
                if (maid.hasCustomName() && tryUseEventDay(tag, day, K_DAILY_1)) {
                    chg(stats, 2, 2, 0, 1, 1);
                }
            } else if (time - TlmpTags.getLong(tag, K_IDLE_SINCE) >= IDLE_SIT_TICKS) {
                // Sits only after 6000 unbroken idle ticks; any non-idle tick resets the clock
                // below.
                maid.setInSittingPose(true);
            }
        } else {
            TlmpTags.putLong(tag, K_IDLE_SINCE, 0L);
        }
        // Applies whatever set the pose: a living monster within 8 blocks, an absent or distant
        // owner, or leaving idle stands her up, and while still idle the clock restarts so another
        // 6000 ticks must pass.
        if (maid.isInSittingPose()) {
            boolean monsterNear = hasMonsterNear(maid, level, RADIUS_MONSTER);
            boolean ownerFar = ownerFar(maid, level, RADIUS_OWNER);
            if (monsterNear || ownerFar || !idle) {
                maid.setInSittingPose(false);
                TlmpTags.putLong(tag, K_IDLE_SINCE, idle ? time : 0L);
            }
        }

        // Checked once a second per maid, staggered by entity id (id 47 checks when time % 20 is
        // 7); a matching mate costs 2 mood and 4 obsession and adds 3 resentment, once per day.
        if (time % 20L == maid.getId() % 20L && hasMatchingMate(maid, level, RADIUS_MATE)
                && tryUseEventDay(tag, day, K_DAILY_2)) {
            chg(stats, 0, -2, 3, 0, -4);
        }

        // Zero marks an unstarted decay clock; the first tick above the threshold starts it and
        // each completed interval removes one point and restarts it.
        if (stats.obsession > OBSESSION_DECAY_THRESHOLD) {
            long since = TlmpTags.getLong(tag, K_OBSESS_SINCE);
            if (since == 0L) {
                TlmpTags.putLong(tag, K_OBSESS_SINCE, time);
            } else if (time - since >= obsessionDecayInterval(stats.resentment)) {
                chg(stats, 0, 0, 0, 0, -1);
                TlmpTags.putLong(tag, K_OBSESS_SINCE, time);
            }
        } else {
            TlmpTags.putLong(tag, K_OBSESS_SINCE, 0L);
        }

        // The non-combat clock keeps its first peaceful tick until combat clears it, so
        // onMaidTarget can measure unbroken peace.
        boolean inCombat = maid.getTarget() != null || isBattleWork(maid);
        if (inCombat) {
            TlmpTags.putLong(tag, K_NON_COMBAT_SINCE, 0L);
        } else if (TlmpTags.getLong(tag, K_NON_COMBAT_SINCE) == 0L) {
            TlmpTags.putLong(tag, K_NON_COMBAT_SINCE, time);
        }
        TlmpTags.putBoolean(tag, K_PREV_IDLE, idle);
    }

    /**
     * Example: resentment 45 gives 24000 ticks, and resentment 60 or more gives 36000.
     */
    private static long obsessionDecayInterval(int resentment) {
        if (resentment >= 60) {
            return OBSESSION_DECAY_TICKS_HIGH;
        }
        if (resentment >= 40) {
            return OBSESSION_DECAY_TICKS_MID;
        }
        return OBSESSION_DECAY_TICKS_LOW;
    }

    private static boolean hasMonsterNear(EntityMaid maid, ServerLevel level, int radius) {
        return !level.getEntitiesOfClass(Monster.class, maid.getBoundingBox().inflate(radius), LivingEntity::isAlive).isEmpty();
    }

    /**
     * Counts as far when the maid has no owner UUID, the owner is not in this level, is a
     * spectator or is beyond the radius.
     */
    private static boolean ownerFar(EntityMaid maid, ServerLevel level, int radius) {
        UUID owner = PersonalityLogic.ownerUuid(maid);
        if (owner == null) {
            return true;
        }
        Player player = level.getPlayerByUUID(owner);
        return player == null || player.isSpectator() || maid.distanceTo(player) > radius;
    }

    /**
     * A mate is another living maid of the same owner within range sharing her custom name, model
     * id or non-blank task name; the first match in any of the three is enough.
     */
    private static boolean hasMatchingMate(EntityMaid maid, ServerLevel level, int radius) {
        if (!(maid.getOwner() instanceof Player owner)) {
            return false;
        }
        List<EntityMaid> candidates = level.getEntitiesOfClass(EntityMaid.class, maid.getBoundingBox().inflate(radius),
                e -> e != maid && e.isAlive() && MaidCompat.isOwner(e, owner));
        if (candidates.isEmpty()) {
            return false;
        }
        Object ownTask = PersonalityLogic.getTaskObject(maid);
        String model = modelOf(maid);
        String task = ownTask == null ? null : PersonalityLogic.taskName(ownTask);
        String customName = maid.hasCustomName() ? maid.getCustomName().getString() : null;
        for (EntityMaid mate : candidates) {
            Object mateTask = PersonalityLogic.getTaskObject(mate);
            String otherModel = modelOf(mate);
            String otherTask = mateTask == null ? null : PersonalityLogic.taskName(mateTask);
            String otherCustom = mate.hasCustomName() ? mate.getCustomName().getString() : null;
            if (customName != null && customName.equals(otherCustom)) {
                return true;
            }
            if (model != null && model.equals(otherModel)) {
                return true;
            }
            if (task != null && !task.isBlank() && task.equals(otherTask)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without a model id the entity type key is used, so two maids lacking model ids match
     * whenever their types agree.
     */
    private static String modelOf(EntityMaid maid) {
        String id = maid.getModelId();
        if (id == null || id.isBlank()) {
            id = BuiltInRegistries.ENTITY_TYPE.getKey(maid.getType()).toString();
        }
        return id;
    }

    /**
     * Plain substring test on the task name, so any task whose name contains attack, combat or
     * battle counts as fighting.
     */
    private static boolean isBattleWork(EntityMaid maid) {
        Object task = PersonalityLogic.getTaskObject(maid);
        if (task == null) {
            return false;
        }
        String name = PersonalityLogic.taskName(task);
        return name.contains("attack") || name.contains("combat") || name.contains("battle");
    }

    @SubscribeEvent
    public static void onTargetChange(LivingChangeTargetEvent event) {
        // Server only, and a null or dead target or re-setting the current target is ignored so
        // that only real switches count.
        if (!(event.getEntity() instanceof EntityMaid maid) || !(maid.level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        if (newTarget == null || !newTarget.isAlive() || maid.getTarget() == newTarget) {
            return;
        }
        onMaidTarget(maid, newTarget, MaidStatsStore.get(maid), level, level.getGameTime());
    }

    /**
     * The good trigger needs a custom name, closeness at least 80, loyalty at least 75, obsession
     * at least 60, 6000 ticks without combat, MaidGoodTriggers ready, and the daily K_GOOD slot.
     */
    private static void onMaidTarget(EntityMaid maid, LivingEntity newTarget, MaidStats stats, ServerLevel level, long time) {
        if (newTarget == null || !PersonalityLogic.hasPersonality(maid, 31)) {
            return;
        }
        CompoundTag tag = maid.getPersistentData();
        long day = level.getDayTime() / 24000L;
        if (maid.hasCustomName() && stats.closeness >= 80 && stats.loyalty >= 75 && stats.obsession >= 60) {
            long since = TlmpTags.getLong(tag, K_NON_COMBAT_SINCE);
            if (since != 0L && time - since >= NON_COMBAT_GOOD_TICKS && MaidGoodTriggers.ready(maid, level)
                    && tryUseEventDay(tag, day, K_GOOD)) {
                MaidGoodTriggers.start(maid, level);
                applyGoodBuff(maid, stats, level);
                // Restarting the peace clock means the next trigger needs another full 6000
                // peaceful ticks as well as a new day.
                TlmpTags.putLong(tag, K_NON_COMBAT_SINCE, time);
            }
        }
    }

    private static void applyGoodBuff(EntityMaid maid, MaidStats stats, ServerLevel level) {
        if (stats.mood <= 30) {
            return;
        }
        MobEffectInstance resistance;
        MobEffectInstance speed;
        if (stats.mood <= 70) {
            resistance = new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 30 * 60, 0, true, false);
            speed = new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30 * 60, 0, true, false);
        } else {
            resistance = new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 30 * 60, 1, true, false);
            speed = new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30 * 60, 1, true, false);
        }
        maid.addEffect(resistance);
        UUID owner = PersonalityLogic.ownerUuid(maid);
        if (owner != null) {
            Player player = level.getPlayerByUUID(owner);
            if (player != null && !player.isSpectator()) {
                // Copies, so the player's effects don't share instances with the maid's.
                player.addEffect(new MobEffectInstance(resistance));
                player.addEffect(new MobEffectInstance(speed));
            }
        }
    }

    /**
     * Once a second per player, staggered by id, and only while the main hand holds a weapon or
     * tool: each owned personality-31 maid within 16 blocks with resentment at least 70 and
     * closeness below 60 reacts once per day.
     */
    public static void onOwnerNear(ServerPlayer player, ServerLevel level, long time) {
        if (time % 20L != player.getId() % 20L || player.isSpectator()) {
            return;
        }
        ItemStack held = player.getMainHandItem();
        if (!isWeaponOrTool(held)) {
            return;
        }
        List<EntityMaid> candidates = level.getEntitiesOfClass(EntityMaid.class, player.getBoundingBox().inflate(RADIUS_TRANSFER),
                e -> e.isAlive() && PersonalityLogic.hasPersonality(e, 31) && MaidCompat.isOwner(e, player));
        if (candidates.isEmpty()) {
            return;
        }
        long day = level.getDayTime() / 24000L;
        for (EntityMaid maid : candidates) {
            MaidStats stats = MaidStatsStore.get(maid);
            if (stats.resentment >= 70 && stats.closeness < 60) {
                CompoundTag tag = maid.getPersistentData();
                // The daily slot is used before anything moves, so a maid reacts once per day even
                // if her hands are empty.
                if (!tryUseEventDay(tag, day, K_BAD)) {
                    continue;
                }
                List<ItemStack> items = new ArrayList<>();
                if (!maid.getMainHandItem().isEmpty()) {
                    // Copied before the slot is emptied, so the saved stack is kept apart from the
                    // stack just removed.
                    items.add(maid.getMainHandItem().copy());
                    maid.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                }
                if (!maid.getOffhandItem().isEmpty()) {
                    items.add(maid.getOffhandItem().copy());
                    maid.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                }
                for (ItemStack stack : items) {
                    // Whatever the backpack cannot take is dropped at the maid's position rather
                    // than lost.
                    ItemStack rest = insertIntoMaidBackpack(maid, stack);
                    if (!rest.isEmpty()) {
                        maid.spawnAtLocation(rest);
                    }
                }
                maid.setInSittingPose(true);
                // Five minutes of invisibility (6000 ticks) while sitting.
                maid.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 5 * 60 * 20, 0, true, false));
            }
        }
    }

    // Returns whatever did not fit into the backpack.
    private static ItemStack insertIntoMaidBackpack(EntityMaid maid, ItemStack stack) {
        // Real insertion slot by slot, each slot taking what it can, stopping as soon as nothing
        // is left.
        ItemStackHandler inv = maid.getMaidInv();
        ItemStack rest = stack;
        for (int i = 0; i < inv.getSlots(); i++) {
            rest = inv.insertItem(i, rest, false);
            if (rest.isEmpty()) {
                return ItemStack.EMPTY;
            }
        }
        return rest;
    }

    @SubscribeEvent
    public static void onNameKnotDamage(LivingDamageEvent.Pre event) {
        Entity src = event.getContainer().getSource().getEntity();
        if (!(src instanceof EntityMaid maid) || !maid.isAlive()) {
            return;
        }
        if (maid.level().isClientSide()) {
            return;
        }
        ItemStack knot = findNameKnot(maid);
        if (knot.isEmpty()) {
            return;
        }
        int records = recordedEffectCount(knot);
        if (records <= 0) {
            return;
        }
        boolean kuudere = PersonalityLogic.hasPersonality(maid, 31);
        float raw = kuudere ? 1.0F + records / 10.0F : 1.0F + records / 20.0F;
        float multiplier = Math.round(raw * 10.0F) / 10.0F;
        event.setNewDamage(event.getNewDamage() * multiplier);
    }

    /**
     * Vanilla weapon classes, plus any item whose registry path contains pickaxe, shovel or hoe.
     */
    private static boolean isWeaponOrTool(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        return stack.getItem() instanceof SwordItem
                || stack.getItem() instanceof AxeItem
                || stack.getItem() instanceof BowItem
                || stack.getItem() instanceof CrossbowItem
                || stack.getItem() instanceof TridentItem
                || BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().contains("pickaxe")
                || BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().contains("shovel")
                || BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().contains("hoe");
    }

    /**
     * Harmful effects never apply to a personality-31 maid, except while allowNameKnotTransfer is
     * set by the transfer path.
     */
    @SubscribeEvent
    public static void onEffectApply(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof EntityMaid maid) || !PersonalityLogic.hasPersonality(maid, 31)) {
            return;
        }
        if (maid.level().isClientSide()) {
            return;
        }
        if (allowNameKnotTransfer) {
            return;
        }
        if (event.getEffectInstance().getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    @SubscribeEvent
    public static void onNameKnotTransfer(MobEffectEvent.Added event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!LootTrinketFeature.worn(player, TouhouLittleMaidPersonality.NAME_KNOT.get())) {
            return;
        }
        MobEffectInstance instance = event.getEffectInstance();
        if (instance == null) {
            return;
        }
        if (instance.getEffect().value().getCategory() != MobEffectCategory.HARMFUL) {
            return;
        }
        if (player.level().isClientSide()) {
            return;
        }
        transferNegativeToNearestMaid(player, instance);
    }

    /**
     * Picks the closest living owned maid; best starts at 256, the radius squared, so maids in the
     * box corners beyond 16 blocks are skipped.
     */
    private static void transferNegativeToNearestMaid(ServerPlayer player, MobEffectInstance instance) {
        LivingEntity nearest = null;
        double best = RADIUS_TRANSFER * RADIUS_TRANSFER;
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(RADIUS_TRANSFER),
                ent -> MaidCompat.isMaid(ent) && MaidCompat.isOwner(ent, player) && ent.isAlive())) {
            double d2 = e.distanceToSqr(player);
            if (d2 < best) {
                best = d2;
                nearest = e;
            }
        }
        if (nearest == null) {
            return;
        }
        int harmfulTypes = countHarmfulTypes(nearest);
        // A maid already carrying three or more harmful effects refuses the transfer, and the
        // player keeps the effect.
        if (harmfulTypes > 2) {
            return;
        }
        // Raised only around the maid's addEffect so onEffectApply lets this one harmful effect
        // through; finally lowers it even if applying throws.
        allowNameKnotTransfer = true;
        try {
            nearest.addEffect(new MobEffectInstance(instance));
            // Removes the whole effect type from the player, not only the instance that triggered
            // the move, as a queued task that runs once the effect has been stored.
            player.server.tell(new TickTask(player.server.getTickCount(), () -> player.removeEffect(instance.getEffect())));
            // Logs the effect on the receiving maid's knot, which feeds the damage multiplier in
            // onNameKnotDamage.
            recordEffect(nearest, instance.getEffect());
        } finally {
            allowNameKnotTransfer = false;
        }
    }

    /**
     * Counts active harmful instances, one per effect type.
     */
    private static int countHarmfulTypes(LivingEntity maid) {
        int n = 0;
        for (MobEffectInstance instance : maid.getActiveEffects()) {
            if (instance.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                n++;
            }
        }
        return n;
    }

    /**
     * Appends the effect's registry id to the knot's list once; repeats are skipped, so the record
     * count equals the number of distinct effects moved.
     */
    private static void recordEffect(LivingEntity maid, Holder<MobEffect> effect) {
        ItemStack knot = findNameKnot(maid);
        if (knot.isEmpty()) {
            return;
        }
        // An item without a tag starts from a fresh one, and the result is merged back through
        // editTag.
        CompoundTag tag = Objects.requireNonNullElseGet(TouhouLittleMaidPersonality.tagOf(knot), CompoundTag::new);
        ListTag list = tag.getList(K_RECORDS, Tag.TAG_STRING);
        String id = BuiltInRegistries.MOB_EFFECT.getKey(effect.value()).toString();
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.getString(i))) {
                return;
            }
        }
        list.add(StringTag.valueOf(id));
        tag.put(K_RECORDS, list);
        TouhouLittleMaidPersonality.editTag(knot, t -> t.merge(tag));
    }

    /**
     * Returns the first name knot in an EntityMaid's backpack; other entities, even ones
     * MaidCompat counts as maids, always get EMPTY, so nothing is recorded for them.
     */
    private static ItemStack findNameKnot(LivingEntity maid) {
        if (maid instanceof EntityMaid em) {
            for (int i = 0; i < em.getMaidInv().getSlots(); i++) {
                ItemStack stack = em.getMaidInv().getStackInSlot(i);
                if (stack.is(TouhouLittleMaidPersonality.NAME_KNOT.get())) {
                    return stack;
                }
            }
            return ItemStack.EMPTY;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Passes the five deltas to stats.add in fixed index order 0 to 4, matching the parameter
     * order.
     */
    private static void chg(MaidStats stats, int closeness, int mood, int resentment, int loyalty, int obsession) {
        stats.add(0, closeness);
        stats.add(1, mood);
        stats.add(2, resentment);
        stats.add(3, loyalty);
        stats.add(4, obsession);
    }

    // Stored as day + 1 so that an unset key (0) never counts as used.
    private static boolean tryUseEventDay(CompoundTag tag, long day, String key) {
        // Example: on day 5 the key becomes 6, a second call that day sees 6 and returns false,
        // and day 6 expects 7, so it passes again.
        if (TlmpTags.getLong(tag, key) == day + 1L) {
            return false;
        }
        TlmpTags.putLong(tag, key, day + 1L);
        return true;
    }

    /**
     * Size of the record list on the item's tag; an empty stack or a missing tag gives 0.
     */
    public static int recordedEffectCount(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        if (tag == null) {
            return 0;
        }
        ListTag list = tag.getList(K_RECORDS, Tag.TAG_STRING);
        return list.size();
    }
}
