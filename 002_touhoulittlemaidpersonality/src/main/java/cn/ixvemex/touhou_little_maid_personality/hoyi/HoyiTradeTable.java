/*
 * Builds a fixed pool of trade rows once and, on each roll, turns a random subset of it into a
 * fresh MerchantOffers list. rollOffers picks up to OFFER_COUNT distinct row indices and counts
 * how many of them are trinket rows. It then draws that many distinct items from the curios
 * revelation tag. Each trinket row takes the next drawn item, and the other rows copy their own
 * result template. createOffer sets the cost stacks and adds a random premium when a row's price
 * range is wider than one value. Rows whose items or potions were unregistered at the first build
 * are left out, and the cached pool is never rebuilt.
 */
package cn.ixvemex.touhou_little_maid_personality.hoyi;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 怪老头交易池与刷新。
 *
 * <p>每次刷新从池中随机抽 {@link #OFFER_COUNT} 条（不重复），饰品条目的结果从 curios 标签中随机抽取，
 * 带价格区间的条目再随机加上整数溢价。</p>
 */
public final class HoyiTradeTable {
    /** 每次刷新随机摆出的商品数（一条可见货对应一条不重复的池条目）。 */
    public static final int OFFER_COUNT = 6;

    /** 实际不限的使用次数。 */
    private static final int MAX_USES_UNLIMITED = 1_000_000;

    /**
     * drawTrinkets samples the items in this tag. The tag is read again on every draw, so its
     * contents stay current, unlike the cached rows.
     */
    private static final TagKey<Item> PERSONALITY_TRINKETS = ItemTags.create(ResourceLocation.fromNamespaceAndPath("curios", "revelation"));

    /** 自定义增益药水 id：迅捷 III。 */
    public static final ResourceLocation POTION_SPEED_III =
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "hoyi_speed_iii");
    /** 自定义增益药水 id：力量 III。 */
    public static final ResourceLocation POTION_STRENGTH_III =
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "hoyi_strength_iii");
    /** 自定义增益药水 id：抗性提升 III。 */
    public static final ResourceLocation POTION_RESISTANCE_III =
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "hoyi_resistance_iii");

    /** 增益药水时长（3 分钟）。 */
    public static final int POTION_DURATION_TICKS = 20 * 60 * 3;

    /** III 阶增益的等级索引（0 起，即 {@link net.minecraft.world.effect.MobEffectInstance} 的 amplifier）。 */
    public static final int POTION_AMPLIFIER_III = 2;

    /** 本模组物品 id；注册表中不存在时对应条目跳过。 */
    private static final ResourceLocation MAID_PROTECTION =
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "maid_protection");
    // touhou_little_maid_spell 的物品：模组不在时解析为 null，对应条目自动从池中跳过。
    private static final ResourceLocation STARWATCH_COMPASS =
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_spell", "starwatch_compass");
    private static final ResourceLocation STAR_GLOW_FLOWER_CLUSTER =
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_spell", "star_glow_flower_cluster");

    /** 交易池缓存，首次使用时懒加载。 */
    @Nullable
    private static List<HoyiTradeTable.Row> cachedTable;

    /**
     * There are no instances; the static row cache is the only state.
     */
    private HoyiTradeTable() {
    }

    /** 重新抽取并生成一轮交易上架。 */
    public static MerchantOffers rollOffers(RandomSource random) {
        // The pool is built on the first call and reused afterwards, so row indices stay the same
        // from one roll to the next.
        List<Row> table = table();

        // Fisher-Yates 前 K 项：池不足 K 条时全部摆出。
        int count = Math.min(OFFER_COUNT, table.size());
        // With every optional row present there are 26 rows. Step 0 swaps slot 0 with a random
        // slot from 0 to 25, step 1 swaps slot 1 with one from 1 to 25, and so on for six steps.
        // The picked indices therefore never repeat.
        List<Integer> deck = new ArrayList<>(table.size());
        for (int i = 0; i < table.size(); i++) {
            deck.add(i);
        }
        int[] picked = new int[count];
        for (int i = 0; i < count; i++) {
            Collections.swap(deck, i, i + random.m_188503_(deck.size() - i));
            picked[i] = deck.get(i);
        }

        // 本轮摆出的饰品条目数，决定要抽几件饰品。
        int trinketCount = 0;
        for (int index : picked) {
            if (table.get(index).trinket()) {
                trinketCount++;
            }
        }
        // All trinkets are drawn in one call, so the two trinket rows cannot get the same item
        // within one roll.
        List<ItemStack> drawn = drawTrinkets(random, trinketCount);

        MerchantOffers offers = new MerchantOffers();
        int trinketCursor = 0;
        for (int index : picked) {
            Row row = table.get(index);
            // The cursor hands out drawn items in pick order. If the tag held fewer items than the
            // picked trinket rows, the later rows get null and createOffer drops them, so a roll
            // can end with fewer than OFFER_COUNT offers.
            ItemStack drop = row.trinket() && trinketCursor < drawn.size() ? drawn.get(trinketCursor++) : null;
            MerchantOffer offer = createOffer(row, random, drop);
            if (offer != null) {
                offers.add(offer);
            }
        }
        return offers;
    }

    /**
     * 实例化一条交易。饰品条目的结果为 {@code pooledDrop}，其余复制 {@link Row#result()}；
     * 结果为空时返回 null。带价格区间的条目随机加上溢价。
     */
    @Nullable
    private static MerchantOffer createOffer(Row row, RandomSource random, @Nullable ItemStack pooledDrop) {
        // 饰品条目：结果改用本轮抽到的饰品；没抽到则跳过该行。
        ItemStack result = row.trinket() ? pooledDrop : row.result().m_41777_();
        // Null only happens for a trinket row that got no drawn item. An empty stack is rejected
        // as well, so no offer yields nothing.
        if (result == null || result.m_41619_()) {
            return null;
        }
        // The main cost always starts at priceMin; any extra price is applied below as a premium
        // on the offer, not through this stack count.
        ItemStack main = new ItemStack(row.mainCost(), row.priceMin());
        // Rows without a second cost use the empty stack. The others get a copy, so the cached
        // template is never handed to an offer.
        ItemStack second = row.extraCost() == null ? ItemStack.f_41583_ : row.extraCost().m_41777_();
        MerchantOffer offer = new MerchantOffer(main, second, result, row.maxUses(), 0, 0.0F);
        // Example: ranged(item, 1, 2, 16) gives a bound of 2, so the premium is 0 or 1 and the
        // effective price is 1 or 2. Fixed-price rows skip this step.
        if (row.priceMax() > row.priceMin()) {
            // 在 [0, priceMax - priceMin] 内随机取溢价，加到特价差上。
            offer.m_45359_(random.m_188503_(row.priceMax() - row.priceMin() + 1));
        }
        return offer;
    }

    /**
     * 从饰品池随机抽 {@code count} 件（不重复；池不足 count 则抽走全部）。池 = curios 的 revelation 物品标签。
     */
    private static List<ItemStack> drawTrinkets(RandomSource random, int count) {
        // When no trinket row was picked, the tag is never queried.
        if (count <= 0) {
            return List.of();
        }
        List<Item> pool = new ArrayList<>();
        // The tag is copied into a mutable list because the partial shuffle below swaps entries in
        // place.
        ForgeRegistries.ITEMS.tags().getTag(PERSONALITY_TRINKETS).stream().forEach(pool::add);
        // An empty tag yields no items, and every picked trinket row then drops out in
        // createOffer.
        if (pool.isEmpty()) {
            return List.of();
        }
        List<ItemStack> out = new ArrayList<>(count);
        // This is the same partial shuffle as in rollOffers. take is capped at the pool size, so
        // each returned stack holds a different item with a count of one.
        int take = Math.min(count, pool.size());
        for (int i = 0; i < take; i++) {
            Collections.swap(pool, i, i + random.m_188503_(pool.size() - i));
            out.add(new ItemStack(pool.get(i)));
        }
        return out;
    }

    /** 交易池：首次调用时构建并缓存为不可变列表。 */
    private static List<Row> table() {
        // The field is read once into a local. A non-null value means the pool is already built
        // and is returned as it is.
        List<Row> table = cachedTable;
        if (table != null) {
            return table;
        }
        // The capacity matches the row count when every optional row is present.
        List<Row> rows = new ArrayList<>(26);
        rows.add(Row.ranged(Items.f_42436_, 1, 2, 16));
        rows.add(Row.ranged(Items.f_42437_, 5, 10, 1));

        // Optional rows depend on the registry contents at the first call. Anything missing then
        // stays out for as long as the cache lives.
        Item maidProtection = itemOrNull(MAID_PROTECTION);
        if (maidProtection != null) {
            rows.add(Row.simple(maidProtection, Items.f_42674_, 1, 1));
        }
        rows.add(Row.simple(Items.f_42620_, Items.f_42404_, 16, MAX_USES_UNLIMITED));
        rows.add(Row.simple(TouhouLittleMaidPersonality.NAMELESS_THING.get(), Items.f_42674_, 48, 3));
        rows.add(Row.simple(Items.f_42415_, Items.f_42674_, 6, MAX_USES_UNLIMITED));
        rows.add(Row.simple(TouhouLittleMaidPersonality.MONSTER_BATTLE_DEVICE.get(), Items.f_42674_, 32, MAX_USES_UNLIMITED));
        rows.add(Row.simple(TouhouLittleMaidPersonality.BETA_CAPSULE_WAND.get(), Items.f_42674_, 5, MAX_USES_UNLIMITED));
        // 两条饰品条目，结果在刷新时从饰品池抽取。
        rows.add(Row.trinket(64, 1));
        rows.add(Row.trinket(64, 1));

        rows.add(Row.withExtra(Items.f_42417_, 5, Items.f_42674_, 1, Items.f_151053_, 3, MAX_USES_UNLIMITED));
        rows.add(Row.withExtra(Items.f_42416_, 5, Items.f_42674_, 1, Items.f_151050_, 3, MAX_USES_UNLIMITED));
        rows.add(Row.withExtra(Items.f_42418_, 1, Items.f_42674_, 10, Items.f_42792_, 2, MAX_USES_UNLIMITED));
        rows.add(Row.simple(Items.f_265918_, Items.f_42674_, 64, 1));
        rows.add(Row.simple(TouhouLittleMaidPersonality.GIFT.get(), Items.f_42674_, 10, 5));
        rows.add(Row.simple(Items.f_42502_, Items.f_42674_, 6, MAX_USES_UNLIMITED));
        rows.add(Row.withExtra(Items.f_42104_, 1, Items.f_42674_, 64, Items.f_42686_, 1, 1));
        rows.add(Row.simple(Items.f_42612_, Items.f_42674_, 1, MAX_USES_UNLIMITED));

        // 三条增益药水；未注册的药水跳过。
        addPotionRow(rows, POTION_SPEED_III);
        addPotionRow(rows, POTION_STRENGTH_III);
        addPotionRow(rows, POTION_RESISTANCE_III);

        rows.add(Row.simple(Items.f_42584_, Items.f_42674_, 5, 8));
        rows.add(Row.simple(TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get(), Items.f_42674_, 2, 1));
        rows.add(Row.simple(Items.f_42616_, Items.f_42674_, 5, MAX_USES_UNLIMITED));
        rows.add(Row.simple(TouhouLittleMaidPersonality.MYSTERY_GIFT.get(), Items.f_42674_, 12, 1));

        // 需 touhou_little_maid_spell 的两件物品都存在才加入。
        Item starwatchCompass = itemOrNull(STARWATCH_COMPASS);
        Item starGlowFlowerCluster = itemOrNull(STAR_GLOW_FLOWER_CLUSTER);
        if (starwatchCompass != null && starGlowFlowerCluster != null) {
            rows.add(Row.withExtra(starwatchCompass, 1, Items.f_42674_, 64, starGlowFlowerCluster,
                    16, MAX_USES_UNLIMITED));
        }
        // List.copyOf makes the cached pool unmodifiable, so nothing can alter the rows between
        // rolls.
        cachedTable = List.copyOf(rows);
        return cachedTable;
    }

    /** 注册表中找到的真实物品；不存在或只是 AIR 占位时返回 null，交易池构建阶段自然跳过。 */
    @Nullable
    private static Item itemOrNull(ResourceLocation id) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // A null lookup and the placeholder item both count as absent, so callers only need to
        // check for null.
        return item == null || item == Items.f_41852_ ? null : item;
    }

    /** 药水存在时加入一条药水交易，否则跳过。 */
    private static void addPotionRow(List<Row> rows, ResourceLocation id) {
        ItemStack potion = potion(id);
        if (potion != null) {
            // Potion rows have a fixed price of 10, no second cost and three uses per offer.
            rows.add(new Row(potion, Items.f_42674_, 10, 10, null, 3, false));
        }
    }

    /** 按 id 取注册的药水并做成药水物品；找不到时返回 null。 */
    @Nullable
    private static ItemStack potion(ResourceLocation id) {
        Potion registered = ForgeRegistries.POTIONS.getValue(id);
        if (registered == null) {
            return null;
        }
        // Each call builds a new stack, so every potion row owns its own template.
        return PotionUtils.m_43549_(new ItemStack(Items.f_42589_), registered);
    }

    /**
     * 交易池中的一条：结果 + 主货币及价格区间 + 次货币 + 最大交易次数。
     *
     * @param result 结果物品模板; 饰品条目为 {@code null} (结果在刷新时抽取, 见 {@link #createOffer}).
     */
    private record Row(@Nullable ItemStack result, ItemLike mainCost, int priceMin, int priceMax,
            @Nullable ItemStack extraCost, int maxUses, boolean trinket) {
        /** 单个结果、固定价格、无次货币. */
        static Row simple(ItemLike result, ItemLike mainCost, int price, int maxUses) {
            // priceMin equals priceMax, so createOffer never adds a premium.
            return new Row(new ItemStack(result), mainCost, price, price, null, maxUses, false);
        }

        /** 带数量的结果与固定的次货币消耗. */
        static Row withExtra(ItemLike result, int resultCount, ItemLike mainCost, int price,
                ItemLike extraCost, int extraCount, int maxUses) {
            // The result count is set on the template and kept when createOffer copies it.
            return new Row(new ItemStack(result, resultCount), mainCost, price, price,
                    new ItemStack(extraCost, extraCount), maxUses, false);
        }

        /** 主货币价格区间版本; 刷新时随机取溢价. */
        static Row ranged(ItemLike result, int priceMin, int priceMax, int maxUses) {
            // The main cost is fixed to the same currency item that most other rows use; only the
            // price range varies.
            return new Row(new ItemStack(result), Items.f_42674_, priceMin, priceMax, null, maxUses, false);
        }

        /**
         * 饰品条目: 结果在 {@link HoyiTradeTable#drawTrinkets} 抽取, 价格固定.
         */
        static Row trinket(int price, int maxUses) {
            // createOffer reads pooledDrop for trinket rows and never reads this null result
            // field.
            return new Row(null, Items.f_42674_, price, price, null, maxUses, true);
        }
    }
}
