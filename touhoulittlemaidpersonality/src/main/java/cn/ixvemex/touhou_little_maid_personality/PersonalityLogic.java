package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.dialogue.MaidDialogueLibrary;

import cn.ixvemex.touhou_little_maid_personality.capability.IPersonalityData;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.PersonalityEventTable;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The personality rules: ids and names, the weighted roll, reading and writing a maid's rolls, and the
 * maid-mod state the personality events act on (owner, favorability, task and modes, backpack, baubles,
 * sleep), plus the general event hooks the start hands on here.
 *
 * <p>Ids: 0 is "no personality", 1 the yandere (never in the pool: she only comes from the rare natural
 * roll, or from data), 2 to 31 the selectable pool, 50 to 54 the hidden personalities of the structure
 * presets. A maid holds two rolls; -1 means not rolled yet.
 */
public final class PersonalityLogic {
    /**
     * Fixed trait ids used by the hooks below; the private ones all lie in the 2 to 31 pool.
     */
    public static final int NONE = 0;
    public static final int YANDERE = 1;
    private static final int GLUTTON = 3;
    private static final int LAZY = 5;
    private static final int BATTLE_JUNKIE = 7;
    private static final int MASOCHIST = 8;
    private static final int GREEDY = 17;

    /** The ids a roll, the weights config and the editor offer, in config order. */
    public static final List<Integer> PERSONALITY_POOL = IntStream.rangeClosed(2, 31).boxed().toList();

    /**
     * Config and translation names are the keys the dialogue libraries use. The translation key of a name is
     * {@code touhou_little_maid_personality.personality.<name>}.
     */
    private static final String NAME_KEY = "touhou_little_maid_personality.personality.";

