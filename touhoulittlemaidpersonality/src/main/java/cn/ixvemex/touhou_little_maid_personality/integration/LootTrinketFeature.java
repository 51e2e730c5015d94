/*
 * Applies the effects of loot trinkets worn by players, checked through Curios, and by maids,
 * checked through a bauble lookup. register() puts two handler objects on the Forge bus. Their
 * handlers check what the victim, attacker, killer or eater wears, then scale event amounts,
 * cancel events, add effects, drop items or deal extra damage. Extra damage dealt from inside a
 * handler sets the static nestedDamage flag, so the damage events it fires return early. Attribute
 * bonuses use fixed modifier UUIDs and are re-synced every 20 ticks, while timed state such as
 * stacks, marks and cooldowns lives in persistent NBT keyed by game time.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.InflatableHammerFeature;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidCompat;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidEffects;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.event.entity.player.SleepingTimeCheckEvent;
import net.minecraftforge.event.entity.player.TradeWithVillagerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Shared behaviour of the loot trinkets: equip checks, attribute modifiers,
 * loot-table reading and the Forge event handlers that apply the trinket effects
 * for players and maids.
 */
public final class LootTrinketFeature {

    /** Re-entrancy guard for damage dealt by trinket side effects. */
    public static boolean nestedDamage;

    /**
     * Combines this class's flag with CrossStaffFeature's nested check. The handlers below read
     * the nestedDamage field directly, so CrossStaffFeature's state alone does not stop them.
     */
    public static boolean isNestedDamage() {
        return nestedDamage || CrossStaffFeature.isNested();
    }

    /**
     * The class holds only static members and nested handler classes, so it is never instantiated.
     */
    private LootTrinketFeature() {
    }

    /** Registers the trinket event handlers on the Forge event bus. */
    public static void register() {
        // Both handler classes declare instance @SubscribeEvent methods, so instances must be
        // registered; registering the class object would only pick up static handlers.
        MinecraftForge.EVENT_BUS.register(new LootTrinketEvents());
        MinecraftForge.EVENT_BUS.register(new EatingEvents());
        RainbowFeature.register();
    }

    // -------------------------------------------------------------------
    // Shared equip checks (Curios for players, bauble map for maids).
    // -------------------------------------------------------------------

    /** Player-only equip check. */
    static boolean wornByPlayer(LivingEntity entity, Item trinket) {
        // Returns false for maids and every other non-player, even when they hold the item.
        // Player-only effects use this so that a maid wearing the same trinket does not trigger
        // them.
        return entity instanceof Player && CuriosCompat.isEquippedAsCurio(entity, trinket);
    }

    /** True when the trinket is worn (player via Curios, maid via bauble). */
    public static boolean worn(LivingEntity entity, Item trinket) {
        // Players are checked first, then maids; any other entity counts as not wearing anything.
        if (entity instanceof Player) {
            return CuriosCompat.isEquippedAsCurio(entity, trinket);
        }
        if (TouhouLittleMaidPersonality.isMaid(entity)) {
            return LootTrinketMaidBauble.hasBauble(entity, trinket);
        }
        return false;
    }

    /**
     * Resolves the player that owns a tamed animal or a maid. Returns {@code null}
     * when there is no owner or the owner is not present in the entity's level.
     */
    public static Player ownerOfPet(LivingEntity entity) {
        // Only tamed animals whose owner is a player yield a result; a non-player owner gives
        // null.
        if (entity instanceof TamableAnimal tamable) {
            return tamable.m_21824_() && tamable.m_269323_() instanceof Player p ? p : null;
        }
        if (TouhouLittleMaidPersonality.isMaid(entity)) {
            UUID owner = PersonalityLogic.ownerUuid(entity);
            // The owner UUID is looked up only among players in the maid's own level, so an owner
            // in another dimension or offline gives null.
            return owner == null ? null : entity.m_9236_().m_46003_(owner);
        }
        return null;
    }

