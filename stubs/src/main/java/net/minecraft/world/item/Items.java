// Stand-in for Minecraft's vanilla items (only those the mod names), under their readable names and, for 1.20
// callers, their obfuscated names; foods carry their vanilla nutrition.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.food.FoodProperties;

/**
 * Registers each named vanilla item in the built-in item registry at class load. All but three are
 * plain Item, where vanilla uses block items, tools and other subclasses. Foods keep vanilla
 * nutrition and saturation but drop vanilla's extra effects.
 */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item ANCIENT_DEBRIS = register("ancient_debris", new Item(new Item.Properties()));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item BAKED_POTATO = register("baked_potato", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    public static final Item BEEF = register("beef", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3F).build())));
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", new Item(new Item.Properties()));
    public static final Item BLUE_ORCHID = register("blue_orchid", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    public static final Item CAKE = register("cake", new Item(new Item.Properties().stacksTo(1)));
    public static final Item CARROT = register("carrot", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.6F).build())));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()));
    /**
     * Vanilla raw chicken also has a chance to give hunger when eaten; this stub gives no effect.
     */
    public static final Item CHICKEN = register("chicken", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3F).build())));
    public static final Item COD = register("cod", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.1F).build())));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8F).build())));
    public static final Item COOKED_CHICKEN = register("cooked_chicken", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.6F).build())));
    public static final Item COOKED_COD = register("cooked_cod", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    public static final Item COOKED_MUTTON = register("cooked_mutton", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.8F).build())));
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8F).build())));
    public static final Item COOKED_RABBIT = register("cooked_rabbit", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    public static final Item COOKED_SALMON = register("cooked_salmon", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.8F).build())));
    public static final Item COOKIE = register("cookie", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.1F).build())));
    public static final Item DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item DIAMOND_BLOCK = register("diamond_block", new Item(new Item.Properties()));
    public static final Item DRAGON_EGG = register("dragon_egg", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item EMERALD_BLOCK = register("emerald_block", new Item(new Item.Properties()));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(new Item.Properties().stacksTo(1)));
    /**
     * Vanilla also grants regeneration, absorption, resistance and fire resistance on eating; this
     * stub grants none.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(1.2F).alwaysEdible().build())));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(new Item.Properties()));
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item(new Item.Properties()));
    /**
     * Vanilla fishing rods have durability; this plain item has none.
     */
    public static final Item FISHING_ROD = register("fishing_rod", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    /**
     * Vanilla also grants regeneration and absorption on eating; this stub grants no effect.
     */
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(1.2F).alwaysEdible().build())));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(6).saturationModifier(1.2F).build())));
    /**
     * This is a plain item with no durability or attack modifiers, where vanilla uses a sword
     * item.
     */
    public static final Item GOLDEN_SWORD = register("golden_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GOLD_BLOCK = register("gold_block", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_ORE = register("gold_ore", new Item(new Item.Properties()));
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(new Item.Properties().stacksTo(16).food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.1F).build())));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item LANTERN = register("lantern", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item LINGERING_POTION = register("lingering_potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_11 = register("music_disc_11", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_13 = register("music_disc_13", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_5 = register("music_disc_5", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_BLOCKS = register("music_disc_blocks", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_CAT = register("music_disc_cat", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_CHIRP = register("music_disc_chirp", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_FAR = register("music_disc_far", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_MALL = register("music_disc_mall", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_MELLOHI = register("music_disc_mellohi", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_OTHERSIDE = register("music_disc_otherside", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_PIGSTEP = register("music_disc_pigstep", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_STAL = register("music_disc_stal", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_STRAD = register("music_disc_strad", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_WAIT = register("music_disc_wait", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_WARD = register("music_disc_ward", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUTTON = register("mutton", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3F).build())));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item(new Item.Properties()));
    public static final Item NETHERITE_UPGRADE_SMITHING_TEMPLATE = register("netherite_upgrade_smithing_template", new Item(new Item.Properties()));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties()));
    public static final Item NOTE_BLOCK = register("note_block", new Item(new Item.Properties()));
    public static final Item PAINTING = register("painting", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item PLAYER_HEAD = register("player_head", new Item(new Item.Properties()));
    /**
     * Vanilla poisonous potatoes can poison the eater; this stub cannot.
     */
    public static final Item POISONOUS_POTATO = register("poisonous_potato", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3F).build())));
    public static final Item POPPY = register("poppy", new Item(new Item.Properties()));
    public static final Item PORKCHOP = register("porkchop", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3F).build())));
    public static final Item POTATO = register("potato", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.3F).build())));
    public static final Item POTION = register("potion", new PotionItem(new Item.Properties().stacksTo(1)));
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.3F).build())));
    public static final Item RABBIT = register("rabbit", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3F).build())));
    /**
     * Vanilla stacks rabbit stew to one and leaves a bowl; this stub sets no stack limit and
     * leaves nothing.
     */
    public static final Item RABBIT_STEW = register("rabbit_stew", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(10).saturationModifier(0.6F).build())));
    public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item SALMON = register("salmon", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.1F).build())));
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SOUL_LANTERN = register("soul_lantern", new Item(new Item.Properties()));
    public static final Item SOUL_TORCH = register("soul_torch", new Item(new Item.Properties()));
    public static final Item SPLASH_POTION = register("splash_potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    /**
     * Vanilla suspicious stew stacks to one, is always edible, leaves a bowl and can carry
     * effects; this stub has none of these.
     */
    public static final Item SUSPICIOUS_STEW = register("suspicious_stew", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.6F).build())));
    public static final Item TORCH = register("torch", new Item(new Item.Properties()));
    /**
     * Vanilla uses a trident item with durability; this plain item has neither.
     */
    public static final Item TRIDENT = register("trident", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new Item(new Item.Properties()));
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new Item(new Item.Properties()));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WHITE_WOOL = register("white_wool", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    /**
     * Vanilla leaves an empty bucket when the milk is used; this stub sets no such remainder.
     */
    public static final Item MILK_BUCKET = register("milk_bucket", new MilkBucketItem(new Item.Properties().stacksTo(1)));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item IRON_NUGGET = register("iron_nugget", new Item(new Item.Properties()));
    public static final Item VILLAGER_SPAWN_EGG = register("villager_spawn_egg", new Item(new Item.Properties()));
    public static final Item IRON_HORSE_ARMOR = register("iron_horse_armor", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GOLDEN_HORSE_ARMOR = register("golden_horse_armor", new Item(new Item.Properties().stacksTo(1)));
    public static final Item DIAMOND_HORSE_ARMOR = register("diamond_horse_armor", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LEATHER_HORSE_ARMOR = register("leather_horse_armor", new Item(new Item.Properties().stacksTo(1)));
    public static final Item BRUSH = register("brush", new Item(new Item.Properties().stacksTo(1)));
    public static final Item f_41852_ = AIR;
    public static final Item f_42412_ = ARROW;
    public static final Item f_42415_ = DIAMOND;
    public static final Item f_42417_ = GOLD_INGOT;
    public static final Item f_42436_ = GOLDEN_APPLE;
    public static final Item f_42437_ = ENCHANTED_GOLDEN_APPLE;
    public static final Item f_42455_ = MILK_BUCKET;
    public static final Item f_42502_ = CAKE;
    public static final Item f_42572_ = COOKIE;
    public static final Item f_42587_ = GOLD_NUGGET;
    public static final Item f_42589_ = POTION;
    public static final Item f_42590_ = GLASS_BOTTLE;
    public static final Item f_42601_ = VILLAGER_SPAWN_EGG;
    public static final Item f_42616_ = EMERALD;
    public static final Item f_42651_ = IRON_HORSE_ARMOR;
    public static final Item f_42652_ = GOLDEN_HORSE_ARMOR;
    public static final Item f_42653_ = DIAMOND_HORSE_ARMOR;
    public static final Item f_42654_ = LEATHER_HORSE_ARMOR;
    public static final Item f_42674_ = BAKED_POTATO;
    public static final Item f_42749_ = IRON_NUGGET;
    public static final Item f_271356_ = BRUSH;

    static {
        // Vanilla fills item tags from data packs; here only white wool is put in the wool tag.
        BuiltInRegistries.ITEM.addToTag(ItemTags.WOOL, WHITE_WOOL);
    }

    private Items() {
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }

    public static final Item FILLED_MAP = register("filled_map", new MapItem(new Item.Properties()));
}