    /** The task a maid idles with, and the persistent key that remembers her work task meanwhile. */
    private static final ResourceLocation IDLE_TASK = ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "idle");
    /**
     * Persistent-data keys stay with the entity or player across saves; renaming one drops what
     * was stored.
     */
    private static final String KEY_WORK_TASK = "PersonalityWorkTask";
    /** A player's bed as last set as his spawn, kept in his persistent data. */
    private static final String KEY_BED = "PersonalityBoundBed";
    /**
     * 16 blocks, compared squared: 256.
     */
    private static final double WAKE_RADIUS_SQR = 16.0D * 16.0D;

    private PersonalityLogic() {
    }

    // ---- ids, names and the roll ----

    public static String configName(int personality) {
        String name = MaidDialogueLibrary.keyOf(personality);
        // Ids without a dialogue key fall back to a made-up name, e.g. 40 gives personality_40.
        return name != null ? name : "personality_" + personality;
    }

    /** "None" for 0, the name of one trait, or both names for two different traits. */
    public static Component personalityComponent(int first, int second) {
        // A negative roll (-1 for not rolled yet, or for no data at all) shows as unknown.
        if (first < 0 || second < 0) {
            return Component.translatable(NAME_KEY + "unknown");
        }
        // (0, 5) and (5, 5) both show trait 5 alone; (0, 0) shows none.
        if (first == NONE || second == NONE || first == second) {
            return name(first == NONE ? second : first);
        }
        return Component.translatable(NAME_KEY + "pair", name(first), name(second));
    }

    public static Component personalityComponent(LivingEntity entity) {
        IPersonalityData data = PersonalityCapabilities.orNull(entity);
        return data == null ? personalityComponent(-1, -1) : personalityComponent(data.getFirstRoll(), data.getSecondRoll());
    }

    private static Component name(int personality) {
        if (personality == NONE) {
            return Component.translatable(NAME_KEY + "none");
        }
        String key = MaidDialogueLibrary.keyOf(personality);
        return Component.translatable(NAME_KEY + (key != null ? key : "unknown"));
    }

    /**
     * The pool in a weighted random order: each place is drawn from the ids left, with the odds of its
     * config weight. Ids of weight 0 are left out, so the list is empty when every weight is 0.
     */
    public static List<Integer> weightedPool(RandomSource random) {
        List<Integer> ids = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        for (int personality : PERSONALITY_POOL) {
            int weight = PersonalityConfig.weight(personality);
            if (weight > 0) {
                ids.add(personality);
                weights.add(weight);
            }
        }
        List<Integer> order = new ArrayList<>(ids.size());
        while (!ids.isEmpty()) {
            // The total is summed again after each removal; every kept weight is above 0, so it
            // stays positive while ids are left.
            int total = weights.stream().mapToInt(Integer::intValue).sum();
            int pick = random.nextInt(total);
            int i = 0;
            // Walks the cumulative weights: with weights 3, 1, 6 and pick 5, it skips 3 (pick 2)
            // and 1 (pick 1) and stops at index 2. It always stops because pick is below the
            // total.
            while (pick >= weights.get(i)) {
                pick -= weights.get(i++);
            }
            // i is an int, so these remove by position, which keeps ids and weights aligned.
            order.add(ids.remove(i));
            weights.remove(i);
        }
        return order;
    }

    /**
     * Rolls the maid's traits anew, with the odds of a fresh maid: none (20%), one (60%) or two different
     * ones (20%) from the weighted pool.
     */
    public static void rerollPersonality(LivingEntity maid, RandomSource random) {
        IPersonalityData data = PersonalityCapabilities.orNull(maid);
        if (data == null) {
            return;
        }
        // 0-1 gives none, 2-7 one trait, 8-9 two: 20%, 60%, 20%.
        int outcome = random.nextInt(10);
        int count = outcome < 2 ? 0 : outcome < 8 ? 1 : 2;
        List<Integer> pool = weightedPool(random);
        // With an empty pool every outcome gives none; with a single id a two-trait roll gives
        // just that one. The yandere never comes from here.
        int first = count == 0 || pool.isEmpty() ? NONE : pool.get(0);
        int second = count == 2 && pool.size() > 1 ? pool.get(1) : NONE;
        data.setRolls(first, second);
    }

    /**
     * Applies an editor choice. Each id must be 0, 1 or a pool id, or nothing changes. 0 and 1 stand
     * alone, a repeated trait counts once, and a lone trait goes first.
     */
    public static void setPersonality(LivingEntity maid, int first, int second) {
        IPersonalityData data = PersonalityCapabilities.orNull(maid);
        // Both ids are checked before anything is written, so one bad id leaves the maid
        // unchanged.
        if (data == null || !selectable(first) || !selectable(second)) {
            return;
        }
        // Yandere wins over any partner: (1, 5) and (5, 1) both store (1, 0).
        if (first == YANDERE || second == YANDERE) {
            data.setRolls(YANDERE, NONE);
            return;
        }
        // (0, 5) becomes (5, 0); (0, 0) stays (0, 0).
        if (first == NONE) {
            first = second;
            second = NONE;
        }
        // (5, 5) stores (5, 0).
        data.setRolls(first, second == first ? NONE : second);
    }

    private static boolean selectable(int personality) {
        return personality == NONE || personality == YANDERE || PERSONALITY_POOL.contains(personality);
    }

    /**
     * Ids from the old numbering are kept as they are, not converted; meeting old data only raises the
     * one-time backup warning.
     */
    public static int migrateLegacyId(int oldId) {
        // Runs for every old id met; keeping the warning one-time is up to LegacyRollWarning.
        LegacyRollWarning.noteLegacyRollData();
        return oldId;
    }

    public static boolean hasPersonality(IPersonalityData data, int personality) {
        // Null data reads as having no trait; both slots count, in either order. Asking for NONE
        // is true whenever a slot is 0.
        return data != null && (data.getFirstRoll() == personality || data.getSecondRoll() == personality);
    }

    public static boolean hasPersonality(Entity entity, int personality) {
        return hasPersonality(PersonalityCapabilities.orNull(entity), personality);
    }

    // ---- the maid mod's state ----

    public static UUID ownerUuid(Entity entity) {
        return entity instanceof OwnableEntity ownable ? ownable.getOwnerUUID() : null;
    }

    public static int getFavorability(LivingEntity maid) {
        // 0 for non-maids here, unlike favorabilityOrUnknown, which gives -1.
        return maid instanceof EntityMaid entityMaid ? entityMaid.getFavorability() : 0;
    }

    /** The favorability, or -1 when the entity has none to read. */
    public static int favorabilityOrUnknown(LivingEntity maid) {
        return maid instanceof EntityMaid entityMaid ? entityMaid.getFavorability() : -1;
    }

    /** Adds to the favorability, rounded to whole points; it never drops below 0. */
    public static void adjustFavorability(LivingEntity maid, double delta) {
        if (maid instanceof EntityMaid entityMaid) {
            // Math.round gives a long, so the sum is clamped at 0 before the cast: 10 plus -12.6
            // rounds to 10 - 13 = -3 and stores 0; 2.5 rounds up to 3.
            entityMaid.setFavorability((int) Math.max(0L, entityMaid.getFavorability() + Math.round(delta)));
        }
    }

    public static Object getTaskObject(LivingEntity maid) {
        return maid instanceof EntityMaid entityMaid ? entityMaid.getTask() : null;
    }

    public static void setTaskObject(LivingEntity maid, Object task) {
        if (maid instanceof EntityMaid entityMaid && task instanceof IMaidTask maidTask) {
            entityMaid.setTask(maidTask);
        }
    }

    /** The task registered under that id (as {@link #taskName} gives it), or null. */
    public static Object findTaskByName(String name) {
        ResourceLocation id = name == null ? null : ResourceLocation.tryParse(name);
        return id == null ? null : TaskManager.findTask(id).orElse(null);
    }

    public static String taskName(Object task) {
        // forceIdleMode stores this string; a task that is no IMaidTask gives its String.valueOf
        // form, which findTaskByName need not resolve.
        return task instanceof IMaidTask maidTask ? maidTask.getUid().toString() : String.valueOf(task);
    }

    public static boolean isIdleMode(LivingEntity maid) {
        return getTaskObject(maid) instanceof IMaidTask task && IDLE_TASK.equals(task.getUid());
    }

    /** Switches to the idle task and remembers the work task for {@link #forceWorkMode}. */
    public static void forceIdleMode(LivingEntity maid) {
        // Returning when already idle keeps a remembered work task from being overwritten with the
        // idle one.
        if (!(maid instanceof EntityMaid entityMaid) || isIdleMode(maid)) {
            return;
        }
        Object idle = findTaskByName(IDLE_TASK.toString());
        // If the idle task is not registered, nothing is stored and the task stays.
        if (idle instanceof IMaidTask idleTask) {
            // Stored before the switch, so it holds the work task, not the idle one.
            TlmpTags.putString(maid.getPersistentData(), KEY_WORK_TASK, taskName(entityMaid.getTask()));
            entityMaid.setTask(idleTask);
        }
    }

    /** Goes back to the work task remembered by {@link #forceIdleMode}, if there is one. */
    public static void forceWorkMode(LivingEntity maid) {
        CompoundTag tag = maid.getPersistentData();
        Object work = findTaskByName(TlmpTags.getString(tag, KEY_WORK_TASK));
        // Only while still idle: if the task was changed meanwhile, nothing happens and the key
        // stays stored.
        if (isIdleMode(maid) && work != null) {
            setTaskObject(maid, work);
            TlmpTags.remove(tag, KEY_WORK_TASK);
        }
    }

    /** Turns home mode on; false for a maid that cannot keep a home (not a tamed maid). */
    public static boolean forceHomeMode(LivingEntity maid) {
        if (!(maid instanceof EntityMaid entityMaid) || !entityMaid.isTame()) {
            return false;
        }
        entityMaid.setHomeModeEnable(true);
        return true;
    }

    public static int countInventoryItems(LivingEntity maid, Predicate<ItemStack> filter) {
        if (!(maid instanceof EntityMaid entityMaid)) {
            return 0;
        }
        ItemStackHandler inv = entityMaid.getMaidInv();
        int count = 0;
        for (int i = 0; i < inv.getSlots(); i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (!stack.isEmpty() && filter.test(stack)) {
                // Counts items, not stacks: two stacks of 16 give 32.
                count += stack.getCount();
            }
        }
        return count;
    }

    /** Puts the whole stack into the backpack, or nothing of it when it does not all fit. */
    public static boolean insertIntoMaidInventory(LivingEntity maid, ItemStack stack) {
        if (!(maid instanceof EntityMaid entityMaid) || stack.isEmpty()) {
            return false;
        }
        ItemStackHandler inv = entityMaid.getMaidInv();
        int room = 0;
        for (int i = 0; i < inv.getSlots(); i++) {
            // A simulated insert per slot sums how much each slot could take; nothing is moved
            // yet.
            room += stack.getCount() - inv.insertItem(i, stack, true).getCount();
        }
        // All or nothing: a partial fit inserts nothing and returns false.
        if (room < stack.getCount()) {
            return false;
        }
        // Inserts a copy, so the given stack is not handed to the inventory; the caller decides
        // what to do with it.
        ItemStack rest = stack.copy();
        for (int i = 0; i < inv.getSlots() && !rest.isEmpty(); i++) {
            rest = inv.insertItem(i, rest, false);
        }
        return true;
    }

    /** The maid wears the item in one of her bauble slots. */
    public static boolean wearsTrinket(LivingEntity maid, Item trinket) {
        if (!(maid instanceof EntityMaid entityMaid) || trinket == null) {
            return false;
        }
        ItemStackHandler baubles = entityMaid.getMaidBauble();
        for (int i = 0; i < baubles.getSlots(); i++) {
            if (baubles.getStackInSlot(i).is(trinket)) {
                return true;
            }
        }
        return false;
    }

    /** The food properties of the stack, or null when it is no food; never throws. */
    public static FoodProperties safeFoodProperties(ItemStack stack) {
        try {
            // Null or empty stacks give null; a runtime exception from the item's lookup also
            // gives null.
            return stack == null || stack.isEmpty() ? null : stack.getItem().getFoodProperties();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean isMeatFood(Level level, ItemStack stack) {
        return safeFoodProperties(stack) != null && stack.is(ItemTags.MEAT);
    }

    /** A maid may break a block that is there and not unbreakable. */
    public static boolean canMaidBreak(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A negative destroy speed marks an unbreakable block, so those are refused.
        return !state.isAir() && state.getDestroySpeed(level, pos) >= 0.0F;
    }

    /** The maid targets whoever harmed her owner, unless that is the owner himself or one of his maids. */
    public static void makeMaidHostile(LivingEntity maid, LivingEntity attacker) {
        UUID owner = ownerUuid(maid);
        // && binds tighter than ||: the last clause spares others with the same owner only when
        // the maid has an owner.
        if (!(maid instanceof Mob mob) || attacker == null || attacker == maid || !attacker.isAlive()
                || attacker.getUUID().equals(owner) || owner != null && owner.equals(ownerUuid(attacker))) {
            return;
        }
        mob.setTarget(attacker);
    }

    // ---- sleep ----

    public static void forceWakeUp(LivingEntity maid) {
        if (maid.isSleeping()) {
            maid.stopSleeping();
        }
    }

    /** Remembers the bed a player sets his spawn at; a spawn without a bed forgets it. */
    public static void bindPlayerBed(Player player, BlockPos newSpawn) {
        if (newSpawn == null) {
            TlmpTags.remove(player.getPersistentData(), KEY_BED);
        } else {
            TlmpTags.putLong(player.getPersistentData(), KEY_BED, newSpawn.asLong());
        }
    }

    /** A sleeping maid stays where she lay down, even if something pushed her. */
    public static void enforceSleepLocation(LivingEntity maid) {
        maid.getSleepingPos().ifPresent(bed -> {
            // More than 1 block (squared distance 1.0) from the bed block's center snaps her back
            // onto it, centered on x and z.
            if (bed.distToCenterSqr(maid.position()) > 1.0D) {
                maid.setPos(bed.getX() + 0.5D, bed.getY(), bed.getZ() + 0.5D);
            }
        });
    }

    /**
     * When a player gets up, his maids sleeping near his bed (or near him, with no bed known) get up
     * too; lazy ones sleep on.
     */
    public static void onPlayerWakeUp(Player player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        // The stored bed if there is one, else where the player stands now.
        BlockPos around = TlmpTags.contains(tag, KEY_BED) ? BlockPos.of(TlmpTags.getLong(tag, KEY_BED)) : player.blockPosition();
        for (Entity entity : allEntities(level)) {
            if (entity instanceof LivingEntity maid && maid.isSleeping() && player.getUUID().equals(ownerUuid(maid))
                    && !hasPersonality(maid, LAZY) && around.distToCenterSqr(maid.position()) <= WAKE_RADIUS_SQR) {
                forceWakeUp(maid);
            }
        }
    }

    /** A copy of the level's entities, so the caller may add or remove entities while it walks them. */
    public static List<Entity> allEntities(ServerLevel level) {
        List<Entity> entities = new ArrayList<>();
        level.getAllEntities().forEach(entities::add);
        return entities;
    }

    // ---- event hooks ----

    /**
     * Every living tick, on both sides: on the server, a yandere maid locks herself to her first owner,
     * so that no one else can take her (see {@link #preventOwnerChange}).
     */
    public static void serverTick(LivingEntity entity) {
        // hasPersonality is false without data, so data below is never null.
        if (entity.level().isClientSide() || !hasPersonality(entity, YANDERE)) {
            return;
        }
        IPersonalityData data = PersonalityCapabilities.orNull(entity);
        UUID owner = ownerUuid(entity);
        // The lock is taken once and never replaced here, even when the owner changes later.
        if (data.getLockedOwner() == null && owner != null) {
            data.setLockedOwner(owner);
        }
    }

    /** A maid locked to an owner ignores every other player while she has no owner. */
    public static void preventOwnerChange(Entity target, Player player, PlayerInteractEvent.EntityInteract event) {
        IPersonalityData data = PersonalityCapabilities.orNull(target);
        UUID locked = data == null ? null : data.getLockedOwner();
        // Only an ownerless locked maid refuses; the locked player himself may still interact.
        if (locked != null && ownerUuid(target) == null && !locked.equals(player.getUUID())) {
            event.setCanceled(true);
        }
    }

    /** A maid takes no hits from her owner's other maids. */
    public static void onHurt(LivingIncomingDamageEvent event) {
        UUID owner = ownerUuid(event.getEntity());
        Entity attacker = event.getSource().getEntity();
        // Having personality data marks the attacker as a maid; self-hits are let through.
        if (owner != null && attacker != event.getEntity() && PersonalityCapabilities.orNull(attacker) != null
                && owner.equals(ownerUuid(attacker))) {
            event.setCanceled(true);
        }
    }

    /** A battle junkie hits a quarter harder; a masochist takes a quarter less. */
    public static void onHurtAmount(LivingDamageEvent.Pre event) {
        float damage = event.getNewDamage();
        if (hasPersonality(event.getContainer().getSource().getEntity(), BATTLE_JUNKIE)) {
            // Both can apply: 10 damage from a battle junkie to a masochist gives 10 × 1.25 × 0.75
            // = 9.375.
            damage *= 1.25F;
        }
        if (hasPersonality(event.getEntity(), MASOCHIST)) {
            damage *= 0.75F;
        }
        event.setNewDamage(damage);
    }

    /** Whoever kills a player is targeted by his yandere maids nearby. */
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player player) || !(player.level() instanceof ServerLevel level)
                || !(event.getSource().getEntity() instanceof LivingEntity killer)) {
            return;
        }
        for (Entity entity : allEntities(level)) {
            if (entity instanceof LivingEntity maid && hasPersonality(maid, YANDERE)
                    && player.getUUID().equals(ownerUuid(maid)) && maid.distanceToSqr(player) <= 32.0D * 32.0D) {
                makeMaidHostile(maid, killer);
            }
        }
    }

    /** The drops of a mob a greedy maid killed go into her backpack, as far as they fit. */
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getSource().getEntity() instanceof LivingEntity maid) || !hasPersonality(maid, GREEDY)) {
            return;
        }
        // A drop is removed only when it fits whole; drops that do not fit stay in the event's
        // list untouched.
        event.getDrops().removeIf((ItemEntity drop) -> insertIntoMaidInventory(maid, drop.getItem()));
    }

    /** A glutton maid eats in half the time. */
    public static void onItemUseStart(LivingEntityUseItemEvent.Start event) {
        if (hasPersonality(event.getEntity(), GLUTTON) && safeFoodProperties(event.getItem()) != null) {
            // Integer halving rounds down: 32 ticks become 16, 33 also 16, 1 becomes 0.
            event.setDuration(event.getDuration() / 2);
        }
    }

    /** A glutton maid is healed by half the nutrition of what she ate. */
    public static void onFoodConsumed(LivingEntity maid, ItemStack food) {
        // Recorded for every eaten stack, before and regardless of the glutton check.
        PersonalityEventTable.recordMeal(maid, food);
        FoodProperties properties = safeFoodProperties(food);
        if (properties != null && hasPersonality(maid, GLUTTON)) {
            // Float division: nutrition 6 heals 3.0, nutrition 1 heals 0.5.
            maid.heal(properties.nutrition() / 2.0F);
        }
    }
}
