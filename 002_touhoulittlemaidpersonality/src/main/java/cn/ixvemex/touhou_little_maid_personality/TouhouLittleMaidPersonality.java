/*
 * Registers the mod's items, entities, recipe serializer, creative tabs, menu, effects, config and
 * network messages, and wires feature handlers onto the Forge bus. It attaches a personality
 * capability to maid entities and assigns rolls when a maid first joins a level, trying sources in
 * a fixed order: a shrine revival record, a star witch charm preset, a structure preset, the
 * owner's first-maid rule, and finally a random roll. Film items carry rolls as NBT; they are
 * filled from graves or tombstones and registered at shrines or altars into
 * RevivalPersonalityData, keyed by dimension and position. A maid that joins near such a record is
 * held in a pending window, tracked in its persistent NBT, until the restored rolls stay stable or
 * the window times out. Every roll change is followed by syncToTracking so that watching clients
 * receive the two rolls.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.api.migration.CoreMaidMigrationProvider;
import cn.ixvemex.touhou_little_maid_personality.api.migration.MaidMigrationApi;
import cn.ixvemex.touhou_little_maid_personality.capability.IPersonalityData;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityProvider;
import cn.ixvemex.touhou_little_maid_personality.client.ClientConfigScreen;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidEffects;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidEmotionEditorItem;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidRevivalCompat;
import cn.ixvemex.touhou_little_maid_personality.integration.CombatMaidStaffFeature;
import cn.ixvemex.touhou_little_maid_personality.integration.CrossStaffFeature;
import cn.ixvemex.touhou_little_maid_personality.integration.HiddenPersonalitySpellFeature;
import cn.ixvemex.touhou_little_maid_personality.integration.IsbStaffHeldAttributeEvents;
import cn.ixvemex.touhou_little_maid_personality.integration.LootTrinketFeature;
import cn.ixvemex.touhou_little_maid_personality.integration.PetPetCompat;
import cn.ixvemex.touhou_little_maid_personality.integration.RedStringFeature;
import cn.ixvemex.touhou_little_maid_personality.integration.SakuraBookFeature;
import cn.ixvemex.touhou_little_maid_personality.integration.StructureMaidPresets;
import cn.ixvemex.touhou_little_maid_personality.integration.StructurePresetClaims;
import cn.ixvemex.touhou_little_maid_personality.item.BetaCapsuleWandItem;
import cn.ixvemex.touhou_little_maid_personality.item.MaidProtectionItem;
import cn.ixvemex.touhou_little_maid_personality.item.PandoraFruitItem;
import cn.ixvemex.touhou_little_maid_personality.item.PersonalityEditorItem;
import cn.ixvemex.touhou_little_maid_personality.item.PersonalityGlassesItem;
import cn.ixvemex.touhou_little_maid_personality.item.RubberBatonItem;
import cn.ixvemex.touhou_little_maid_personality.item.TrinketItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSetSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.event.entity.player.SleepingLocationCheckEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The annotation value and MOD_ID hold the same string; registry names, the channel id and the
 * capability key all use MOD_ID as their namespace, so both values must stay identical.
 */
@Mod("touhou_little_maid_personality")
public final class TouhouLittleMaidPersonality
{
    public static final String MOD_ID = "touhou_little_maid_personality";
    /**
     * Namespace that isMaid requires both as a loaded mod id and as the registry namespace of the
     * entity type.
     */
    public static final String MAID_MOD_ID = "touhou_little_maid";
    /**
     * Flat keys written at the root of a film's tag; findPersonality checks this pair before any
     * other layout, so a stamped film resolves without a recursive search.
     */
    private static final String FILM_FIRST = "TouhouPersonalityFirst";
    private static final String FILM_SECOND = "TouhouPersonalitySecond";
    /**
     * Bound flag set together with the two roll keys; findMaidFilmInTag accepts a film that has
     * both keys and this flag even when the rolls are negative.
     */
    private static final String FILM_BOUND = "TouhouPersonalityBound";
    /**
     * Counter in the maid's persistent data of consecutive ticks on which restorePendingRevival
     * found the rolls already matching the record.
     */
    private static final String REVIVAL_STABLE_TICKS = "PersonalityRevivalStableTicks";
    /**
     * Set on every maid that newly joins a level, including one that is not loaded from disk; it
     * is cleared on success or on timeout.
     */
    private static final String REVIVAL_PENDING = "PersonalityRevivalPending";
    /**
     * Game time at which pending began; a value of 0, as when the key is missing, disables the
     * timeout check.
     */
    private static final String REVIVAL_PENDING_SINCE = "PersonalityRevivalPendingSince";
    /**
     * Persistent-data flag on a maid telling the disk-load path that structure preset stats were
     * already written, so they are not written again.
     */
    private static final String PRESET_STATS_STAMP = "StructurePresetStatsApplied";
    /**
     * Example: with 5, a maid whose rolls already match the record on ticks 1 through 5 after
     * joining gets the record removed on tick 5; one mismatch resets the count to 0.
     */
    private static final int REVIVAL_STABLE_REQUIRED = 5;
    /**
     * Measured in game ticks from REVIVAL_PENDING_SINCE; pending ends once elapsed time exceeds
     * 200, so a join at tick 1000 is dropped at tick 1201.
     */
    private static final int REVIVAL_PENDING_TIMEOUT = 200;

    /**
     * Returns the current counter and then increments it. Each registerMessage needs a distinct
     * id, and the order of these calls fixes which message gets which id, so both sides must run
     * the same registrations in the same order.
     */
    public static synchronized int nextPacketId() { return packetId++; }

