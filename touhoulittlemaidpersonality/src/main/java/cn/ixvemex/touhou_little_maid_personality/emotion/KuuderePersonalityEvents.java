/*
 * Runs a personality-31 maid's daily stat events, idle sitting and obsession decay, using timers
 * and day markers stored in the maid's persistent NBT. Event handlers add more. A player holding a
 * weapon can make a resentful maid unequip and hide. Effects recorded on a name knot carried by a
 * maid multiply the damage she deals. Harmful effects are blocked on personality-31 maids, and
 * harmful effects on a player wearing a name knot are sent to the nearest owned maid instead. The
 * static flag allowNameKnotTransfer links the transfer to the block so that a sent effect is not
 * refused.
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
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.item.Item;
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
    private KuuderePersonalityEvents() {
    }

    /**
     * Keys into the maid's persistent NBT. The daily, good and bad keys hold day markers from
     * tryUseEventDay, and the *_since keys hold game times where 0 means not started. K_RECORDS is
     * written on the name-knot item instead.
     */
    private static final String K_DAY = String.join("_", "ku", "day");
    private static final String K_IDLE_SINCE = String.join("_", "ku", "idle", "since");
    private static final String K_NON_COMBAT_SINCE = String.join("_", "ku", "noncombat", "since");
    private static final String K_PREV_IDLE = String.join("_", "ku", "prev", "idle");
    private static final String K_DAILY_1 = String.join("_", "ku", "daily", "1");
    private static final String K_DAILY_2 = String.join("_", "ku", "daily", "2");
    private static final String K_GOOD = String.join("_", "ku", "good");
    private static final String K_BAD = String.join("_", "ku", "bad");
    private static final String K_RECORDS = String.join("_", "ku", "recorded", "effects");
    private static final String K_OBSESS_SINCE = String.join("_", "ku", "obsess", "since");

    /**
     * Radii in blocks, used to inflate bounding boxes for monster checks, owner distance, mate
     * search and effect transfer.
     */
    private static final int RADIUS_MONSTER = 8;
    private static final int RADIUS_OWNER = 12;
    private static final int RADIUS_MATE = 16;
    private static final int RADIUS_TRANSFER = 16;

    /** 闲置 5 分钟 = 6000 tick */
    private static final long IDLE_SIT_TICKS = 6000L;
    /**
     * A maid must stay out of combat at least this many ticks before a new target can start the
     * good event.
     */
    private static final long NON_COMBAT_GOOD_TICKS = 6000L;
    /** 执念衰减的下限；≤50 停止执念衰减 */
    private static final int OBSESSION_DECAY_THRESHOLD = 50;
    /** 执念-1 间隔（tick），受 resentment 影响 */
    private static final long OBSESSION_DECAY_TICKS_LOW = 12_000L;
    /**
     * Chosen by obsessionDecayInterval: resentment below 40 uses the low interval, 40 to 59 the
     * mid one, and 60 or more the high one, so resentment slows the decay.
     */
    private static final long OBSESSION_DECAY_TICKS_MID = 24_000L;
    private static final long OBSESSION_DECAY_TICKS_HIGH = 36_000L;
    /**
     * True only while a transferred effect is being applied, so onEffectApply lets it onto a
     * personality-31 maid. It is cleared in a finally block so that an exception cannot leave the
     * block turned off.
     */
    private static boolean allowNameKnotTransfer;

    /**
     * Per-tick update that does nothing for maids without personality 31. The time argument drives
     * the timers, while day boundaries come from the level's day time.
     */
    public static void onMaidTick(EntityMaid maid, MaidStats stats, ServerLevel level, long time) {
        if (!PersonalityLogic.hasPersonality(maid, 31)) return;
        CompoundTag data = maid.getPersistentData();
        // Day index, for example day time 50,000 / 24,000 = day 2.
        long today = level.getDayTime() / 24_000L;
        if (TlmpTags.getLong(data, K_DAY) != today) {
            TlmpTags.putLong(data, K_DAY, today);
        }
        // prevIdle is the value saved at the end of the previous tick, so the switch into idle is
        // seen on exactly one tick.
        boolean idle = PersonalityLogic.isIdleMode(maid);
        boolean prevIdle = TlmpTags.getBoolean(data, K_PREV_IDLE);
        if (idle) {
            if (!prevIdle) {
                TlmpTags.putLong(data, K_IDLE_SINCE, time);
                // When a named maid enters idle, she gains closeness +2, mood +2, loyalty +1 and
                // obsession +1, at most once per game day.
                if (maid.hasCustomName() && tryUseEventDay(data, today, K_DAILY_1)) {
                    applyStatChanges(stats, 2, 2, 0, 1, 1);
                }
            } else if (time - TlmpTags.getLong(data, K_IDLE_SINCE) >= IDLE_SIT_TICKS) {
                // She sits once 6000 ticks of unbroken idle have passed since K_IDLE_SINCE.
                maid.setInSittingPose(true);
            }
        } else {
            TlmpTags.putLong(data, K_IDLE_SINCE, 0L);
        }
        // Sitting ends if a monster is within 8 blocks, if the owner is absent, spectating or more
        // than 12 blocks away, or if she is no longer idle. The idle clock then restarts, so she
        // sits again only after another full 6000 ticks.
        if (maid.isInSittingPose()) {
            boolean monster = hasMonsterNear(maid, level, RADIUS_MONSTER);
            boolean ownerFar = ownerFar(maid, level, RADIUS_OWNER);
            if (monster || ownerFar || !idle) {
                maid.setInSittingPose(false);
                TlmpTags.putLong(data, K_IDLE_SINCE, idle ? time : 0L);
            }
        }

        // 每日2：女仆存在跟自己任务相同或自定义名字相同或模型相同的另一名女仆
        if (time % 20L == maid.getId() % 20L && hasMatchingMate(maid, level, RADIUS_MATE)
                && tryUseEventDay(data, today, K_DAILY_2)) {
            applyStatChanges(stats, 0, -2, 3, 0, -4);
        }

        // Above 50, the first tick only starts the clock, and each later full interval takes one
        // point. For example, resentment 45 gives -1 obsession every 24,000 ticks.
        if (stats.obsession > OBSESSION_DECAY_THRESHOLD) {
            long since = TlmpTags.getLong(data, K_OBSESS_SINCE);
            if (since == 0L) {
                TlmpTags.putLong(data, K_OBSESS_SINCE, time);
            } else {
                long interval = obsessionDecayInterval(stats.resentment);
                if (time - since >= interval) {
                    applyStatChanges(stats, 0, 0, 0, 0, -1);
                    TlmpTags.putLong(data, K_OBSESS_SINCE, time);
                }
            }
        } else {
            // Reset so that a later rise above 50 starts a fresh interval instead of decaying at
            // once.
            TlmpTags.putLong(data, K_OBSESS_SINCE, 0L);
        }
        // 记录非战斗开始时间；持续6000tick后进入战斗时给主人提供增益
        boolean inCombat = maid.getTarget() != null || isBattleWork(maid);
        if (inCombat) {
            TlmpTags.putLong(data, K_NON_COMBAT_SINCE, 0L);
        } else if (TlmpTags.getLong(data, K_NON_COMBAT_SINCE) == 0L) {
            TlmpTags.putLong(data, K_NON_COMBAT_SINCE, time);
        }

        TlmpTags.putBoolean(data, K_PREV_IDLE, idle);
    }

    /**
     * For example, resentment 59 gives 24,000 and resentment 60 gives 36,000.
     */
    private static long obsessionDecayInterval(int resentment) {
        return resentment >= 60
                ? OBSESSION_DECAY_TICKS_HIGH
                : resentment >= 40 ? OBSESSION_DECAY_TICKS_MID : OBSESSION_DECAY_TICKS_LOW;
    }

    private static boolean hasMonsterNear(EntityMaid maid, ServerLevel level, int radius) {
        return !level.getEntitiesOfClass(Monster.class,
                maid.getBoundingBox().inflate(radius), LivingEntity::isAlive).isEmpty();
    }

    /**
     * A missing owner UUID, an owner not in this level, or a spectating owner all count as far.
     * Otherwise the straight-line distance is compared.
     */
    private static boolean ownerFar(EntityMaid maid, ServerLevel level, int radius) {
        UUID owner = PersonalityLogic.ownerUuid(maid);
        if (owner == null) return true;
        Player player = level.getPlayerByUUID(owner);
        if (player == null || player.isSpectator()) return true;
        return maid.distanceTo(player) > radius;
    }

    /**
     * Needs an owner that is a player. Other living maids of that owner within the radius match on
     * an equal custom name or an equal model id, or on an equal task name when neither maid is
     * idle. The first match returns true.
     */
    private static boolean hasMatchingMate(EntityMaid maid, ServerLevel level, int radius) {
        if (!(maid.getOwner() instanceof Player owner)) return false;
        List<EntityMaid> others = level.getEntitiesOfClass(EntityMaid.class,
                maid.getBoundingBox().inflate(radius),
                other -> other != maid && other.isAlive() && MaidCompat.isOwner(other, owner));
        if (others.isEmpty()) return false;
        Object myTask = PersonalityLogic.getTaskObject(maid);
        String myModel = modelOf(maid);
        String myTaskName = myTask == null ? null : PersonalityLogic.taskName(myTask);
        String myCustomName = customNameOf(maid);
        boolean myIdle = PersonalityLogic.isIdleMode(maid);
        for (EntityMaid other : others) {
            Object otherTask = PersonalityLogic.getTaskObject(other);
            String otherModel = modelOf(other);
            String otherTaskName = otherTask == null ? null : PersonalityLogic.taskName(otherTask);
            String otherCustomName = customNameOf(other);
            if (myCustomName != null && myCustomName.equals(otherCustomName)) return true;
            if (myModel != null && myModel.equals(otherModel)) return true;
            // 自定义名字/模型任一相同=相同女仆。否则，双方都在工作且任务相同才匹配。
            if (!myIdle && !PersonalityLogic.isIdleMode(other) && myTaskName != null
                    && myTaskName.equals(otherTaskName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blank names become null, so two maids with whitespace-only names never match.
     */
    private static String customNameOf(EntityMaid maid) {
        if (!maid.hasCustomName()) return null;
        Component component = maid.getCustomName();
        if (component == null) return null;
        String name = component.getString().trim();
        return name.isEmpty() ? null : name;
    }

    /**
     * Blank model ids become null for the same reason.
     */
    private static String modelOf(EntityMaid maid) {
        String model = maid.getModelId();
        return model == null || model.isBlank() ? null : model;
    }

    /**
     * A case-sensitive substring test on the task name; no task means not in combat.
     */
    private static boolean isBattleWork(EntityMaid maid) {
        Object task = PersonalityLogic.getTaskObject(maid);
        if (task == null) return false;
        String name = PersonalityLogic.taskName(task);
        return name.contains("attack") || name.contains("combat") || name.contains("battle");
    }

    /**
     * Server only. Clearing the target, dead targets and re-setting the current target are
     * ignored, so only a real new target goes on.
     */
    @SubscribeEvent
    public static void onTargetChange(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof EntityMaid maid) || !(maid.level() instanceof ServerLevel level)) return;
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        if (newTarget == null || !newTarget.isAlive() || maid.getTarget() == newTarget) return;
        onMaidTarget(maid, newTarget, MaidStatsStore.get(maid), level, level.getGameTime());
    }

    /**
     * Good event: needs a named maid with closeness ≥80, loyalty ≥75 and obsession ≥60, at least
     * 6000 non-combat ticks, MaidGoodTriggers ready, and an unused day marker. A since value of 0
     * means the peaceful timer never started, so it cannot pass.
     */
    private static void onMaidTarget(EntityMaid maid, LivingEntity newTarget, MaidStats stats, ServerLevel level, long time) {
        if (newTarget == null || !PersonalityLogic.hasPersonality(maid, 31)) return;
        CompoundTag data = maid.getPersistentData();
        long today = level.getDayTime() / 24_000L;
        if (maid.hasCustomName() && stats.closeness >= 80 && stats.loyalty >= 75 && stats.obsession >= 60) {
            long since = TlmpTags.getLong(data, K_NON_COMBAT_SINCE);
            if (since != 0L && time - since >= NON_COMBAT_GOOD_TICKS
                    && MaidGoodTriggers.ready(maid, level) && tryUseEventDay(data, today, K_GOOD)) {
                MaidGoodTriggers.start(maid, level);
                applyGoodBuff(maid, stats, level);
                // Restarts the non-combat clock, so a later trigger needs another 6000 peaceful
                // ticks.
                TlmpTags.putLong(data, K_NON_COMBAT_SINCE, time);
            }
        }
    }

    /**
     * Mood ≤30 gives nothing, 31 to 70 gives level I (amplifier 0), and above 70 gives level II,
     * each for 1800 ticks. The maid gets only resistance. The owner gets copies of both when
     * present in this level and not spectating, so no instance is shared.
     */
    private static void applyGoodBuff(EntityMaid maid, MaidStats stats, ServerLevel level) {
        if (stats.mood <= 30) return;
        MobEffectInstance resistance;
        MobEffectInstance speed;
        if (stats.mood <= 70) {
            resistance = new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1800, 0, true, false);
            speed = new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 1800, 0, true, false);
        } else {
            resistance = new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1800, 1, true, false);
            speed = new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 1800, 1, true, false);
        }
        maid.addEffect(resistance);
        UUID ownerUuid = PersonalityLogic.ownerUuid(maid);
        if (ownerUuid == null) return;
        Player owner = level.getPlayerByUUID(ownerUuid);
        if (owner == null || owner.isSpectator()) return;
        owner.addEffect(new MobEffectInstance(resistance));
        owner.addEffect(new MobEffectInstance(speed));
    }

    /**
     * Checked once a second per player, staggered by id, while the player's main hand holds a
     * weapon or tool. Each owned personality-31 maid within 16 blocks with resentment ≥70 and
     * closeness <60 empties both hands, sits, and turns invisible for 6000 ticks.
     */
    public static void onOwnerNear(ServerPlayer player, ServerLevel level, long time) {
        if (time % 20L != player.getId() % 20L || player.isSpectator()) return;
        ItemStack held = player.getMainHandItem();
        if (!isWeaponOrTool(held)) return;
        List<EntityMaid> maids = level.getEntitiesOfClass(EntityMaid.class,
                player.getBoundingBox().inflate(16.0), maid -> maid.isAlive()
                        && PersonalityLogic.hasPersonality(maid, 31) && MaidCompat.isOwner(maid, player));
        if (maids.isEmpty()) return;
        long today = level.getDayTime() / 24_000L;
        for (EntityMaid maid : maids) {
            MaidStats stats = MaidStatsStore.get(maid);
            if (stats.resentment < 70 || stats.closeness >= 60) continue;
            CompoundTag data = maid.getPersistentData();
            // The marker is per maid, so each maid does this at most once per game day.
            if (!tryUseEventDay(data, today, K_BAD)) continue;
            List<ItemStack> toDrop = new ArrayList<>();
            // Copies are taken before each slot is set to EMPTY. A stack that does not fit in the
            // backpack drops at the maid's position.
            if (!maid.getMainHandItem().isEmpty()) {
                toDrop.add(maid.getMainHandItem().copy());
                maid.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            }
            if (!maid.getOffhandItem().isEmpty()) {
                toDrop.add(maid.getOffhandItem().copy());
                maid.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            }
            for (ItemStack stack : toDrop) {
                if (!insertIntoMaidBackpack(maid, stack)) maid.spawnAtLocation(stack);
            }
            maid.setInSittingPose(true);
            maid.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 6000, 0, true, false));
        }
    }

    /**
     * Tries the slots in order and commits to the first one that, when simulated, accepts the
     * entire stack. Stacks that would only partly fit are not split, so false makes the caller
     * drop them.
     */
    private static boolean insertIntoMaidBackpack(EntityMaid maid, ItemStack stack) {
        ItemStackHandler inv = maid.getMaidInv();
        for (int i = 0; i < inv.getSlots(); i++) {
            if (inv.insertItem(i, stack, true).isEmpty()) {
                inv.insertItem(i, stack, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies to any living maid attacker on the server, not only personality 31. The multiplier
     * is 1 + records/10 for personality 31 and 1 + records/20 otherwise, rounded to one decimal;
     * for example, 3 records gives 1.3 or 1.2, since 1.15 → 11.5 → 12. No knot or no records
     * leaves the damage unchanged.
     */
    @SubscribeEvent
    public static void onNameKnotDamage(LivingDamageEvent.Pre event) {
        Entity attacker = event.getContainer().getSource().getEntity();
        if (attacker instanceof EntityMaid maid && maid.isAlive()) {
            if (maid.level().isClientSide()) return;
            ItemStack knot = findNameKnot(maid);
            if (knot.isEmpty()) return;
            int records = recordedEffectCount(knot);
            if (records <= 0) return;
            boolean kuudere = PersonalityLogic.hasPersonality(maid, 31);
            float multiplier = kuudere ? 1.0F + records / 10.0F : 1.0F + records / 20.0F;
            multiplier = Math.round(multiplier * 10.0F) / 10.0F;
            event.setNewDamage(event.getNewDamage() * multiplier);
        }
    }

    /**
     * Swords, axes, bows, crossbows and tridents are matched by class. Pickaxes, shovels and hoes
     * are matched only by a substring of the registry path, so any item whose id path contains
     * those words counts.
     */
    private static boolean isWeaponOrTool(ItemStack stack) {
        if (stack.isEmpty()) return false;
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
     * Server only. A harmful effect on a player may be sent to a maid, and a harmful effect on a
     * personality-31 maid is refused unless a transfer is in progress.
     */
    @SubscribeEvent
    public static void onEffectApply(MobEffectEvent.Applicable event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            transferNegativeToNearestMaid(player, event);
        } else if (event.getEntity() instanceof EntityMaid maid && PersonalityLogic.hasPersonality(maid, 31) && !allowNameKnotTransfer) {
            if (event.getEffectInstance().getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            }
        }
    }

    /**
     * The player must be wearing a name knot. The player is spared only when a target is found; a
     * copy of the effect then goes on the maid and is recorded on her knot.
     */
    private static void transferNegativeToNearestMaid(ServerPlayer player, MobEffectEvent.Applicable event) {
        MobEffectInstance instance = event.getEffectInstance();
        if (instance == null || instance.getEffect().value().getCategory() != MobEffectCategory.HARMFUL) return;
        if (!LootTrinketFeature.worn(player, TouhouLittleMaidPersonality.NAME_KNOT.get())) return;
        LivingEntity nearest = findNameKnotTransferTarget(player);
        if (nearest == null) return;
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        allowNameKnotTransfer = true;
        try {
            nearest.addEffect(new MobEffectInstance(instance));
            recordEffect(nearest, instance.getEffect());
        } finally {
            allowNameKnotTransfer = false;
        }
    }

    /**
     * The candidates are living maids owned by the player in the inflated box. best starts at 256
     * = 16², so only maids strictly closer than 16 blocks win. If the nearest maid already has
     * more than two harmful effects, nothing is transferred; the next nearest is not tried.
     */
    private static LivingEntity findNameKnotTransferTarget(ServerPlayer player) {
        List<LivingEntity> candidates = player.level().getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(RADIUS_TRANSFER),
                        entity -> MaidCompat.isMaid(entity) && MaidCompat.isOwner(entity, player) && entity.isAlive());
        LivingEntity nearest = null;
        double best = 256.0D;
        for (LivingEntity entity : candidates) {
            double dist = entity.distanceToSqr(player);
            if (dist < best) {
                best = dist;
                nearest = entity;
            }
        }
        if (nearest == null) return null;
        if (countHarmfulTypes(nearest) > 2) return null;
        return nearest;
    }

    private static int countHarmfulTypes(LivingEntity entity) {
        int count = 0;
        for (MobEffectInstance instance : entity.getActiveEffects()) {
            if (instance.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) count++;
        }
        return count;
    }

    /**
     * Only maids carrying a name knot in their backpack get a record. Each effect id is stored
     * once, so the count equals the number of distinct effect types. List type 8 is the NBT string
     * tag id. The result is merged back through editTag.
     */
    private static void recordEffect(LivingEntity entity, Holder<MobEffect> effect) {
        ItemStack knot = findNameKnot(entity);
        if (knot.isEmpty()) return;
        CompoundTag data = Objects.requireNonNullElseGet(TouhouLittleMaidPersonality.tagOf(knot), CompoundTag::new);
        ListTag list = data.getList(K_RECORDS, 8);
        String id = BuiltInRegistries.MOB_EFFECT.getKey(effect.value()).toString();
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.getString(i))) return;
        }
        list.add(StringTag.valueOf(id));
        data.put(K_RECORDS, list);
        TouhouLittleMaidPersonality.editTag(knot, tag -> tag.merge(data));
    }

    /**
     * Returns the first name knot found in the maid's inventory slots, or EMPTY for non-maids and
     * for maids without one.
     */
    private static ItemStack findNameKnot(LivingEntity entity) {
        if (entity instanceof EntityMaid maid) {
            for (int i = 0; i < maid.getMaidInv().getSlots(); i++) {
                ItemStack stack = maid.getMaidInv().getStackInSlot(i);
                if (stack.is(TouhouLittleMaidPersonality.NAME_KNOT.get())) return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Index order 0 to 4 matches the parameter order: closeness, mood, resentment, loyalty,
     * obsession.
     */
    private static void applyStatChanges(MaidStats stats, int closeness, int mood, int resentment,
                                         int loyalty, int obsession) {
        stats.add(0, closeness); stats.add(1, mood); stats.add(2, resentment);
        stats.add(3, loyalty); stats.add(4, obsession);
    }

    /**
     * Stores today + 1 so that an unset 0 never equals a marker, even on day 0. For example, day 5
     * stores 6, and a second call on day 5 returns false. Day 6 compares against 7 and succeeds.
     */
    private static boolean tryUseEventDay(CompoundTag data, long today, String key) {
        if (TlmpTags.getLong(data, key) == today + 1L) return false;
        TlmpTags.putLong(data, key, today + 1L);
        return true;
    }

    /**
     * Number of recorded effect ids on the stack, or 0 for an empty stack.
     */
    public static int recordedEffectCount(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        CompoundTag data = TouhouLittleMaidPersonality.tagOf(stack);
        return data.getList(K_RECORDS, 8).size();
    }
}
