/*
 * Hooks trinket effects into Forge events. register() puts one LootTrinketEvents instance and one
 * EatingEvents instance on the event bus, then hands off to RainbowFeature. Handlers check whether
 * a player has an item equipped through CuriosCompat, or whether a maid carries it through
 * LootTrinketMaidBauble, and many also require a PersonalityLogic personality index. They then
 * scale damage, add effects, drop items or change attributes. Attribute bonuses go through
 * syncModifier with deterministic UUIDs, and per-player bonuses are recomputed every 20 ticks.
 * Timers and counters live in entity persistent data as game-time deadlines, and extra hits dealt
 * from a handler raise the shared nestedDamage flag so the damage handlers skip them.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.InflatableHammerFeature;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidCompat;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidEffects;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;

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
import net.minecraft.world.level.block.entity.BlockEntity;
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

/** 饰品特效系统（多个饰品共享）。 */
public final class LootTrinketFeature {
    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private LootTrinketFeature() {}

    /**
     * Must run once during setup. Each call registers fresh handler instances, so registering
     * twice makes every effect fire twice.
     */
    public static void register() {
        MinecraftForge.EVENT_BUS.register(new LootTrinketEvents());
        MinecraftForge.EVENT_BUS.register(new EatingEvents());
        RainbowFeature.register();
    }

    // ===== 佩戴读取 =====

    static boolean wornByPlayer(LivingEntity wearer, Item item) {
        // Only players can pass. Maids and every other entity give false here, unlike worn(),
        // which also checks maid baubles.
        return wearer instanceof Player && CuriosCompat.isEquippedAsCurio(wearer, item);
    }

    /**
     * Dispatches on the wearer kind: players are checked through their curio slots, maids through
     * their bauble storage, and anything else gives false.
     */
    public static boolean worn(LivingEntity wearer, Item item) {
        if (wearer instanceof Player) return CuriosCompat.isEquippedAsCurio(wearer, item);
        if (TouhouLittleMaidPersonality.isMaid(wearer)) return LootTrinketMaidBauble.hasBauble(wearer, item);
        return false;
    }

    /** 宠物主人或女仆主人（玩家在线）。 */
    public static Player ownerOfPet(LivingEntity pet) {
        if (pet instanceof TamableAnimal t) {
            // Returns the owner only when the m_21824_ check passes and m_269323_ yields a Player;
            // a non-player owner gives null.
            return t.m_21824_() && t.m_269323_() instanceof Player p ? p : null;
        }
        if (TouhouLittleMaidPersonality.isMaid(pet)) {
            // The stored owner UUID is resolved with m_46003_ on the maid's own level, so the
            // result depends on that player being found there.
            UUID o = PersonalityLogic.ownerUuid(pet);
            return o == null ? null : pet.m_9236_().m_46003_(o);
        }
        return null;
    }

    static Item item(String id) {
        // Looks up the item in the registry under this mod's namespace. The lookup is repeated on
        // every call, including every maidWears check.
        return BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", id));
    }

    /**
     * Maid-only counterpart of worn(). It does not check that the entity is a maid; callers filter
     * that first.
     */
    static boolean maidWears(LivingEntity maid, String id) { return LootTrinketMaidBauble.hasBauble(maid, item(id)); }

    // ===== 属性修饰符同步 =====

    public static UUID modifierUuid(String key) {
        // Builds a name-based UUID from a fixed prefix plus the key, so the same key always gives
        // the same UUID across restarts and syncModifier finds and replaces its own modifier
        // instead of stacking copies. Different keys, such as phone_entity_reach and medal_reach,
        // give separate modifiers on the same attribute, and their amounts add together.
        return UUID.nameUUIDFromBytes(("touhou_little_maid_personality.loot_trinket." + key)
                .getBytes(StandardCharsets.UTF_8));
    }

    public static void syncModifier(LivingEntity e, Attribute a, UUID id, String name, double amount,
            AttributeModifier.Operation op) {
        // An attribute that is not registered, or an entity that lacks it, is skipped without
        // error.
        if (a == null) return;
        AttributeInstance inst = e.m_21051_(a);
        if (inst == null) return;
        AttributeModifier cur = inst.m_22111_(id);
        // An amount of zero means the trinket is not active: the modifier is removed rather than
        // kept at zero.
        if (amount == 0.0) {
            if (cur != null) inst.m_22120_(id);
            // For Attributes.f_22276_, the attribute the collar's health modifier uses, the value
            // from m_21223_ is lowered to m_21233_ when it exceeds it. Removing the bonus then
            // leaves nothing above the new cap.
            if (a == Attributes.f_22276_ && e.m_21223_() > e.m_21233_()) e.m_21153_(e.m_21233_());
            return;
        }
        // Skips the work when the stored amount already matches within 1e-6, so the
        // once-per-second sync does not churn modifiers. Only the amount is compared; name and
        // operation are not.
        if (cur != null && Math.abs(cur.m_22218_() - amount) < 1.0E-6) return;
        // The old modifier is removed first so the same UUID is never present twice on the
        // instance.
        inst.m_22120_(id);
        inst.m_22118_(new AttributeModifier(id, name, amount, op));
    }

