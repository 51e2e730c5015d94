/*
 * Builds the list of trade rows once and, on each refresh, turns a random subset of them into a
 * MerchantOffers list. rollOffers picks distinct rows by a partial Fisher–Yates shuffle, counts
 * how many picked rows are trinket rows, draws that many distinct items from the curios:revelation
 * item tag, and hands each row to createOffer with its trinket result. The table is cached after
 * the first build, so registry lookups for optional items and potions happen on that first call.
 * Rows whose result is missing or empty yield no offer, so a refresh may return fewer offers than
 * the configured count.
 */
package cn.ixvemex.touhou_little_maid_personality.hoyi;

import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;

/**
 * 交易逻辑：交易表 + 每次刷新的抽取算法。
 *
 * 表里的每一行以 {@link Row} 描述（产出 / 主要成本 / 可选的次要成本 / 物价波动区间 / 允许交易次数）。
 *
 * 特殊行：
 * <ul>
 *     <li>饰品类行（{@link Row#trinket}）：产出在抽取时从 curios:revelation 标签动态决定，成本为烤马铃薯。</li>
 * </ul>
 */
public final class HoyiTradeTable {

    /** 不限量交易次数。 */
    private static final int MAX_USES_UNLIMITED = 1_000_000;

    /**
     * Read through the item registry at draw time; if the tag has no entries, every trinket row
     * yields no offer.
     */
    private static final TagKey<Item> PERSONALITY_TRINKETS = ItemTags.create(ResourceLocation.fromNamespaceAndPath("curios", "revelation"));