    // Deferred registers：物品、实体、配方序列化器
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    public static final DeferredRegister<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECIPE_SERIALIZERS = DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, MOD_ID);
    /**
     * Serializer registered under the name "handbook"; recipe JSON refers to it with the MOD_ID
     * namespace.
     */
    public static final RegistryObject<net.minecraft.world.item.crafting.RecipeSerializer<?>> HANDBOOK_RECIPE = RECIPE_SERIALIZERS.register("handbook", cn.ixvemex.touhou_little_maid_personality.crafting.HandbookRecipeSerializer::new);
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);
    /**
     * The supplier builds the seat type through MaidRideFeature; the built type is handed back to
     * that feature during common setup in the constructor.
     */
    public static final RegistryObject<EntityType<cn.ixvemex.touhou_little_maid_personality.ride.MaidRideFeature.RideSeat>> MAID_SEAT =
            ENTITIES.register("maid_seat", cn.ixvemex.touhou_little_maid_personality.ride.MaidRideFeature::buildSeatType);
    /**
     * Projectile type in MobCategory.MISC; the registered name string given to the last builder
     * call repeats MOD_ID plus the registry path.
     */
    public static final RegistryObject<EntityType<cn.ixvemex.touhou_little_maid_personality.chunhua.ChunhuaArrowEntity>> CHUNHUA_ARROW =
            ENTITIES.register("chunhua_arrow", () -> EntityType.Builder
                    .m_20704_(cn.ixvemex.touhou_little_maid_personality.chunhua.ChunhuaArrowEntity::new, MobCategory.MISC)
                    .m_20699_(0.56F, 0.56F).m_20702_(6).m_20717_(8)
                    .m_20712_(MOD_ID + ":chunhua_arrow"));
    /**
     * Creature-category entity whose spawn egg below receives this holder.
     */
    public static final RegistryObject<EntityType<cn.ixvemex.touhou_little_maid_personality.hoyi.HoyiEntity>> HOYI = ENTITIES.register("hoyi",
            () -> EntityType.Builder.m_20704_(cn.ixvemex.touhou_little_maid_personality.hoyi.HoyiEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_(MOD_ID + ":hoyi"));
    /**
     * The egg receives the RegistryObject holder, not HOYI.get(), so this item supplier does not
     * resolve the entity type itself.
     */
    public static final RegistryObject<Item> HOYI_SPAWN_EGG = ITEMS.register("hoyi_spawn_egg",
            () -> new cn.ixvemex.touhou_little_maid_personality.hoyi.HoyiSpawnEggItem(HOYI, new Item.Properties()));

    /**
     * The builder call with 1 is applied to several single-use tools below in the same way.
     */
    public static final RegistryObject<Item> PERSONALITY_GLASSES = ITEMS.register("personality_glasses",
            () -> new PersonalityGlassesItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FROM_ZERO = ITEMS.register("from_zero",
            cn.ixvemex.touhou_little_maid_personality.item.FromZeroHandbookItem::new);
    public static final RegistryObject<Item> PERSONALITY_EDITOR = ITEMS.register("personality_editor",
            () -> new PersonalityEditorItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> PANDORA_FRUIT = ITEMS.register("pandora_fruit",
            () -> new PandoraFruitItem(new Item.Properties()));
    public static final RegistryObject<Item> MAID_EMOTION_EDITOR = ITEMS.register("maid_emotion_editor",
            MaidEmotionEditorItem::new);
    public static final RegistryObject<Item> ETERNAL_VOW = ITEMS.register("eternal_vow",
            () -> new cn.ixvemex.touhou_little_maid_personality.item.EternalVowItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> PARANOID_LOVE = ITEMS.register("paranoid_love",
            () -> new cn.ixvemex.touhou_little_maid_personality.item.ParanoidLoveItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> MAID_RADAR = ITEMS.register("maid_radar",
            () -> new cn.ixvemex.touhou_little_maid_personality.item.MaidRadarItem(
                    new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> MYSTERIOUS_FUR = ITEMS.register("mysterious_fur",
            () -> new cn.ixvemex.touhou_little_maid_personality.item.MysteriousFurItem(new Item.Properties()));
    public static final RegistryObject<Item> FOX_WINE = ITEMS.register("fox_wine",
            () -> new cn.ixvemex.touhou_little_maid_personality.item.FoxWineItem(new Item.Properties()));
    public static final RegistryObject<Item> GIFT = ITEMS.register("gift",
            () -> new cn.ixvemex.touhou_little_maid_personality.item.GiftItem(new Item.Properties()));
    public static final RegistryObject<Item> MOONCAKE = ITEMS.register("mooncake",
            () -> new cn.ixvemex.touhou_little_maid_personality.item.MooncakeItem(new Item.Properties()));
    public static final RegistryObject<Item> MYSTERY_GIFT = ITEMS.register("mystery_gift",
            () -> new cn.ixvemex.touhou_little_maid_personality.item.MysteryGiftItem(new Item.Properties()));
    public static final RegistryObject<Item> DISMISSAL_LETTER = ITEMS.register("dismissal_letter",
            () -> new cn.ixvemex.touhou_little_maid_personality.item.DismissalLetterItem(new Item.Properties()));
    public static final RegistryObject<Item> MONSTER_BATTLE_DEVICE = ITEMS.register("monster_battle_device",
            () -> new cn.ixvemex.touhou_little_maid_personality.item.MonsterBattleDeviceItem(
                    new Item.Properties().m_41487_(1).m_41497_(net.minecraft.world.item.Rarity.EPIC)));
    /**
     * Plain Item with no custom class; any behaviour for it must come from handlers elsewhere that
     * look it up.
     */
    public static final RegistryObject<Item> INFLATABLE_HAMMER = ITEMS.register("inflatable_hammer",
            () -> new Item(new Item.Properties().m_41487_(1)));
    /**
     * Registered whatever mods are present, but the main tab lists it only when
     * CombatMaidStaffFeature.isIronSpellbooksLoaded() is true.
     */
    public static final RegistryObject<Item> COMBAT_MAID_STAFF = ITEMS.register("combat_maid_staff",
            cn.ixvemex.touhou_little_maid_personality.item.CombatMaidStaffItem::create);
    /**
     * The same factory builds both staffs; true here and false on the next entry is the only
     * difference between them.
     */
    public static final RegistryObject<Item> REN_ZHI_ZHANG = ITEMS.register("ren_zhi_zhang",
            () -> cn.ixvemex.touhou_little_maid_personality.item.CrossStaffItem.create(true));
    public static final RegistryObject<Item> YI_ZHI_ZHANG = ITEMS.register("yi_zhi_zhang",
            () -> cn.ixvemex.touhou_little_maid_personality.item.CrossStaffItem.create(false));
    public static final RegistryObject<Item> CHUNHUA_FAN = ITEMS.register("spring_flower",
            cn.ixvemex.touhou_little_maid_personality.chunhua.ChunhuaFanItem::new);
    /**
     * The properties call with 36 is the only setting this wand's properties carry.
     */
    public static final RegistryObject<Item> BETA_CAPSULE_WAND = ITEMS.register("beta_capsule_wand",
            () -> new BetaCapsuleWandItem(new Item.Properties().m_41503_(36)));
    /**
     * Every plain trinket below shares TrinketItem with default properties, so the registry name
     * is what tells them apart.
     */
    public static final RegistryObject<Item> COLLAR = ITEMS.register("collar",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> BURGER = ITEMS.register("burger",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> GIANT_STEAK = ITEMS.register("giant_steak",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> SALAD = ITEMS.register("salad",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> LOVE_LETTER = ITEMS.register("love_letter",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> BROKEN_HALO = ITEMS.register("broken_halo",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> FLOWER_WREATH = ITEMS.register("flower_wreath",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> IRON_RING = ITEMS.register("iron_ring",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> RAINBOW_HEART_BRACELET = ITEMS.register("rainbow_heart_bracelet",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> RED_STRING_BRACELET = ITEMS.register("red_string_bracelet",
            () -> new TrinketItem(new Item.Properties()));
    /**
     * Like the combat staff, registered unconditionally but shown in the main tab only under the
     * spellbooks check.
     */
    public static final RegistryObject<Item> SAKURA_BOOK = ITEMS.register("sakura_book",
            cn.ixvemex.touhou_little_maid_personality.item.SakuraBookItem::create);
    public static final RegistryObject<Item> LUCKY_CLOVER_COIN = ITEMS.register("lucky_clover_coin",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> SNOW_GLOBE = ITEMS.register("snow_globe",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> MUSIC_BOX = ITEMS.register("music_box",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> GOLDEN_PRAYER_BEADS = ITEMS.register("golden_prayer_beads",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> HANDHELD_LANTERN = ITEMS.register("handheld_lantern",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> INSECTICIDE_SPRAY = ITEMS.register("insecticide_spray",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> WHITE_PILLOW = ITEMS.register("white_pillow",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> BUZZING_PHONE = ITEMS.register("buzzing_phone",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> GOLDEN_CHALICE = ITEMS.register("golden_chalice",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> RUBY_FRONT_VIEW = ITEMS.register("ruby_front_view",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> ORNATE_QUIVER = ITEMS.register("ornate_quiver",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> BLOODY_CLEAVER = ITEMS.register("bloody_cleaver",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> SPEECH_SWIRL = ITEMS.register("speech_swirl",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> TELESCOPE = ITEMS.register("telescope",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> COIN_POUCH = ITEMS.register("coin_pouch",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> JACK_IN_THE_BOX = ITEMS.register("jack_in_the_box",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> ORIGAMI_MEDAL = ITEMS.register("origami_medal",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> CAMERA = ITEMS.register("camera",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> CHOCOLATE = ITEMS.register("chocolate",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> TEDDY_BEAR_PLUSH = ITEMS.register("teddy_bear_plush",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> HERE_IS_JOHNNY = ITEMS.register("here_is_johnny",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> NEXT_STEP = ITEMS.register("next_step",
            () -> new TrinketItem(new Item.Properties()));
    public static final RegistryObject<Item> NAME_KNOT = ITEMS.register("name_knot",
            () -> new TrinketItem(new Item.Properties()));
    /**
     * Has its own item class, unlike the surrounding trinkets, yet is listed first in the trinket
     * tab.
     */
    public static final RegistryObject<Item> NAMELESS_THING = ITEMS.register("nameless_thing",
            () -> new cn.ixvemex.touhou_little_maid_personality.item.NamelessThingItem(new Item.Properties()));
    /**
     * Spear properties combine the single-item setting, RARE rarity and one further builder flag.
     */
    public static final RegistryObject<Item> JADE_SPEAR = ITEMS.register("jade_spear",
            () -> new cn.ixvemex.touhou_little_maid_personality.item.JadeSpearItem(
                    new Item.Properties().m_41487_(1).m_41497_(net.minecraft.world.item.Rarity.RARE).m_41486_()));
    public static final RegistryObject<Item> ETERNAL_CORE = ITEMS.register("eternal_core",
            () -> new cn.ixvemex.touhou_little_maid_personality.item.EternalCoreItem(new Item.Properties()));
    public static final RegistryObject<Item> RUBBER_BATON = ITEMS.register("rubber_baton",
            () -> new RubberBatonItem(new Item.Properties()));
    /**
     * Listed in the trinket tab rather than the main tab.
     */
    public static final RegistryObject<Item> MAID_PROTECTION = ITEMS.register("maid_protection",
            () -> new MaidProtectionItem(new Item.Properties()));

    //创造模式物品栏
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(
            Registries.f_279569_, MOD_ID);

    /**
     * Title comes from the translation key itemGroup.<MOD_ID>.main and the icon is a pandora fruit
     * stack. Items absent from this list, such as the spawn egg and the handbook, do not appear in
     * this tab.
     */
    public static final RegistryObject<CreativeModeTab> MAIN_TAB = CREATIVE_TABS.register("main", () -> CreativeModeTab
            .builder()
            .m_257941_(Component.m_237115_("itemGroup." + MOD_ID + ".main"))
            .m_257737_(() -> new ItemStack(PANDORA_FRUIT.get()))
            .m_257501_((parameters, output) -> {
                // The order of these calls is the order items appear in the tab.
                output.m_246326_(PERSONALITY_GLASSES.get());
                output.m_246326_(PERSONALITY_EDITOR.get());
                output.m_246326_(PANDORA_FRUIT.get());
                output.m_246326_(MAID_EMOTION_EDITOR.get());
                output.m_246326_(ETERNAL_VOW.get());
                output.m_246326_(PARANOID_LOVE.get());
                output.m_246326_(MAID_RADAR.get());
                output.m_246326_(MYSTERIOUS_FUR.get());
                output.m_246326_(FOX_WINE.get());
                output.m_246326_(GIFT.get());
                output.m_246326_(MOONCAKE.get());
                output.m_246326_(MYSTERY_GIFT.get());
                output.m_246326_(BETA_CAPSULE_WAND.get());
                output.m_246326_(JADE_SPEAR.get());
                output.m_246326_(DISMISSAL_LETTER.get());
                output.m_246326_(MONSTER_BATTLE_DEVICE.get());
                output.m_246326_(INFLATABLE_HAMMER.get());
                output.m_246326_(RUBBER_BATON.get());
                output.m_246326_(REN_ZHI_ZHANG.get());
                output.m_246326_(YI_ZHI_ZHANG.get());
                output.m_246326_(CHUNHUA_FAN.get());
                output.m_246326_(RAINBOW_HEART_BRACELET.get());
                output.m_246326_(RED_STRING_BRACELET.get());
                output.m_246326_(ETERNAL_CORE.get());
                // Both optional entries use the same check, so either both show up or neither
                // does.
                if (CombatMaidStaffFeature.isIronSpellbooksLoaded()) {
                    output.m_246326_(SAKURA_BOOK.get());
                }
                if (CombatMaidStaffFeature.isIronSpellbooksLoaded()) {
                    output.m_246326_(COMBAT_MAID_STAFF.get());
                }
            })
            .m_257652_());

    /**
     * Second tab for trinkets, keyed itemGroup.<MOD_ID>.trinkets, with a snow globe icon.
     */
    public static final RegistryObject<CreativeModeTab> TRINKET_TAB = CREATIVE_TABS.register("trinkets", () -> CreativeModeTab
            .builder()
            .m_257941_(Component.m_237115_("itemGroup." + MOD_ID + ".trinkets"))
            .m_257737_(() -> new ItemStack(SNOW_GLOBE.get()))
            .m_257501_((parameters, output) -> {
                // Listing order here is the display order of the trinket tab.
                output.m_246326_(NAMELESS_THING.get());
                output.m_246326_(COLLAR.get());
                output.m_246326_(BURGER.get());
                output.m_246326_(GIANT_STEAK.get());
                output.m_246326_(SALAD.get());
                output.m_246326_(LOVE_LETTER.get());
                output.m_246326_(BROKEN_HALO.get());
                output.m_246326_(FLOWER_WREATH.get());
                output.m_246326_(IRON_RING.get());
                output.m_246326_(LUCKY_CLOVER_COIN.get());
                output.m_246326_(SNOW_GLOBE.get());
                output.m_246326_(MUSIC_BOX.get());
                output.m_246326_(GOLDEN_PRAYER_BEADS.get());
                output.m_246326_(HANDHELD_LANTERN.get());
                output.m_246326_(INSECTICIDE_SPRAY.get());
                output.m_246326_(WHITE_PILLOW.get());
                output.m_246326_(BUZZING_PHONE.get());
                output.m_246326_(GOLDEN_CHALICE.get());
                output.m_246326_(RUBY_FRONT_VIEW.get());
                output.m_246326_(ORNATE_QUIVER.get());
                output.m_246326_(BLOODY_CLEAVER.get());
                output.m_246326_(SPEECH_SWIRL.get());
                output.m_246326_(TELESCOPE.get());
                output.m_246326_(COIN_POUCH.get());
                output.m_246326_(JACK_IN_THE_BOX.get());
                output.m_246326_(ORIGAMI_MEDAL.get());
                output.m_246326_(CAMERA.get());
                output.m_246326_(CHOCOLATE.get());
                output.m_246326_(TEDDY_BEAR_PLUSH.get());
                output.m_246326_(HERE_IS_JOHNNY.get());
                output.m_246326_(NEXT_STEP.get());
                output.m_246326_(NAME_KNOT.get());
                output.m_246326_(MAID_PROTECTION.get());
            })
            .m_257652_());

    // UI菜单注册：情绪菜单类型
    public static final DeferredRegister<net.minecraft.world.inventory.MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, MOD_ID);
    /**
     * The supplier returns the static EmotionMenu.TYPE, so the registered menu type is that one
     * shared object.
     */
    public static final RegistryObject<net.minecraft.world.inventory.MenuType<cn.ixvemex.touhou_little_maid_personality.emotion.EmotionMenu>> EMOTION_MENU =
            MENUS.register("emotion_menu", () -> cn.ixvemex.touhou_little_maid_personality.emotion.EmotionMenu.TYPE);

    /**
     * Both predicates below accept only this exact string; a peer reporting any other version, or
     * lacking the channel, fails the check.
     */
    private static final String MAIN_CHANNEL_VERSION = "1";

    /**
     * Channel id is MOD_ID:main; every message in the constructor is registered on it.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "main"),
            () -> MAIN_CHANNEL_VERSION,
            version -> MAIN_CHANNEL_VERSION.equals(version),
            version -> MAIN_CHANNEL_VERSION.equals(version)
    );

    /**
     * Shared discriminator counter. The first message takes 0 directly through packetId++, and
     * nextPacketId continues from there.
     */
    private static int packetId = 0;
    /**
     * Runs once when the mod is constructed; the deferred registers must be attached to the mod
     * bus here, before the registry events they listen for are fired.
     */
    public TouhouLittleMaidPersonality()
    {
        // Mod lifecycle bus; registry and setup listeners go here, while gameplay handlers go on
        // MinecraftForge.EVENT_BUS further down.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        ITEMS.register(modEventBus);
        RECIPE_SERIALIZERS.register(modEventBus);
        ENTITIES.register(modEventBus);
        // 通用初始化时把女仆坐垫实体类型交给坐骑功能（此时注册表已就绪）
        modEventBus.addListener((net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent e) ->
                cn.ixvemex.touhou_little_maid_personality.ride.MaidRideFeature.setSeatType(MAID_SEAT.get()));
        MENUS.register(modEventBus);
        CREATIVE_TABS.register(modEventBus);
        // Effect registers owned by other classes are attached to the same mod bus.
        MaidEffects.EFFECTS.register(modEventBus);
        cn.ixvemex.touhou_little_maid_personality.foxwine.FoxWineFeature.EFFECTS.register(modEventBus);
        // Feature classes set up their own hooks here; their internals are defined outside this
        // class.
        cn.ixvemex.touhou_little_maid_personality.emotion.MaidNetwork.register();
        MaidRevivalCompat.register();
        cn.ixvemex.touhou_little_maid_personality.emotion.MaidStorageFreeze.register();
        EternalVow.registerStoreSuppressBridge();
        MaidMigrationApi.register(new CoreMaidMigrationProvider());
        // COMMON config spec; values such as NATURAL_YANDERE and START_SOUL_MAID_NO_PERSONALITY
        // are read through get() at runtime.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, PersonalityConfig.SPEC);
        // DistExecutor runs the screen registration on the client only, so ClientConfigScreen is
        // not loaded on a dedicated server.
        DistExecutor.safeRunWhenOn(Dist.CLIENT,
                () -> (DistExecutor.SafeRunnable & java.io.Serializable) ClientConfigScreen::register);

        // Capability registration must be attached before the mod bus fires
        // RegisterCapabilitiesEvent.
        modEventBus.addListener(TouhouLittleMaidPersonality::registerCapabilities);
        // Personality sync takes the first id; the two helper registrations that follow run
        // between it and BetaSizePacket, so moving any of these calls shifts later ids.
        CHANNEL.registerMessage(packetId++, PersonalitySyncPacket.class,
                PersonalitySyncPacket::encode,
                PersonalitySyncPacket::decode,
                PersonalitySyncPacket::handle);
        PersonalityEditorPackets.register();
        EternalVowPackets.register();
        // Messages from here on take their ids through nextPacketId in source order.
        CHANNEL.registerMessage(nextPacketId(), BetaSizePacket.class, BetaSizePacket::encode, BetaSizePacket::decode, BetaSizePacket::handle);
        // 玉矛：点击与冲刺的客户端上报包
        CHANNEL.registerMessage(nextPacketId(), cn.ixvemex.touhou_little_maid_personality.jadespear.SpearClickPacket.class,
                cn.ixvemex.touhou_little_maid_personality.jadespear.SpearClickPacket::encode,
                cn.ixvemex.touhou_little_maid_personality.jadespear.SpearClickPacket::decode,
                cn.ixvemex.touhou_little_maid_personality.jadespear.SpearClickPacket::handle);
        // Dash report message, registered right after the click message so the two take
        // consecutive ids.
        CHANNEL.registerMessage(nextPacketId(), cn.ixvemex.touhou_little_maid_personality.jadespear.SpearDashPacket.class,
                cn.ixvemex.touhou_little_maid_personality.jadespear.SpearDashPacket::encode,
                cn.ixvemex.touhou_little_maid_personality.jadespear.SpearDashPacket::decode,
                cn.ixvemex.touhou_little_maid_personality.jadespear.SpearDashPacket::handle);
        // Feature handlers for the Forge bus; each register() call is expected to subscribe its
        // own listeners.
        MaidRadar.register();
        EternalCoreFeature.register();
        cn.ixvemex.touhou_little_maid_personality.foxwine.FoxWineFeature.register();
        cn.ixvemex.touhou_little_maid_personality.mooncake.MooncakeFeature.register();
        CombatMaidStaffFeature.register();
        CrossStaffFeature.register();
        IsbStaffHeldAttributeEvents.register();
        BetaCapsuleWandFeature.register();
        RedStringFeature.register();
        // Registering a Class object subscribes its static @SubscribeEvent methods only.
        MinecraftForge.EVENT_BUS.register(PetPetCompat.class);
        LootTrinketFeature.register();
        SakuraBookFeature.register();
        HiddenPersonalitySpellFeature.register();
        cn.ixvemex.touhou_little_maid_personality.integration.StarWitchCharmMaid.register();
        // CommonEvents methods are instance methods, so an instance is registered instead of the
        // class.
        MinecraftForge.EVENT_BUS.register(new CommonEvents());
    }

    /**
     * Registers the IPersonalityData capability type with Forge during the mod bus capability
     * event.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event)
    {
        event.register(IPersonalityData.class);
    }

    // 判断实体是否为车万女仆模组的女仆（排除妖精与坐垫类实体）。
    public static boolean isMaid(Entity entity)
    {
        // Returns false when the maid mod is absent or the entity is not a LivingEntity, before
        // any registry lookup.
        if (!ModList.get().isLoaded(MAID_MOD_ID) || !(entity instanceof LivingEntity)) return false;
        // Example: a type under touhou_little_maid with a path such as "maid" passes, while any
        // path in that namespace containing "fairy", "cushion", "seat" or "chair" is rejected;
        // this mod's own maid_seat fails earlier on the namespace test.
        ResourceLocation id = EntityType.m_20613_(entity.m_6095_());
        if (id == null || !MAID_MOD_ID.equals(id.m_135827_())) return false;
        // 坐垫/座椅等同属女仆模组的实体不算女仆。
        String path = id.m_135815_().toLowerCase(java.util.Locale.ROOT);
        return !path.contains("fairy") && !path.contains("fairy_maid")
                && !path.contains("cushion") && !path.contains("seat") && !path.contains("chair");
    }

    /**
     * Sends the entity's network id and both rolls to every player tracking the entity and to the
     * entity itself; nothing is sent when the capability is absent.
     */
    public static void syncToTracking(Entity entity)
    {
        entity.getCapability(PersonalityCapabilities.PERSONALITY).ifPresent(data ->
                CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                        new PersonalitySyncPacket(entity.m_19879_(), data.getFirstRoll(), data.getSecondRoll())));
    }

    /**
     * Builds the key MOD_ID:yandere_magic in the damage type registry and resolves it through the
     * level's registry access; the resulting source uses `source` as both the direct and the
     * causing entity.
     */
    public static net.minecraft.world.damagesource.DamageSource yandereDamageSource(Entity source, Entity owner)
    {
        net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> key =
                net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_268580_,
                        ResourceLocation.fromNamespaceAndPath(MOD_ID, "yandere_magic"));
        net.minecraft.core.Holder.Reference<net.minecraft.world.damagesource.DamageType> type = source.m_9236_()
                .m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_268580_).m_246971_(key);
        return new net.minecraft.world.damagesource.DamageSource(type, source, source);
    }

    /**
     * Case-insensitive substring test on the item registry path; the namespace is ignored, so an
     * item path such as "old_film" from any mod matches "film".
     */
    private static boolean isNamed(ItemStack stack, String needle)
    {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.m_135815_().toLowerCase(java.util.Locale.ROOT).contains(needle);
    }

    /**
     * An empty stack is never a film; otherwise any item whose path contains "film" or "record"
     * counts.
     */
    private static boolean isFilm(ItemStack stack)
    {
        return !stack.m_41619_() && (isNamed(stack, "film") || isNamed(stack, "record"));
    }

    /**
     * Same substring test as isNamed, on the block's registry path; it decides which blocks
     * blockInteract treats as grave, shrine or altar.
     */
    private static boolean isNamedBlock(BlockState state, String needle)
    {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return id != null && id.m_135815_().toLowerCase(java.util.Locale.ROOT).contains(needle);
    }

    /**
     * Same substring test on the entity type's registry path, used to recognise tombstone
     * entities.
     */
    private static boolean isNamedEntity(Entity entity, String needle)
    {
        ResourceLocation id = EntityType.m_20613_(entity.m_6095_());
        return id != null && id.m_135815_().toLowerCase(java.util.Locale.ROOT).contains(needle);
    }

    /**
     * Depth-first search. The film root keys win first, then the pair FirstRoll and SecondRoll,
     * then each compound child in key-set order; the first hit is returned. List tags are not
     * searched, and the values are returned as stored, including negatives, which callers reject.
     */
    private static int[] findPersonality(CompoundTag tag)
    {
        if (tag.m_128441_(FILM_FIRST) && tag.m_128441_(FILM_SECOND))
            return new int[]{tag.m_128451_(FILM_FIRST), tag.m_128451_(FILM_SECOND)};
        if (tag.m_128441_("FirstRoll") && tag.m_128441_("SecondRoll"))
            return new int[]{tag.m_128451_("FirstRoll"), tag.m_128451_("SecondRoll")};
        // Recursion goes only into compound children; a roll pair stored inside a list is not
        // found.
        for (String key : tag.m_128431_())
        {
            if (tag.m_128423_(key) instanceof CompoundTag child)
            {
                int[] nested = findPersonality(child);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * Example: a source tag {Data:{FirstRoll:3,SecondRoll:7}} stamps the film with 3, 7 and the
     * bound flag at its root. A missing pair or a negative roll leaves the film untouched.
     */
    private static void copyPersonalityToFilm(ItemStack stack, CompoundTag source)
    {
        int[] personality = findPersonality(source);
        if (personality == null || personality[0] < 0 || personality[1] < 0) return;
        // Creates the film's tag when it has none, so the stamp can be written to a fresh film.
        CompoundTag data = stack.m_41784_();
        data.m_128405_(FILM_FIRST, personality[0]);
        data.m_128405_(FILM_SECOND, personality[1]);
        data.m_128379_(FILM_BOUND, true);
    }

    /**
     * A film without any tag yields null rather than an empty result.
     */
    private static int[] getFilmPersonality(ItemStack stack)
    {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? null : findPersonality(tag);
    }

    /**
     * A film counts as carrying a personality only when both rolls exist and are at least 0.
     */
    private static boolean filmHasPersonality(ItemStack stack)
    {
        int[] data = getFilmPersonality(stack);
        return data != null && data[0] >= 0 && data[1] >= 0;
    }

    /**
     * Scans an "Items" list of compounds for an entry whose id contains film or record and that
     * has a "tag" compound, rebuilds it as a stack and returns the first with a valid personality;
     * otherwise it recurses into compound children. Returns the empty stack when nothing
     * qualifies.
     */
    private static ItemStack findFilmInTag(CompoundTag nbt)
    {
        if (nbt.m_128425_("Items", 9))
        {
            ListTag items = nbt.m_128437_("Items", 10);
            for (int i = 0; i < items.size(); i++)
            {
                CompoundTag item = items.m_128728_(i);
                String id = item.m_128461_("id").toLowerCase(java.util.Locale.ROOT);
                if ((id.contains("film") || id.contains("record")) && item.m_128425_("tag", 10))
                {
                    // The rebuilt stack is new, so stamping it later does not change the NBT it
                    // was read from.
                    ItemStack stack = ItemStack.m_41712_(item);
                    if (filmHasPersonality(stack))
                        return stack;
                }
            }
        }
        for (String key : nbt.m_128431_())
        {
            if (nbt.m_128423_(key) instanceof CompoundTag child)
            {
                ItemStack result = findFilmInTag(child);
                if (!result.m_41619_()) return result;
            }
        }
        return ItemStack.f_41583_;
    }

    // 递归查找女仆电影：带性格、带契约片段或带性格绑定标记的都算。
    public static ItemStack findMaidFilmInTag(CompoundTag nbt)
    {
        if (nbt.m_128425_("Items", 9))
        {
            ListTag items = nbt.m_128437_("Items", 10);
            for (int i = 0; i < items.size(); i++)
            {
                CompoundTag item = items.m_128728_(i);
                String id = item.m_128461_("id").toLowerCase(java.util.Locale.ROOT);
                if ((id.contains("film") || id.contains("record")) && item.m_128425_("tag", 10))
                {
                    ItemStack stack = ItemStack.m_41712_(item);
                    CompoundTag t = stack.m_41783_();
                    boolean hasVow = t != null && t.m_128441_(FILM_FIRST) && t.m_128441_(FILM_SECOND) && t.m_128471_(FILM_BOUND);
                    if (filmHasPersonality(stack) || filmHasVowSegment(stack) || hasVow)
                        return stack;
                }
            }
        }
        for (String key : nbt.m_128431_())
        {
            if (nbt.m_128423_(key) instanceof CompoundTag child)
            {
                ItemStack result = findMaidFilmInTag(child);
                if (!result.m_41619_()) return result;
            }
        }
        return ItemStack.f_41583_;
    }

    // 电影里契约片段的存放位置不固定，递归查找含 EternalVowBound（或其带命名空间的键）的复合标签。
    private static net.minecraft.nbt.CompoundTag findVowSegment(net.minecraft.nbt.CompoundTag nbt)
    {
        if (nbt.m_128441_("EternalVowBound") || nbt.m_128441_(EternalVow.nsKey("EternalVowBound")))
            return nbt;
        for (String key : nbt.m_128431_())
        {
            net.minecraft.nbt.Tag val = nbt.m_128423_(key);
            if (val instanceof net.minecraft.nbt.CompoundTag ct)
            {
                net.minecraft.nbt.CompoundTag r = findVowSegment(ct);
                if (r != null) return r;
            }
            else if (val instanceof net.minecraft.nbt.ListTag lt)
            {
                for (int i = 0; i < lt.size(); i++)
                    if (lt.get(i) instanceof net.minecraft.nbt.CompoundTag ct2)
                    {
                        net.minecraft.nbt.CompoundTag r = findVowSegment(ct2);
                        if (r != null) return r;
                    }
            }
        }
        return null;
    }

    // 电影里是否带有已绑定的契约片段。
    public static boolean filmHasVowSegment(net.minecraft.world.item.ItemStack stack)
    {
        if (stack == null || stack.m_41619_()) return false;
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        net.minecraft.nbt.CompoundTag seg = findVowSegment(tag);
        return seg != null && EternalVow.getFlag(seg, "EternalVowBound");
    }

    // 从电影契约片段读出签约所有者 UUID；无片段或读不出时返回 null。
    public static java.util.UUID filmVowOwner(net.minecraft.world.item.ItemStack stack)
    {
        if (stack == null || stack.m_41619_()) return null;
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        if (tag == null) return null;
        net.minecraft.nbt.CompoundTag seg = findVowSegment(tag);
        if (seg == null) return null;
        String o = EternalVow.getText(seg, "EternalVowOwner");
        if (o.isEmpty()) return null;
        try { return java.util.UUID.fromString(o); } catch (IllegalArgumentException e) { return null; }
    }

    // 档案ID 或 契约绑定ID 或 女仆NBT的UUID——任一命中即判定属于锚定女仆。
    public static boolean filmBelongsToAnchor(net.minecraft.world.item.ItemStack stack, String anchorDossierId, java.util.UUID anchorUuid, String anchorToken)
    {
        if (stack == null || stack.m_41619_()) return false;
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        if (!anchorDossierId.isEmpty() && containsAnchorString(tag, anchorDossierId, "TlpmDossierId", "TLPM:DossierId"))
            return true;
        if (!anchorToken.isEmpty() && containsAnchorString(tag, anchorToken, "EternalVowBindingToken", EternalVow.nsKey("EternalVowBindingToken")))
            return true;
        if (anchorUuid != null)
        {
            // 女仆电影的内容是 MaidInfo 里的整只女仆 NBT（含 UUID），直接读 MaidInfo.UUID。
            net.minecraft.nbt.CompoundTag info = tag.m_128469_("MaidInfo");
            // An empty MaidInfo or one without a UUID skips this comparison, leaving the result
            // false.
            if (!info.m_128456_() && info.m_128403_("UUID") && anchorUuid.equals(info.m_128342_("UUID")))
                return true;
        }
        return false;
    }

    /**
     * Walks string tags in compounds and in compounds inside lists. A string matches when its key
     * is one of matchKeys and it equals expected, or, whatever its key, when it is longer than 40
     * characters and contains expected.
     */
    private static boolean containsAnchorString(net.minecraft.nbt.CompoundTag nbt, String expected, String... matchKeys)
    {
        if (expected == null || expected.isEmpty()) return false;
        for (String key : nbt.m_128431_())
        {
            net.minecraft.nbt.Tag val = nbt.m_128423_(key);
            if (val instanceof net.minecraft.nbt.StringTag st)
            {
                String s = st.m_7916_();
                boolean keyMatches = false;
                // Exact matching requires both the key and the value; a string equal to expected
                // under some other key does not count unless it exceeds 40 characters.
                for (String mk : matchKeys) if (key.equals(mk)) { keyMatches = true; break; }
                if (keyMatches && s.equals(expected)) return true;
                // 超过 40 个字符的字符串里包含锚定值也算
                if (s.length() > 40 && s.contains(expected)) return true;
            }
            else if (val instanceof net.minecraft.nbt.CompoundTag ct)
            {
                // Both nested compounds and compounds within lists are searched with the same
                // expected value and key set.
                if (containsAnchorString(ct, expected, matchKeys)) return true;
            }
            else if (val instanceof net.minecraft.nbt.ListTag lt)
            {
                for (int i = 0; i < lt.size(); i++)
                    if (lt.get(i) instanceof net.minecraft.nbt.CompoundTag ct)
                        if (containsAnchorString(ct, expected, matchKeys)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the emotion stats compound from MaidInfo, or else from MaidInfo's ForgeData, or null
     * when neither holds one; this result is stored with the revival record.
     */
    private static CompoundTag getFilmEmotionStats(ItemStack stack)
    {
        // 女仆情绪数据存在电影 MaidInfo 子项里（或其 ForgeData 下），不是电影顶层。
        CompoundTag filmTag = stack.m_41783_();
        if (filmTag == null) return null;
        CompoundTag maidInfo = filmTag.m_128469_("MaidInfo");
        if (maidInfo.m_128425_("touhou_maid_emotion_stats", 10))
            return maidInfo.m_128469_("touhou_maid_emotion_stats").m_6426_();
        CompoundTag forgeData = maidInfo.m_128469_("ForgeData");
        if (forgeData.m_128425_("touhou_maid_emotion_stats", 10))
            return forgeData.m_128469_("touhou_maid_emotion_stats").m_6426_();
        return null;
    }

    // 把电影携带的性格（连同情绪数据与契约所有者）登记为该位置的复活记录，并给电影打上性格标记。
    public static void registerShrineFilm(Level level, BlockPos pos, ItemStack stack)
    {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (stack == null || stack.m_41619_()) return;
        int[] roll = getFilmPersonality(stack);
        boolean hasPersonality = roll != null && roll[0] >= 0 && roll[1] >= 0;
        // 电影只带契约没有性格时，用 0:0 占位。
        if (!hasPersonality && !filmHasVowSegment(stack)) return;
        // From here on roll is never null, so the stamping block below can read both entries.
        if (!hasPersonality) roll = new int[]{0, 0};
        {
            // The film is stamped with the stored rolls and the bound flag, so later lookups on it
            // hit the root keys directly.
            net.minecraft.nbt.CompoundTag filmGuard = stack.m_41784_();
            filmGuard.m_128405_(FILM_FIRST, roll[0]);
            filmGuard.m_128405_(FILM_SECOND, roll[1]);
            filmGuard.m_128379_(FILM_BOUND, true);
        }
        java.util.UUID filmOwner = filmVowOwner(stack);
        // The record is keyed by the dimension id string and position and also stores the game
        // time, the stats compound (possibly null) and the owner UUID text, or "" when the film
        // has no owner.
        RevivalPersonalityData.get(serverLevel).put(level.m_46472_().m_135782_().toString(),
                pos, roll[0], roll[1], level.m_46467_(), getFilmEmotionStats(stack),
                filmOwner == null ? "" : filmOwner.toString());
    }

    /**
     * Looks up a record in the entity's dimension through findNearby, passing the entity's block
     * position and a radius of 16.
     */
    private static RevivalPersonalityData.Personality findShrinePersonality(Entity entity, ServerLevel level)
    {
        return RevivalPersonalityData.get(level)
                .findNearby(level.m_46472_().m_135782_().toString(), entity.m_20183_(), 16);
    }

    /**
     * Reflectively calls a public no-argument isCanPlaceItem on the block entity's class; a
     * missing method, an invocation failure or a non-Boolean result all count as not accepting.
     */
    private static boolean altarAcceptsItem(BlockEntity blockEntity)
    {
        try
        {
            return blockEntity.getClass().getMethod("isCanPlaceItem").invoke(blockEntity) instanceof Boolean value
                    && value;
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
            return false;
        }
    }

    // 把复活记录里的性格（及情绪数据）套到实体上。
    private static boolean applySavedPersonality(Entity entity, RevivalPersonalityData.Personality roll)
    {
        if (roll == null) return false;
        // Single-element array because the lambda cannot assign a local variable.
        final boolean[] applied = {false};
        entity.getCapability(PersonalityCapabilities.PERSONALITY).ifPresent(data -> {
            data.setRolls(roll.first(), roll.second());
            applied[0] = true;
        });
        // 记录带情绪数据快照时才写回情绪数据。
        if (roll.stats() != null && entity instanceof net.minecraft.world.entity.LivingEntity le)
            cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore.save(le,
                    cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats.load(roll.stats()));
        if (applied[0]) syncToTracking(entity);
        return applied[0];
    }

    // 按所在结构的预设套用固定性格、情绪数据与手持物品并认领该预设；无匹配或已被其他女仆认领时返回 false。
    private static boolean applyStructureFixedPersonality(Entity entity, ServerLevel level)
    {
        StructureMaidPresets.Match match = StructureMaidPresets.match(entity, level);
        if (match == null) return false;
        if (StructurePresetClaims.claimedByOther(level, match.claimKey(), entity.m_20148_())) return false;
        StructureMaidPresets.Preset preset = match.preset();
        IPersonalityData data = entity.getCapability(PersonalityCapabilities.PERSONALITY).orElse(null);
        // Without the capability and without stats there is nothing to apply, so the claim is not
        // taken.
        if (data == null && preset.stats() == null) return false;
        StructurePresetClaims.claim(level, match.claimKey(), entity.m_20148_());
        // 情绪数据预设独立于性格套用
        if (preset.stats() != null && entity instanceof net.minecraft.world.entity.LivingEntity le)
            applyStatsPreset(le, preset);
        // A living entity without the capability still keeps the stats written above and reports
        // success.
        if (data == null) return true;
        if (data.getFirstRoll() >= 0 && data.getSecondRoll() >= 0)
        {
            StructureMaidPresets.lockPersonality(entity);
            return preset.stats() != null;
        }
        data.setRolls(preset.first(), preset.second());
        StructureMaidPresets.lockPersonality(entity);
        // The hand item supplier is called once here; the item goes into the main hand if it is
        // empty, else into the offhand if that is empty, and is dropped from the plan when both
        // are occupied.
        if (preset.handItem() != null && entity instanceof net.minecraft.world.entity.LivingEntity le)
        {
            net.minecraft.world.item.ItemStack item = preset.handItem().get();
            if (le.m_6844_(net.minecraft.world.entity.EquipmentSlot.MAINHAND).m_41619_())
                le.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, item);
            else if (le.m_6844_(net.minecraft.world.entity.EquipmentSlot.OFFHAND).m_41619_())
                le.m_8061_(net.minecraft.world.entity.EquipmentSlot.OFFHAND, item);
        }
        syncToTracking(entity);
        return true;
    }

    // 写入结构预设的情绪数据，并标记已应用。
    private static void applyStatsPreset(net.minecraft.world.entity.LivingEntity le, StructureMaidPresets.Preset preset)
    {
        StructureMaidPresets.StatsPreset sp = preset.stats();
        cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats s =
                cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore.get(le);
        s.applyPreset(sp.closeness(), sp.mood(), sp.resentment(), sp.loyalty(), sp.obsession(), sp.lockMask());
        cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore.save(le, s);
        le.getPersistentData().m_128379_(PRESET_STATS_STAMP, true);
    }

    // 复活待定期间每 tick 把记录的性格写回；连续稳定若干次后删除记录，超时则放弃。
    private static boolean restorePendingRevival(LivingEntity entity)
    {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return false;
        CompoundTag persistentData = entity.getPersistentData();
        if (!persistentData.m_128471_(REVIVAL_PENDING)) return false;
        long gameTime = level.m_46467_();
        long pendingSince = persistentData.m_128454_(REVIVAL_PENDING_SINCE);
        // Timing out clears all three pending keys but leaves the revival record in place for
        // another maid to find.
        if (pendingSince > 0L && gameTime - pendingSince > REVIVAL_PENDING_TIMEOUT)
        {
            persistentData.m_128473_(REVIVAL_PENDING);
            persistentData.m_128473_(REVIVAL_PENDING_SINCE);
            persistentData.m_128473_(REVIVAL_STABLE_TICKS);
            return false;
        }
        RevivalPersonalityData data = RevivalPersonalityData.get(level);
        // The record comes from the maid's current position, so a maid that moves within range of
        // a different record is compared against that one instead.
        RevivalPersonalityData.Personality saved = findShrinePersonality(entity, level);
        if (saved == null) return true;
        final boolean[] restored = {false};
        entity.getCapability(PersonalityCapabilities.PERSONALITY).ifPresent(data2 -> {
            if (data2.getFirstRoll() != saved.first() || data2.getSecondRoll() != saved.second())
            {
                data2.setRolls(saved.first(), saved.second());
                restored[0] = true;
                syncToTracking(entity);
            }
        });
        // Example: rolls set at join match the record, so successive ticks store 1, 2, 3, 4; on
        // the fifth matching tick the count reaches 5 and the record is removed.
        int stableTicks = restored[0] ? 0 : persistentData.m_128451_(REVIVAL_STABLE_TICKS) + 1;
        if (stableTicks >= REVIVAL_STABLE_REQUIRED)
        {
            // Removing the record stops any later maid nearby from receiving the same rolls.
            data.remove(saved);
            persistentData.m_128473_(REVIVAL_PENDING);
            persistentData.m_128473_(REVIVAL_PENDING_SINCE);
            persistentData.m_128473_(REVIVAL_STABLE_TICKS);
        }
        else
        {
            persistentData.m_128405_(REVIVAL_STABLE_TICKS, stableTicks);
        }
        return true;
    }

    /**
     * Packs the result as first roll in bits 0 to 7 and second in bits 8 to 15. Example: with t
     * equal to 9 and a pool starting 3, 5, the result is 3 | (5 << 8), which is 1283 and decodes
     * at the caller to 3 and 5.
     */
    private static int rollPersonality(net.minecraft.util.RandomSource r)
    {
        // 开启自然病娇时有千分之一概率直接返回 1
        if (PersonalityConfig.NATURAL_YANDERE.get() && r.m_188503_(1000) == 0) return 1;
        // 20% 无性格，60% 单性格，20% 双性格
        int t = r.m_188503_(10);
        // t is 0 to 9: 0 and 1 give none, 2 through 7 give one, 8 and 9 give two.
        int qty = t < 2 ? 0 : t < 8 ? 1 : 2;
        if (qty == 0) return 0;
        List<Integer> pool = PersonalityLogic.weightedPool(r);
        if (pool.isEmpty()) return 0;
        int first = pool.get(0);
        if (qty == 1) return first;
        // Picks the first pool entry that differs from first; if every entry equals first, the
        // two-roll case falls back to a single roll.
        for (int s : pool) if (s != first) return first | (s << 8);
        return first;
    }

    /**
     * Gameplay handlers registered as one instance on the Forge bus; the helper methods above are
     * called from these handlers.
     */
    private static final class CommonEvents
    {
        /**
         * Player persistent-data flag set once the handbook has been handed out.
         */
        private static final String HANDBOOK_GIVEN = "TouhouMaidPersonalityHandbookGiven";
        private static final String HANDBOOK_BOOK_ID = MOD_ID + ":from_zero";

        /**
         * Runs for every entity capability attach; only entities passing isMaid receive the
         * personality provider, so non-maids have no capability to read.
         */
        @SubscribeEvent
        public void attachCapabilities(AttachCapabilitiesEvent<Entity> event)
        {
            if (!isMaid(event.getObject())) return;
            event.addCapability(ResourceLocation.fromNamespaceAndPath(MOD_ID, "personality"),
                    new PersonalityProvider());
        }

        /**
         * Loaded-from-disk maids keep their rolls and only get missing preset stats or locks; new
         * maids are marked pending and then assigned rolls from the first source that applies.
         */
        @SubscribeEvent
        public void initializeMaid(EntityJoinLevelEvent event)
        {
            if (event.getLevel().m_5776_() || !isMaid(event.getEntity())) return;
            Entity entity = event.getEntity();
            if (event.loadedFromDisk())
            {
                // 从存档加载：只补做结构预设的情绪数据与性格锁定，不改性格。
                if (event.getLevel() instanceof ServerLevel slevel)
                {
                    // Either missing piece triggers a preset match, and each is applied only if
                    // still missing.
                    boolean needStats = !entity.getPersistentData().m_128471_(PRESET_STATS_STAMP);
                    boolean needLock = !StructureMaidPresets.isPersonalityLocked(entity);
                    if (needStats || needLock)
                    {
                        StructureMaidPresets.Match m = StructureMaidPresets.match(entity, slevel);
                        // The preset is reapplied only when the maid itself carries that preset
                        // and no other maid holds the claim; the claim is then refreshed for this
                        // maid.
                        if (m != null && StructureMaidPresets.carriesPreset(entity, m.preset())
                                && !StructurePresetClaims.claimedByOther(slevel, m.claimKey(), entity.m_20148_()))
                        {
                            StructureMaidPresets.Preset p = m.preset();
                            if (needStats && p.stats() != null && entity instanceof net.minecraft.world.entity.LivingEntity le)
                                applyStatsPreset(le, p);
                            if (needLock) StructureMaidPresets.lockPersonality(entity);
                            StructurePresetClaims.claim(slevel, m.claimKey(), entity.m_20148_());
                        }
                    }
                }
                return;
            }
            // The pending flags are set before any source is tried, so even a maid that ends up
            // with a random roll enters the 200-tick revival window.
            CompoundTag saved = entity.getPersistentData();
            // 新加入世界：先标记复活待定，之后的 tick 里由 restorePendingRevival 写回记录
            saved.m_128379_(REVIVAL_PENDING, true);
            saved.m_128356_(REVIVAL_PENDING_SINCE, event.getLevel().m_46467_());
            ServerLevel level = (ServerLevel) event.getLevel();
            // 依次尝试：复活记录、星巫护符预设、结构预设、首只无性格，都不适用时随机
            if (applySavedPersonality(entity, findShrinePersonality(entity, level))) return;
            if (cn.ixvemex.touhou_little_maid_personality.integration.StarWitchCharmMaid.applyPreset(entity)) return;
            if (applyStructureFixedPersonality(entity, level)) return;
            if (applyFirstTamedNoPersonality(entity, level)) return;
            // A random roll is made only when at least one roll is still negative, so rolls set by
            // an earlier source or carried over are kept.
            entity.getCapability(PersonalityCapabilities.PERSONALITY).ifPresent(data -> {
                if (data.getFirstRoll() < 0 || data.getSecondRoll() < 0)
                {
                    int roll = rollPersonality(event.getLevel().m_213780_());
                    // Unpacks rollPersonality's result: the low byte is the first roll and the
                    // next byte the second; the natural yandere result 1 becomes 1 and 0.
                    data.setRolls(roll & 0xFF, (roll >>> 8) & 0xFF);
                    syncToTracking(entity);
                }
            });
        }

        // 每个玩家的第一只女仆性格设为 0:0（在玩家数据里记一次）。
        private boolean applyFirstTamedNoPersonality(Entity entity, ServerLevel level)
        {
            if (!PersonalityConfig.START_SOUL_MAID_NO_PERSONALITY.get()) return false;
            IPersonalityData data = entity.getCapability(PersonalityCapabilities.PERSONALITY).orElse(null);
            if (data == null || (data.getFirstRoll() >= 0 && data.getSecondRoll() >= 0)) return false;
            java.util.UUID ownerId = PersonalityLogic.ownerUuid(entity);
            if (ownerId == null) return false;
            net.minecraft.server.MinecraftServer server = level.m_7654_();
            if (server == null) return false;
            net.minecraft.server.level.ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
            if (owner == null) return false;
            CompoundTag playerData = owner.getPersistentData();
            if (playerData.m_128471_("PersonalityFirstTamedNoPersonality")) return false;
            playerData.m_128379_("PersonalityFirstTamedNoPersonality", true);
            data.setRolls(0, 0);
            syncToTracking(entity);
            return true;
        }

        /**
         * Three independent checks on the clicked block; none cancels the event, so the block's
         * own interaction still runs.
         */
        @SubscribeEvent
        public void blockInteract(PlayerInteractEvent.RightClickBlock event)
        {
            if (event.getLevel().m_5776_()) return;
            BlockPos pos = event.getHitVec().m_82425_();
            BlockState state = event.getLevel().m_8055_(pos);
            ItemStack stack = event.getItemStack();
            // 墓碑类方块：把方块实体里的性格写进手持电影
            if (isFilm(stack) && isNamedBlock(state, "grave"))
                copyPersonalityToFilm(stack, event.getLevel().m_7702_(pos) == null ? new CompoundTag() : event.getLevel().m_7702_(pos).m_187482_());
            // 神社：登记手持电影；空手时登记方块里存放的电影
            if (isNamedBlock(state, "shrine"))
            {
                // A film in hand registers that film; with an empty hand the first qualifying film
                // inside the block entity's NBT is registered, and an empty result is ignored by
                // registerShrineFilm.
                if (isFilm(stack)) registerShrineFilm(event.getLevel(), pos, stack);
                if (stack.m_41619_())
                {
                    BlockEntity blockEntity = event.getLevel().m_7702_(pos);
                    if (blockEntity != null)
                        registerShrineFilm(event.getLevel(), pos,
                                findFilmInTag(blockEntity.m_187482_()));
                }
            }
            // 祭坛：主手持电影且祭坛可放入物品时登记
            if (isNamedBlock(state, "altar") && isFilm(stack) && event.getHand() == InteractionHand.MAIN_HAND)
            {
                BlockEntity altarBe = event.getLevel().m_7702_(pos);
                if (altarBe != null && altarAcceptsItem(altarBe))
                    registerShrineFilm(event.getLevel(), pos, stack);
            }
        }

        @SubscribeEvent
        public void startTracking(PlayerEvent.StartTracking event)
        {
            if (isMaid(event.getTarget()))
                syncToTracking(event.getTarget());
        }

        // 玩家首次登录时发放一本“从零开始”手册，背包放不下就掉在脚下。
        @SubscribeEvent
        public void playerLoggedIn(PlayerEvent.PlayerLoggedInEvent event)
        {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            CompoundTag data = player.getPersistentData();
            if (data.m_128471_(HANDBOOK_GIVEN)) return;
            ItemStack book = cn.ixvemex.touhou_little_maid_personality.crafting.HandbookRecipe
                    .handbookStack(HANDBOOK_BOOK_ID, "touhou_little_maid_personality:from_zero");
            if (book.m_41619_()) return; // 取不到手册时不做标记，下次登录再试
            data.m_128379_(HANDBOOK_GIVEN, true);
            if (!player.m_150109_().m_36054_(book)) player.m_36176_(book, false);
        }

        /**
         * Revival restore runs for maids on the server side, while PersonalityLogic.serverTick is
         * called for every living entity on every tick event, whatever its side or type.
         */
        @SubscribeEvent
        public void livingTick(LivingEvent.LivingTickEvent event)
        {
            LivingEntity entity = event.getEntity();
            if (!entity.m_9236_().m_5776_() && isMaid(entity))
                restorePendingRevival(entity);
            PersonalityLogic.serverTick(entity);
        }

        /**
         * PersonalityLogic.onItemUseStart sees every use start before the maid filter. A server
         * maid for which hasPersonality(d, 16) is true finishes at once when the item passes both
         * stack checks and the value read from it is below 4, so 3 qualifies and 4 does not.
         */
        @SubscribeEvent
        public void itemUseStart(LivingEntityUseItemEvent.Start event)
        {
            LivingEntity entity = event.getEntity();
            PersonalityLogic.onItemUseStart(event);
            if (entity.m_9236_().m_5776_() || !isMaid(entity)) return;
            boolean excited = entity.getCapability(PersonalityCapabilities.PERSONALITY)
                    .map(d -> PersonalityLogic.hasPersonality(d, 16))
                    .orElse(false);
            if (excited
                    && event.getItem().m_41614_()
                    && event.getItem().m_41720_().m_41473_().m_38744_() < 4)
                event.setDuration(0);
        }

        /**
         * Forwards finished item uses of server-side maids to PersonalityLogic.onFoodConsumed.
         */
        @SubscribeEvent public void itemUseFinish(LivingEntityUseItemEvent.Finish event)
        {
            LivingEntity entity = event.getEntity();
            if (entity.m_9236_().m_5776_() || !isMaid(entity)) return;
            PersonalityLogic.onFoodConsumed(entity, event.getItem());
        }

        /**
         * These four handlers forward every event to PersonalityLogic without filtering by side or
         * maid.
         */
        @SubscribeEvent public void hurt(LivingAttackEvent event) { PersonalityLogic.onHurt(event); }
        @SubscribeEvent public void hurtAmount(LivingHurtEvent event) { PersonalityLogic.onHurtAmount(event); }
        @SubscribeEvent public void death(LivingDeathEvent event) { PersonalityLogic.onDeath(event); }
        @SubscribeEvent public void drops(LivingDropsEvent event) { PersonalityLogic.onDrops(event); }
        /**
         * On the server, a film used on an entity whose path contains "tombstone" copies rolls
         * from that entity's NBT and cancels the interaction; preventOwnerChange is still called
         * afterwards, canceled or not.
         */
        @SubscribeEvent
        public void maidInteract(PlayerInteractEvent.EntityInteract event)
        {
            // 对墓碑实体使用电影：把其中的性格写进电影。
            if (!event.getLevel().m_5776_() && isFilm(event.getItemStack())
                    && isNamedEntity(event.getTarget(), "tombstone"))
            {
                copyPersonalityToFilm(event.getItemStack(), event.getTarget().m_20240_(new CompoundTag()));
                event.setCanceled(true);
            }
            PersonalityLogic.preventOwnerChange(event.getTarget(), event.getEntity(), event);
        }
        /**
         * Player spawn, sleep and wake events are forwarded to PersonalityLogic without any
         * filtering here.
         */
        @SubscribeEvent public void playerSetSpawn(PlayerSetSpawnEvent event) { PersonalityLogic.bindPlayerBed(event.getEntity(), event.getNewSpawn()); }
        @SubscribeEvent public void sleepingLocationCheck(SleepingLocationCheckEvent event) { PersonalityLogic.onSleepingLocationCheck(event); }
        @SubscribeEvent public void playerWakeUp(PlayerWakeUpEvent event) { PersonalityLogic.onPlayerWakeUp(event.getEntity()); }
    }
}