    /**
     * Each trinket check resolves the item from the registry by path on every call; nothing is
     * cached here.
     */
    static Item item(String path) {
        return BuiltInRegistries.f_257033_.m_7745_(
                ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", path));
    }

    /**
     * Takes a trinket id rather than an Item and always goes through the maid bauble lookup,
     * whatever the entity is.
     */
    static boolean maidWears(LivingEntity maid, String trinketId) {
        return LootTrinketMaidBauble.hasBauble(maid, item(trinketId));
    }

    // -------------------------------------------------------------------
    // Shared AttributeModifiers. Deterministic UUIDs -> idempotent, safe to
    // re-apply on every periodic sync.
    // -------------------------------------------------------------------

    /** Deterministic AttributeModifier UUID derived from a key. */
    public static UUID modifierUuid(String key) {
        // nameUUIDFromBytes is a name-based UUID, so the same key gives the same UUID on every
        // call and after restarts. A modifier already on the entity is therefore found again and
        // replaced instead of duplicated.
        return UUID.nameUUIDFromBytes(("touhou_little_maid_personality.loot_trinket." + key)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps one deterministic AttributeModifier at the given amount. A zero amount
     * removes the modifier (and clamps health if max health dropped). Idempotent, so
     * it is safe to call on every periodic sync.
     */
    public static void syncModifier(LivingEntity entity, Attribute attribute, UUID uuid, String name, double amount,
            Operation op) {
        // A missing attribute, or an entity that lacks the attribute, makes the call a no-op.
        if (attribute == null) return;
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) return;
        // The lookup is by UUID only; the name passed in plays no part in finding the old
        // modifier.
        AttributeModifier existing = instance.m_22111_(uuid);
        if (amount == 0.0D) {
            if (existing != null) instance.m_22120_(uuid);
            // Removing a max-health bonus can leave current health above the new maximum. The
            // health is then set back down to the maximum; this also runs when no modifier was
            // present.
            if (attribute == Attributes.f_22276_ && entity.m_21223_() > entity.m_21233_()) {
                entity.m_21153_(entity.m_21233_());
            }
            return;
        }
        // Only the amount is compared, within 1e-6. A modifier with this UUID and the same amount
        // is left as is even if the operation passed now differs.
        if (existing != null && Math.abs(existing.m_22218_() - amount) < 1.0E-6D) return;
        // The old modifier is removed before the new one is added, so at most one modifier with
        // this UUID stays on the instance.
        instance.m_22120_(uuid);
        instance.m_22118_(new AttributeModifier(uuid, name, amount, op));
    }

    /** The same, for an attribute given as its registry holder, as the NeoForge-side callers pass it. */
    public static void syncModifier(LivingEntity entity, Holder<Attribute> attribute, UUID uuid, String name, double amount,
            Operation op) {
        // Unwraps the holder and delegates, so both overloads share the same zero and no-change
        // rules.
        syncModifier(entity, attribute.value(), uuid, name, amount, op);
    }

    /**
     * Each bonus is synced to its full amount when the trinket is worn and to 0 otherwise. Taking
     * a trinket off therefore removes the bonus on the next run, at most 20 ticks later, as driven
     * by onPlayerTick.
     */
    static void syncPlayerAttributeModifiers(ServerPlayer player) {
        syncModifier(player, ForgeMod.STEP_HEIGHT_ADDITION.get(), modifierUuid("salad_step"),
                "Healthy diet step", wornByPlayer(player, item("healthy_diet")) ? 1.0D : 0.0D, Operation.ADDITION);
        syncModifier(player, Attributes.f_22284_, modifierUuid("iron_ring_armor"), "Mundane armor",
                wornByPlayer(player, item("the_ordinary")) ? 15.0D : 0.0D, Operation.ADDITION);
        // One worn check feeds both reach modifiers, so they always appear and disappear together.
        boolean normal = wornByPlayer(player, item("living_the_good_life"));
        syncModifier(player, ForgeMod.BLOCK_REACH.get(), modifierUuid("phone_block_reach"),
                "Normie life block reach", normal ? 5.0D : 0.0D, Operation.ADDITION);
        syncModifier(player, ForgeMod.ENTITY_REACH.get(), modifierUuid("phone_entity_reach"),
                "Normie life entity reach", normal ? 5.0D : 0.0D, Operation.ADDITION);
        // Uses its own UUID on the same entity-reach attribute as the phone bonus, so both stack:
        // wearing both trinkets adds 5 + 2 = 7.
        syncModifier(player, ForgeMod.ENTITY_REACH.get(), modifierUuid("medal_reach"), "Courage reach",
                wornByPlayer(player, item("glory_of_courage")) ? 2.0D : 0.0D, Operation.ADDITION);

        // Next step: clear the kill stacks once their window has expired.
        CompoundTag data = player.getPersistentData();
        // Stacks are written by onDeath; this read is the only place in the file where the
        // player's stacks expire.
        int stacks = data.m_128451_("TlmpNextStepStacks");
        // Expiry is inclusive: with 3 stacks and an end time of 1200, the stacks are cleared at
        // game time 1200 itself.
        if (stacks > 0 && player.m_9236_().m_46467_() >= data.m_128454_("TlmpNextStepUntil")) {
            data.m_128405_("TlmpNextStepStacks", 0);
            stacks = 0;
        }
        // Each stack is worth 0.5, so 3 live stacks give +1.5. Zero stacks, or the trinket not
        // worn, removes the modifier.
        syncModifier(player, Attributes.f_22281_, modifierUuid("next_step_player"),
                "Next step damage", stacks > 0 && wornByPlayer(player, item("next_step")) ? stacks * 0.5D : 0.0D,
                Operation.ADDITION);

        // Scans owned maids within 16 blocks that wear the trinket and have personality 6; every
        // one of them contributes.
        int letter = 0;
        for (LivingEntity maid : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(16.0D), candidate -> MaidCompat.isMaid(candidate)
                        && MaidCompat.isOwner(candidate, player)
                        && maidWears(candidate, "budding_affection")
                        && PersonalityLogic.hasPersonality(candidate, 6))) {
            // Each maid adds her closeness divided by five and truncated into the int sum. For
            // example, closeness 12 and 25 give 2 + 5 = 7 armor, while closeness 4 adds nothing.
            letter += MaidStatsStore.get(maid).closeness / 5;
        }
        // With no qualifying maid nearby the sum is 0, which removes the armor modifier.
        syncModifier(player, Attributes.f_22284_, modifierUuid("love_letter_armor"), "Love letter armor",
                letter, Operation.ADDITION);
    }

    /** The ender dragon, or any entity whose class name contains "boss". */
    private static boolean isBoss(LivingEntity target) {
        // The ender dragon is matched by type before the name test.
        if (target instanceof EnderDragon) {
            return true;
        }
        // getName returns the full name including the package, so a class in any package whose
        // path contains "boss" matches too, not only classes named that way.
        return target.getClass().getName().toLowerCase(Locale.ROOT).contains("boss");
    }

    private static boolean isArthropod(LivingEntity target) {
        return target.m_6336_() == MobType.f_21642_;
    }

    // Loot classes keep their state private; fields are read reflectively and
    // cached per class and field name.
    private static final Map<String, Optional<Field>> LOOT_FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * Looks up a private field by name on the class and then each superclass, caching the result
     * under "class#name".
     */
    private static Field findLootField(Class<?> owner, String name) {
        String cacheKey = owner.getName() + "#" + name;
        Optional<Field> cached = LOOT_FIELD_CACHE.get(cacheKey);
        // A null from the map means the field was never looked up. An empty Optional means it was
        // looked up and not found, so failed lookups are not repeated.
        if (cached != null) {
            return cached.orElse(null);
        }
        Field found = null;
        // The search stops at the first class that declares the name, so a field in a subclass
        // hides a same-named field in a parent.
        for (Class<?> lookup = owner; lookup != null && found == null; lookup = lookup.getSuperclass()) {
            try {
                found = lookup.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        if (found != null) {
            try {
                // If access cannot be granted, for example by module rules, the field is treated
                // and cached as missing.
                found.setAccessible(true);
            } catch (RuntimeException ignored) {
                found = null;
            }
        }
        // Uses put rather than putIfAbsent: two threads racing on one key both compute the same
        // lookup and store equal results.
        LOOT_FIELD_CACHE.put(cacheKey, Optional.ofNullable(found));
        return found;
    }

    /**
     * Returns null for a missing field, a failed read, or a field whose value is null. Callers
     * cannot tell these cases apart.
     */
    private static Object lootFieldByName(Object target, String name) {
        Field field = findLootField(target.getClass(), name);
        if (field == null) {
            return null;
        }
        try {
            return field.get(target);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return null;
        }
    }

    /** Reads a loot field by its deobfuscated name, falling back to the SRG name. */
    private static Object lootField(Object target, String name, String fallback) {
        // Any null from the first name, including a field that exists but holds null, leads to a
        // second lookup under the other name.
        Object primary = lootFieldByName(target, name);
        if (primary != null) return primary;
        return lootFieldByName(target, fallback);
    }

    /** Entry weight; entries without a readable weight count as 1. */
    private static double lootWeight(LootPoolEntryContainer container) {
        // A weight that is not an Integer counts as 1, and a negative weight counts as 0. Weights
        // 3 and 1 therefore give shares of 0.75 and 0.25.
        Object value = lootField(container, "weight", "f_79675_");
        return value instanceof Integer weight ? Math.max(0, weight) : 1.0D;
    }

    /** Constant roll counts are read exactly; any other provider counts as one roll. */
    private static double expectedRolls(NumberProvider rolls) {
        // Only ConstantValue is read exactly, so a constant of 2 gives 2.0. Any other provider
        // counts as one roll whatever its range, and bonus rolls are not read.
        if (rolls instanceof ConstantValue constant) {
            Object value = lootField(constant, "value", "f_165688_");
            return value instanceof Number number ? number.doubleValue() : 1.0D;
        }
        return 1.0D;
    }

    /**
     * Accumulates each item's expected share per roll directly from the loot-table
     * declaration: pick rate from weight shares, count from roll providers. Random
     * functions and conditions are ignored, so the map is an approximation.
     */
    static void collectLootItems(LootTable table, Map<Item, Double> out) {
        // A null table, or a pools value that is not a List, leaves the map unchanged.
        if (table == null) return;
        Object pools = lootField(table, "pools", "f_79109_");
        if (!(pools instanceof List<?> poolList)) return;
        for (Object poolObject : poolList) {
            if (!(poolObject instanceof LootPool pool)) continue;
            Object entriesField = lootField(pool, "entries", "f_79023_");
            if (!(entriesField instanceof LootPoolEntryContainer[] entries)) continue;
            // The total weight is summed first because each entry's share is its weight divided by
            // this total.
            double totalWeight = 0.0D;
            for (LootPoolEntryContainer entry : entries) totalWeight += lootWeight(entry);
            double rolls = expectedRolls(pool.getRolls());
            for (LootPoolEntryContainer entry : entries) {
                // If every weight is 0, the entries split the pool evenly. For example, a pool
                // with 2 rolls and weights 3 and 1 passes 1.5 and 0.5 down.
                double probability = totalWeight > 0.0D ? lootWeight(entry) / totalWeight
                        : 1.0D / entries.length;
                // Shares from different pools are not added together, because collectEntryItems
                // merges them with Math::max.
                collectEntryItems(entry, rolls * probability, out);
            }
        }
    }

    private static void collectEntryItems(LootPoolEntryContainer entry, double expected, Map<Item, Double> out) {
        // A zero share, for example from a weight-0 entry, prunes the whole branch before any
        // reflection runs.
        if (expected <= 0.0D) return;
        if (entry instanceof LootItem leaf) {
            Object raw = lootField(leaf, "item", "f_79564_");
            // One item constant is always excluded. If an item appears several times, the largest
            // share wins: 0.5 in one pool and 0.3 in another stores 0.5.
            if (raw instanceof Item item && item != Items.f_41852_) {
                out.merge(item, expected, Math::max);
            }
            return;
        }
        // Composite entries: split the share among the children by weight.
        Object children = lootField(entry, "children", "f_79428_");
        // An entry that is neither a LootItem nor has a readable children array adds nothing to
        // the map.
        if (!(children instanceof LootPoolEntryContainer[] childEntries)) return;
        double totalWeight = 0.0D;
        // Children without a readable weight count as 1, so a group of three such children passes
        // a third of the parent's share to each.
        for (LootPoolEntryContainer child : childEntries) totalWeight += lootWeight(child);
        for (LootPoolEntryContainer child : childEntries) {
            double probability = totalWeight > 0.0D ? lootWeight(child) / totalWeight
                    : 1.0D / childEntries.length;
            collectEntryItems(child, expected * probability, out);
        }
    }

    /** Copies a damage type with the given entity as both direct and causing source. */
    private static DamageSource attributed(DamageSource base, LivingEntity attacker) {
        // Keeps the damage type of the base source but credits the attacker as both the direct and
        // the causing entity. attackerOf and the kill handlers then see the attacker behind these
        // follow-up hits.
        return new DamageSource(base.m_269150_(), attacker, attacker);
    }

    /** The direct entity if living, otherwise the causing entity if living. */
    private static LivingEntity attackerOf(DamageSource source) {
        // The direct entity wins. For a projectile hit the direct entity is not living, so the
        // shooter, as the causing entity, is returned instead.
        if (source.m_7640_() instanceof LivingEntity living) return living;
        if (source.m_7639_() instanceof LivingEntity living) return living;
        return null;
    }

    /** Spawns a single item stack at an entity with a short pickup delay. */
    private static void dropStack(Level world, LivingEntity at, ItemStack stack) {
        // The stack spawns half a block above the entity's position, and a pickup delay of 30
        // ticks is set before it is added to the world.
        ItemEntity drop = new ItemEntity(world, at.m_20185_(), at.m_20186_() + 0.5, at.m_20189_(), stack);
        drop.m_32010_(30);
        world.m_7967_(drop);
    }

    // Handlers for the trinket effects of players and maids.
    static final class LootTrinketEvents {
        /**
         * NBT keys on the player's persistent data: the game time a day sleep started, and the
         * game time until which Daydream refuses another day sleep.
         */
        private static final String DREAM_SLEEP_AT = "TlmpDreamSleepAt";
        private static final String DREAM_COOLDOWN_UNTIL = "TlmpDreamCooldownUntil";
        private static final long DREAM_COOLDOWN_TICKS = 12000L;
        private static final UUID JOHNNY_DIG_UUID = modifierUuid("johnny_dig_player");
        private static final String JOHNNY_DIG_APPLIED = "TlmpJohnnyDigApplied";
        private static final ResourceKey<DamageType> MAGIC_DAMAGE = DamageTypes.f_268515_;
        /**
         * A compound of per-entity-type kill counts, keyed by the entity type's registry id
         * string.
         */
        private static final String BUTCHER_TAG = "TlmpButcherKills";

        @SubscribeEvent
        public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
            // Runs on both sides, because mining speed is computed wherever the player breaks
            // blocks.
            Player player = event.getEntity();
            if (!wornByPlayer(player, item("here_is_johnny"))) return;
            ItemStack tool = player.m_21205_();
            if (tool.m_41619_()) return;
            // Five extra enchantment levels, each worth half the original speed.
            int current = tool.getEnchantmentLevel(Enchantments.f_44984_);
            // The result is 5 unless the current level is below -5. With 5 added, the speed is
            // multiplied by 1 + 0.5 × 5 = 3.5, so an original speed of 4 becomes 14.
            int added = Math.max(0, current + 5) - current;
            if (added <= 0) return;
            event.setNewSpeed(event.getOriginalSpeed() * (1 + 0.5f * added));
        }

        @SubscribeEvent
        public void onPlayerTick(TickEvent.PlayerTickEvent event) {
            // Handles only the END phase and only server-side players, so every step below runs
            // once per tick on the server.
            if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
            // Attribute bonuses are refreshed every 20 ticks. Changes in worn trinkets therefore
            // take up to 20 ticks to show, except the kill-stack bonus that onDeath applies at
            // once.
            if (player.f_19797_ % 20 == 0) syncPlayerAttributeModifiers(player);
            // Every 600 ticks this gives a 100-tick effect and passes 3 and 0.6 to the player's
            // food data.
            if (player.f_19797_ % 600 == 0 && wornByPlayer(player, item("krabby_patty"))) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 100, 0, false, true));
                player.m_36324_().m_38707_(3, 0.6f);
            }
            // The effect lasts 620 ticks but is renewed every 500, so the 120-tick overlap keeps
            // it running without gaps while the trinket is worn.
            if (player.f_19797_ % 500 == 0 && wornByPlayer(player, item("a_patch_of_light"))) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 620, 0, false, true));
            }
            // Both effects last 120 ticks and are renewed every 100 ticks while the player is in a
            // forest-tagged biome. Amplifiers 2 and 1 mean levels III and II.
            if (player.f_19797_ % 100 == 0 && wornByPlayer(player, item("child_of_the_forest")) && inForestBiome(player)) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 120, 2, false, true));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 120, 1, false, true));
            }
            // Runs once per 24000 ticks of the player's tick counter, at remainder 12000. Every
            // maid within 16 blocks gets the first of five stat changes raised by 2; ownership is
            // not checked here.
            if (player.f_19797_ % 24_000 == 12_000 && wornByPlayer(player, item("budding_affection"))) {
                for (LivingEntity maid : player.m_9236_().m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(16.0D), MaidCompat::isMaid)) {
                    MaidStatsStore.change(maid, 2, 0, 0, 0, 0);
                }
            }
            // Remainder 13 out of 40 keeps this scan off the ticks where the 20-tick sync runs.
            if (player.f_19797_ % 40 == 13) {
                boolean collar = wornByPlayer(player, item("pet_collar"));
                for (TamableAnimal pet : player.m_9236_().m_6443_(TamableAnimal.class,
                        player.m_20191_().m_82400_(64.0D),
                        candidate -> candidate.m_21824_() && candidate.m_269323_() == player)) {
                    // MULTIPLY_TOTAL 0.2 means +20% max health for each owned tamed animal within
                    // 64 blocks. Unequipping syncs 0, which removes the bonus and clamps health,
                    // but only for pets in range at that moment.
                    syncModifier(pet, Attributes.f_22276_, modifierUuid("collar_pet"), "Pet collar health",
                            collar ? 0.2D : 0.0D, Operation.MULTIPLY_TOTAL);
                }
            }
        }

        private static boolean inForestBiome(Player player) {
            // The forest check is the minecraft:is_forest biome tag at the player's block
            // position.
            TagKey<Biome> forest = TagKey.m_203882_(Registries.f_256952_,
                    ResourceLocation.fromNamespaceAndPath("minecraft", "is_forest"));
            return player.m_9236_().m_204166_(player.m_20183_()).m_203656_(forest);
        }

        /** Cancels damage the worn trinket makes its wearer immune to, before anything is applied. */
        @SubscribeEvent
        public void onIncomingDamage(LivingAttackEvent event) {
            // Follow-up hits from onDamageApplied must not be cancelled or reshaped by the
            // trinkets' own rules.
            if (nestedDamage) return;
            LivingEntity victim = event.getEntity();
            DamageSource source = event.getSource();
            // Hits from the inflatable hammer skip every trinket rule in this handler.
            if (InflatableHammerFeature.isHammerHit(source.m_7639_())) return;

            // Cancelling at the attack stage stops the damage before any hurt processing. The
            // player checks use exact damage types, while the maid checks below use damage-type
            // tags, which can cover more types.
            if (victim instanceof Player) {
                if (wornByPlayer(victim, item("unfinished_dream"))
                        && (source.m_276093_(DamageTypes.f_268671_) || source.m_276093_(DamageTypes.f_268576_))) {
                    event.setCanceled(true);
                    return;
                }
                if (wornByPlayer(victim, item("red_stone_of_aja"))
                        && (source.m_276093_(DamageTypes.f_268631_) || source.m_276093_(DamageTypes.f_268468_))) {
                    event.setCanceled(true);
                }
            } else if (TouhouLittleMaidPersonality.isMaid(victim)) {
                // A maid's unfinished_dream immunity needs no personality, unlike her damage
                // reduction in onHurt.
                if (maidWears(victim, "unfinished_dream")
                        && (source.m_276093_(DamageTypes.f_268671_) || source.m_269533_(DamageTypeTags.f_268524_))) {
                    event.setCanceled(true);
                    return;
                }
                if (maidWears(victim, "moment_of_surprise") && source.m_269533_(DamageTypeTags.f_268415_)) {
                    event.setCanceled(true);
                }
            }
        }

        /** Scales the damage amount for the trinkets of the victim and the attacker. */
        @SubscribeEvent(priority = EventPriority.HIGH)
        public void onHurt(LivingHurtEvent event) {
            // HIGH priority makes these multipliers apply before normal-priority hurt listeners
            // read the amount.
            if (nestedDamage) return;
            DamageSource source = event.getSource();
            if (InflatableHammerFeature.isHammerHit(source.m_7639_())) return;
            LivingEntity victim = event.getEntity();
            LivingEntity attacker = attackerOf(source);

            // With personality 19, the first group of sources is cut to 10% and other sources to
            // 30%, except a tagged group that keeps the full amount. For example, 10 damage
            // becomes 1 or 3.
            if (maidWears(victim, "unfinished_dream") && PersonalityLogic.hasPersonality(victim, 19)) {
                if (source.m_276093_(MAGIC_DAMAGE) || source.m_269533_(DamageTypeTags.f_268745_) || source.m_269533_(DamageTypeTags.f_268415_)) {
                    event.setAmount(event.getAmount() * 0.1f);
                } else if (!source.m_269533_(DamageTypeTags.f_268738_)) {
                    event.setAmount(event.getAmount() * 0.3f);
                }
            }
            // Any one owned maid within 16 blocks with spiritual_comfort and personality 6 is
            // enough for the 0.8 factor. Several such maids do not stack, because only
            // non-emptiness of the list is checked.
            if (victim instanceof Player player
                    && !victim.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(16.0D),
                    maid -> MaidCompat.isMaid(maid) && MaidCompat.isOwner(maid, player)
                            && maidWears(maid, "spiritual_comfort")
                            && PersonalityLogic.hasPersonality(maid, 10)).isEmpty()) {
                event.setAmount(event.getAmount() * 0.8f);
            }
            if (attacker != null && TouhouLittleMaidPersonality.isMaid(attacker)
                    && maidWears(attacker, "red_stone_of_aja")
                    && PersonalityLogic.hasPersonality(attacker, 26)) {
                // Marks the victim for 100 ticks of game time. The mark is written before the
                // check below, so the current hit already counts if its source has the tag.
                victim.getPersistentData().m_128356_("TlmpRubyFireMark", victim.m_9236_().m_46467_() + 100L);
            }
            // While the mark lasts, tagged damage from any attacker is doubled, not only damage
            // from the maid that set it.
            if (victim.getPersistentData().m_128454_("TlmpRubyFireMark") > victim.m_9236_().m_46467_()
                    && source.m_269533_(DamageTypeTags.f_268745_)) {
                event.setAmount(event.getAmount() * 2.0f);
            }

            // Player attacker against a non-player target.
            if (attacker instanceof Player player && !(victim instanceof Player)) {
                // The player bonuses multiply in order. For example, butcher tier 3 (×1.3) and
                // exterminator (×1.7) turn 10 damage into 22.1.
                if (wornByPlayer(player, item("bloody_butcher"))) {
                    int kills = butcherKills(player, victim);
                    // The kill count is for the victim's entity type only. Integer division by 20,
                    // capped at 5, gives tiers: 45 kills → ×1.2, and 150 kills → ×1.5.
                    event.setAmount(event.getAmount() * (1f + 0.1f * Math.min(5, kills / 20)));
                }
                if (wornByPlayer(player, item("exterminator")) && isArthropod(victim)) {
                    event.setAmount(event.getAmount() * 1.7f);
                }
                // Needs one exact damage type and the airborne-falling test below; only then is
                // the amount raised by half.
                if (wornByPlayer(player, item("moment_of_surprise"))
                        && source.m_276093_(DamageTypes.f_268464_)
                        && isCritApproximation(player)) {
                    event.setAmount(event.getAmount() * 1.5f);
                }
                // Gets the amount after all player multipliers above, but before lower-priority
                // listeners and armor change it.
                postPlayerHit(player, victim, event.getAmount());
            }
            // The two bloody_butcher branches cannot both apply: non-boss victims get ×1.3, and
            // bosses get ×1.5 only with personality 22. Glory at ×1.8 combined with ×1.3 turns 10
            // into 23.4.
            if (attacker != null && TouhouLittleMaidPersonality.isMaid(attacker) && !(victim instanceof Player)) {
                if (maidWears(attacker, "bloody_butcher") && !isBoss(victim)) {
                    event.setAmount(event.getAmount() * 1.3f);
                }
                if (maidWears(attacker, "glory_of_courage") && PersonalityLogic.hasPersonality(attacker, 18)) {
                    event.setAmount(event.getAmount() * 1.8f);
                }
                if (maidWears(attacker, "bloody_butcher") && isBoss(victim)
                        && PersonalityLogic.hasPersonality(attacker, 22)) {
                    event.setAmount(event.getAmount() * 1.5f);
                }
                // Compares the light level at the victim's block position: 7 or below qualifies
                // for ×1.9.
                if (maidWears(attacker, "a_patch_of_light") && PersonalityLogic.hasPersonality(attacker, 14)
                        && victim.m_9236_().m_46803_(victim.m_20183_()) <= 7) {
                    event.setAmount(event.getAmount() * 1.9f);
                }
                // A 10% roll from the attacker's level random source triples the hit.
                if (maidWears(attacker, "stargazer") && PersonalityLogic.hasPersonality(attacker, 20)
                        && attacker.m_9236_().m_213780_().m_188501_() < 0.1f) {
                    event.setAmount(event.getAmount() * 3.0f);
                }
                // Adds 1% of the victim's max health after the multipliers above, so a 100-health
                // victim takes 1 more.
                if (maidWears(attacker, "healthy_diet") && PersonalityLogic.hasPersonality(attacker, 12)) {
                    event.setAmount(event.getAmount() + victim.m_21233_() * 0.01f);
                }
                if (source.m_269533_(DamageTypeTags.f_268524_) && maidWears(attacker, "dead_shot")) {
                    event.setAmount(event.getAmount() * 1.5f);
                }
                // Adds 4 frostbite stacks with personality 27, 1 otherwise, and also applies a
                // 100-tick effect at amplifier 1.
                if (maidWears(attacker, "snow_in_a_globe")) {
                    MaidEffects.addFrostbiteStacks(victim, PersonalityLogic.hasPersonality(attacker, 27) ? 4 : 1);
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
                }
            }
        }

        private static boolean isCritApproximation(Player player) {
            // Approximates a critical hit: falling with a positive fall distance, not on the
            // ground and not in the other excluded movement states. Attack strength and sprinting
            // are not checked.
            return !player.m_20096_() && player.f_19789_ > 0f && !player.m_20159_()
                    && !player.m_21255_() && !player.m_6147_() && !player.m_20069_();
        }

        private void postPlayerHit(Player player, LivingEntity victim, float dealt) {
            Level world = player.m_9236_();
            // Effects are applied on the server only.
            if (world.m_5776_()) return;
            if (wornByPlayer(player, item("freeze_this_moment"))) {
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 4));
            }
            if (wornByPlayer(player, item("snow_in_a_globe"))) {
                MaidEffects.addFrostbiteStacks(victim, 1);
            }
            if (wornByPlayer(player, item("vessel_of_sin"))) {
                // Each beneficial effect is copied with its duration and amplifier through the
                // copy constructor; the victim keeps its own effects.
                for (MobEffectInstance effect : victim.m_21220_()) {
                    if (effect.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL) {
                        player.m_7292_(new MobEffectInstance(effect));
                    }
                }
            }
            if (wornByPlayer(player, item("red_stone_of_aja"))) {
                victim.m_20254_(4);
            }
            // Runs only for a mob that currently has a target. It redirects that mob to the
            // nearest other living entity, excluding the player, creepers and ghasts.
            if (wornByPlayer(player, item("jarring_noise")) && victim instanceof Mob mob
                    && mob.m_5448_() != null) {
                LivingEntity nearest = null;
                // Starts at 16 squared because distances are compared squared. This limits the
                // search box to a 16-block sphere, since box corners lie farther than that.
                double nearestDistance = 16.0D * 16.0D;
                for (LivingEntity candidate : world.m_6443_(LivingEntity.class,
                        mob.m_20191_().m_82400_(16.0D), c -> c != mob && c != player && c.m_6084_()
                                && !(c instanceof Creeper) && !(c instanceof Ghast))) {
                    double distance = candidate.m_20280_(mob);
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = candidate;
                    }
                }
                if (nearest != null) mob.m_6710_(nearest);
            }
            if (wornByPlayer(player, item("echoes_of_days_past"))) {
                SoundEvent[] choices = {
                        SoundEvents.f_12214_.m_203334_(), SoundEvents.f_12209_.m_203334_(),
                        SoundEvents.f_12208_.m_203334_(), SoundEvents.f_12210_.m_203334_(),
                        SoundEvents.f_12211_.m_203334_(), SoundEvents.f_12212_.m_203334_(),
                        SoundEvents.f_12213_.m_203334_(), SoundEvents.f_12216_.m_203334_(),
                        SoundEvents.f_12218_.m_203334_(), SoundEvents.f_12167_.m_203334_()
                };
                // Picks one of the ten sounds uniformly at random. The pitch is 0.8 plus up to
                // 1.2, so it ranges from 0.8 to 2.0.
                SoundEvent sound = choices[world.m_213780_().m_188503_(choices.length)];
                world.m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), sound,
                        SoundSource.PLAYERS, 2f, 0.8f + world.m_213780_().m_188501_() * 1.2f);
                if (world instanceof ServerLevel server) {
                    server.m_8767_(ParticleTypes.f_123810_, victim.m_20185_(),
                            victim.m_20186_() + 1.2D, victim.m_20189_(), 8, 0.3D, 0.4D, 0.3D, 0.02D);
                }
            }
            // Heals 10% of the amount passed in, so a 12-damage hit heals 1.2.
            if (wornByPlayer(player, item("reserved_sweetness"))) {
                player.m_5634_(dealt * 0.1f);
            }
        }

        /**
         * Follow-up damage and effects once a hit by a player or a maid has landed.
         * Every extra hit is dealt under the {@link #nestedDamage} guard so it does
         * not re-enter these handlers.
         */
        @SubscribeEvent
        public void onDamageApplied(LivingDamageEvent event) {
            // Without this return, the follow-up hits below would fire this handler again and
            // chain without end.
            if (nestedDamage) return;
            if (event.getEntity().m_9236_().m_5776_()) return;
            DamageSource source = event.getSource();
            LivingEntity victim = event.getEntity();
            LivingEntity attacker = attackerOf(source);

            // Only hits of one exact damage type qualify, and only the first matching maid found
            // deals the extra 3 damage.
            if (attacker instanceof Player player && !(victim instanceof Player)
                    && source.m_276093_(DamageTypes.f_268464_) && victim.m_6084_()) {
                victim.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(16.0D),
                        maid -> TouhouLittleMaidPersonality.isMaid(maid) && MaidCompat.isOwner(maid, player)
                                && maidWears(maid, "echoes_of_days_past")
                                && PersonalityLogic.hasPersonality(maid, 16))
                        .stream().findFirst().ifPresent(maid -> {
                            // The flag is set inside try/finally, so an exception during the extra
                            // hit still clears it.
                            nestedDamage = true;
                            try {
                                // Zeroes the victim's hurt-cooldown counter, so the extra hit is
                                // not absorbed by the cooldown left by the hit that just landed.
                                // Every follow-up below does the same.
                                victim.f_19802_ = 0;
                                victim.m_6469_(attributed(victim.m_269291_().m_269341_(), maid), 3f);
                            } finally {
                                nestedDamage = false;
                            }
                        });
            }

            // Everything below needs a maid attacker, a victim that survived the hit and a victim
            // that is not a player.
            if (attacker == null || !victim.m_6084_() || !TouhouLittleMaidPersonality.isMaid(attacker)) return;
            if (victim instanceof Player) return;

            if (maidWears(attacker, "daydream") && PersonalityLogic.hasPersonality(attacker, 5)) {
                // All stored dream points are spent at once: 6 points become 6 frostbite stacks,
                // and the counter resets to 0.
                int points = TlmpTags.getInt(attacker.getPersistentData(), "TlmpDreamPoints");
                if (points > 0) {
                    TlmpTags.putInt(attacker.getPersistentData(), "TlmpDreamPoints", 0);
                    MaidEffects.addFrostbiteStacks(victim, points);
                }
            }
            if (maidWears(attacker, "vessel_of_sin") && PersonalityLogic.hasPersonality(attacker, 29)) {
                // Heals the maid by 40% of the damage that was applied, so 10 damage heals 4.
                attacker.m_5634_(event.getAmount() * 0.4f);
            }
            // On a 30% roll, deals 30 damage of one registry-looked-up type to each living entity
            // within 2 blocks of the victim, the victim included. The attacker, maids and any
            // player who owns the attacker are spared.
            if (maidWears(attacker, "moment_of_surprise") && PersonalityLogic.hasPersonality(attacker, 4)
                    && attacker.m_9236_().m_213780_().m_188501_() < 0.3f) {
                nestedDamage = true;
                try {
                    Level world = attacker.m_9236_();
                    DamageSource death = new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_)
                            .m_246971_(DamageTypes.f_268565_), attacker, attacker);
                    if (world instanceof ServerLevel server) {
                        server.m_8767_(ParticleTypes.f_123812_, victim.m_20185_(),
                                victim.m_20186_() + 0.5D, victim.m_20189_(), 1, 0D, 0D, 0D, 0D);
                        server.m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                                SoundEvents.f_11913_, SoundSource.HOSTILE, 2f, 1f);
                    }
                    // The LivingEntity::m_6084_ filter is the same check used on victim and
                    // candidates elsewhere before follow-up hits.
                    for (LivingEntity nearby : world.m_6443_(LivingEntity.class,
                            victim.m_20191_().m_82400_(2.0D), LivingEntity::m_6084_)) {
                        if (nearby != attacker && !TouhouLittleMaidPersonality.isMaid(nearby)
                                && !(nearby instanceof Player player && MaidCompat.isOwner(attacker, player))) {
                            nearby.m_6469_(death, 30f);
                        }
                    }
                } finally {
                    nestedDamage = false;
                }
            }
            // Adds 3 damage on every hit, with no personality required and no cooldown.
            if (maidWears(attacker, "red_stone_of_aja")) {
                nestedDamage = true;
                try {
                    victim.f_19802_ = 0;
                    victim.m_6469_(attributed(victim.m_269291_().m_269549_(), attacker), 3f);
                } finally {
                    nestedDamage = false;
                }
            }
            // Beyond 4 blocks, jarring_noise adds 20% of the applied damage. Within 4 blocks, the
            // branch below adds 30% but only with personality 24, so one hit never gets both.
            if (maidWears(attacker, "jarring_noise") && attacker.m_20270_(victim) > 4.0D) {
                nestedDamage = true;
                try {
                    victim.f_19802_ = 0;
                    victim.m_6469_(TouhouLittleMaidPersonality.yandereDamageSource(attacker, victim),
                            event.getAmount() * 0.2f);
                } finally {
                    nestedDamage = false;
                }
            }
            // Close-range follow-up of 30% of the hit for personality 24.
            if (maidWears(attacker, "jarring_noise") && PersonalityLogic.hasPersonality(attacker, 24)
                    && attacker.m_20270_(victim) <= 4.0D) {
                // Same guard pattern as the far-range branch; 10 applied damage adds 3.
                nestedDamage = true;
                try {
                    victim.f_19802_ = 0;
                    victim.m_6469_(TouhouLittleMaidPersonality.yandereDamageSource(attacker, victim),
                            event.getAmount() * 0.3f);
                } finally {
                    nestedDamage = false;
                }
            }
            // While the window is open, each stored stack adds 1 damage, so 4 stacks deal 4 extra.
            // The window and count come from onMaidKill.
            if (maidWears(attacker, "next_step")) {
                int tier = TlmpTags.getInt(attacker.getPersistentData(), "TlmpNextStepMaidStacks");
                if (tier > 0 && attacker.m_9236_().m_46467_() < TlmpTags.getLong(attacker.getPersistentData(), "TlmpNextStepMaidUntil")) {
                    nestedDamage = true;
                    try {
                        victim.f_19802_ = 0;
                        victim.m_6469_(TouhouLittleMaidPersonality.yandereDamageSource(attacker, victim), tier * 1f);
                    } finally {
                        nestedDamage = false;
                    }
                }
            }
            // Personality 7 shortens the cooldown from 60 to 10 ticks and switches to the yandere
            // damage source. The hit is 5% of the victim's max health, for example 10 against 200.
            if (maidWears(attacker, "here_is_johnny")) {
                boolean fast = PersonalityLogic.hasPersonality(attacker, 7);
                long next = attacker.getPersistentData().m_128454_("TlmpJohnnyNext");
                if (attacker.m_9236_().m_46467_() >= next) {
                    // The next allowed time is written before the hit, so the cooldown holds even
                    // if the hit triggers further events.
                    attacker.getPersistentData().m_128356_("TlmpJohnnyNext", attacker.m_9236_().m_46467_() + (fast ? 10L : 60L));
                    nestedDamage = true;
                    try {
                        victim.f_19802_ = 0;
                        victim.m_6469_(fast ? TouhouLittleMaidPersonality.yandereDamageSource(attacker, victim)
                                : attacker.m_269291_().m_269333_((Mob) attacker), victim.m_21233_() * 0.05f);
                    } finally {
                        nestedDamage = false;
                    }
                }
            }
            // Copies the full applied damage to every other living arthropod within 16 blocks. The
            // filter checks only that the candidate is alive, is a different entity and is an
            // arthropod.
            if (maidWears(attacker, "exterminator") && isArthropod(victim)) {
                nestedDamage = true;
                try {
                    for (LivingEntity arthropod : victim.m_9236_().m_6443_(LivingEntity.class,
                            victim.m_20191_().m_82400_(16.0D), candidate -> candidate != victim
                                    && candidate.m_6084_() && isArthropod(candidate))) {
                        arthropod.m_6469_(attacker.m_269291_().m_269333_((Mob) attacker), event.getAmount());
                    }
                } finally {
                    nestedDamage = false;
                }
            }
            // Spreads the same amount to every living entity of the victim's exact type within 16
            // blocks, leaving out players and maids.
            if (maidWears(attacker, "exterminator") && PersonalityLogic.hasPersonality(attacker, 15)) {
                nestedDamage = true;
                try {
                    for (LivingEntity same : victim.m_9236_().m_6443_(LivingEntity.class,
                            victim.m_20191_().m_82400_(16.0D), candidate -> candidate != victim
                                    && candidate.m_6084_() && candidate.m_6095_() == victim.m_6095_()
                                    && !(candidate instanceof Player) && !TouhouLittleMaidPersonality.isMaid(candidate))) {
                        same.m_6469_(attacker.m_269291_().m_269333_((Mob) attacker), event.getAmount());
                    }
                } finally {
                    nestedDamage = false;
                }
            }
            // With personality 0, hits of two exact damage types add 10% of the applied amount.
            if (maidWears(attacker, "the_ordinary") && PersonalityLogic.hasPersonality(attacker, 0)
                    && (source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_))) {
                nestedDamage = true;
                try {
                    victim.f_19802_ = 0;
                    victim.m_6469_(attributed(victim.m_269291_().m_269341_(), attacker), event.getAmount() * 0.1f);
                } finally {
                    nestedDamage = false;
                }
            }
            // Stores the game time of this combat hit on the maid.
            if (maidWears(attacker, "daydream") && PersonalityLogic.hasPersonality(attacker, 5)) {
                attacker.getPersistentData().m_128356_("TlmpDreamLastCombat", attacker.m_9236_().m_46467_());
            }
        }

        /** Kill follow-ups for players: butcher count, Grandet drop, next step stacks. */
        @SubscribeEvent
        public void onDeath(LivingDeathEvent event) {
            // Uses the causing entity, so kills by a player's projectile count too.
            if (!(event.getSource().m_7639_() instanceof Player player)) return;
            LivingEntity victim = event.getEntity();
            if (wornByPlayer(player, item("bloody_butcher"))) addButcherKill(player, victim);
            if (wornByPlayer(player, item("grandet"))) {
                // A fair coin picks one of two items, and one of it drops at the victim.
                Item coin = victim.m_9236_().m_213780_().m_188499_() ? Items.f_42749_ : Items.f_42587_;
                dropStack(victim.m_9236_(), victim, new ItemStack(coin));
            }

            // Next step: one more damage stack, valid for 200 ticks.
            if (!(victim instanceof Player) && wornByPlayer(player, item("next_step"))) {
                CompoundTag data = player.getPersistentData();
                // Each non-player kill adds a stack and resets the end time to 200 ticks from now.
                // A kill at time 1000 with 2 stacks gives 3 stacks until 1200, and the modifier is
                // applied at once instead of waiting for the 20-tick sync.
                int tier = data.m_128451_("TlmpNextStepStacks") + 1;
                data.m_128405_("TlmpNextStepStacks", tier);
                data.m_128356_("TlmpNextStepUntil", player.m_9236_().m_46467_() + 200L);
                syncModifier(player, Attributes.f_22281_, modifierUuid("next_step_player"),
                        "Next step damage", tier * 0.5D, Operation.ADDITION);
            }
        }

        @SubscribeEvent
        public void onMaidDeathLight(LivingDeathEvent event) {
            // A maid's light record is cleared when she dies, whoever caused the death.
            if (!(event.getEntity() instanceof Mob mob) || !TouhouLittleMaidPersonality.isMaid(mob)) return;
            LootTrinketMaidBauble.clearLight(mob);
        }

        /** Clears a maid's light once she no longer wears a patch of light. */
        @SubscribeEvent
        public void onMaidLightReconcile(MaidTickEvent event) {
            Mob maid = event.getMaid();
            if (maid.m_9236_().m_5776_()) return;
            // Runs once every 200 ticks per maid. The phase comes from an entity number, and
            // floorMod keeps it in 0..199 even when negative, so different maids are checked on
            // different ticks.
            if (maid.f_19797_ % 200 != Math.floorMod(maid.m_19879_(), 200)) return;
            if (!LootTrinketMaidBauble.hasLightRecord(maid)) return;
            if (!LootTrinketMaidBauble.hasBauble(maid, item("a_patch_of_light"))) {
                LootTrinketMaidBauble.clearLight(maid);
            }
        }

        /** Kill follow-ups for maids. */
        @SubscribeEvent
        public void onMaidKill(LivingDeathEvent event) {
            if (!(event.getSource().m_7639_() instanceof LivingEntity killer)
                    || !TouhouLittleMaidPersonality.isMaid(killer)) return;
            // A 10% roll drops one item at the victim on any maid kill, including kills of
            // players.
            if (maidWears(killer, "insatiable") && killer.m_9236_().m_213780_().m_188501_() < 0.1f) {
                dropStack(killer.m_9236_(), event.getEntity(), new ItemStack(Items.f_42417_));
            }

            // Drops one of every item the loot table lists, whatever its estimated share. The
            // LinkedHashMap keeps the order in which the items were found.
            if (maidWears(killer, "insatiable") && PersonalityLogic.hasPersonality(killer, 30)
                    && !(event.getEntity() instanceof Player)
                    && killer.m_9236_() instanceof ServerLevel server
                    && event.getEntity().m_5743_() != null) {
                // One copy of every item listed in the victim's loot table.
                LootTable table = server.m_7654_().m_278653_()
                        .m_278676_(event.getEntity().m_5743_());
                // The estimated shares are ignored here; only the keys are used.
                Map<Item, Double> items = new LinkedHashMap<>();
                collectLootItems(table, items);
                for (Item item : items.keySet()) {
                    if (item == Items.f_41852_) continue;
                    dropStack(server, event.getEntity(), new ItemStack(item, 1));
                }
            }
            // Marks the victim for 10 ticks, so that onXpDrop can multiply the XP that drops from
            // this death.
            if (maidWears(killer, "stargazer")) {
                event.getEntity().getPersistentData()
                        .m_128356_("TlmpTelescopeXp", killer.m_9236_().m_46467_() + 10L);
            }

            // Personality 25 widens the window from 200 to 1200 ticks. Only the end time is
            // refreshed here; the stored count is increased, not reset.
            if (!(event.getEntity() instanceof Player) && maidWears(killer, "next_step")) {
                CompoundTag data = killer.getPersistentData();
                TlmpTags.putInt(data, "TlmpNextStepMaidStacks", TlmpTags.getInt(data, "TlmpNextStepMaidStacks") + 1);
                boolean fast = PersonalityLogic.hasPersonality(killer, 25);
                TlmpTags.putLong(data, "TlmpNextStepMaidUntil", killer.m_9236_().m_46467_() + (fast ? 1200L : 200L));
            }
        }

        /** Quadruples the XP of a kill marked by a stargazer maid. */
        @SubscribeEvent
        public void onXpDrop(LivingExperienceDropEvent event) {
            LivingEntity victim = event.getEntity();
            long until = victim.getPersistentData().m_128454_("TlmpTelescopeXp");
            // A missing key reads as 0, meaning unmarked. The mark is removed when used, so it
            // multiplies one drop only, for example 5 XP becomes 20.
            if (until != 0L && victim.m_9236_().m_46467_() <= until) {
                victim.getPersistentData().m_128473_("TlmpTelescopeXp");
                event.setDroppedExperience(event.getDroppedExperience() * 4);
            }
        }

        /** Spiritual Comfort amplifies the player's own healing. */
        @SubscribeEvent
        public void onHeal(LivingHealEvent event) {
            if (event.getEntity() instanceof Player player && wornByPlayer(player, item("spiritual_comfort"))) {
                // Any heal of the wearing player is multiplied by 1.5, whatever the heal's origin.
                event.setAmount(event.getAmount() * 1.5f);
            }
        }

        @SubscribeEvent
        public void onLootingLevel(LootingLevelEvent event) {
            // The damage source can be null.
            if (event.getDamageSource() == null) return;
            // Three extra looting levels apply only when the causing entity is a wearing player.
            if (event.getDamageSource().m_7639_() instanceof Player player
                    && wornByPlayer(player, item("insatiable"))) {
                event.setLootingLevel(event.getLootingLevel() + 3);
            }
        }

        /** Dead Shot: faster projectiles for wearing players and for maids with personality 23. */
        @SubscribeEvent
        public void onArrowSpawn(EntityJoinLevelEvent event) {
            if (event.getLevel().m_5776_()) return;
            if (!(event.getEntity() instanceof Projectile projectile)) return;
            // Boost each projectile only once, even if it joins a level again.
            if (projectile.getPersistentData().m_128471_("TlmpQuiverBoosted")) return;
            Entity shooter = projectile.m_19749_();
            if (shooter instanceof Player player && wornByPlayer(player, item("dead_shot"))) {
                // The current velocity is scaled by 1.5 for players and by 2.0 for qualifying
                // maids; the projectile keeps its direction.
                projectile.m_20256_(projectile.m_20184_().m_82490_(1.5));
                projectile.getPersistentData().m_128379_("TlmpQuiverBoosted", true);
                return;
            }
            if (shooter instanceof LivingEntity maid && TouhouLittleMaidPersonality.isMaid(maid)
                    && maidWears(maid, "dead_shot") && PersonalityLogic.hasPersonality(maid, 23)) {
                projectile.m_20256_(projectile.m_20184_().m_82490_(2.0));
                projectile.getPersistentData().m_128379_("TlmpQuiverBoosted", true);
            }
        }

        /** Stargazer: players draw bows faster. */
        @SubscribeEvent
        public void onUseItemTick(LivingEntityUseItemEvent.Tick event) {
            // Only server-side players drawing a bow qualify, and only on every fourth tick.
            if (!(event.getEntity() instanceof ServerPlayer player)
                    || !(event.getItem().m_41720_() instanceof BowItem)
                    || !wornByPlayer(player, item("stargazer"))
                    || player.f_19797_ % 4 != 0) {
                return;
            }
            // Taking one extra tick off the remaining use time every fourth tick draws the bow
            // about 1.25 times as fast. The value never goes below 0.
            event.setDuration(Math.max(0, event.getDuration() - 1));
        }

        /** Giant Steak: lets a full player start eating anyway. */
        @SubscribeEvent
        public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
            // Only food is affected.
            if (!event.getItemStack().m_41614_()) return;
            Player player = event.getEntity();
            if (!wornByPlayer(player, item("giant_steak"))) return;
            // Applies when the player's eat check passes with true but not with false, and the
            // player is not already using an item. The normal click handling is cancelled and item
            // use starts in that hand.
            if (player.m_36391_(true) && !player.m_36391_(false) && !player.m_6117_()) {
                event.setCanceled(true);
                player.m_6672_(event.getHand());
            }
        }

        /** Daydream: allows sleeping during the overworld day, unless on cooldown. */
        @SubscribeEvent
        public void onSleepTimeCheck(SleepingTimeCheckEvent event) {
            Player player = event.getEntity();
            Level level = player.m_9236_();
            // Only the overworld qualifies, and only while the time of day modulo 24000 is below
            // 12000. Otherwise the event is left alone.
            if (!level.m_46472_().equals(Level.f_46428_)
                    || !wornByPlayer(player, item("daydream"))
                    || Math.floorMod(level.m_46468_(), 24_000L) >= 12_000L) {
                return;
            }
            if (!level.m_5776_() && level instanceof ServerLevel server) {
                CompoundTag data = player.getPersistentData();
                long now = server.m_46468_();
                if (data.m_128441_(DREAM_COOLDOWN_UNTIL) && now < data.m_128454_(DREAM_COOLDOWN_UNTIL)) {
                    // Rounds up to whole minutes of 1200 ticks, so 1201 remaining ticks show as 2.
                    long minutes = (data.m_128454_(DREAM_COOLDOWN_UNTIL) - now + 1_199L) / 1_200L;
                    player.m_5661_(Component.m_237110_(
                            "message.touhou_little_maid_personality.daydream.cooldown", minutes), true);
                    return; // Leave Minecraft to reject the sleep request normally.
                }
                // Remember when the day sleep began; checked on wake-up.
                data.m_128356_(DREAM_SLEEP_AT, now);
            }
            // Sleep is allowed on both sides. On the client no start time is recorded, so only the
            // server's wake-up handler acts.
            event.setResult(Event.Result.ALLOW);
        }

        @SubscribeEvent
        public void onWakeUp(PlayerWakeUpEvent event) {
            Player player = event.getEntity();
            Level level = player.m_9236_();
            if (level.m_5776_() || !(level instanceof ServerLevel server)) return;
            CompoundTag data = player.getPersistentData();
            // Without a stored start time the wake-up is not from a Daydream sleep and nothing
            // changes.
            if (!data.m_128441_(DREAM_SLEEP_AT)) return;
            long sleptAt = data.m_128454_(DREAM_SLEEP_AT);
            data.m_128473_(DREAM_SLEEP_AT);
            // A day sleep skips to dusk and starts the cooldown.
            if (Math.floorMod(sleptAt, 24_000L) < 12_000L) {
                // A sleep starting at 30000 gives a day start of 24000. The time then jumps to
                // 36100, and the cooldown runs until 48100, 100 ticks into the next day.
                long dayStart = sleptAt - Math.floorMod(sleptAt, 24_000L);
                server.m_8615_(dayStart + 12_100L);
                data.m_128356_(DREAM_COOLDOWN_UNTIL, dayStart + 24_100L);
            }
        }

        /** Fortune's Gift: a 5% chance of a bonus drop when breaking the two listed blocks. */
        @SubscribeEvent
        public void onBreakBlock(BlockEvent.BreakEvent event) {
            Player player = event.getPlayer();
            if (!(player instanceof ServerPlayer)) return;
            // Two listed blocks, a wearing server player and a 5% roll together spawn one item at
            // the block's centre.
            if ((event.getState().m_60713_(Blocks.f_49997_) || event.getState().m_60713_(Blocks.f_152469_))
                    && wornByPlayer(player, item("fortunes_gift"))
                    && player.m_9236_().m_213780_().m_188501_() < 0.05f) {
                player.m_9236_().m_7967_(new ItemEntity(player.m_9236_(),
                        event.getPos().m_123341_() + 0.5, event.getPos().m_123342_() + 0.5,
                        event.getPos().m_123343_() + 0.5, new ItemStack(Items.f_42415_)));
            }
        }

        /**
         * Fortune's Gift (maid, personality 9): opening a container that still has a
         * loot table near the owner's maid has a 1% chance to drop one of the table's
         * rare items (expected share below 0.01).
         */
        @SubscribeEvent
        public void onOpenLootContainer(PlayerInteractEvent.RightClickBlock event) {
            if (event.getLevel().m_5776_() || !(event.getLevel() instanceof ServerLevel server)) return;
            // Only the main hand counts, because the right-click event fires once for each hand.
            if (event.getHand() != InteractionHand.MAIN_HAND) return;
            Player player = event.getEntity();
            if (!(server.m_7702_(event.getPos()) instanceof RandomizableContainerBlockEntity chest)) return;
            // The loot table field holds a location only while the container's loot is not yet
            // generated. Once the loot is generated nothing happens.
            Object chestTable = lootField(chest, "lootTable", "f_59605_");
            if (!(chestTable instanceof ResourceLocation tableId)) return;
            LivingEntity acting = null;
            // The loop stops at the first owned maid within 16 blocks that has the trinket and
            // personality 9.
            for (LivingEntity entity : server.m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(16.0D), candidate -> TouhouLittleMaidPersonality.isMaid(candidate)
                            && MaidCompat.isOwner(candidate, player)
                            && maidWears(candidate, "fortunes_gift")
                            && PersonalityLogic.hasPersonality(candidate, 9))) {
                acting = entity;
                break;
            }
            if (acting == null) return;
            LootTable table = server.m_7654_().m_278653_().m_278676_(tableId);
            Map<Item, Double> expected = new LinkedHashMap<>();
            collectLootItems(table, expected);
            List<Item> rare = new ArrayList<>();
            for (Map.Entry<Item, Double> entry : expected.entrySet()) {
                // Items with an estimated share below 0.01 count as rare. For example, one entry
                // of weight 1 among a total weight of 150 with one roll gives about 0.0067.
                if (entry.getValue() < 0.01D) rare.add(entry.getKey());
            }
            // A 1% roll from the player's random source; the rare item is then picked uniformly
            // from the list.
            if (!rare.isEmpty() && player.m_217043_().m_188501_() < 0.01F) {
                Item bonus = rare.get(player.m_217043_().m_188503_(rare.size()));
                dropStack(server, player, new ItemStack(bonus, 1));
            }
        }

        /** Grandet (maid): refunds half of the emeralds paid in a trade. */
        @SubscribeEvent
        public void onTrade(TradeWithVillagerEvent event) {
            Player player = event.getEntity();
            if (player.m_9236_().m_5776_()) return;
            // The refund needs an owned maid with the trinket within 64 blocks. Personality is not
            // checked.
            if (player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(64.0D),
                    maid -> MaidCompat.isMaid(maid) && MaidCompat.isOwner(maid, player)
                            && LootTrinketMaidBauble.hasBauble(maid, item("grandet"))).isEmpty()) return;
            int emeralds = 0;
            ItemStack first = event.getMerchantOffer().m_45358_();
            ItemStack second = event.getMerchantOffer().m_45364_();
            if (first.m_150930_(Items.f_42616_)) emeralds += first.m_41613_();
            if (second.m_150930_(Items.f_42616_)) emeralds += second.m_41613_();
            // Half of the emeralds in both cost slots, rounded down, so a 5-emerald trade refunds
            // 2.
            int refund = emeralds / 2;
            if (refund > 0) {
                ItemStack emerald = new ItemStack(Items.f_42616_, refund);
                // Emeralds that do not fit in the inventory are dropped at the player.
                if (!player.m_150109_().m_36054_(emerald)) player.m_36176_(emerald, false);
            }
        }

        /** Kill counts raise a capped percentage bonus at 20/40/.../100 tiers. */
        private static int butcherKills(Player player, LivingEntity victim) {
            // A missing compound or key reads as 0, so an entity type never killed gives tier 0.
            return player.getPersistentData().m_128469_(BUTCHER_TAG)
                    .m_128451_(ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_()).toString());
        }

        private static void addButcherKill(Player player, LivingEntity victim) {
            CompoundTag kills = player.getPersistentData().m_128469_(BUTCHER_TAG);
            String key = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_()).toString();
            kills.m_128405_(key, kills.m_128451_(key) + 1);
            // Puts the compound back, because a newly created empty compound would otherwise not
            // be stored on the player.
            player.getPersistentData().m_128365_(BUTCHER_TAG, kills);
        }
    }

    // ===================================================================
    // Eating effects
    // ===================================================================

    /** Food-related trinket effects for players and maids. */
    static final class EatingEvents {
        @SubscribeEvent
        public void onFinish(LivingEntityUseItemEvent.Finish event) {
            LivingEntity eater = event.getEntity();
            ItemStack eaten = event.getItem();
            // Client-side finishes and empty stacks are ignored.
            if (eater.m_9236_().m_5776_() || eaten.m_41619_()) return;

            if (eater instanceof Player player) {
                if (!eaten.m_41614_()) return;
                FoodProperties food = eaten.getFoodProperties(player);
                if (food == null || food.m_38745_() <= 0f) return;
                // Healing is the product of the two food values times two, and half of it is
                // applied. Values 6 and 0.6 give 7.2, of which 3.6 is healed; a zero second value
                // returns early.
                float healing = food.m_38744_() * food.m_38745_() * 2f;
                for (LivingEntity maid : player.m_9236_().m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(16.0D), candidate -> MaidCompat.isMaid(candidate)
                                && MaidCompat.isOwner(candidate, player)
                                && maidWears(candidate, "reserved_sweetness")
                                && PersonalityLogic.hasPersonality(candidate, 13))) {
                    // One qualifying maid is enough; the break stops further maids from healing
                    // the player again.
                    player.m_5634_(healing * 0.5f);
                    break;
                }
                return;
            }

            // Non-player eaters other than maids get no effects.
            if (!TouhouLittleMaidPersonality.isMaid(eater)) return;
            // Child of the Forest: these two items are not used up.
            if (maidWears(eater, "child_of_the_forest")
                    && (eaten.m_150930_(Items.f_42436_) || eaten.m_150930_(Items.f_42437_))) {
                // For the two listed items, the result stack is a copy of the eaten stack, so the
                // maid keeps it.
                event.setResultStack(eaten.m_41777_());
            }
            if (!eaten.m_41614_()) return;
            if (maidWears(eater, "giant_steak")) {
                FoodProperties edible = eaten.getFoodProperties(eater);
                // Heals the maid by the first food value of what she ate.
                if (edible != null) eater.m_5634_(edible.m_38744_());
            }
            if (maidWears(eater, "giant_steak")
                    && PersonalityLogic.hasPersonality(eater, 11)) {
                // Personality 11 adds a 60-tick effect at amplifier 2, applied as ambient.
                eater.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 2, true, true));
            }
            if (maidWears(eater, "reserved_sweetness")) {
                Player owner = ownerOfPet(eater);
                if (owner != null) {
                    // The owner gets a 1-tick effect at amplifier 2 only if ownerOfPet finds a
                    // player in the maid's level.
                    owner.m_7292_(new MobEffectInstance(MobEffects.f_19601_, 1, 2));
                }
            }
        }
    }

}