    /**
     * Potion registry ids used by potion(); each must be registered or building the table throws.
     */
    public static final ResourceLocation POTION_SPEED_III =
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "hoyi_speed_iii");
    public static final ResourceLocation POTION_STRENGTH_III =
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "hoyi_strength_iii");
    public static final ResourceLocation POTION_RESISTANCE_III =
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "hoyi_resistance_iii");

    public static final int POTION_DURATION_TICKS = 3600;
    public static final int POTION_AMPLIFIER_III = 2;

    /**
     * Looked up when the table is built; its row is added only if the registry resolves the id to
     * something other than air.
     */
    private static final ResourceLocation MAID_PROTECTION =
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "maid_protection");

    private static final ResourceLocation STARWATCH_COMPASS =
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_spell", "starwatch_compass");
    private static final ResourceLocation STAR_GLOW_FLOWER_CLUSTER =
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_spell", "star_glow_flower_cluster");

    /**
     * Filled lazily by table() and reused for every later refresh.
     */
    @Nullable
    private static List<Row> cachedTable;

    private HoyiTradeTable() {
    }

    /**
     * @param result     产出物品；为 null 时表示动态饰品行，实际产出在抽取时决定
     * @param mainCost   主要成本物品
     * @param priceMin   基础主要成本下限（同时为固定的主成本数量）
     * @param priceMax   基础主要成本上限（priceMax > priceMin 时在创建交易时随机一个 [0, priceMax - priceMin] 的特价差）
     * @param extraCost  额外成本（可选）
     * @param maxUses    该行允许交易的最大次数，会在生成 MerchantOffer 时写入 offer.maxUses
     * @param trinket    是否为动态饰品行（产出由 curios:revelation 标签决定）
     */
    private record Row(@Nullable ItemStack result, ItemLike mainCost, int priceMin, int priceMax,
                       @Nullable ItemCost extraCost, int maxUses, boolean trinket) {

        /**
         * Fixed price: priceMin and priceMax are equal, so createOffer sets no special price diff.
         */
        static Row simple(ItemLike result, ItemLike mainCost, int price, int maxUses) {
            return new Row(new ItemStack(result), mainCost, price, price, null, maxUses, false);
        }

        static Row stack(ItemLike result, int resultCount, ItemLike mainCost, int price, int maxUses) {
            return new Row(new ItemStack(result, resultCount), mainCost, price, price, null, maxUses, false);
        }

        static Row withExtra(ItemLike result, int resultCount, ItemLike mainCost, int price,
                             ItemCost extraCost, int maxUses) {
            return new Row(new ItemStack(result, resultCount), mainCost, price, price, extraCost, maxUses, false);
        }

        /**
         * Among the rows built here, only these have priceMin below priceMax; their cost is always
         * baked potatoes.
         */
        static Row ranged(ItemLike result, int priceMin, int priceMax, int maxUses) {
            return new Row(new ItemStack(result), Items.BAKED_POTATO, priceMin, priceMax, null, maxUses, false);
        }

        static Row trinket(int price, int maxUses) {
            // 产出由 curios:revelation 标签动态决定；成本为烤马铃薯 × price。
            return new Row(null, Items.BAKED_POTATO, price, price, null, maxUses, true);
        }
    }

    /**
     * 每次刷新时调用：从交易表均匀抽取 offerCount 条作为候选（不放回），
     * 再从 curios:revelation 标签中均匀抽出（候选里饰品行数的）饰品，按行顺序产出。
     */
    public static MerchantOffers rollOffers(RandomSource random) {
        List<Row> table = table();
        // The configured count is capped by the table size so the shuffle cannot run out of
        // indices; e.g. 30 requested from a 20-row table yields 20.
        int wanted = Math.min(PersonalityConfig.hoyiOfferCount(), table.size());

        List<Integer> indices = new ArrayList<>(table.size());
        for (int i = 0; i < table.size(); i++) {
            indices.add(i);
        }
        int[] chosen = new int[wanted];
        for (int i = 0; i < wanted; i++) {
            // Position i swaps with a random j in [i, size), so chosen indices are distinct and
            // each row is equally likely; chosen keeps draw order, which is also the order offers
            // are emitted.
            int j = i + random.nextInt(indices.size() - i);
            Collections.swap(indices, i, j);
            chosen[i] = indices.get(i);
        }

        // Trinket items are drawn in one batch so two trinket rows in the same refresh receive
        // different items.
        int trinketRows = 0;
        for (int idx : chosen) {
            if (table.get(idx).trinket()) {
                trinketRows++;
            }
        }
        List<ItemStack> trinkets = drawTrinkets(random, trinketRows);

        MerchantOffers offers = new MerchantOffers();
        int trinketCursor = 0;
        for (int idx : chosen) {
            Row row = table.get(idx);
            // Trinket rows consume drawn items in order; if the tag held fewer items than trinket
            // rows, later ones get null and createOffer drops them. Other rows pass null because
            // their result comes from the row.
            ItemStack trinketResult = row.trinket() && trinketCursor < trinkets.size()
                    ? trinkets.get(trinketCursor++) : null;
            MerchantOffer offer = createOffer(row, random, trinketResult);
            if (offer != null) {
                offers.add(offer);
            }
        }
        return offers;
    }

    @Nullable
    private static MerchantOffer createOffer(Row row, RandomSource random, @Nullable ItemStack trinketResult) {
        // Non-trinket results are copied so no offer holds the cached row's own stack.
        ItemStack result = row.trinket() ? trinketResult : row.result().copy();
        if (result == null || result.isEmpty()) {
            return null;
        }
        ItemCost first = new ItemCost(row.mainCost(), row.priceMin());
        // Offers start with 0 uses, 0 rewarded XP and a price multiplier of 0.0F; the main cost
        // count comes from priceMin, with extraCost as the optional second cost.
        MerchantOffer offer = new MerchantOffer(first, Optional.ofNullable(row.extraCost()),
                result, 0, row.maxUses(), 0, 0.0F);
        // Example: the golden apple row (1 to 2) draws nextInt(2), giving 0 or 1, so it costs 1 or
        // 2 baked potatoes; the enchanted apple row (5 to 10) draws a diff from 0 to 5.
        if (row.priceMax() > row.priceMin()) {
            // 随机一个 [0, priceMax - priceMin] 的特价差，与 priceMin 求和后即得本次生效的主要成本；
            // priceMin == priceMax 的行不设特价差，即固定数量（priceMin）。
            offer.setSpecialPriceDiff(random.nextInt(row.priceMax() - row.priceMin() + 1));
        }
        return offer;
    }

    private static List<ItemStack> drawTrinkets(RandomSource random, int count) {
        // No trinket rows were chosen, so the tag is not read at all.
        if (count <= 0) {
            return List.of();
        }
        List<Item> pool = new ArrayList<>();
        for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(PERSONALITY_TRINKETS)) {
            pool.add(holder.value());
        }
        if (pool.isEmpty()) {
            return List.of();
        }
        List<ItemStack> drawn = new ArrayList<>(count);
        // Each tag item is drawn at most once; with two trinket rows and a one-item tag, only one
        // stack comes back.
        int n = Math.min(count, pool.size());
        for (int i = 0; i < n; i++) {
            // Same partial shuffle as in rollOffers, on a local list, so the drawn items are
            // distinct.
            int j = i + random.nextInt(pool.size() - i);
            Collections.swap(pool, i, j);
            drawn.add(new ItemStack(pool.get(i)));
        }
        return drawn;
    }

    private static List<Row> table() {
        // Read into a local so the null check and the return see the same list.
        List<Row> t = cachedTable;
        if (t == null) {
            // List.copyOf gives an unmodifiable list, so later changes to the builder's list
            // cannot reach the cache.
            t = List.copyOf(buildTable());
            cachedTable = t;
        }
        return t;
    }

    private static List<Row> buildTable() {
        // Capacity hint only; the final size depends on which optional items resolve.
        List<Row> rows = new ArrayList<>(PersonalityConfig.MAX_HOYI_OFFER_COUNT);

        // 金苹果 x1，随机 1-2 个烤马铃薯，16 次。
        rows.add(Row.ranged(Items.GOLDEN_APPLE, 1, 2, 16));
        // 附魔金苹果 x1，随机 5-10 个烤马铃薯，1 次。
        rows.add(Row.ranged(Items.ENCHANTED_GOLDEN_APPLE, 5, 10, 1));

        // The item registry resolves unknown ids to air, which is what this check relies on to
        // skip the row.
        Item maidProtection = BuiltInRegistries.ITEM.get(MAID_PROTECTION);
        if (maidProtection != Items.AIR) {
            rows.add(Row.simple(maidProtection, Items.BAKED_POTATO, 1, 1));
        }

        // 马铃薯 x1，小麦种子 x16，无次数限制。
        rows.add(Row.simple(Items.POTATO, Items.WHEAT_SEEDS, 16, MAX_USES_UNLIMITED));
        // 虚无之物 x1，烤马铃薯 x48，3 次。
        rows.add(Row.simple(TouhouLittleMaidPersonality.NAMELESS_THING.get(), Items.BAKED_POTATO, 48, 3));
        // 钻石 x1，烤马铃薯 x6，无次数限制。
        rows.add(Row.simple(Items.DIAMOND, Items.BAKED_POTATO, 6, MAX_USES_UNLIMITED));
        // 怪物战斗装置 x1，烤马铃薯 x32，无次数限制。
        rows.add(Row.simple(TouhouLittleMaidPersonality.MONSTER_BATTLE_DEVICE.get(), Items.BAKED_POTATO, 32, MAX_USES_UNLIMITED));
        // 贝塔胶囊魔杖 x1，烤马铃薯 x5，无次数限制。
        rows.add(Row.simple(TouhouLittleMaidPersonality.BETA_CAPSULE_WAND.get(), Items.BAKED_POTATO, 5, MAX_USES_UNLIMITED));

        // 饰品 x1，烤马铃薯 x64，1 次 ×2 行（候选中若抽到两行同时成为饰品行，则各自抽取到不同的饰品）。
        rows.add(Row.trinket(64, 1));
        rows.add(Row.trinket(64, 1));

        // 金锭 x5，烤马铃薯 x1 + 粗金 x3，无次数限制。
        rows.add(Row.withExtra(Items.GOLD_INGOT, 5, Items.BAKED_POTATO, 1, new ItemCost(Items.RAW_GOLD, 3), MAX_USES_UNLIMITED));
        // 铁锭 x5，烤马铃薯 x1 + 粗铁 x3，无次数限制。
        rows.add(Row.withExtra(Items.IRON_INGOT, 5, Items.BAKED_POTATO, 1, new ItemCost(Items.RAW_IRON, 3), MAX_USES_UNLIMITED));
        // 下界合金锭 x1，烤马铃薯 x10 + 远古残骸 x2，无次数限制。
        rows.add(Row.withExtra(Items.NETHERITE_INGOT, 1, Items.BAKED_POTATO, 10, new ItemCost(Items.ANCIENT_DEBRIS, 2), MAX_USES_UNLIMITED));
        // 下界合金升级锻造模板 x1，烤马铃薯 x64，1 次。
        rows.add(Row.simple(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE, Items.BAKED_POTATO, 64, 1));

        // 礼物 x1，烤马铃薯 x10，5 次。
        rows.add(Row.simple(TouhouLittleMaidPersonality.GIFT.get(), Items.BAKED_POTATO, 10, 5));
        // 蛋糕 x1，烤马铃薯 x6，无次数限制。
        rows.add(Row.simple(Items.CAKE, Items.BAKED_POTATO, 6, MAX_USES_UNLIMITED));
        // 龙蛋 x1，烤马铃薯 x64 + 下界之星 x1，1 次。
        rows.add(Row.withExtra(Items.DRAGON_EGG, 1, Items.BAKED_POTATO, 64, new ItemCost(Items.NETHER_STAR, 1), 1));
        // 附魔之瓶 x1，烤马铃薯 x1，无次数限制。
        rows.add(Row.simple(Items.EXPERIENCE_BOTTLE, Items.BAKED_POTATO, 1, MAX_USES_UNLIMITED));

        // 速度 III 药水 x1，烤马铃薯 x10，3 次。
        rows.add(new Row(potion(POTION_SPEED_III), Items.BAKED_POTATO, 10, 10, null, 3, false));
        // 力量 III 药水 x1，烤马铃薯 x10，3 次。
        rows.add(new Row(potion(POTION_STRENGTH_III), Items.BAKED_POTATO, 10, 10, null, 3, false));
        // 抗性 III 药水 x1，烤马铃薯 x10，3 次。
        rows.add(new Row(potion(POTION_RESISTANCE_III), Items.BAKED_POTATO, 10, 10, null, 3, false));

        // 末影珍珠 x1，烤马铃薯 x5，8 次。
        rows.add(Row.simple(Items.ENDER_PEARL, Items.BAKED_POTATO, 5, 8));
        // 充气锤 x1，烤马铃薯 x2，1 次。
        rows.add(Row.simple(TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get(), Items.BAKED_POTATO, 2, 1));
        // 绿宝石 x1，烤马铃薯 x5，无次数限制。
        rows.add(Row.simple(Items.EMERALD, Items.BAKED_POTATO, 5, MAX_USES_UNLIMITED));
        // 神秘礼物 x1，烤马铃薯 x12，1 次。
        rows.add(Row.simple(TouhouLittleMaidPersonality.MYSTERY_GIFT.get(), Items.BAKED_POTATO, 12, 1));

        // 观星罗盘 x1，烤马铃薯 x64 + 星光花簇 x16，无次数限制。
        // touhou_little_maid_spell 是软依赖，运行时只要两个物品都存在才加入交易表；否则整行跳过。
        Item starwatchCompass = BuiltInRegistries.ITEM.get(STARWATCH_COMPASS);
        Item starGlowFlowerCluster = BuiltInRegistries.ITEM.get(STAR_GLOW_FLOWER_CLUSTER);
        if (starwatchCompass != Items.AIR && starGlowFlowerCluster != Items.AIR) {
            rows.add(Row.withExtra(starwatchCompass, 1, Items.BAKED_POTATO, 64,
                    new ItemCost(starGlowFlowerCluster, 16), MAX_USES_UNLIMITED));
        }

        // Row order only sets the indices that rollOffers shuffles.
        return rows;
    }

    /** 通过药水注册表 id 直接构造药水物品。 */
    private static ItemStack potion(ResourceLocation potionId) {
        // Throws if the id is not in the potion registry, which aborts the table build and leaves
        // the cache empty, so the next call tries again.
        Holder<Potion> holder = BuiltInRegistries.POTION.getHolderOrThrow(ResourceKey.create(Registries.POTION, potionId));
        return PotionContents.createItemStack(Items.POTION, holder);
    }
}