    /** 每秒同步玩家属性修饰符。 */
    static void syncPlayerAttributeModifiers(ServerPlayer p) {
        // Every bonus is recomputed from current equipment. Taking a trinket off drops its bonus
        // at the next sync, which is at most 20 ticks away.
        syncModifier(p, ForgeMod.STEP_HEIGHT_ADDITION.get(), modifierUuid("salad_step"), "Healthy diet step",
                wornByPlayer(p, item("salad")) ? 1.0D : 0.0D, AttributeModifier.Operation.ADDITION);
        syncModifier(p, Attributes.f_22284_, modifierUuid("iron_ring_armor"), "Mundane armor",
                wornByPlayer(p, item("iron_ring")) ? 15.0D : 0.0D, AttributeModifier.Operation.ADDITION);
        boolean phone = wornByPlayer(p, item("buzzing_phone"));
        syncModifier(p, ForgeMod.BLOCK_REACH.get(), modifierUuid("phone_block_reach"), "Normie life block reach",
                phone ? 5.0D : 0.0D, AttributeModifier.Operation.ADDITION);
        syncModifier(p, ForgeMod.ENTITY_REACH.get(), modifierUuid("phone_entity_reach"), "Normie life entity reach",
                phone ? 5.0D : 0.0D, AttributeModifier.Operation.ADDITION);
        syncModifier(p, ForgeMod.ENTITY_REACH.get(), modifierUuid("medal_reach"), "Courage reach",
                wornByPlayer(p, item("origami_medal")) ? 2.0D : 0.0D, AttributeModifier.Operation.ADDITION);

        // 下一步：玩家，超时后清零
        CompoundTag pdata = p.getPersistentData();
        // An absent tag reads as 0, so a player who never earned stacks gets no modifier.
        int ns = pdata.m_128451_("TlmpNextStepStacks");
        // Stacks expire once game time reaches the deadline written by onDeath. The counter is
        // reset here rather than in onDeath.
        if (ns > 0 && p.m_9236_().m_46467_() >= pdata.m_128454_("TlmpNextStepUntil")) {
            ns = 0;
            pdata.m_128405_("TlmpNextStepStacks", 0);
        }
        // Each stack adds a flat 0.5, so 4 stacks give +2.0. Stacks still in the tag while
        // next_step is unworn count again if it is re-equipped before the deadline.
        syncModifier(p, Attributes.f_22281_, modifierUuid("next_step_player"), "Next step damage",
                ns > 0 && wornByPlayer(p, item("next_step")) ? ns * 0.5D : 0.0D,
                AttributeModifier.Operation.ADDITION);

        // 情书：盔甲 = Closeness/5，16 格内
        int armor = 0;
        // Searches the player's bounding box grown by 16 in each direction (a box, not a sphere).
        // Only owned maids wearing love_letter with personality 6 count.
        List<LivingEntity> maids = p.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(16.0D),
                le -> MaidCompat.isMaid(le) && MaidCompat.isOwner(le, p) && maidWears(le, "love_letter")
                        && PersonalityLogic.hasPersonality(le, 6));
        // Integer division happens per maid before summing. Closeness 23 and 9 give 4 + 1 = 5
        // armor, not 32 / 5 = 6.
        for (LivingEntity maid : maids) armor += MaidStatsStore.get(maid).closeness / 5;
        syncModifier(p, Attributes.f_22284_, modifierUuid("love_letter_armor"), "Love letter armor", armor,
                AttributeModifier.Operation.ADDITION);
    }

    // ===== 杂项辅助 =====

    private static boolean isBoss(LivingEntity e) {
        if (e instanceof EnderDragon) return true;
        // Besides EnderDragon, any entity whose runtime class name contains "boss", in any letter
        // case, counts as a boss.
        return e.getClass().getName().toLowerCase(Locale.ROOT).contains("boss");
    }

    private static boolean isArthropod(LivingEntity e) { return e.m_6336_() == MobType.f_21642_; }

    // ===== 战利品池声明式遍历（反射） =====

    private static final Map<String, Optional<Field>> LOOT_FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * Walks from the given class up through its superclasses until one declares a field with that
     * name, so fields inherited from parent loot classes are found. A field that cannot be made
     * accessible is treated as absent. Results, misses included, are cached under "class
     * name#field name" as an Optional, so a failed reflective search runs once per class and name.
     */
    private static Field findLootField(Class<?> type, String name) {
        String key = type.getName() + "#" + name;
        Optional<Field> cached = LOOT_FIELD_CACHE.get(key);
        if (cached == null) {
            Field field = null;
            for (Class<?> c = type; c != null && field == null; c = c.getSuperclass()) {
                try { field = c.getDeclaredField(name); } catch (NoSuchFieldException ignored) {}
            }
            if (field != null) {
                try { field.setAccessible(true); } catch (RuntimeException e) { field = null; }
            }
            cached = Optional.ofNullable(field);
            LOOT_FIELD_CACHE.put(key, cached);
        }
        return cached.orElse(null);
    }

    /**
     * Returns null for a missing field, a null value or an access failure; callers cannot tell
     * these apart.
     */
    private static Object lootFieldByName(Object obj, String name) {
        Field field = findLootField(obj.getClass(), name);
        if (field == null) return null;
        try { return field.get(obj); } catch (IllegalAccessException | RuntimeException e) { return null; }
    }

    /**
     * Tries the first name, then the second. A field that exists but holds null also falls through
     * to the second name.
     */
    private static Object lootField(Object obj, String mojangName, String srgName) {
        Object value = lootFieldByName(obj, mojangName);
        return value != null ? value : lootFieldByName(obj, srgName);
    }

    private static double lootWeight(LootPoolEntryContainer container) {
        // A weight that cannot be read, or is not an Integer, counts as 1.0. Negative weights are
        // clamped to 0.
        return lootField(container, "weight", "f_79675_") instanceof Integer w ? Math.max(0, w) : 1.0D;
    }

    private static double expectedRolls(NumberProvider provider) {
        // Only ConstantValue roll counts are read. Any other provider counts as exactly one roll,
        // whatever its range.
        if (provider instanceof ConstantValue cv) {
            return lootField(cv, "value", "f_165688_") instanceof Number n ? n.doubleValue() : 1.0D;
        }
        return 1.0D;
    }

    /**
     * Fills out with an expected count per item for one generation of the table. Within each pool,
     * an entry's share is its weight over the pool's total weight, multiplied by the pool's rolls.
     * An item found in several pools or entries keeps the highest single value, via merge with
     * Math::max, not the sum. Entry conditions and item functions are not read.
     */
    static void collectLootItems(LootTable table, Map<Item, Double> out) {
        if (table == null) return;
        // A table whose pools cannot be read adds nothing to out.
        if (!(lootField(table, "pools", "f_79109_") instanceof List<?> pools)) return;
        for (Object poolObj : pools) {
            if (!(poolObj instanceof LootPool pool)) continue;
            if (!(lootField(pool, "entries", "f_79023_") instanceof LootPoolEntryContainer[] entries)) continue;
            double totalWeight = 0.0D;
            for (LootPoolEntryContainer c : entries) totalWeight += lootWeight(c);
            // Bonus rolls are not read; only getRolls() feeds the expectation.
            double rolls = expectedRolls(pool.getRolls());
            for (LootPoolEntryContainer c : entries) {
                // Example: a pool with 2 rolls and entries weighted 3 and 1 has a total of 4,
                // giving shares 0.75 and 0.25 and expected counts 1.5 and 0.5. If every weight is
                // zero, each entry gets 1/n of the rolls instead.
                double share = totalWeight > 0.0D ? lootWeight(c) / totalWeight : 1.0D / entries.length;
                collectEntryItems(c, rolls * share, out);
            }
        }
    }

    private static void collectEntryItems(LootPoolEntryContainer entry, double expected, Map<Item, Double> out) {
        // Entries with weight 0 arrive here with 0 expected and are dropped, so they never show up
        // in out.
        if (expected <= 0.0D) return;
        if (entry instanceof LootItem li) {
            // Items.f_41852_ is never recorded, even when it is the entry's item.
            if (lootField(li, "item", "f_79564_") instanceof Item item && item != Items.f_41852_) {
                out.merge(item, expected, Math::max);
            }
            return;
        }
        // Composite entries recurse into their children, splitting the parent's expectation by
        // child weight: 0.5 expected with two children weighted 1 and 1 gives 0.25 each. Entries
        // that are neither LootItem nor carry children contribute nothing.
        if (lootField(entry, "children", "f_79428_") instanceof LootPoolEntryContainer[] children) {
            double totalWeight = 0.0D;
            for (LootPoolEntryContainer c : children) totalWeight += lootWeight(c);
            for (LootPoolEntryContainer c : children) {
                double share = totalWeight > 0.0D ? lootWeight(c) / totalWeight : 1.0D / children.length;
                collectEntryItems(c, expected * share, out);
            }
        }
    }

    // ===== 工具 =====

    private static DamageSource attributed(DamageSource base, LivingEntity attacker) {
        // Keeps the base damage type but names the attacker as both the direct and the causing
        // entity, so kill credit and attackerOf both resolve to that maid.
        return new DamageSource(base.m_269150_(), attacker, attacker);
    }

    /** 直接攻击者，间接回退到远程拥有者。 */
    private static LivingEntity attackerOf(DamageSource src) {
        // The direct entity is preferred. For a projectile hit the direct entity is not living, so
        // the causing entity (the shooter) is returned.
        if (src.m_7640_() instanceof LivingEntity direct) return direct;
        if (src.m_7639_() instanceof LivingEntity owner) return owner;
        return null;
    }

    private static void dropStack(Level level, LivingEntity at, ItemStack stack) {
        // Spawns the stack 0.5 above the entity's position and applies m_32010_(30) before adding
        // it to the level.
        ItemEntity it = new ItemEntity(level, at.m_20185_(), at.m_20186_() + 0.5D, at.m_20189_(), stack);
        it.m_32010_(30);
        level.m_7967_(it);
    }

    /** 递归保护标志。 */
    public static boolean nestedDamage;

    /**
     * nestedDamage is a single static flag shared by all levels and entities. Each bonus hit sets
     * it inside try and clears it in finally, so an exception cannot leave it set. This also
     * reports true while CrossStaffFeature.isNested() does.
     */
    public static boolean isNestedDamage() { return nestedDamage || CrossStaffFeature.isNested(); }

    // ===== 主事件处理器（static final） =====

    static final class LootTrinketEvents {
        /**
         * Player persistent-data key holding the day time at which a daytime sleep began; onWakeUp
         * reads it and removes it.
         */
        private static final String DREAM_SLEEP_AT = "TlmpDreamSleepAt";
        /**
         * Day time before which another daytime sleep is refused.
         */
        private static final String DREAM_COOLDOWN_UNTIL = "TlmpDreamCooldownUntil";
        private static final long DREAM_COOLDOWN_TICKS = 12_000L;
        private static final UUID JOHNNY_DIG_UUID = LootTrinketFeature.modifierUuid("johnny_dig_player");
        private static final String JOHNNY_DIG_APPLIED = "TlmpJohnnyDigApplied";
        /**
         * The damage type that onHurt treats like fire for broken_halo's strongest reduction.
         */
        private static final ResourceKey<DamageType> MAGIC_DAMAGE = DamageTypes.f_268515_;
        /**
         * Compound tag holding per-entity-type kill counts, keyed by registry id string.
         */
        private static final String BUTCHER_TAG = "TlmpButcherKills";

        @SubscribeEvent
        public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
            Player player = event.getEntity();
            if (!wornByPlayer(player, item("here_is_johnny"))) return;
            ItemStack held = player.m_21205_();
            // An empty hand gets no bonus.
            if (held.m_41619_()) return;
            int eff = held.getEnchantmentLevel(Enchantments.f_44984_);
            // For any non-negative enchantment level, extra is exactly 5, so speed is multiplied
            // by 1 + 0.5 × 5 = 3.5; a base speed of 2.0 becomes 7.0.
            int plusFive = Math.max(0, eff + 5);
            int extra = plusFive - eff; // 视作附魔等级额外 +5
            if (extra <= 0) return;
            event.setNewSpeed(event.getOriginalSpeed() * (1.0F + 0.5F * extra));
        }

        @SubscribeEvent
        public void onPlayerTick(TickEvent.PlayerTickEvent event) {
            // Acts once per tick, in the END phase, and only for server-side players.
            if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)) return;
            // 每秒同步属性
            if (sp.f_19797_ % 20 == 0) LootTrinketFeature.syncPlayerAttributeModifiers(sp);
            // 汉堡：每 30 秒给予 5 秒效果并补充饥饿值
            if (sp.f_19797_ % 600 == 0 && wornByPlayer(sp, item("burger"))) {
                // Fires on ticks divisible by 600. The 100-tick effect lapses long before the next
                // one, so this buff is intermittent, not constant. m_38707_(3, 0.6F) is applied to
                // the food data at the same moment.
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 100, 0, false, true));
                sp.m_36324_().m_38707_(3, 0.6F);
            }
            // 提灯：定期夜视
            if (sp.f_19797_ % 500 == 0 && wornByPlayer(sp, item("handheld_lantern"))) {
                // The 620-tick duration is longer than the 500-tick period, so the effect is
                // renewed before it ends and never lapses while the lantern is worn.
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 620, 0, false, true));
            }
            // 花环：森林群系中给予增益
            if (sp.f_19797_ % 100 == 0 && wornByPlayer(sp, item("flower_wreath")) && inForestBiome(sp)) {
                // Same overlap: 120-tick effects renewed every 100 ticks, but only while standing
                // in a biome tagged minecraft:is_forest.
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 120, 2, false, true));
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 120, 1, false, true));
            }
            // 情书：每 24000 tick，16 格内女仆 Closeness +2
            if (sp.f_19797_ % 24_000 == 12_000 && wornByPlayer(sp, item("love_letter"))) {
                // Runs when the tick counter modulo 24000 equals 12000. Every maid in the 16-block
                // box counts, owned or not, unlike the love letter armor check.
                for (LivingEntity maid : sp.m_9236_().m_6443_(LivingEntity.class, sp.m_20191_().m_82400_(16.0D),
                        MaidCompat::isMaid)) {
                    MaidStatsStore.change(maid, 2, 0, 0, 0, 0);
                }
            }
            // 项圈：每 2 秒同步，宠物生命 +20%
            if (sp.f_19797_ % 40 == 13) {
                // The offset of 13 keeps this 40-tick job off the ticks used by the 20-tick sync.
                // Pets outside the 64-block box keep whatever modifier they last received.
                boolean collar = wornByPlayer(sp, item("collar"));
                for (TamableAnimal pet : sp.m_9236_().m_6443_(TamableAnimal.class,
                        sp.m_20191_().m_82400_(64.0D),
                        t -> t.m_21824_() && t.m_269323_() == sp)) {
                    // MULTIPLY_TOTAL with 0.2 scales the final value by 1.2, so 20 becomes 24.
                    // Passing 0.0 removes the modifier and caps the value through syncModifier.
                    syncModifier(pet, Attributes.f_22276_, modifierUuid("collar_pet"), "Pet collar health",
                            collar ? 0.2D : 0.0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
                }
            }
        }

        private static boolean inForestBiome(Player player) {
            // The biome tag key is rebuilt on each call.
            TagKey<Biome> tag = TagKey.m_203882_(Registries.f_256952_,
                    ResourceLocation.fromNamespaceAndPath("minecraft", "is_forest"));
            return player.m_9236_().m_204166_(player.m_20183_()).m_203656_(tag);
        }

        @SubscribeEvent
        public void onIncomingDamage(LivingAttackEvent event) {
            // Bonus hits dealt from inside these handlers are exempt from every immunity below.
            if (nestedDamage) return;
            LivingEntity victim = event.getEntity();
            DamageSource source = event.getSource();
            // Hits whose causing entity InflatableHammerFeature flags skip all trinket rules, here
            // and in onHurt.
            if (InflatableHammerFeature.isHammerHit(source.m_7639_())) return;
            if (victim instanceof Player player) {
                // 破碎的光环：免疫特定伤害类型
                if (wornByPlayer(player, item("broken_halo"))
                        && (source.m_276093_(DamageTypes.f_268671_) || source.m_276093_(DamageTypes.f_268576_))) {
                    // Cancelling the attack event drops the hit before any hurt or damage
                    // processing, so none of it lands.
                    event.setCanceled(true); return;
                }
                // 红色正面：免疫特定伤害类型
                if (wornByPlayer(player, item("ruby_front_view"))
                        && (source.m_276093_(DamageTypes.f_268631_) || source.m_276093_(DamageTypes.f_268468_))) {
                    event.setCanceled(true); return;
                }
            } else if (TouhouLittleMaidPersonality.isMaid(victim)) {
                // The maid version has no personality requirement and checks a damage tag for its
                // second case, unlike the player version's two fixed damage types.
                if (maidWears(victim, "broken_halo")
                        && (source.m_276093_(DamageTypes.f_268671_) || source.m_269533_(DamageTypeTags.f_268524_))) {
                    event.setCanceled(true); return;
                }
                if (maidWears(victim, "jack_in_the_box") && source.m_269533_(DamageTypeTags.f_268415_)) {
                    event.setCanceled(true); return;
                }
            }
        }

        /**
         * HIGH priority makes these scalings run before normal-priority listeners read the amount.
         * Each rule reads the amount as already changed by earlier rules, so the order of the
         * blocks sets the final value.
         */
        @SubscribeEvent(priority = EventPriority.HIGH)
        public void onHurt(LivingHurtEvent event) {
            if (nestedDamage) return;
            DamageSource source = event.getSource();
            if (InflatableHammerFeature.isHammerHit(source.m_7639_())) return;
            LivingEntity victim = event.getEntity();
            LivingEntity attacker = attackerOf(source);

            // 破碎的光环（承伤）
            if (maidWears(victim, "broken_halo") && PersonalityLogic.hasPersonality(victim, 19)) {
                if (source.m_276093_(MAGIC_DAMAGE) || source.m_269533_(DamageTypeTags.f_268745_)
                        || source.m_269533_(DamageTypeTags.f_268415_)) {
                    event.setAmount(event.getAmount() * 0.1F);
                } else if (!source.m_269533_(DamageTypeTags.f_268738_)) {
                    event.setAmount(event.getAmount() * 0.3F);
                }
            }

            // 泰迪熊：附近有佩戴的女仆时玩家承伤 -20%
            if (victim instanceof Player p
                    && !victim.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(16.0D),
                    le -> MaidCompat.isMaid(le) && MaidCompat.isOwner(le, p) && maidWears(le, "teddy_bear_plush")
                            && PersonalityLogic.hasPersonality(le, 10)).isEmpty()) {
                // One owned maid within 16 blocks wearing the teddy bear with personality 10 is
                // enough; several such maids still give a single ×0.8.
                event.setAmount(event.getAmount() * 0.8F);
            }
            // 红色正面：标记目标 5 秒，期间受到的火焰伤害 +100%
            if (attacker != null && TouhouLittleMaidPersonality.isMaid(attacker)
                    && maidWears(attacker, "ruby_front_view")
                    && PersonalityLogic.hasPersonality(attacker, 26)) {
                // The mark is stored on the victim as the current game time plus 100 ticks; each
                // later qualifying hit pushes the deadline out again.
                victim.getPersistentData().m_128356_("TlmpRubyFireMark", victim.m_9236_().m_46467_() + 100L);
            }
            // Checked after the mark is set, so the marking hit is itself doubled when it carries
            // tag f_268745_. Any attacker benefits while the mark lasts, not only the maid.
            if (victim.getPersistentData().m_128454_("TlmpRubyFireMark") > victim.m_9236_().m_46467_()
                    && source.m_269533_(DamageTypeTags.f_268745_)) {
                event.setAmount(event.getAmount() * 2.0F);
            }

            // 玩家输出类增伤
            if (attacker instanceof Player p && !(victim instanceof Player)) {
                if (wornByPlayer(p, item("bloody_cleaver"))) {
                    int kills = butcherKills(p, victim);
                    // Adds 10% per 20 recorded kills of the victim's entity type, capped at 5
                    // steps. For example, 47 kills give 2 steps and ×1.2, and 100 or more kills
                    // give ×1.5.
                    event.setAmount(event.getAmount() * (1.0F + 0.10F * Math.min(5, kills / 20)));
                }
                if (wornByPlayer(p, item("insecticide_spray")) && isArthropod(victim)) {
                    event.setAmount(event.getAmount() * 1.7F);
                }
                // Requires damage type f_268464_ and a passing isCritApproximation check.
                if (wornByPlayer(p, item("jack_in_the_box")) && source.m_276093_(DamageTypes.f_268464_)
                        && isCritApproximation(p)) {
                    event.setAmount(event.getAmount() * 1.5F);
                }
                // Receives the amount after all the player multipliers above, but before the maid
                // rules and any lower-priority listeners.
                postPlayerHit(p, victim, event.getAmount());
            }

            // 女仆输出类增伤（逐效果乘性叠加）
            if (attacker != null && TouhouLittleMaidPersonality.isMaid(attacker) && !(victim instanceof Player)) {
                // The ×1.3 applies only to non-bosses, and the ×1.5 below only to bosses (with
                // personality 22), so a single hit never gets both. With cleaver and medal
                // together, 10 damage becomes 10 × 1.3 × 1.8 = 23.4.
                if (maidWears(attacker, "bloody_cleaver") && !isBoss(victim)) event.setAmount(event.getAmount() * 1.30F);
                if (maidWears(attacker, "origami_medal") && PersonalityLogic.hasPersonality(attacker, 18)) {
                    event.setAmount(event.getAmount() * 1.80F);
                }
                if (maidWears(attacker, "bloody_cleaver") && isBoss(victim)
                        && PersonalityLogic.hasPersonality(attacker, 22)) {
                    event.setAmount(event.getAmount() * 1.50F);
                }
                if (maidWears(attacker, "handheld_lantern") && PersonalityLogic.hasPersonality(attacker, 14)
                        && victim.m_9236_().m_46803_(victim.m_20183_()) <= 7) {
                    event.setAmount(event.getAmount() * 1.90F);
                }
                if (maidWears(attacker, "telescope") && PersonalityLogic.hasPersonality(attacker, 20)
                        && attacker.m_9236_().m_213780_().m_188501_() < 0.10F) {
                    event.setAmount(event.getAmount() * 3.0F);
                }
                if (maidWears(attacker, "salad") && PersonalityLogic.hasPersonality(attacker, 12)) {
                    // Adds a flat 1% of the victim's m_21233_ value after the earlier multipliers
                    // but before the quiver's ×1.5, which then scales this addition too.
                    event.setAmount(event.getAmount() + victim.m_21233_() * 0.01F);
                }
                if (source.m_269533_(DamageTypeTags.f_268524_) && maidWears(attacker, "ornate_quiver")) {
                    event.setAmount(event.getAmount() * 1.5F);
                }
                if (maidWears(attacker, "snow_globe")) {
                    // Personality 27 gives four frostbite stacks per hit, otherwise one. A
                    // 100-tick effect at amplifier 1 is also applied on every hit.
                    MaidEffects.addFrostbiteStacks(victim, PersonalityLogic.hasPersonality(attacker, 27) ? 4 : 1);
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
                }
            }
        }

        /** 近似判断暴击：下落中且不在地面、骑乘、滑翔、攀爬或水中。 */
        private static boolean isCritApproximation(Player p) {
            // A heuristic, not the vanilla crit test: it requires positive f_19789_ and rejects
            // each of the listed states.
            return !p.m_20096_() && p.f_19789_ > 0.0F && !p.m_20159_() && !p.m_21255_()
                    && !p.m_6147_() && !p.m_20069_();
        }

        private void postPlayerHit(Player p, LivingEntity victim, float dealt) {
            Level level = p.m_9236_();
            // On a client-side level nothing happens.
            if (level.m_5776_()) return;
            if (wornByPlayer(p, item("camera"))) {
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 4));
            }
            if (wornByPlayer(p, item("snow_globe"))) MaidEffects.addFrostbiteStacks(victim, 1);
            if (wornByPlayer(p, item("golden_chalice"))) {
                for (MobEffectInstance inst : victim.m_21220_()) {
                    // Copies each beneficial effect on the victim to the player as a new instance
                    // with the same settings; effects in other categories are ignored.
                    if (inst.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL) p.m_7292_(new MobEffectInstance(inst));
                }
            }
            if (wornByPlayer(p, item("ruby_front_view"))) victim.m_20254_(4);
            // 话旋：把被击中生物的仇恨转向附近最近的其他生物
            if (wornByPlayer(p, item("speech_swirl")) && victim instanceof Mob m && m.m_5448_() != null) {
                LivingEntity best = null;
                double bestD = 16.0D * 16.0D;
                // Candidates are living entities in the 16-block box around the mob other than the
                // mob and the player, excluding Creeper and Ghast; other players can be chosen.
                for (LivingEntity e : level.m_6443_(LivingEntity.class, m.m_20191_().m_82400_(16.0D),
                        t -> t != m && t != p && t.m_6084_() && !(t instanceof Creeper) && !(t instanceof Ghast))) {
                    double d = e.m_20280_(m);
                    // A candidate must beat the 16 × 16 starting bound to be chosen; among those,
                    // the smallest m_20280_ value wins.
                    if (d < bestD) { bestD = d; best = e; }
                }
                if (best != null) m.m_6710_(best);
            }
            // 音乐盒：命中时播放随机音效
            if (wornByPlayer(p, item("music_box"))) {
                SoundEvent[] s = {SoundEvents.f_12214_.m_203334_(), SoundEvents.f_12209_.m_203334_(),
                        SoundEvents.f_12208_.m_203334_(), SoundEvents.f_12210_.m_203334_(),
                        SoundEvents.f_12211_.m_203334_(), SoundEvents.f_12212_.m_203334_(),
                        SoundEvents.f_12213_.m_203334_(), SoundEvents.f_12216_.m_203334_(),
                        SoundEvents.f_12218_.m_203334_(), SoundEvents.f_12167_.m_203334_()};
                // Picks one of the ten sounds uniformly; the pitch falls between 0.8 and 2.0.
                SoundEvent pick = s[level.m_213780_().m_188503_(s.length)];
                level.m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), pick,
                        SoundSource.PLAYERS, 2.0F, 0.8F + level.m_213780_().m_188501_() * 1.2F);
                if (level instanceof ServerLevel sl) {
                    sl.m_8767_(ParticleTypes.f_123810_, victim.m_20185_(), victim.m_20186_() + 1.2D,
                            victim.m_20189_(), 8, 0.3D, 0.4D, 0.3D, 0.02D);
                }
            }
            // 巧克力：按造成伤害的 10% 治疗
            if (wornByPlayer(p, item("chocolate"))) p.m_5634_(dealt * 0.10F);
        }

        @SubscribeEvent
        public void onDamageApplied(LivingDamageEvent event) {
            if (nestedDamage) return;
            if (event.getEntity().m_9236_().m_5776_()) return;
            DamageSource source = event.getSource();
            LivingEntity victim = event.getEntity();
            LivingEntity attacker = attackerOf(source);

            // 玩家攻击命中 → 附近佩戴音乐盒的女仆追加伤害（递归防护）
            if (attacker instanceof Player p && !(victim instanceof Player)
                    && source.m_276093_(DamageTypes.f_268464_) && victim.m_6084_()) {
                // The box is centred on the player, not the victim. Only the first matching maid
                // strikes, because of the break, for a flat 3 damage credited to that maid.
                for (LivingEntity maid : victim.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(16.0D),
                        le -> TouhouLittleMaidPersonality.isMaid(le) && MaidCompat.isOwner(le, p)
                                && maidWears(le, "music_box") && PersonalityLogic.hasPersonality(le, 16))) {
                    nestedDamage = true;
                    try { victim.m_6469_(attributed(victim.m_269291_().m_269341_(), maid), 3.0F);
                    } finally { nestedDamage = false; }
                    break;
                }
            }

            // Everything below applies only to maid attackers hitting a living non-player.
            if (attacker == null || !victim.m_6084_() || !TouhouLittleMaidPersonality.isMaid(attacker)) return;
            if (victim instanceof Player) return; // 女仆对玩家不触发

            // 白手枕（梦境点）
            if (maidWears(attacker, "white_pillow") && PersonalityLogic.hasPersonality(attacker, 5)) {
                // Dream points are spent on the first qualifying hit: 7 points become 7 frostbite
                // stacks, and the counter resets to 0.
                int pts = attacker.getPersistentData().m_128451_("TlmpDreamPoints");
                if (pts > 0) {
                    attacker.getPersistentData().m_128405_("TlmpDreamPoints", 0);
                    MaidEffects.addFrostbiteStacks(victim, pts);
                }
            }
            // 金色杯盏：恢复 40%
            if (maidWears(attacker, "golden_chalice") && PersonalityLogic.hasPersonality(attacker, 29)) {
                // Heals 40% of the damage applied: 10 damage heals 4.
                attacker.m_5634_(event.getAmount() * 0.40F);
            }
            // 盒中杰克：30% 概率对目标周围 2 格造成 30 点伤害（递归防护）
            if (maidWears(attacker, "jack_in_the_box") && PersonalityLogic.hasPersonality(attacker, 4)
                    && attacker.m_9236_().m_213780_().m_188501_() < 0.30F) {
                nestedDamage = true;
                try {
                    Level level = attacker.m_9236_();
                    // A 30% roll per hit. The damage type f_268565_ is looked up from the level's
                    // registry each time.
                    DamageSource magic = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
                            .m_246971_(DamageTypes.f_268565_), attacker, attacker);
                    if (level instanceof ServerLevel sl) {
                        sl.m_8767_(ParticleTypes.f_123812_, victim.m_20185_(), victim.m_20186_() + 0.5D,
                                victim.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
                        sl.m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                                SoundEvents.f_11913_, SoundSource.HOSTILE, 2.0F, 1.0F);
                    }
                    // Hits every living entity in a 2-block box around the victim, including the
                    // victim itself, for 30. It skips the attacker, any maid and the maid's owner;
                    // other players can be hit.
                    for (LivingEntity e : level.m_6443_(LivingEntity.class, victim.m_20191_().m_82400_(2.0D),
                            LivingEntity::m_6084_)) {
                        if (e == attacker || TouhouLittleMaidPersonality.isMaid(e)
                                || (e instanceof Player ep && MaidCompat.isOwner(attacker, ep))) continue;
                        e.m_6469_(magic, 30.0F);
                    }
                } finally { nestedDamage = false; }
            }
            // 红色正面：追加 3 点伤害（递归防护）
            if (maidWears(attacker, "ruby_front_view")) {
                nestedDamage = true;
                // A flat 3 extra on every hit, with no personality requirement.
                try { victim.m_6469_(attributed(victim.m_269291_().m_269549_(), attacker), 3.0F); }
                finally { nestedDamage = false; }
            }
            // 话旋：距离大于 4 格时追加 20%（递归防护）
            if (maidWears(attacker, "speech_swirl") && attacker.m_20270_(victim) > 4.0) {
                nestedDamage = true;
                try { victim.m_6469_(TouhouLittleMaidPersonality.yandereDamageSource(attacker, victim), event.getAmount() * 0.20F); }
                finally { nestedDamage = false; }
            }
            // 话旋：4 格以内追加 30%
            if (maidWears(attacker, "speech_swirl") && PersonalityLogic.hasPersonality(attacker, 24)
                    && attacker.m_20270_(victim) <= 4.0) {
                nestedDamage = true;
                try { victim.m_6469_(TouhouLittleMaidPersonality.yandereDamageSource(attacker, victim), event.getAmount() * 0.30F); }
                finally { nestedDamage = false; }
            }
            // 下一步（女仆层数，超时失效）
            if (maidWears(attacker, "next_step")) {
                int stacks = attacker.getPersistentData().m_128451_("TlmpNextStepMaidStacks");
                // Each stack deals a flat 1, but only before the deadline. Expired stacks remain
                // in the tag, and onMaidKill adds to that stored count when it renews the
                // deadline.
                if (stacks > 0 && attacker.m_9236_().m_46467_() < attacker.getPersistentData().m_128454_("TlmpNextStepMaidUntil")) {
                    nestedDamage = true;
                    try { victim.m_6469_(TouhouLittleMaidPersonality.yandereDamageSource(attacker, victim), stacks * 1.0F); }
                    finally { nestedDamage = false; }
                }
            }
            // Johnny：按目标最大生命 5% 追加伤害，带冷却
            if (maidWears(attacker, "here_is_johnny")) {
                boolean sc = PersonalityLogic.hasPersonality(attacker, 7);
                // With personality 7 the cooldown is 10 ticks, otherwise 60.
                long cd = sc ? 10L : 60L;
                long next = attacker.getPersistentData().m_128454_("TlmpJohnnyNext");
                if (attacker.m_9236_().m_46467_() >= next) {
                    // The next allowed time is written before the damage lands. For a victim with
                    // m_21233_ of 40 the extra hit is 2.
                    attacker.getPersistentData().m_128356_("TlmpJohnnyNext", attacker.m_9236_().m_46467_() + cd);
                    nestedDamage = true;
                    try {
                        DamageSource src = sc ? TouhouLittleMaidPersonality.yandereDamageSource(attacker, victim)
                                : attacker.m_269291_().m_269333_((Mob) attacker);
                        victim.m_6469_(src, victim.m_21233_() * 0.05F);
                    } finally { nestedDamage = false; }
                }
            }
            // 杀虫剂喷雾：传播给范围内其他节肢生物（不含原目标）
            if (maidWears(attacker, "insecticide_spray") && isArthropod(victim)) {
                nestedDamage = true;
                try {
                    for (LivingEntity arth : victim.m_9236_().m_6443_(LivingEntity.class,
                            victim.m_20191_().m_82400_(16.0D),
                            x -> x != victim && x.m_6084_() && isArthropod(x))) {
                        arth.m_6469_(attacker.m_269291_().m_269333_((Mob) attacker), event.getAmount());
                    }
                } finally { nestedDamage = false; }
            }
            // 杀虫剂喷雾：传播给范围内同类型生物
            if (maidWears(attacker, "insecticide_spray") && PersonalityLogic.hasPersonality(attacker, 15)) {
                nestedDamage = true;
                try {
                    for (LivingEntity same : victim.m_9236_().m_6443_(LivingEntity.class,
                            victim.m_20191_().m_82400_(16.0D),
                            x -> x != victim && x.m_6084_() && x.m_6095_() == victim.m_6095_()
                                    && !(x instanceof Player) && !TouhouLittleMaidPersonality.isMaid(x))) {
                        same.m_6469_(attacker.m_269291_().m_269333_((Mob) attacker), event.getAmount());
                    }
                } finally { nestedDamage = false; }
            }
            // 铁指环：特定伤害类型追加 10%
            if (maidWears(attacker, "iron_ring") && PersonalityLogic.hasPersonality(attacker, 0)
                    && (source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_))) {
                nestedDamage = true;
                try { victim.m_6469_(attributed(victim.m_269291_().m_269341_(), attacker), event.getAmount() * 0.10F); }
                finally { nestedDamage = false; }
            }
            // 白手枕：记录最近战斗时间
            if (maidWears(attacker, "white_pillow") && PersonalityLogic.hasPersonality(attacker, 5)) {
                // Stores the game time of this hit under TlmpDreamLastCombat.
                attacker.getPersistentData().m_128356_("TlmpDreamLastCombat", attacker.m_9236_().m_46467_());
            }
        }

        @SubscribeEvent
        public void onDeath(LivingDeathEvent event) {
            // Only kills whose causing entity is a Player count.
            if (!(event.getSource().m_7639_() instanceof Player p)) return;
            LivingEntity victim = event.getEntity();
            // 屠夫宰刀：击杀计数
            if (wornByPlayer(p, item("bloody_cleaver"))) addButcherKill(p, victim);
            // 钱袋：随机掉落两种物品之一
            if (wornByPlayer(p, item("coin_pouch"))) {
                // A 50/50 choice between two items, dropped at the victim.
                Item coin = victim.m_9236_().m_213780_().m_188499_() ? Items.f_42749_ : Items.f_42587_;
                dropStack(victim.m_9236_(), victim, new ItemStack(coin));
            }
            // 下一步：击杀非玩家 → 叠层+重置
            if (!(victim instanceof Player) && wornByPlayer(p, item("next_step"))) {
                CompoundTag data = p.getPersistentData();
                // Each non-player kill adds one stack and resets the 200-tick deadline.
                int next = data.m_128451_("TlmpNextStepStacks") + 1;
                data.m_128405_("TlmpNextStepStacks", next);
                data.m_128356_("TlmpNextStepUntil", p.m_9236_().m_46467_() + 200L);
                // Syncs at once so the new bonus applies before the next 20-tick sync; a third
                // stack gives +1.5.
                syncModifier(p, Attributes.f_22281_, modifierUuid("next_step_player"), "Next step damage",
                        next * 0.5D, AttributeModifier.Operation.ADDITION);
            }
        }

        @SubscribeEvent
        public void onMaidDeathLight(LivingDeathEvent event) {
            // Runs on every maid death, whatever the cause.
            if (event.getEntity() instanceof Mob maid && TouhouLittleMaidPersonality.isMaid(maid)) {
                LootTrinketMaidBauble.clearLight(maid);
            }
        }

        @SubscribeEvent
        public void onMaidLightReconcile(MaidTickEvent event) {
            Mob maid = event.getMaid();
            if (maid.m_9236_().m_5776_()) return;
            // Each maid checks once every 200 ticks, at a phase set by its entity id; floorMod
            // keeps negative ids within 0–199.
            if (maid.f_19797_ % 200 != Math.floorMod(maid.m_19879_(), 200)) return;
            if (!LootTrinketMaidBauble.hasLightRecord(maid)) return;
            if (LootTrinketMaidBauble.hasBauble(maid, item("handheld_lantern"))) return;
            // The stored light record is cleared once the lantern is no longer worn.
            LootTrinketMaidBauble.clearLight(maid);
        }

        @SubscribeEvent
        public void onMaidKill(LivingDeathEvent event) {
            // The killer must be a maid, either directly or as the causing entity of a projectile.
            if (!(event.getSource().m_7639_() instanceof LivingEntity killer) || !TouhouLittleMaidPersonality.isMaid(killer)) return;
            LivingEntity victim = event.getEntity();
            // 金色祈珠：10% 额外掉落
            if (maidWears(killer, "golden_prayer_beads") && killer.m_9236_().m_213780_().m_188501_() < 0.10F) {
                dropStack(killer.m_9236_(), victim, new ItemStack(Items.f_42417_));
            }
            // 金色祈珠：战利品表中每种物品各掉落 1 个
            if (maidWears(killer, "golden_prayer_beads") && PersonalityLogic.hasPersonality(killer, 30)
                    && !(victim instanceof Player) && killer.m_9236_() instanceof ServerLevel sl
                    && victim.m_5743_() != null) {
                // Every item the table can produce with a nonzero expectation drops once, however
                // rare it is; the expectation values are ignored.
                LootTable t = sl.m_7654_().m_278653_().m_278676_(victim.m_5743_());
                Map<Item, Double> items = new LinkedHashMap<>();
                collectLootItems(t, items);
                for (Item item : items.keySet()) {
                    if (item == Items.f_41852_) continue;
                    dropStack(sl, victim, new ItemStack(item, 1));
                }
            }
            // 望远镜：+300% XP
            if (maidWears(killer, "telescope")) {
                // Opens a 10-tick window for onXpDrop, stored on the victim.
                victim.getPersistentData().m_128356_("TlmpTelescopeXp", killer.m_9236_().m_46467_() + 10L);
            }
            // 下一步（女仆击杀，200tick；特定人格 1200tick）
            if (!(victim instanceof Player) && maidWears(killer, "next_step")) {
                CompoundTag data = killer.getPersistentData();
                data.m_128405_("TlmpNextStepMaidStacks", data.m_128451_("TlmpNextStepMaidStacks") + 1);
                boolean sc = PersonalityLogic.hasPersonality(killer, 25);
                data.m_128356_("TlmpNextStepMaidUntil", killer.m_9236_().m_46467_() + (sc ? 1200L : 200L));
            }
        }

        @SubscribeEvent
        public void onXpDrop(LivingExperienceDropEvent event) {
            LivingEntity victim = event.getEntity();
            long until = victim.getPersistentData().m_128454_("TlmpTelescopeXp");
            // Only within 10 ticks of the maid's kill. The key is removed on use, so the ×4
            // (+300%) applies once: 5 XP becomes 20.
            if (until != 0L && victim.m_9236_().m_46467_() <= until) {
                victim.getPersistentData().m_128473_("TlmpTelescopeXp");
                event.setDroppedExperience(event.getDroppedExperience() * 4);
            }
        }

        @SubscribeEvent
        public void onHeal(LivingHealEvent event) {
            if (event.getEntity() instanceof Player p
                    && wornByPlayer(p, item("teddy_bear_plush"))) {
                // Boosts every heal of a wearing player by half again: 4 becomes 6.
                event.setAmount(event.getAmount() * 1.5F);
            }
        }

        @SubscribeEvent
        public void onLootingLevel(LootingLevelEvent event) {
            if (event.getDamageSource() == null) return;
            if (event.getDamageSource().m_7639_() instanceof Player p
                    && wornByPlayer(p, item("golden_prayer_beads"))) {
                // Adds 3 to whatever looting level other listeners or enchantments have set.
                event.setLootingLevel(event.getLootingLevel() + 3);
            }
        }

        @SubscribeEvent
        public void onArrowSpawn(EntityJoinLevelEvent event) {
            // Server side only.
            if (event.getLevel().m_5776_()) return;
            if (!(event.getEntity() instanceof Projectile proj)) return;
            // 防止重复加速
            if (proj.getPersistentData().m_128471_("TlmpQuiverBoosted")) return;
            Entity owner = proj.m_19749_();
            if (owner instanceof Player p && wornByPlayer(p, item("ornate_quiver"))) {
                // Player shots get velocity ×1.5; maid shots (personality 23) get ×2.0.
                proj.m_20256_(proj.m_20184_().m_82490_(1.5D));
                proj.getPersistentData().m_128379_("TlmpQuiverBoosted", true);
            } else if (owner instanceof LivingEntity le && TouhouLittleMaidPersonality.isMaid(le) && maidWears(le, "ornate_quiver")
                    && PersonalityLogic.hasPersonality(le, 23)) {
                proj.m_20256_(proj.m_20184_().m_82490_(2.0D));
                proj.getPersistentData().m_128379_("TlmpQuiverBoosted", true);
            }
        }

        @SubscribeEvent
        public void onUseItemTick(LivingEntityUseItemEvent.Tick event) {
            if (!(event.getEntity() instanceof ServerPlayer p)) return;
            if (!(event.getItem().m_41720_() instanceof BowItem)) return;
            if (!wornByPlayer(p, item("telescope"))) return;
            // 每 4 tick 额外减少 1 tick 使用时长
            if (p.f_19797_ % 4 != 0) return;
            // On ticks where the player's counter is divisible by 4, the remaining use duration
            // drops by one extra, floored at 0.
            event.setDuration(Math.max(0, event.getDuration() - 1));
        }

        @SubscribeEvent
        public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
            Player player = event.getEntity();
            if (!event.getItemStack().m_41614_()) return;
            if (!wornByPlayer(player, item("giant_steak"))) return;
            // Acts only when m_36391_(true) passes but m_36391_(false) fails, and the player is
            // not already using an item.
            if (!player.m_36391_(true) || player.m_36391_(false) || player.m_6117_()) return;
            event.setCanceled(true);
            // The event is cancelled and use is started directly on the clicked hand.
            player.m_6672_(event.getHand());
        }

        @SubscribeEvent
        public void onSleepTimeCheck(SleepingTimeCheckEvent event) {
            Player player = event.getEntity();
            Level level = player.m_9236_();
            // Only applies in the Level.f_46428_ dimension.
            if (!level.m_46472_().equals(Level.f_46428_)) return;
            if (!wornByPlayer(player, item("white_pillow"))) return;
            // The time is taken within the current day. Values of 12000 and above are left to the
            // normal sleep rules.
            long timeOfDay = Math.floorMod(level.m_46468_(), 24_000L);
            if (timeOfDay >= 12_000L) return; // 仅白天生效

            if (!level.m_5776_() && level instanceof ServerLevel serverLevel) {
                CompoundTag data = player.getPersistentData();
                long now = serverLevel.m_46468_();
                if (data.m_128441_(DREAM_COOLDOWN_UNTIL) && now < data.m_128454_(DREAM_COOLDOWN_UNTIL)) {
                    // Remaining cooldown rounds up to whole units of 1200 ticks: 1201 ticks shows
                    // 2, 1200 shows 1.
                    long remaining = (data.m_128454_(DREAM_COOLDOWN_UNTIL) - now + 1_199L) / 1_200L;
                    player.m_5661_(Component.m_237110_(
                            "message.touhou_little_maid_personality.white_pillow.cooldown", remaining), true);
                    return;
                }
                // The sleep start is recorded only on the server; the cooldown is set later in
                // onWakeUp.
                data.m_128356_(DREAM_SLEEP_AT, now);
            }
            // On the client this is reached without the cooldown check.
            event.setResult(Event.Result.ALLOW); // 允许白天入睡，起床时推进时间
        }

        @SubscribeEvent
        public void onWakeUp(PlayerWakeUpEvent event) {
            Player player = event.getEntity();
            Level level = player.m_9236_();
            if (level.m_5776_() || !(level instanceof ServerLevel serverLevel)) return;
            CompoundTag data = player.getPersistentData();
            // Only sleeps recorded by onSleepTimeCheck get the time skip.
            if (!data.m_128441_(DREAM_SLEEP_AT)) return;
            long sleepAt = data.m_128454_(DREAM_SLEEP_AT);
            // The key is removed before anything else, so a repeated wake-up does nothing.
            data.m_128473_(DREAM_SLEEP_AT);
            // 仅从白天睡下的才获得推进与冷却
            if (Math.floorMod(sleepAt, 24_000L) >= 12_000L) return;
            // Example: sleepAt 30500 is 6500 into its day, so dayStart is 24000, the day time is
            // set to 36100, and the cooldown lasts until 48100.
            long dayStart = sleepAt - Math.floorMod(sleepAt, 24_000L);
            serverLevel.m_8615_(dayStart + 12_100L);
            data.m_128356_(DREAM_COOLDOWN_UNTIL, dayStart + 24_100L);
        }

        @SubscribeEvent
        public void onBreakBlock(BlockEvent.BreakEvent event) {
            if (!(event.getPlayer() instanceof ServerPlayer player)) return;
            // Only the two block types checked here qualify.
            if (!(event.getState().m_60713_(Blocks.f_49997_) || event.getState().m_60713_(Blocks.f_152469_))) return;
            if (!wornByPlayer(player, item("lucky_clover_coin"))) return;
            // A 5% roll per block; the item spawns at the block's centre.
            if (player.m_9236_().m_213780_().m_188501_() < 0.05F) {
                player.m_9236_().m_7967_(new ItemEntity(player.m_9236_(), event.getPos().m_123341_() + 0.5D,
                        event.getPos().m_123342_() + 0.5D, event.getPos().m_123343_() + 0.5D,
                        new ItemStack(Items.f_42415_)));
            }
        }

        @SubscribeEvent
        public void onOpenLootContainer(PlayerInteractEvent.RightClickBlock event) {
            if (event.getLevel().m_5776_() || !(event.getLevel() instanceof ServerLevel level)) return;
            // Off-hand events are ignored, so a single click is counted once.
            if (event.getHand() != InteractionHand.MAIN_HAND) return;
            Player player = event.getEntity();
            BlockEntity be = level.m_7702_(event.getPos());
            if (!(be instanceof RandomizableContainerBlockEntity container)) return;
            Object lt = lootField(container, "lootTable", "f_59605_");
            // Only containers still holding a loot-table reference in their field qualify.
            if (!(lt instanceof ResourceLocation table)) return;
            // 查找 16 格内佩戴幸运四叶草币的女仆
            LivingEntity maid = null;
            for (LivingEntity m : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(16.0D),
                    le -> TouhouLittleMaidPersonality.isMaid(le) && MaidCompat.isOwner(le, player)
                            && maidWears(le, "lucky_clover_coin")
                            && PersonalityLogic.hasPersonality(le, 9))) {
                // The first owned maid in range with the coin and personality 9 is enough.
                maid = m; break;
            }
            if (maid == null) return;
            LootTable loot = level.m_7654_().m_278653_().m_278676_(table);
            Map<Item, Double> expected = new LinkedHashMap<>();
            collectLootItems(loot, expected);
            List<Item> keys = new ArrayList<>();
            // Candidates are items expected fewer than 0.01 times per generation. For example,
            // weight 1 out of 200 with one roll gives 0.005 and qualifies.
            for (Map.Entry<Item, Double> en : expected.entrySet()) if (en.getValue() < 0.01D) keys.add(en.getKey());
            // A further 1% roll per open; one candidate is then picked uniformly and dropped at
            // the player.
            if (keys.isEmpty() || player.m_217043_().m_188501_() >= 0.01F) return;
            Item pick = keys.get(player.m_217043_().m_188503_(keys.size()));
            dropStack(level, player, new ItemStack(pick, 1));
        }

        /** 附近有佩戴钱袋的女仆时，额外给予交易中绿宝石数量的一半。 */
        @SubscribeEvent
        public void onTrade(TradeWithVillagerEvent event) {
            Player player = event.getEntity();
            if (player.m_9236_().m_5776_()) return;
            // Any owned maid in the 64-block box carrying the coin pouch qualifies; no personality
            // is needed.
            boolean worn = !player.m_9236_()
                    .m_6443_(LivingEntity.class, player.m_20191_().m_82400_(64.0D),
                            le -> MaidCompat.isMaid(le) && MaidCompat.isOwner(le, player)
                                    && LootTrinketMaidBauble.hasBauble(le, item("coin_pouch")))
                    .isEmpty();
            if (!worn) return;
            int total = 0;
            ItemStack cost = event.getMerchantOffer().m_45358_();
            ItemStack result = event.getMerchantOffer().m_45368_();
            // Counts Items.f_42616_ in both the m_45358_ and m_45368_ stacks of the offer. Cost 5
            // with a plain result gives 2; a total of 1 rounds down to nothing.
            if (cost.m_150930_(Items.f_42616_)) total += cost.m_41613_();
            if (result.m_150930_(Items.f_42616_)) total += result.m_41613_();
            int share = total / 2;
            if (share > 0) {
                ItemStack give = new ItemStack(Items.f_42616_, share);
                // If the inventory cannot take the stack, it is dropped at the player.
                if (!player.m_150109_().m_36054_(give)) player.m_36176_(give, false);
            }
        }

        private static int butcherKills(Player player, LivingEntity victim) {
            // A missing tag or entity key reads as 0 kills.
            return player.getPersistentData().m_128469_(BUTCHER_TAG)
                    .m_128451_(ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_()).toString());
        }

        private static void addButcherKill(Player player, LivingEntity victim) {
            // The compound is written back after incrementing, so a freshly created one is stored
            // on the player.
            CompoundTag root = player.getPersistentData().m_128469_(BUTCHER_TAG);
            String key = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_()).toString();
            root.m_128405_(key, root.m_128451_(key) + 1);
            player.getPersistentData().m_128365_(BUTCHER_TAG, root);
        }
    }

    // ===== 进食事件 =====

    static final class EatingEvents {
        @SubscribeEvent
        public void onFinish(LivingEntityUseItemEvent.Finish event) {
            LivingEntity eater = event.getEntity();
            ItemStack stack = event.getItem();
            // Skips client-side calls and empty stacks.
            if (eater.m_9236_().m_5776_() || stack.m_41619_()) return;
            if (eater instanceof Player p) {
                if (!stack.m_41614_()) return;
                FoodProperties fp = stack.getFoodProperties(p);
                if (fp == null || fp.m_38745_() <= 0.0F) return;
                // The restore value is fp.m_38744_() × fp.m_38745_() × 2; food with m_38745_ at or
                // below zero was already rejected.
                float restore = fp.m_38744_() * fp.m_38745_() * 2.0F;
                // 巧克力：附近有佩戴的女仆时，玩家进食额外治疗
                for (LivingEntity maid : p.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(16.0D),
                        le -> MaidCompat.isMaid(le) && MaidCompat.isOwner(le, p) && maidWears(le, "chocolate")
                                && PersonalityLogic.hasPersonality(le, 13))) {
                    // Heals the player by half the restore value, once however many qualifying
                    // maids are near.
                    p.m_5634_(restore * 0.5F);
                    break;
                }
            } else if (TouhouLittleMaidPersonality.isMaid(eater)) {
                if (maidWears(eater, "flower_wreath") && (stack.m_150930_(Items.f_42436_) || stack.m_150930_(Items.f_42437_))) {
                    // Replaces the result with a copy of the stack from getItem() for the two
                    // listed items.
                    event.setResultStack(stack.m_41777_());
                }
                // The remaining rules need the stack to pass m_41614_.
                if (!stack.m_41614_()) return;
                if (maidWears(eater, "giant_steak")) {
                    FoodProperties fp = stack.getFoodProperties(eater);
                    // Heals the maid by fp.m_38744_() when food properties exist.
                    if (fp != null) eater.m_5634_(fp.m_38744_());
                }
                if (maidWears(eater, "giant_steak") && PersonalityLogic.hasPersonality(eater, 11)) {
                    // A 60-tick effect at amplifier 2 with the ambient flag set, for personality
                    // 11.
                    eater.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 2, true, true));
                }
                if (maidWears(eater, "chocolate")) {
                    Player p = LootTrinketFeature.ownerOfPet(eater);
                    // Gives the owner a one-tick effect at amplifier 2, but only when ownerOfPet
                    // finds one.
                    if (p != null) p.m_7292_(new MobEffectInstance(MobEffects.f_19601_, 1, 2));
                }
            }
        }
    }
}
