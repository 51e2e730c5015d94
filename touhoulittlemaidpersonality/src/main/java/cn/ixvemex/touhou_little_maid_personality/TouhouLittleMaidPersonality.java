/*
 * Sets up the personality add-on for the maid mod: it registers items, entities, a recipe
 * serializer, menus, creative tabs, effects, config, network messages and the game-bus listeners
 * of its features. It also holds the shared helpers that read and write a maid's two personality
 * rolls, find them in films, graves, tombstones and shrine block data, and sync them to clients.
 * Right-clicking a shrine, grave or altar binds a film's rolls and vow data into saved revival
 * data. When a maid later joins a level, CommonEvents restores from that data or walks a chain of
 * preset sources, and only then falls back to a random roll. Throughout, a negative roll marks a
 * maid whose personality is not yet assigned.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.api.migration.CoreMaidMigrationProvider;
import cn.ixvemex.touhou_little_maid_personality.api.migration.MaidMigrationApi;
import cn.ixvemex.touhou_little_maid_personality.capability.IPersonalityData;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityProvider;
import cn.ixvemex.touhou_little_maid_personality.carry.AltarSummonWatch;
import cn.ixvemex.touhou_little_maid_personality.chunhua.ChunhuaArrowEntity;
import cn.ixvemex.touhou_little_maid_personality.chunhua.ChunhuaFanItem;
import cn.ixvemex.touhou_little_maid_personality.carry.CarryVowPackets;
import cn.ixvemex.touhou_little_maid_personality.carry.CarryVowServer;
import cn.ixvemex.touhou_little_maid_personality.client.ClientConfigScreen;
import cn.ixvemex.touhou_little_maid_personality.crafting.HandbookRecipeSerializer;
import cn.ixvemex.touhou_little_maid_personality.emotion.EmotionMenu;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidEffects;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidEmotionEditorItem;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidNetwork;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidRevivalCompat;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import cn.ixvemex.touhou_little_maid_personality.foxwine.FoxWineFeature;
import cn.ixvemex.touhou_little_maid_personality.hoyi.HoyiEntity;
import cn.ixvemex.touhou_little_maid_personality.hoyi.HoyiSpawnEggItem;
import cn.ixvemex.touhou_little_maid_personality.hoyi.HoyiSpawner;
import cn.ixvemex.touhou_little_maid_personality.identity.IdentityHandshake;
import cn.ixvemex.touhou_little_maid_personality.identity.IdentityPackets;
import cn.ixvemex.touhou_little_maid_personality.integration.CombatMaidStaffFeature;
import cn.ixvemex.touhou_little_maid_personality.integration.CrossStaffFeature;
import cn.ixvemex.touhou_little_maid_personality.integration.CuriosCompat;
import cn.ixvemex.touhou_little_maid_personality.integration.HiddenPersonalitySpellFeature;
import cn.ixvemex.touhou_little_maid_personality.integration.IsbStaffHeldAttributeEvents;
import cn.ixvemex.touhou_little_maid_personality.integration.LootTrinketFeature;
import cn.ixvemex.touhou_little_maid_personality.integration.RedStringFeature;
import cn.ixvemex.touhou_little_maid_personality.integration.SakuraBookFeature;
import cn.ixvemex.touhou_little_maid_personality.integration.StarWitchCharmMaid;
import cn.ixvemex.touhou_little_maid_personality.integration.StructureMaidPresets;
import cn.ixvemex.touhou_little_maid_personality.integration.StructurePresetClaims;
import cn.ixvemex.touhou_little_maid_personality.item.BetaCapsuleWandItem;
import cn.ixvemex.touhou_little_maid_personality.item.CombatMaidStaffItem;
import cn.ixvemex.touhou_little_maid_personality.item.CrossStaffItem;
import cn.ixvemex.touhou_little_maid_personality.item.DismissalLetterItem;
import cn.ixvemex.touhou_little_maid_personality.item.EmotionFlowerItem;
import cn.ixvemex.touhou_little_maid_personality.item.EternalCoreItem;
import cn.ixvemex.touhou_little_maid_personality.item.EternalEnchantedGoldenPotatoItem;
import cn.ixvemex.touhou_little_maid_personality.item.EternalVowItem;
import cn.ixvemex.touhou_little_maid_personality.item.FoxWineItem;
import cn.ixvemex.touhou_little_maid_personality.item.FromZeroHandbookItem;
import cn.ixvemex.touhou_little_maid_personality.item.GiftItem;
import cn.ixvemex.touhou_little_maid_personality.item.InflatableHammerItem;
import cn.ixvemex.touhou_little_maid_personality.item.JadeSpearItem;
import cn.ixvemex.touhou_little_maid_personality.item.MaidProtectionItem;
import cn.ixvemex.touhou_little_maid_personality.item.MaidRadarItem;
import cn.ixvemex.touhou_little_maid_personality.item.MonsterBattleDeviceItem;
import cn.ixvemex.touhou_little_maid_personality.item.MooncakeItem;
import cn.ixvemex.touhou_little_maid_personality.item.MysteriousFurItem;
import cn.ixvemex.touhou_little_maid_personality.item.MysteryGiftItem;
import cn.ixvemex.touhou_little_maid_personality.item.NamelessThingItem;
import cn.ixvemex.touhou_little_maid_personality.item.PandoraFruitItem;
import cn.ixvemex.touhou_little_maid_personality.item.ParanoidLoveItem;
import cn.ixvemex.touhou_little_maid_personality.item.PersonalityEditorItem;
import cn.ixvemex.touhou_little_maid_personality.item.PersonalityGlassesItem;
import cn.ixvemex.touhou_little_maid_personality.item.RubberBatonItem;
import cn.ixvemex.touhou_little_maid_personality.item.SakuraBookItem;
import cn.ixvemex.touhou_little_maid_personality.item.TrinketItem;
import cn.ixvemex.touhou_little_maid_personality.jadespear.SpearClickPacket;
import cn.ixvemex.touhou_little_maid_personality.jadespear.SpearCombat;
import cn.ixvemex.touhou_little_maid_personality.jadespear.SpearDashPacket;
import cn.ixvemex.touhou_little_maid_personality.mooncake.MooncakeFeature;
import cn.ixvemex.touhou_little_maid_personality.ride.MaidRideFeature;
import cn.ixvemex.touhou_little_maid_personality.springflower.SpringFlowerArrowEntity;
import cn.ixvemex.touhou_little_maid_personality.springflower.SpringFlowerItem;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import com.github.tartaricacid.touhoulittlemaid.api.event.InteractMaidEvent;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidAndItemTransformEvent;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.init.InitDataComponent;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(TouhouLittleMaidPersonality.MOD_ID)
public final class TouhouLittleMaidPersonality
{
    /**
     * Namespace for every registry entry here, the network channel id and the damage-type key.
     */
    public static final String MOD_ID = "touhou_little_maid_personality";
    /**
     * isMaid accepts only entities from this namespace, and only while that mod is loaded.
     */
    public static final String MAID_MOD_ID = "touhou_little_maid";

    /**
     * Returns a copy of the stack's custom data, or null when the stack has none. Changes to the
     * returned tag never reach the stack, so writers must go through editTag.
     */
    public static CompoundTag tagOf(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        return custom == null ? null : custom.copyTag();
    }

    /**
     * CustomData.update copies the current custom data (or an empty tag), applies the mutation and
     * stores the result back on the stack. The mutation must therefore be complete when it
     * returns.
     */
    public static void editTag(ItemStack stack, Consumer<CompoundTag> mutation) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, mutation);
    }

    /**
     * Deferred registers only create their entries once the constructor attaches them to the mod
     * bus. Calling get() on one of their holders before the registry events fire throws.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM, MOD_ID);

    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(BuiltInRegistries.RECIPE_SERIALIZER, MOD_ID);
    /**
     * The handbook recipe type is resolved through this holder, so recipe JSON refers to it by the
     * "handbook" name under this mod's namespace.
     */
    public static final DeferredHolder<RecipeSerializer<?>, ? extends RecipeSerializer<?>> HANDBOOK_RECIPE =
            RECIPE_SERIALIZERS.register("handbook", HandbookRecipeSerializer::new);

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, MOD_ID);
    /**
     * MaidRideFeature builds the seat type, and the resolved type is handed back to it during
     * common setup.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MaidRideFeature.RideSeat>> MAID_SEAT =
            ENTITIES.register("maid_seat", MaidRideFeature::buildSeatType);
    /**
     * Both arrow types share the same settings: a 0.56-block box, a client tracking range of 6 and
     * a position update every 8 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpringFlowerArrowEntity>> SPRING_FLOWER_ARROW = ENTITIES.register(
            "spring_flower_arrow", () -> EntityType.Builder.<SpringFlowerArrowEntity>of(SpringFlowerArrowEntity::new, MobCategory.MISC)
                    .sized(0.56f, 0.56f).clientTrackingRange(6).updateInterval(8)
                    .build(MOD_ID + ":spring_flower_arrow"));
    public static final DeferredHolder<EntityType<?>, EntityType<ChunhuaArrowEntity>> CHUNHUA_ARROW = ENTITIES.register(
            "chunhua_arrow", () -> EntityType.Builder.<ChunhuaArrowEntity>of(ChunhuaArrowEntity::new, MobCategory.MISC)
                    .sized(0.56f, 0.56f).clientTrackingRange(6).updateInterval(8)
                    .build(MOD_ID + ":chunhua_arrow"));

    /**
     * A creature-category entity with a player-sized box. Its spawn egg below takes the holder
     * itself rather than the resolved type.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HoyiEntity>> HOYI = ENTITIES.register(
            "hoyi", () -> EntityType.Builder.<HoyiEntity>of(HoyiEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f).clientTrackingRange(10)
                    .build(MOD_ID + ":hoyi"));
    public static final DeferredHolder<Item, ? extends Item> HOYI_SPAWN_EGG = ITEMS.register(
            "hoyi_spawn_egg", () -> new HoyiSpawnEggItem(HOYI, new Item.Properties()));

    public static final DeferredHolder<Item, ? extends Item> FROM_ZERO_HANDBOOK =
            ITEMS.register("from_zero_handbook", FromZeroHandbookItem::new);

    public static final DeferredHolder<Item, ? extends Item> PERSONALITY_GLASSES =
            ITEMS.register("personality_glasses", () -> new PersonalityGlassesItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, ? extends Item> PERSONALITY_EDITOR =
            ITEMS.register("personality_editor", () -> new PersonalityEditorItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, ? extends Item> PANDORA_FRUIT =
            ITEMS.register("pandora_fruit", () -> new PandoraFruitItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> MAID_EMOTION_EDITOR =
            ITEMS.register("maid_emotion_editor", MaidEmotionEditorItem::new);
    public static final DeferredHolder<Item, ? extends Item> ETERNAL_VOW =
            ITEMS.register("eternal_vow", () -> new EternalVowItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, ? extends Item> PARANOID_LOVE =
            ITEMS.register("paranoid_love", () -> new ParanoidLoveItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, ? extends Item> MAID_RADAR =
            ITEMS.register("maid_radar", () -> new MaidRadarItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, ? extends Item> MYSTERIOUS_FUR =
            ITEMS.register("mysterious_fur", () -> new MysteriousFurItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> FOX_WINE =
            ITEMS.register("fox_wine", () -> new FoxWineItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> GIFT =
            ITEMS.register("gift", () -> new GiftItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> MOONCAKE =
            ITEMS.register("mooncake", () -> new MooncakeItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> MYSTERY_GIFT =
            ITEMS.register("mystery_gift", () -> new MysteryGiftItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> DISMISSAL_LETTER =
            ITEMS.register("dismissal_letter", () -> new DismissalLetterItem(new Item.Properties()));

    public static final DeferredHolder<Item, ? extends Item> MONSTER_BATTLE_DEVICE =
            ITEMS.register("monster_battle_device", () -> new MonsterBattleDeviceItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    public static final DeferredHolder<Item, ? extends Item> COMBAT_MAID_STAFF =
            ITEMS.register("combat_maid_staff", CombatMaidStaffItem::create);

    /**
     * The two cross staves share one item class; the boolean passed to create picks which variant
     * is built.
     */
    public static final DeferredHolder<Item, ? extends Item> REN_ZHI_ZHANG =
            ITEMS.register("ren_zhi_zhang", () -> CrossStaffItem.create(true));
    public static final DeferredHolder<Item, ? extends Item> YI_ZHI_ZHANG =
            ITEMS.register("yi_zhi_zhang", () -> CrossStaffItem.create(false));
    public static final DeferredHolder<Item, ? extends Item> SPRING_FLOWER =
            ITEMS.register("spring_flower", SpringFlowerItem::new);
    public static final DeferredHolder<Item, ? extends Item> CHUNHUA_FAN =
            ITEMS.register("chunhua_fan", ChunhuaFanItem::new);

    /**
     * Giving the wand durability 36 also pins its stack size to one, as vanilla does for every
     * damageable item.
     */
    public static final DeferredHolder<Item, ? extends Item> BETA_CAPSULE_WAND =
            ITEMS.register("beta_capsule_wand", () -> new BetaCapsuleWandItem(new Item.Properties().durability(36)));

    /**
     * For many trinkets the field name and the registry name differ. Saves, recipes and language
     * keys use the registry name in quotes.
     */
    public static final DeferredHolder<Item, ? extends Item> COLLAR =
            ITEMS.register("pet_collar", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> BURGER =
            ITEMS.register("krabby_patty", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> GIANT_STEAK =
            ITEMS.register("giant_steak", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> SALAD =
            ITEMS.register("healthy_diet", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> LOVE_LETTER =
            ITEMS.register("budding_affection", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> BROKEN_HALO =
            ITEMS.register("unfinished_dream", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> FLOWER_WREATH =
            ITEMS.register("child_of_the_forest", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> IRON_RING =
            ITEMS.register("the_ordinary", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> RAINBOW_HEART_BRACELET =
            ITEMS.register("rainbow_heart_bracelet", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> RED_STRING_BRACELET =
            ITEMS.register("the_red_thread_of_fate", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> SAKURA_BOOK =
            ITEMS.register("sakura_book", SakuraBookItem::create);
    public static final DeferredHolder<Item, ? extends Item> LUCKY_CLOVER_COIN =
            ITEMS.register("fortunes_gift", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> SNOW_GLOBE =
            ITEMS.register("snow_in_a_globe", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> MUSIC_BOX =
            ITEMS.register("echoes_of_days_past", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> GOLDEN_PRAYER_BEADS =
            ITEMS.register("insatiable", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> HANDHELD_LANTERN =
            ITEMS.register("a_patch_of_light", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> INSECTICIDE_SPRAY =
            ITEMS.register("exterminator", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> WHITE_PILLOW =
            ITEMS.register("daydream", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> BUZZING_PHONE =
            ITEMS.register("living_the_good_life", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> GOLDEN_CHALICE =
            ITEMS.register("vessel_of_sin", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> RUBY_FRONT_VIEW =
            ITEMS.register("red_stone_of_aja", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> ORNATE_QUIVER =
            ITEMS.register("dead_shot", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> BLOODY_CLEAVER =
            ITEMS.register("bloody_butcher", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> SPEECH_SWIRL =
            ITEMS.register("jarring_noise", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> TELESCOPE =
            ITEMS.register("stargazer", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> COIN_POUCH =
            ITEMS.register("grandet", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> JACK_IN_THE_BOX =
            ITEMS.register("moment_of_surprise", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> ORIGAMI_MEDAL =
            ITEMS.register("glory_of_courage", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> CAMERA =
            ITEMS.register("freeze_this_moment", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> CHOCOLATE =
            ITEMS.register("reserved_sweetness", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> TEDDY_BEAR_PLUSH =
            ITEMS.register("spiritual_comfort", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> HERE_IS_JOHNNY =
            ITEMS.register("here_is_johnny", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> NEXT_STEP =
            ITEMS.register("next_step", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> NAME_KNOT =
            ITEMS.register("name_knot", () -> new TrinketItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> NAMELESS_THING =
            ITEMS.register("nameless_thing", () -> new NamelessThingItem(new Item.Properties()));
    public static final DeferredHolder<Item, ? extends Item> ETERNAL_CORE =
            ITEMS.register("eternal_core", () -> new EternalCoreItem(new Item.Properties()));

    public static final DeferredHolder<Item, ? extends Item> JADE_SPEAR =
            ITEMS.register("jade_spear", () -> new JadeSpearItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant()));
    public static final DeferredHolder<Item, ? extends Item> INFLATABLE_HAMMER =
            ITEMS.register("inflatable_hammer", () -> new InflatableHammerItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, ? extends Item> RUBBER_BATON =
            ITEMS.register("rubber_baton", () -> new RubberBatonItem(new Item.Properties()));

    public static final DeferredHolder<Item, ? extends Item> MAID_PROTECTION =
            ITEMS.register("maid_protection", () -> new MaidProtectionItem(new Item.Properties()));
    /**
     * Durability 12 forces a maximum stack size of one. As a result, putIntoContainer can never
     * merge a second flower into an existing one.
     */
    public static final DeferredHolder<Item, ? extends Item> EMOTION_FLOWER =
            ITEMS.register("emotion_flower", () -> new EmotionFlowerItem(new Item.Properties().durability(12).stacksTo(1)));
    public static final DeferredHolder<Item, ? extends Item> ETERNAL_ENCHANTED_GOLDEN_POTATO = ITEMS.register(
            "eternal_enchanted_golden_potato", () -> new EternalEnchantedGoldenPotatoItem(new Item.Properties()));

    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);
    /**
     * Display items are collected each time the tab contents are rebuilt, so the mod-presence
     * checks run then, not at registration. The icon supplier is lazy for the same reason: the
     * items resolve later.
     */
    public static final DeferredHolder<CreativeModeTab, ? extends CreativeModeTab> MAIN_TAB = CREATIVE_TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.touhou_little_maid_personality.main"))
                    .icon(() -> new ItemStack(PANDORA_FRUIT.get()))
                    .displayItems((params, out) -> {
                        // The handbook is listed only when Patchouli is present, matching
                        // playerLoggedIn, which never hands it out without Patchouli.
                        if (ModList.get().isLoaded("patchouli"))
                        {
                            out.accept(FROM_ZERO_HANDBOOK.get());
                        }
                        out.accept(PERSONALITY_EDITOR.get());
                        out.accept(MAID_EMOTION_EDITOR.get());
                        out.accept(PERSONALITY_GLASSES.get());
                        out.accept(PANDORA_FRUIT.get());
                        out.accept(ETERNAL_VOW.get());
                        out.accept(PARANOID_LOVE.get());
                        out.accept(JADE_SPEAR.get());
                        // Three items are listed only while
                        // CombatMaidStaffFeature.isIronSpellbooksLoaded reports true; each of them
                        // repeats that check.
                        if (CombatMaidStaffFeature.isIronSpellbooksLoaded())
                        {
                            out.accept(RUBBER_BATON.get());
                        }
                        out.accept(REN_ZHI_ZHANG.get());
                        out.accept(YI_ZHI_ZHANG.get());
                        out.accept(SPRING_FLOWER.get());
                        out.accept(CHUNHUA_FAN.get());
                        out.accept(RAINBOW_HEART_BRACELET.get());
                        out.accept(RED_STRING_BRACELET.get());
                        if (CombatMaidStaffFeature.isIronSpellbooksLoaded())
                        {
                            out.accept(SAKURA_BOOK.get());
                        }
                        if (CombatMaidStaffFeature.isIronSpellbooksLoaded())
                        {
                            out.accept(COMBAT_MAID_STAFF.get());
                        }
                        out.accept(MAID_RADAR.get());
                        out.accept(MAID_PROTECTION.get());
                        out.accept(EMOTION_FLOWER.get());
                        out.accept(MYSTERIOUS_FUR.get());
                        out.accept(FOX_WINE.get());
                        out.accept(GIFT.get());
                        out.accept(MOONCAKE.get());
                        out.accept(MYSTERY_GIFT.get());
                        out.accept(BETA_CAPSULE_WAND.get());
                        out.accept(INFLATABLE_HAMMER.get());
                        out.accept(DISMISSAL_LETTER.get());
                        out.accept(MONSTER_BATTLE_DEVICE.get());
                        out.accept(ETERNAL_CORE.get());
                        out.accept(ETERNAL_ENCHANTED_GOLDEN_POTATO.get());
                    })
                    .build());
    /**
     * Lists every trinket plus the nameless thing, with the snow globe as the tab icon.
     */
    public static final DeferredHolder<CreativeModeTab, ? extends CreativeModeTab> TRINKET_TAB = CREATIVE_TABS.register("trinkets",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.touhou_little_maid_personality.trinkets"))
                    .icon(() -> new ItemStack(SNOW_GLOBE.get()))
                    .displayItems((params, out) -> {
                        out.accept(NAMELESS_THING.get());
                        out.accept(COLLAR.get());
                        out.accept(BURGER.get());
                        out.accept(GIANT_STEAK.get());
                        out.accept(SALAD.get());
                        out.accept(LOVE_LETTER.get());
                        out.accept(BROKEN_HALO.get());
                        out.accept(FLOWER_WREATH.get());
                        out.accept(IRON_RING.get());
                        out.accept(LUCKY_CLOVER_COIN.get());
                        out.accept(SNOW_GLOBE.get());
                        out.accept(MUSIC_BOX.get());
                        out.accept(GOLDEN_PRAYER_BEADS.get());
                        out.accept(HANDHELD_LANTERN.get());
                        out.accept(INSECTICIDE_SPRAY.get());
                        out.accept(WHITE_PILLOW.get());
                        out.accept(BUZZING_PHONE.get());
                        out.accept(GOLDEN_CHALICE.get());
                        out.accept(RUBY_FRONT_VIEW.get());
                        out.accept(ORNATE_QUIVER.get());
                        out.accept(BLOODY_CLEAVER.get());
                        out.accept(SPEECH_SWIRL.get());
                        out.accept(TELESCOPE.get());
                        out.accept(COIN_POUCH.get());
                        out.accept(JACK_IN_THE_BOX.get());
                        out.accept(ORIGAMI_MEDAL.get());
                        out.accept(CAMERA.get());
                        out.accept(CHOCOLATE.get());
                        out.accept(TEDDY_BEAR_PLUSH.get());
                        out.accept(HERE_IS_JOHNNY.get());
                        out.accept(NEXT_STEP.get());
                        out.accept(NAME_KNOT.get());
                    })
                    .build());

    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(BuiltInRegistries.MENU, MOD_ID);
    /**
     * EmotionMenu creates the menu type object itself; this register only hands that existing
     * instance to the registry.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<EmotionMenu>> EMOTION_MENU =
            MENUS.register("emotion_menu", () -> EmotionMenu.TYPE);

    /**
     * The supplier and both predicates use this one string. A peer reporting any other version is
     * rejected on either side, so mismatched client and server cannot use the channel.
     */
    private static final String MAIN_CHANNEL_VERSION = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "main"),
            () -> MAIN_CHANNEL_VERSION,
            version -> MAIN_CHANNEL_VERSION.equals(version),
            version -> MAIN_CHANNEL_VERSION.equals(version)
    );

    /**
     * Message discriminators are handed out in call order. Client and server must therefore
     * register messages in the same sequence for the ids to line up.
     */
    private static int packetId = 0;

    /**
     * Synchronized so that concurrent callers cannot receive the same id. The counter starts at 0
     * and is never reset.
     */
    public static synchronized int nextPacketId() { return packetId++; }

    /**
     * Keys that writeFilmPersonality and registerShrineFilm write onto a film's custom data. The
     * Bound flag is always written together with the two values.
     */
    private static final String FILM_FIRST = "TouhouPersonalityFirst";
    private static final String FILM_SECOND = "TouhouPersonalitySecond";
    private static final String FILM_BOUND = "TouhouPersonalityBound";
    /**
     * Roll keys as they appear in a maid's personality attachment. findPersonality also accepts
     * them anywhere in nested item or block data.
     */
    private static final String ROLL_FIRST = "FirstRoll";
    private static final String ROLL_SECOND = "SecondRoll";
    /**
     * Current and older top-level keys for entity attachment data; findAttachedPersonality checks
     * both, in that order.
     */
    private static final String ATTACHMENTS_KEY = "neoforge:attachments";
    private static final String LEGACY_CAPABILITY_KEY = "ForgeCaps";
    /**
     * Any attachment entry whose key contains this substring is inspected for a roll pair.
     */
    private static final String PERSONALITY_ATTACHMENT_HINT = "personality";
    /**
     * Persistent-data keys, current one first; getMaidPersistentData returns the first one present
     * as a compound.
     */
    private static final String PERSISTENT_DATA_KEY = "NeoForgeData";
    private static final String LEGACY_PERSISTENT_DATA_KEY = "ForgeData";
    private static final String LEGACY_MAID_INFO_KEY = "MaidInfo";
    private static final String ITEM_LIST_KEY = "Items";
    private static final String ITEM_COMPONENTS_KEY = "components";
    private static final String LEGACY_ITEM_TAG_KEY = "tag";
    /**
     * Persistent-data keys on a maid that is waiting for a shrine record. clearRevivalPending
     * removes all three together.
     */
    private static final String REVIVAL_STABLE_TICKS = "PersonalityRevivalStableTicks";
    private static final String REVIVAL_PENDING = "PersonalityRevivalPending";
    private static final String REVIVAL_PENDING_SINCE = "PersonalityRevivalPendingSince";
    /**
     * Set once a structure preset's stats have been written, so a maid loaded from disk does not
     * receive them a second time.
     */
    private static final String PRESET_STATS_STAMP = "StructurePresetStatsApplied";

    /**
     * Game ticks a pending revival keeps looking for a shrine record; at 20 ticks per second this
     * is 10 seconds.
     */
    private static final int REVIVAL_PENDING_TIMEOUT = 200;

    private static final String MAID_OWNER_KEY = "Owner";
    /**
     * Stored on the player, which makes the zero-roll start a one-time event per player.
     */
    private static final String KEY_FIRST_TAMED_NO_PERSONALITY = "PersonalityFirstTamedNoPersonality";
    /**
     * Stored on the maid, recording that its zero rolls came from an altar summon.
     */
    private static final String KEY_ALTAR_SUMMON_NO_PERSONALITY = "AltarSummonNoPersonality";

    /**
     * Attaches every deferred register and lifecycle listener to the mod bus, registers the config
     * and migration hooks, then registers game-bus listeners for each feature and for
     * CommonEvents.
     */
    public TouhouLittleMaidPersonality(IEventBus modBus, ModContainer container)
    {
        ITEMS.register(modBus);
        RECIPE_SERIALIZERS.register(modBus);
        ENTITIES.register(modBus);
        // Common setup fires after the registry events, so MAID_SEAT is resolved by the time this
        // lambda reads it.
        modBus.addListener((FMLCommonSetupEvent e) -> {
            MaidRideFeature.setSeatType(MAID_SEAT.get());
            SpearCombat.registerIronSpellsListener();
        });
        MENUS.register(modBus);
        CREATIVE_TABS.register(modBus);
        MaidEffects.EFFECTS.register(modBus);
        FoxWineFeature.EFFECTS.register(modBus);

        MaidRevivalCompat.register();
        MaidMigrationApi.register(new CoreMaidMigrationProvider());

        // The common config is registered on both sides. The config screen is hooked up only in a
        // client distribution, so a dedicated server never runs ClientConfigScreen.
        container.registerConfig(ModConfig.Type.COMMON, PersonalityConfig.SPEC);
        if (FMLEnvironment.dist.isClient())
        {
            ClientConfigScreen.register();
        }

        PersonalityProvider.register(modBus);
        // Payload registration waits until NeoForge fires RegisterPayloadHandlersEvent on the mod
        // bus.
        modBus.addListener(TouhouLittleMaidPersonality::registerPayloads);
        modBus.addListener(IdentityHandshake::onRegisterConfigurationTasks);

        MaidRadar.register();
        FoxWineFeature.register();
        MooncakeFeature.register();
        CombatMaidStaffFeature.register();
        CrossStaffFeature.register();
        IsbStaffHeldAttributeEvents.register();
        BetaCapsuleWandFeature.register();
        RedStringFeature.register();
        LootTrinketFeature.register();
        SakuraBookFeature.register();
        HiddenPersonalitySpellFeature.register();
        StarWitchCharmMaid.register();
        InflatableHammerFeature.register();
        EternalCoreFeature.register();
        MaidMissFeature.register();
        // Runs once per level after each level tick, but only the server overworld drives the
        // spawner; every other dimension and every client level is skipped.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD) HoyiSpawner.get(level).tick(level);
        });
        // An instance is registered, so the non-static @SubscribeEvent methods of CommonEvents
        // become game-bus listeners and share its single pendingLootChests map.
        NeoForge.EVENT_BUS.register(new CommonEvents());
    }

    private static void registerPayloads(final RegisterPayloadHandlersEvent event)
    {
        // The carry-vow and identity payloads share registrar version "1". The messages registered
        // directly on CHANNEL here take ids from nextPacketId in call order, so inserting one in
        // the middle shifts every later id.
        PayloadRegistrar payloads = event.registrar("1");
        MaidNetwork.register();
        CHANNEL.registerMessage(nextPacketId(), PersonalitySyncPacket.class,
                PersonalitySyncPacket::encode, PersonalitySyncPacket::decode, PersonalitySyncPacket::handle);
        PersonalityEditorPackets.register();
        EternalVowPackets.register();
        CHANNEL.registerMessage(nextPacketId(), BetaSizePacket.class, BetaSizePacket::encode, BetaSizePacket::decode, BetaSizePacket::handle);
        CHANNEL.registerMessage(nextPacketId(), SpearClickPacket.class, SpearClickPacket::encode, SpearClickPacket::decode, SpearClickPacket::handle);
        CHANNEL.registerMessage(nextPacketId(), SpearDashPacket.class, SpearDashPacket::encode, SpearDashPacket::decode, SpearDashPacket::handle);
        CarryVowPackets.register(payloads);
        IdentityPackets.register(payloads);
    }

    /**
     * Decides whether an entity is a maid purely from its type id. The maid mod must be loaded,
     * the entity must be living, the type namespace must be the maid mod's, and the lowercased
     * path must contain none of the excluded words.
     */
    public static boolean isMaid(Entity entity)
    {
        if (!ModList.get().isLoaded(MAID_MOD_ID) || !(entity instanceof LivingEntity))
        {
            return false;
        }
        ResourceLocation id = EntityType.getKey(entity.getType());
        if (id == null || !MAID_MOD_ID.equals(id.getNamespace()))
        {
            return false;
        }
        // A path "maid" passes, while "fairy" or any path containing "chair" or "seat" is
        // rejected. Fairies and seats from the maid mod therefore never get personalities.
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return !path.contains("fairy") && !path.contains("fairy_maid")
                && !path.contains("cushion")
                && !path.contains("seat") && !path.contains("chair");
    }

    /**
     * Sends nothing when the entity has no personality data. Otherwise every player tracking the
     * entity, plus the entity itself when it is a player, receives the entity id and both rolls.
     */
    public static void syncToTracking(final Entity entity)
    {
        PersonalityCapabilities.of(entity).ifPresent(data -> CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new PersonalitySyncPacket(entity.getId(), data.getFirstRoll(), data.getSecondRoll())));
    }

    /**
     * Looks the damage type up in the level's registry on every call; both lookups throw if the
     * data-driven "yandere_magic" type is absent. The maid is used as both the direct and the
     * causing entity.
     */
    public static DamageSource yandereDamageSource(final Entity maid, final Entity target)
    {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath(MOD_ID, "yandere_magic"));
        Holder<DamageType> holder = maid.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(key);
        return new DamageSource(holder, maid, maid);
    }

    /**
     * Matches a substring of the registry path only, ignoring the namespace and item tags; for
     * example, any path containing "film" matches "film".
     */
    private static boolean isNamed(final ItemStack stack, final String keyword)
    {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && id.getPath().toLowerCase(Locale.ROOT).contains(keyword);
    }

    /**
     * Empty stacks are rejected first. After that, "film" or "record" anywhere in the item's path
     * counts as a film.
     */
    private static boolean isFilm(final ItemStack stack)
    {
        return !stack.isEmpty() && (isNamed(stack, "film") || isNamed(stack, "record"));
    }

    private static boolean isNamedBlock(final BlockState state, final String keyword)
    {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && id.getPath().toLowerCase(Locale.ROOT).contains(keyword);
    }

    private static boolean isNamedEntity(final Entity entity, final String keyword)
    {
        ResourceLocation id = EntityType.getKey(entity.getType());
        return id != null && id.getPath().toLowerCase(Locale.ROOT).contains(keyword);
    }

    /**
     * Lists are searched only under these two keys. Lists under any other key are skipped by
     * findPersonality.
     */
    private static final Set<String> LIST_RECURSION_KEYS =
            Set.of("TombstoneItems", ITEM_LIST_KEY);

    /**
     * Depth-first search for a roll pair. Film keys on this tag win, then attachment roll keys,
     * then each compound child and each compound entry of an allowed list; the first pair found in
     * key iteration order is returned. Both keys of a pair must exist, as one alone is ignored.
     * Returns null for a null tag or no match. It may return negative values, which callers filter
     * out.
     */
    private static int[] findPersonality(final CompoundTag tag)
    {
        if (tag == null)
        {
            return null;
        }
        if (tag.contains(FILM_FIRST) && tag.contains(FILM_SECOND))
        {
            return new int[]{tag.getInt(FILM_FIRST), tag.getInt(FILM_SECOND)};
        }
        if (tag.contains(ROLL_FIRST) && tag.contains(ROLL_SECOND))
        {
            return new int[]{tag.getInt(ROLL_FIRST), tag.getInt(ROLL_SECOND)};
        }
        for (String key : tag.getAllKeys())
        {
            Tag child = tag.get(key);
            if (child instanceof CompoundTag childTag)
            {
                int[] found = findPersonality(childTag);
                if (found != null)
                {
                    return found;
                }
            }
            else if (child instanceof ListTag list && LIST_RECURSION_KEYS.contains(key))
            {
                for (int i = 0; i < list.size(); i++)
                {
                    if (list.get(i) instanceof CompoundTag entry)
                    {
                        int[] found = findPersonality(entry);
                        if (found != null)
                        {
                            return found;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Leaves the film untouched when no pair is found or either value is negative, so an
     * unassigned maid's rolls are never bound to a film.
     */
    private static void copyPersonalityToFilm(final ItemStack film, final CompoundTag from)
    {
        int[] values = findPersonality(from);
        if (values == null || values[0] < 0 || values[1] < 0)
        {
            return;
        }
        writeFilmPersonality(film, values);
    }

    /**
     * Overwrites any rolls already on the film and marks it bound.
     */
    private static void writeFilmPersonality(final ItemStack film, final int[] values)
    {
        editTag(film, tag -> {
            tag.putInt(FILM_FIRST, values[0]);
            tag.putInt(FILM_SECOND, values[1]);
            tag.putBoolean(FILM_BOUND, true);
        });
    }

    /**
     * Reads the tombstone's items by reflectively calling a public no-argument getItems. Any
     * lookup or invocation failure, or a result that is not an IItemHandler, returns false, and
     * the caller then falls back to the entity's saved NBT.
     */
    private static boolean copyTombstoneMaidPersonality(final ItemStack film, final Entity tombstone)
    {
        if (tombstone == null)
        {
            return false;
        }
        final Object items;
        try
        {
            items = tombstone.getClass().getMethod("getItems").invoke(tombstone);
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
            return false;
        }
        if (!(items instanceof IItemHandler handler))
        {
            return false;
        }
        // Copies the first film in slot order that holds a non-negative pair; later films are
        // ignored.
        for (int i = 0; i < handler.getSlots(); i++)
        {
            ItemStack stored = handler.getStackInSlot(i);
            if (stored.isEmpty() || !isFilm(stored))
            {
                continue;
            }
            int[] values = getFilmPersonality(stored);
            if (values == null || values[0] < 0 || values[1] < 0)
            {
                continue;
            }
            writeFilmPersonality(film, values);
            return true;
        }
        return false;
    }

    /**
     * Checks the film's custom data first, which also covers rolls already bound by
     * writeFilmPersonality. Only then does it look for the pair inside the maid's stored
     * attachment data.
     */
    private static int[] getFilmPersonality(final ItemStack stack)
    {
        CompoundTag tag = tagOf(stack);
        int[] found = tag == null ? null : findPersonality(tag);
        if (found != null)
        {
            return found;
        }
        return findAttachedPersonality(getFilmMaidData(stack));
    }

    /**
     * Looks only inside the attachment containers, one level deep. Under each of the two roots,
     * the first key containing "personality" whose compound holds both roll keys supplies the
     * pair.
     */
    private static int[] findAttachedPersonality(final CompoundTag maidData)
    {
        if (maidData == null)
        {
            return null;
        }
        for (String root : new String[]{ATTACHMENTS_KEY, LEGACY_CAPABILITY_KEY})
        {
            if (maidData.contains(root, Tag.TAG_COMPOUND))
            {
                CompoundTag attachments = maidData.getCompound(root);
                for (String key : attachments.getAllKeys())
                {
                    if (!key.contains(PERSONALITY_ATTACHMENT_HINT))
                    {
                        continue;
                    }
                    // getCompound returns an empty tag for a missing or non-compound entry, so
                    // such keys simply fail the containment test.
                    CompoundTag data = attachments.getCompound(key);
                    if (data.contains(ROLL_FIRST) && data.contains(ROLL_SECOND))
                    {
                        return new int[]{data.getInt(ROLL_FIRST), data.getInt(ROLL_SECOND)};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Both values must be non-negative; a film with a negative roll counts as having none.
     */
    private static boolean filmHasPersonality(final ItemStack stack)
    {
        int[] values = getFilmPersonality(stack);
        return values != null && values[0] >= 0 && values[1] >= 0;
    }

    /**
     * Searches saved block-entity data for the first film-like item that carries a usable roll
     * pair. It checks this tag's "Items" list first, then recurses into each compound child.
     * Returns ItemStack.EMPTY when nothing qualifies.
     */
    private static ItemStack findFilmInTag(final HolderLookup.Provider registries, final CompoundTag tag)
    {
        if (tag.contains(ITEM_LIST_KEY, Tag.TAG_LIST))
        {
            ListTag items = tag.getList(ITEM_LIST_KEY, Tag.TAG_COMPOUND);
            for (int i = 0; i < items.size(); i++)
            {
                CompoundTag entry = items.getCompound(i);
                // The raw id string is tested before parsing, so only entries whose id contains
                // "film" or "record" are parsed at all.
                String id = entry.getString("id").toLowerCase(Locale.ROOT);
                if (id.contains("film") || id.contains("record"))
                {
                    // parseOptional yields an empty stack for unknown or malformed entries, and
                    // those entries are skipped.
                    ItemStack stack = ItemStack.parseOptional(registries, entry);
                    if (stack.isEmpty())
                    {
                        continue;
                    }
                    // Older saves kept item data under "tag" rather than "components". Copying it
                    // into custom data lets tagOf and getFilmMaidData read it the same way as
                    // current data.
                    if (!entry.contains(ITEM_COMPONENTS_KEY, Tag.TAG_COMPOUND)
                            && entry.contains(LEGACY_ITEM_TAG_KEY, Tag.TAG_COMPOUND))
                    {
                        CompoundTag legacyTag = entry.getCompound(LEGACY_ITEM_TAG_KEY);
                        if (!legacyTag.isEmpty())
                        {
                            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(legacyTag.copy()));
                        }
                    }
                    if (filmHasPersonality(stack))
                    {
                        return stack;
                    }
                }
            }
        }
        for (String key : tag.getAllKeys())
        {
            if (tag.get(key) instanceof CompoundTag child)
            {
                ItemStack found = findFilmInTag(registries, child);
                if (!found.isEmpty())
                {
                    return found;
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Same walk as findFilmInTag, but it selects a film that holds stored maid data rather than
     * rolls, and the caller can filter candidates. A null predicate accepts every such film; a
     * null tag yields ItemStack.EMPTY.
     */
    public static ItemStack findMaidFilmInTag(final HolderLookup.Provider registries, final CompoundTag tag, final Predicate<ItemStack> accept)
    {
        if (tag == null)
        {
            return ItemStack.EMPTY;
        }
        if (tag.contains(ITEM_LIST_KEY, Tag.TAG_LIST))
        {
            ListTag items = tag.getList(ITEM_LIST_KEY, Tag.TAG_COMPOUND);
            for (int i = 0; i < items.size(); i++)
            {
                CompoundTag entry = items.getCompound(i);
                String id = entry.getString("id").toLowerCase(Locale.ROOT);
                if (!id.contains("film") && !id.contains("record"))
                {
                    continue;
                }
                ItemStack stack = ItemStack.parseOptional(registries, entry);
                if (stack.isEmpty())
                {
                    continue;
                }
                if (!entry.contains(ITEM_COMPONENTS_KEY, Tag.TAG_COMPOUND)
                        && entry.contains(LEGACY_ITEM_TAG_KEY, Tag.TAG_COMPOUND))
                {
                    CompoundTag legacyTag = entry.getCompound(LEGACY_ITEM_TAG_KEY);
                    if (!legacyTag.isEmpty())
                    {
                        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(legacyTag.copy()));
                    }
                }
                // The caller's predicate only ever sees stacks that already passed isFilm and
                // carry maid data.
                if (isFilm(stack) && getFilmMaidData(stack) != null
                        && (accept == null || accept.test(stack)))
                {
                    return stack;
                }
            }
        }
        for (String key : tag.getAllKeys())
        {
            if (tag.get(key) instanceof CompoundTag child)
            {
                ItemStack found = findMaidFilmInTag(registries, child, accept);
                if (!found.isEmpty())
                {
                    return found;
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Stats may sit directly on the maid data under either key, or inside its persistent data. The
     * direct forms are copied, so the result can be stored without sharing the film's tag. An
     * empty persistent stats compound counts as none.
     */
    private static CompoundTag findFilmEmotionStats(final CompoundTag data)
    {
        if (data == null)
        {
            return null;
        }
        if (data.contains("touhou_maid_emotion_stats", Tag.TAG_COMPOUND))
        {
            return data.getCompound("touhou_maid_emotion_stats").copy();
        }
        if (data.contains("TLMPStoredStats", Tag.TAG_COMPOUND))
        {
            return data.getCompound("TLMPStoredStats").copy();
        }
        CompoundTag persistent = getMaidPersistentData(data);
        if (persistent == null)
        {
            return null;
        }
        CompoundTag stats = TlmpTags.getCompound(persistent, "touhou_maid_emotion_stats");
        return stats.isEmpty() ? null : stats;
    }

    /**
     * Binds a film to a block position, so a maid that later appears near it can recover its
     * personality, stats and vow. Client-side calls do nothing, as do films with neither a
     * non-negative roll pair nor vow data.
     */
    public static void registerShrineFilm(final Level level, final BlockPos pos, final ItemStack film)
    {
        if (!(level instanceof ServerLevel server))
        {
            return;
        }
        CompoundTag maidData = getFilmMaidData(film);
        CompoundTag vow = findFilmVowData(maidData);
        int[] values = getFilmPersonality(film);
        boolean hasPersonality = values != null && values[0] >= 0 && values[1] >= 0;
        if (!hasPersonality && (vow == null || vow.isEmpty()))
        {
            return;
        }
        // A film that carries only vow data is stamped and recorded with rolls 0 and 0.
        int first = hasPersonality ? values[0] : 0;
        int second = hasPersonality ? values[1] : 0;
        // Writing the pair onto the film means later lookups hit the custom-data path first in
        // getFilmPersonality.
        editTag(film, tag -> {
            tag.putInt(FILM_FIRST, first);
            tag.putInt(FILM_SECOND, second);
            tag.putBoolean(FILM_BOUND, true);
        });
        UUID stampOwner = findFilmOwnerUuid(maidData);
        // The record is keyed by the dimension id string and the block position. It carries the
        // game time, the emotion stats, the vow data, and the owner UUID as a string or null.
        RevivalPersonalityData.get(server).put(level.dimension().location().toString(), pos,
                first, second, level.getGameTime(), findFilmEmotionStats(maidData), vow,
                stampOwner == null ? null : stampOwner.toString());
    }

    /**
     * Accepts the owner stored either as an int-array UUID or as a string. A missing key, an empty
     * string or an unparsable string all yield null.
     */
    private static UUID findFilmOwnerUuid(final CompoundTag data)
    {
        if (data == null)
        {
            return null;
        }
        if (data.hasUUID(MAID_OWNER_KEY))
        {
            return data.getUUID(MAID_OWNER_KEY);
        }
        String text = data.getString(MAID_OWNER_KEY);
        if (text.isEmpty())
        {
            return null;
        }
        try
        {
            return UUID.fromString(text);
        }
        catch (IllegalArgumentException ignored)
        {
            return null;
        }
    }

    /**
     * Prefers the maid mod's maid-info component and falls back to a "MaidInfo" compound in custom
     * data. Both paths work on copies, so callers may read the result but any edits are lost. An
     * empty component counts as absent.
     */
    private static CompoundTag getFilmMaidData(final ItemStack film)
    {
        if (film == null || film.isEmpty())
        {
            return null;
        }
        CustomData maidInfo = film.get(InitDataComponent.MAID_INFO);
        CompoundTag data = maidInfo == null ? null : maidInfo.copyTag();
        if (data != null && !data.isEmpty())
        {
            return data;
        }
        CompoundTag tag = tagOf(film);
        if (tag != null && tag.contains(LEGACY_MAID_INFO_KEY, Tag.TAG_COMPOUND))
        {
            return tag.getCompound(LEGACY_MAID_INFO_KEY);
        }
        return null;
    }

    /**
     * Returns the child compound of the tag passed in, not a copy, so edits to it change that tag.
     */
    private static CompoundTag getMaidPersistentData(final CompoundTag data)
    {
        if (data == null)
        {
            return null;
        }
        if (data.contains(PERSISTENT_DATA_KEY, Tag.TAG_COMPOUND))
        {
            return data.getCompound(PERSISTENT_DATA_KEY);
        }
        if (data.contains(LEGACY_PERSISTENT_DATA_KEY, Tag.TAG_COMPOUND))
        {
            return data.getCompound(LEGACY_PERSISTENT_DATA_KEY);
        }
        return null;
    }

    /**
     * Turns an empty export into null, so callers need only one null check.
     */
    private static CompoundTag findFilmVowData(final CompoundTag data)
    {
        CompoundTag vow = EternalVow.exportVowData(getMaidPersistentData(data));
        return vow.isEmpty() ? null : vow;
    }

    /**
     * Null or empty stacks and a null player return false without touching any vow data.
     */
    public static boolean storedMaidVowBelongsTo(final ItemStack stack, final UUID playerId)
    {
        if (stack == null || stack.isEmpty() || playerId == null)
        {
            return false;
        }
        return EternalVow.storedVowBelongsTo(getMaidPersistentData(getFilmMaidData(stack)), playerId);
    }

    /**
     * True when the film holds the anchored maid. The checks run in order: dossier id, then binding
     * token, then the UUID of the stored maid. An empty anchor value skips its check, so a blank
     * anchor never matches.
     */
    public static boolean filmBelongsToAnchor(final ItemStack stack, final String anchorDossierId, final UUID anchorUuid,
                                              final String anchorToken)
    {
        // A film without stored maid data cannot match any anchor.
        CompoundTag data = getFilmMaidData(stack);
        if (data == null)
        {
            return false;
        }
        if (!anchorDossierId.isEmpty() && anchorDossierId.equals(EternalVowDossier.peekDossierIdFromEntityNbt(data)))
        {
            return true;
        }
        if (!anchorToken.isEmpty() && anchorToken.equals(EternalVow.bindingTokenOf(getMaidPersistentData(data))))
        {
            return true;
        }
        // The UUID check applies only when the stored data holds an int-array "UUID" entry.
        return anchorUuid != null && data.hasUUID("UUID") && anchorUuid.equals(data.getUUID("UUID"));
    }

    /**
     * Walks the main inventory, armor and offhand in that order and stops at the first film whose
     * stored vow belongs to the player. Curio slots are not checked here.
     */
    public static boolean carriesStoredVowMaid(final Player player, final UUID playerId)
    {
        if (player == null || playerId == null)
        {
            return false;
        }
        Inventory inventory = player.getInventory();
        for (ItemStack stack : inventory.items)
        {
            if (storedMaidVowBelongsTo(stack, playerId))
            {
                return true;
            }
        }
        for (ItemStack stack : inventory.armor)
        {
            if (storedMaidVowBelongsTo(stack, playerId))
            {
                return true;
            }
        }
        for (ItemStack stack : inventory.offhand)
        {
            if (storedMaidVowBelongsTo(stack, playerId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check as storedMaidVowBelongsTo, but for callers that already hold the maid's NBT
     * rather than a film stack.
     */
    public static boolean storedMaidDataVowBelongsTo(final CompoundTag data, final UUID playerId)
    {
        if (data == null || playerId == null)
        {
            return false;
        }
        return EternalVow.storedVowBelongsTo(getMaidPersistentData(data), playerId);
    }

    /**
     * Same inventory walk, but for battle devices; each stack is judged by
     * MonsterBattleDeviceItem.holdsStoredVowMaid.
     */
    public static boolean carriesStoredVowMaidInBattleDevice(final Player player, final UUID playerId)
    {
        if (player == null || playerId == null)
        {
            return false;
        }
        Item device = MONSTER_BATTLE_DEVICE.get();
        Inventory inventory = player.getInventory();
        for (ItemStack stack : inventory.items)
        {
            if (MonsterBattleDeviceItem.holdsStoredVowMaid(stack, device, playerId))
            {
                return true;
            }
        }
        for (ItemStack stack : inventory.armor)
        {
            if (MonsterBattleDeviceItem.holdsStoredVowMaid(stack, device, playerId))
            {
                return true;
            }
        }
        for (ItemStack stack : inventory.offhand)
        {
            if (MonsterBattleDeviceItem.holdsStoredVowMaid(stack, device, playerId))
            {
                return true;
            }
        }
        // The single curio stack found for the device item is passed on even when nothing is
        // equipped, and holdsStoredVowMaid decides the final answer.
        ItemStack curio = CuriosCompat.findEquippedStack(player, device);
        return MonsterBattleDeviceItem.holdsStoredVowMaid(curio, device, playerId);
    }

    /**
     * Looks for shrine records in the maid's own dimension within 16 blocks of its block position.
     */
    private static RevivalPersonalityData.Personality findShrinePersonality(final Entity maid, final ServerLevel level)
    {
        return RevivalPersonalityData.get(level).findNearby(level.dimension().location().toString(),
                maid.blockPosition(), 16, maid);
    }

    /**
     * Asks the altar through a reflective call to isCanPlaceItem. A missing method, a failed
     * invocation or a non-Boolean result all count as the altar not accepting items.
     */
    private static boolean altarAcceptsItem(final BlockEntity altar)
    {
        try
        {
            Object result = altar.getClass().getMethod("isCanPlaceItem").invoke(altar);
            return result instanceof Boolean flag && flag;
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
            return false;
        }
    }

    /**
     * Applies a shrine record to the entity. Stats and vow are restored whenever the entity is
     * living and the record holds them. The record is consumed, the client synced and the pending
     * flags cleared only when the entity has personality data to receive the rolls. Returns
     * whether the rolls were set; null input returns false.
     */
    private static boolean applySavedPersonality(final Entity entity, final RevivalPersonalityData.Personality saved)
    {
        if (saved == null)
        {
            return false;
        }
        // A one-element array lets the lambda report whether the capability was present.
        final boolean[] restored = {false};
        PersonalityCapabilities.of(entity).ifPresent(data -> {
            data.setRolls(saved.first(), saved.second());
            restored[0] = true;
        });
        if (saved.stats() != null && entity instanceof LivingEntity livingEntity)
        {
            MaidStatsStore.save(livingEntity, MaidStats.load(saved.stats()));
        }
        if (saved.vow() != null && entity instanceof LivingEntity livingEntity)
        {
            EternalVow.restoreRevivedVow(livingEntity, saved.vow());
        }
        // All cleanup depends on the rolls having been written; stats and vow restored above stay
        // in place either way.
        if (restored[0])
        {
            TouhouLittleMaidPersonality.syncToTracking(entity);
            if (entity.level() instanceof ServerLevel level)
            {
                // Removing the record keeps one shrine film from reviving more than one maid.
                RevivalPersonalityData.get(level).remove(saved);
            }
            clearRevivalPending(entity.getPersistentData());
        }
        return restored[0];
    }

    /**
     * Removes all three revival keys so the maid leaves the pending state completely.
     */
    private static void clearRevivalPending(final CompoundTag persistent)
    {
        TlmpTags.remove(persistent, REVIVAL_PENDING);
        TlmpTags.remove(persistent, REVIVAL_PENDING_SINCE);
        TlmpTags.remove(persistent, REVIVAL_STABLE_TICKS);
    }

    /**
     * Tries a structure preset on a freshly joined maid. It returns false before any claim is made
     * when the preset is claimed by another maid, or when the maid has neither personality data
     * nor preset stats to gain.
     */
    private static boolean applyStructureFixedPersonality(final Entity entity, final ServerLevel level)
    {
        StructureMaidPresets.Match match = StructureMaidPresets.match(entity, level);
        if (match == null)
        {
            return false;
        }
        if (StructurePresetClaims.claimedByOther(level, match.claimKey(), entity.getUUID()))
        {
            return false;
        }
        StructureMaidPresets.Preset preset = match.preset();
        IPersonalityData data = PersonalityCapabilities.of(entity).orElse(null);
        if (data == null && preset.stats() == null)
        {
            return false;
        }
        // The claim is taken before anything is applied, so from here on this maid owns the preset
        // even when only stats apply.
        StructurePresetClaims.claim(level, match.claimKey(), entity.getUUID());
        if (preset.stats() != null && entity instanceof LivingEntity livingEntity)
        {
            applyStatsPreset(livingEntity, preset);
        }
        if (data == null)
        {
            return true;
        }
        // A maid that already has rolls keeps them and is only locked. True is returned only when
        // stats were applied; otherwise the caller goes on with its chain.
        if (data.getFirstRoll() >= 0 && data.getSecondRoll() >= 0)
        {
            StructureMaidPresets.lockPersonality(entity);
            return preset.stats() != null;
        }
        data.setRolls(preset.first(), preset.second());
        StructureMaidPresets.lockPersonality(entity);
        // The preset's hand item goes into the main hand if it is empty, else the offhand. With
        // both hands occupied the item is not given.
        if (preset.handItem() != null && entity instanceof LivingEntity living)
        {
            ItemStack given = preset.handItem().get();
            if (living.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty())
            {
                living.setItemSlot(EquipmentSlot.MAINHAND, given);
            }
            else if (living.getItemBySlot(EquipmentSlot.OFFHAND).isEmpty())
            {
                living.setItemSlot(EquipmentSlot.OFFHAND, given);
            }
        }
        TouhouLittleMaidPersonality.syncToTracking(entity);
        return true;
    }

    /**
     * Writes the preset values and lock mask into the maid's stats, then stamps the maid so the
     * load-from-disk path in initializeMaid does not apply them again.
     */
    private static void applyStatsPreset(final LivingEntity maid, final StructureMaidPresets.Preset preset)
    {
        StructureMaidPresets.StatsPreset stats = preset.stats();
        MaidStats data = MaidStatsStore.get(maid);
        data.applyPreset(stats.closeness(), stats.mood(), stats.resentment(), stats.loyalty(),
                stats.obsession(), stats.lockMask());
        MaidStatsStore.save(maid, data);
        TlmpTags.putBoolean(maid.getPersistentData(), PRESET_STATS_STAMP, true);
    }

    /**
     * Called on every server tick for maids. Returns false when nothing is pending or the wait has
     * expired. Returns true while still waiting or once a record has been applied.
     */
    private static boolean restorePendingRevival(final LivingEntity entity)
    {
        if (!(entity.level() instanceof ServerLevel level))
        {
            return false;
        }
        CompoundTag persistent = entity.getPersistentData();
        if (!TlmpTags.getBoolean(persistent, REVIVAL_PENDING))
        {
            return false;
        }
        long now = level.getGameTime();
        long since = TlmpTags.getLong(persistent, REVIVAL_PENDING_SINCE);
        // Pending since tick 1000, at tick 1201 the gap is 201 > 200, so the flags are cleared. A
        // stored start of 0 never expires here.
        if (since > 0L && now - since > REVIVAL_PENDING_TIMEOUT)
        {
            clearRevivalPending(persistent);
            return false;
        }
        RevivalPersonalityData.Personality saved = findShrinePersonality(entity, level);
        if (saved == null)
        {
            return true;
        }
        // The result is ignored. If the entity lacks personality data, the record and the pending
        // flags both remain, so the lookup is retried next tick until the timeout.
        applySavedPersonality(entity, saved);
        return true;
    }

    /**
     * Game-bus listeners, registered as one instance. They route maid-mod and vanilla events to
     * the helpers above and own the short-lived loot-chest map.
     */
    private static final class CommonEvents
    {
        /**
         * Older per-player flag, still read at login to move players into the server-wide
         * HandbookRecipients.
         */
        private static final String HANDBOOK_GIVEN = "TouhouMaidPersonalityHandbookGiven";

        /**
         * Highest priority makes this run before lower-priority listeners of the same event, so
         * the maid's health is remembered before they act on the interaction.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void rememberHealthOnInteract(final InteractMaidEvent event)
        {
            if (event.getWorld().isClientSide())
            {
                return;
            }
            MaidStatsStore.rememberStoredHealth(event.getMaid());
        }

        /**
         * When a maid becomes an item, its current stats are frozen into the item's stored entity
         * data.
         */
        @SubscribeEvent
        public void freezeStatsOnStore(final MaidAndItemTransformEvent.ToItem event)
        {
            if (event.getMaid().level().isClientSide())
            {
                return;
            }
            MaidStatsStore.freezeIntoStoredData(event.getData(), event.getMaid());
        }

        /**
         * Runs when an item turns back into a maid. The stats restore is only marked here, keyed
         * by the maid's UUID and the current game time, and applied later on join; the vow storage
         * lock recorded in that data is also released. This listener makes no client-side check.
         */
        @SubscribeEvent
        public void restoreStatsOnRelease(final MaidAndItemTransformEvent.ToMaid event)
        {
            MaidStatsStore.markPendingRestore(event.getData(), event.getMaid().getUUID(),
                    event.getMaid().level().getGameTime());
            VowStorageLock.releaseFromEntityNbt(event.getData(), event.getMaid().level().getServer());
        }

        /**
         * On each server tick, any pending health is applied first, then the legacy lock-mask
         * repair runs.
         */
        @SubscribeEvent
        public void restoreStoredHealth(final MaidTickEvent event)
        {
            if (event.getMaid().level().isClientSide())
            {
                return;
            }
            MaidStatsStore.applyPendingHealth(event.getMaid(), event.getMaid().level().getGameTime());
            MaidStatsStore.healLegacyFullLockMask(event.getMaid());
        }

        /**
         * Server-side entry point for every maid joining a level. Pending stats and remembered
         * health are applied first. A maid loaded from disk only gets a late structure preset. A
         * freshly joined maid is marked pending and then tried, in order, against a shrine record,
         * the star-witch preset, a structure preset, a carry-vow import, an altar summon, the
         * first-tamed rule and finally a random roll; the first source that succeeds ends the
         * chain.
         */
        @SubscribeEvent
        public void initializeMaid(final EntityJoinLevelEvent event)
        {
            if (event.getLevel().isClientSide() || !TouhouLittleMaidPersonality.isMaid(event.getEntity()))
            {
                return;
            }
            Entity entity = event.getEntity();
            if (entity instanceof LivingEntity living && event.getLevel() instanceof ServerLevel level)
            {
                MaidStatsStore.applyPendingRestore(living, level.getGameTime());
                MaidStatsStore.applyRememberedHealth(living, level.getGameTime());
                VowStorageLock.releaseFromPersistent(living.getPersistentData(), level.getServer());
            }
            // A loaded maid already has its rolls saved, so only the preset stats and the lock are
            // caught up, and no roll is made.
            if (event.loadedFromDisk())
            {
                if (event.getLevel() instanceof ServerLevel serverLevel)
                {
                    // needStats and needLock are computed separately, so a maid missing only one
                    // of them gets just that part. Both require carriesPreset to hold and no claim
                    // by another maid.
                    boolean needStats = !TlmpTags.getBoolean(entity.getPersistentData(), PRESET_STATS_STAMP);
                    boolean needLock = !StructureMaidPresets.isPersonalityLocked(entity);
                    if (needStats || needLock)
                    {
                        StructureMaidPresets.Match match = StructureMaidPresets.match(entity, serverLevel);
                        if (match != null && StructureMaidPresets.carriesPreset(entity, match.preset())
                                && !StructurePresetClaims.claimedByOther(serverLevel, match.claimKey(), entity.getUUID()))
                        {
                            StructureMaidPresets.Preset preset = match.preset();
                            if (needStats && preset.stats() != null && entity instanceof LivingEntity living)
                            {
                                applyStatsPreset(living, preset);
                            }
                            if (needLock)
                            {
                                StructureMaidPresets.lockPersonality(entity);
                            }
                            StructurePresetClaims.claim(serverLevel, match.claimKey(), entity.getUUID());
                        }
                    }
                }
                return;
            }
            CompoundTag persistent = entity.getPersistentData();
            // The flag is set before the shrine lookup, so livingTick keeps looking for a record
            // for up to REVIVAL_PENDING_TIMEOUT ticks. A record registered within that window can
            // still overwrite the rolls chosen below.
            TlmpTags.putBoolean(persistent, REVIVAL_PENDING, true);
            TlmpTags.putLong(persistent, REVIVAL_PENDING_SINCE, event.getLevel().getGameTime());
            // The cast relies on the client-side return at the top of this method.
            ServerLevel serverLevel = (ServerLevel) event.getLevel();
            RevivalPersonalityData.Personality saved = findShrinePersonality(entity, serverLevel);
            if (!applySavedPersonality(entity, saved))
            {
                if (StarWitchCharmMaid.applyPreset(entity))
                {
                    return;
                }
                if (applyStructureFixedPersonality(entity, serverLevel))
                {
                    return;
                }
                if (CarryVowServer.tryImport(entity, serverLevel))
                {
                    return;
                }
                if (applyAltarSummonNoPersonality(entity, serverLevel))
                {
                    return;
                }
                if (applyFirstTamedNoPersonality(entity, serverLevel))
                {
                    return;
                }
                // Only an unassigned maid is rolled; a maid with both rolls already set keeps
                // them.
                PersonalityCapabilities.of(entity).ifPresent(data -> {
                    if (data.getFirstRoll() < 0 || data.getSecondRoll() < 0)
                    {
                        int roll = rollPersonality(event.getLevel().getRandom());
                        // The packed roll holds the first value in bits 0-7 and the second in bits
                        // 8-15. For example, 1795 unpacks to 3 and 7, and 1 unpacks to 1 and 0.
                        data.setRolls(roll & 0xFF, roll >>> 8 & 0xFF);
                        syncToTracking(entity);
                    }
                });
            }
        }

        /**
         * Gives zero rolls to the first unassigned maid that joins while its owner is online, once
         * per player, and only with the config option on. It returns false for a maid already
         * rolled, a maid with no owner, an owner who is offline, or a player who already used it.
         */
        private boolean applyFirstTamedNoPersonality(final Entity entity, final ServerLevel serverLevel)
        {
            if (!PersonalityConfig.START_SOUL_MAID_NO_PERSONALITY.get())
            {
                return false;
            }
            IPersonalityData current = PersonalityCapabilities.of(entity).orElse(null);
            if (current == null || current.getFirstRoll() >= 0 && current.getSecondRoll() >= 0)
            {
                return false;
            }
            UUID owner = PersonalityLogic.ownerUuid(entity);
            if (owner == null)
            {
                return false;
            }
            MinecraftServer server = serverLevel.getServer();
            if (server == null)
            {
                return false;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(owner);
            if (player == null)
            {
                return false;
            }
            CompoundTag persistent = player.getPersistentData();
            if (TlmpTags.getBoolean(persistent, KEY_FIRST_TAMED_NO_PERSONALITY))
            {
                return false;
            }
            // The player flag is written before the rolls, so the rule cannot fire twice for the
            // same player.
            TlmpTags.putBoolean(persistent, KEY_FIRST_TAMED_NO_PERSONALITY, true);
            current.setRolls(0, 0);
            syncToTracking(entity);
            return true;
        }

        /**
         * Gives zero rolls to an unassigned maid that AltarSummonWatch matches to a recent altar
         * summon. The match is consumed and the maid is tagged.
         */
        private boolean applyAltarSummonNoPersonality(final Entity entity, final ServerLevel serverLevel)
        {
            if (!AltarSummonWatch.enabled())
            {
                return false;
            }
            IPersonalityData current = PersonalityCapabilities.of(entity).orElse(null);
            if (current == null || current.getFirstRoll() >= 0 && current.getSecondRoll() >= 0)
            {
                return false;
            }
            if (!AltarSummonWatch.consumeAltarSummon(serverLevel, entity))
            {
                return false;
            }
            TlmpTags.putBoolean(entity.getPersistentData(), KEY_ALTAR_SUMMON_NO_PERSONALITY, true);
            current.setRolls(0, 0);
            syncToTracking(entity);
            return true;
        }

        /**
         * Server-side right-click handling for graves, shrines and altars. Several branches can
         * fire on one click, and none of them cancels the event.
         */
        @SubscribeEvent
        public void blockInteract(final PlayerInteractEvent.RightClickBlock event)
        {
            if (event.getLevel().isClientSide())
            {
                return;
            }
            BlockPos pos = event.getHitVec().getBlockPos();
            BlockState state = event.getLevel().getBlockState(pos);
            ItemStack held = event.getItemStack();
            // A held film on a grave copies the first roll pair found in the grave's block-entity
            // data. A grave without a block entity yields an empty tag and leaves the film
            // unchanged.
            if (isFilm(held) && isNamedBlock(state, "grave"))
            {
                CompoundTag tileData = event.getLevel().getBlockEntity(pos) == null
                        ? new CompoundTag()
                        : event.getLevel().getBlockEntity(pos).saveWithoutMetadata(event.getLevel().registryAccess());
                copyPersonalityToFilm(held, tileData);
            }
            if (isNamedBlock(state, "shrine"))
            {
                if (isFilm(held))
                {
                    registerShrineFilm(event.getLevel(), pos, held);
                }
                // With an empty hand, the shrine's own saved data is searched for a film holding
                // rolls. When none is found, registerShrineFilm receives an empty stack.
                if (held.isEmpty())
                {
                    BlockEntity shrine = event.getLevel().getBlockEntity(pos);
                    if (shrine != null)
                    {
                        registerShrineFilm(event.getLevel(), pos, findFilmInTag(event.getLevel().registryAccess(),
                                shrine.saveWithoutMetadata(shrine.getLevel().registryAccess())));
                    }
                }
            }
            // An altar binds only a main-hand film, and only while it currently accepts items, so
            // the offhand pass of the same click does nothing here.
            if (isNamedBlock(state, "altar") && isFilm(held)
                    && event.getHand() == InteractionHand.MAIN_HAND)
            {
                BlockEntity altar = event.getLevel().getBlockEntity(pos);
                if (altar != null && altarAcceptsItem(altar))
                {
                    registerShrineFilm(event.getLevel(), pos, held);
                }
            }
            // Notes each non-sneaking main-hand click with an item on an accepting altar.
            // AltarSummonWatch.consumeAltarSummon, called from applyAltarSummonNoPersonality,
            // later checks joining maids against these notes.
            if (AltarSummonWatch.enabled()
                    && event.getHand() == InteractionHand.MAIN_HAND
                    && !event.getEntity().isShiftKeyDown()
                    && !held.isEmpty()
                    && isNamedBlock(state, "altar"))
            {
                BlockEntity altar = event.getLevel().getBlockEntity(pos);
                if (altar != null && altarAcceptsItem(altar))
                {
                    AltarSummonWatch.noteCraftAttempt(event.getLevel(), pos);
                }
            }
        }

        /**
         * A player who starts tracking a maid receives its rolls, so a client coming into range
         * sees the current personality.
         */
        @SubscribeEvent
        public void startTracking(final PlayerEvent.StartTracking event)
        {
            if (TouhouLittleMaidPersonality.isMaid(event.getTarget()))
            {
                syncToTracking(event.getTarget());
            }
        }

        /**
         * Gives the handbook once per player per server. The old player flag is migrated first,
         * and any player already recorded is skipped.
         */
        @SubscribeEvent
        public void playerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event)
        {
            if (!(event.getEntity() instanceof ServerPlayer player))
            {
                return;
            }
            MinecraftServer server = player.getServer();
            if (server == null)
            {
                return;
            }
            UUID id = player.getUUID();
            final HandbookRecipients recipients = HandbookRecipients.get(server);
            if (!recipients.hasReceived(id)
                    && TlmpTags.getBoolean(player.getPersistentData(), HANDBOOK_GIVEN))
            {
                recipients.markReceived(id);
            }
            if (recipients.hasReceived(id))
            {
                return;
            }
            if (!ModList.get().isLoaded("patchouli"))
            {
                // Patchouli is missing; do not burn the one-time handbook slot.
                return;
            }
            ItemStack book = new ItemStack(FROM_ZERO_HANDBOOK.get());
            // The player is marked before the book is handed out. With a full inventory the book
            // is dropped at the player rather than skipped.
            recipients.markReceived(id);
            if (!player.getInventory().add(book))
            {
                player.drop(book, false);
            }
        }

        /**
         * Maps a player's UUID to the loot chest they just right-clicked. rememberLootChest writes
         * it, and the player's next container open consumes it.
         */
        private final Map<UUID, BlockPos> pendingLootChests = new ConcurrentHashMap<>();

        /**
         * Remembers only an uncancelled, main-hand, non-sneaking click on a container that still
         * has a loot table and that the player can open. Any other click leaves the map unchanged.
         */
        @SubscribeEvent
        public void rememberLootChest(final PlayerInteractEvent.RightClickBlock event)
        {
            if (!(event.getEntity() instanceof ServerPlayer player))
            {
                return;
            }
            if (event.getHand() != InteractionHand.MAIN_HAND)
            {
                return;
            }
            if (event.isCanceled())
            {
                return;
            }
            if (!(event.getLevel() instanceof ServerLevel level))
            {
                return;
            }
            if (player.isSecondaryUseActive())
            {
                return;
            }
            if (!(level.getBlockEntity(event.getPos()) instanceof RandomizableContainerBlockEntity container))
            {
                return;
            }
            // A container that still holds a loot table has not yet been filled, so only the first
            // opening of a loot chest is recorded.
            if (container.getLootTable() == null)
            {
                return;
            }
            if (!container.canOpen(player))
            {
                return;
            }
            pendingLootChests.put(player.getUUID(), event.getPos().immutable());
        }

        /**
         * On the player's next menu open, the remembered position is removed whatever follows. The
         * emotion flower is then added, once per player per server, only if the opened menu's
         * first slot belongs to that very container.
         */
        @SubscribeEvent
        public void firstLootChestFlower(final PlayerContainerEvent.Open event)
        {
            if (!(event.getEntity() instanceof ServerPlayer player))
            {
                return;
            }
            BlockPos pos = pendingLootChests.remove(player.getUUID());
            if (pos == null)
            {
                return;
            }
            if (!(player.level() instanceof ServerLevel level))
            {
                return;
            }
            if (!(level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity container))
            {
                return;
            }
            AbstractContainerMenu menu = event.getContainer();
            // Comparing the first slot's container with the block entity makes sure the flower
            // goes to the chest that was clicked, not to some other menu opened in the meantime.
            if (menu.slots.isEmpty() || menu.slots.get(0).container != container)
            {
                return;
            }
            MinecraftServer server = player.getServer();
            if (server == null)
            {
                return;
            }
            final LootFlowerRecipients recipients = LootFlowerRecipients.get(server);
            if (recipients.hasReceived(player.getUUID()))
            {
                return;
            }
            ItemStack flower = new ItemStack(EMOTION_FLOWER.get());
            // Placement order: into the chest, else into the player's inventory, else dropped at
            // the player.
            if (!putIntoContainer(container, flower) && !player.getInventory().add(flower))
            {
                player.drop(flower, false);
            }
            // The player is marked after placement, then broadcastChanges pushes the new slot
            // contents to the open menu.
            recipients.markReceived(player.getUUID());
            menu.broadcastChanges();
        }

        /**
         * Merges into matching stacks up to their maximum size, then puts whatever remains into
         * the first empty slot. Returns false only when neither step places the whole stack. For
         * the flower the maximum is 1, so the merge moves nothing and only an empty slot helps.
         */
        private static boolean putIntoContainer(final Container container, final ItemStack stack)
        {
            for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++)
            {
                ItemStack existing = container.getItem(i);
                if (!existing.isEmpty()
                        && ItemStack.isSameItemSameComponents(existing, stack))
                {
                    // With 60 of a 64-stack item already present and 10 offered, move = min(4, 10)
                    // = 4.
                    int move = Math.min(existing.getMaxStackSize() - existing.getCount(), stack.getCount());
                    if (move > 0)
                    {
                        existing.grow(move);
                        stack.shrink(move);
                        container.setItem(i, existing);
                        container.setChanged();
                    }
                }
            }
            if (stack.isEmpty())
            {
                return true;
            }
            for (int i = 0; i < container.getContainerSize(); i++)
            {
                if (container.getItem(i).isEmpty())
                {
                    // The stack object itself goes into the slot, so the caller must not reuse it
                    // afterwards.
                    container.setItem(i, stack);
                    container.setChanged();
                    return true;
                }
            }
            return false;
        }

        /**
         * Pending revival and sleep placement run only for server-side maids.
         * PersonalityLogic.serverTick is reached for every living entity, on both sides.
         */
        @SubscribeEvent
        public void livingTick(final EntityTickEvent.Post event)
        {
            if (!(event.getEntity() instanceof LivingEntity entity))
            {
                return;
            }
            if (!entity.level().isClientSide() && TouhouLittleMaidPersonality.isMaid(entity))
            {
                TouhouLittleMaidPersonality.restorePendingRevival(entity);
                PersonalityLogic.enforceSleepLocation(entity);
            }
            PersonalityLogic.serverTick(entity);
        }

        /**
         * Runs the shared item-use hook for any living user. Then, for a server-side maid with
         * personality 16, it sets the use duration of food with nutrition below 4 to zero.
         * Nutrition 3 gets zero duration; nutrition 4 is left alone.
         */
        @SubscribeEvent
        public void itemUseStart(final LivingEntityUseItemEvent.Start event)
        {
            if (!(event.getEntity() instanceof LivingEntity user))
            {
                return;
            }
            PersonalityLogic.onItemUseStart(event);
            if (!user.level().isClientSide() && TouhouLittleMaidPersonality.isMaid(user))
            {
                // A maid without personality data maps to false.
                boolean refusesLightFood = PersonalityCapabilities.of(user)
                        .map(data -> PersonalityLogic.hasPersonality(data, 16))
                        .orElse(false);
                if (refusesLightFood)
                {
                    FoodProperties feed = event.getItem().get(DataComponents.FOOD);
                    if (feed != null && feed.nutrition() < 4)
                    {
                        event.setDuration(0);
                    }
                }
            }
        }

        @SubscribeEvent
        public void itemUseFinish(final LivingEntityUseItemEvent.Finish event)
        {
            if (!(event.getEntity() instanceof LivingEntity user))
            {
                return;
            }
            if (!user.level().isClientSide() && TouhouLittleMaidPersonality.isMaid(user))
            {
                PersonalityLogic.onFoodConsumed(user, event.getItem());
            }
        }

        @SubscribeEvent
        public void hurt(final LivingIncomingDamageEvent event)
        {
            PersonalityLogic.onHurt(event);
        }

        @SubscribeEvent
        public void hurtAmount(final LivingDamageEvent.Pre event)
        {
            PersonalityLogic.onHurtAmount(event);
        }

        @SubscribeEvent
        public void death(final LivingDeathEvent event)
        {
            PersonalityLogic.onDeath(event);
        }

        @SubscribeEvent
        public void drops(final LivingDropsEvent event)
        {
            PersonalityLogic.onDrops(event);
        }

        /**
         * On the server, using a film on an entity whose type path contains "tombstone" copies
         * rolls onto the film and cancels the interaction. The rolls come from a film in the
         * tombstone's items, or otherwise from the tombstone entity's saved data. The owner-change
         * check then runs on both sides.
         */
        @SubscribeEvent
        public void maidInteract(final PlayerInteractEvent.EntityInteract event)
        {
            if (!event.getLevel().isClientSide())
            {
                if (isFilm(event.getItemStack()) && isNamedEntity(event.getTarget(), "tombstone"))
                {
                    if (!copyTombstoneMaidPersonality(event.getItemStack(), event.getTarget()))
                    {
                        copyPersonalityToFilm(event.getItemStack(), event.getTarget().saveWithoutId(new CompoundTag()));
                    }
                    event.setCanceled(true);
                }
            }
            PersonalityLogic.preventOwnerChange(event.getTarget(), event.getEntity(), event);
        }

        @SubscribeEvent
        public void playerSetSpawn(final PlayerSetSpawnEvent event)
        {
            PersonalityLogic.bindPlayerBed(event.getEntity(), event.getNewSpawn());
        }

        @SubscribeEvent
        public void playerWakeUp(final PlayerWakeUpEvent event)
        {
            PersonalityLogic.onPlayerWakeUp(event.getEntity());
        }

        /**
         * Returns a packed roll. With the config option on, 1 in 1000 returns 1 outright.
         * Otherwise nextInt(10) decides: 0-1 (20%) returns 0, 2-7 (60%) returns one pool value,
         * 8-9 (20%) returns two. Two values means the first pool entry paired with the first later
         * entry that differs; if every entry matches, only the first is returned. An empty pool
         * returns 0.
         */
        private int rollPersonality(final RandomSource random)
        {
            if (PersonalityConfig.NATURAL_YANDERE.get() && random.nextInt(1000) == 0)
            {
                return 1;
            }
            int outcome = random.nextInt(10);
            int count = outcome < 2 ? 0 : outcome < 8 ? 1 : 2;
            if (count == 0)
            {
                return 0;
            }
            List<Integer> weighted = PersonalityLogic.weightedPool(random);
            if (weighted.isEmpty())
            {
                return 0;
            }
            int first = weighted.get(0);
            if (count == 1)
            {
                return first;
            }
            for (int value : weighted)
            {
                if (value != first)
                {
                    // The first value 3 and value 7 pack to 3 | 7 << 8 = 1795.
                    return first | value << 8;
                }
            }
            return first;
        }
    }
}
