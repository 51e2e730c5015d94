/*
 * Adds a rare extra pool holding one nameless thing to a fixed set of vanilla loot tables as they
 * load. onLoad skips any table outside the minecraft namespace, and any whose path is not a key of
 * NAMELESS_CHANCE. Otherwise it builds a one-roll pool gated by that table's chance and appends it
 * to the table carried by the event, leaving the existing pools as they are.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * ✿ TRINKET LOOT INJECTION ✿ — 把无名之物以<b>很低概率</b>塞进原版 (minecraft:) 战利品表。
 *
 * <p>只注入这 9 张表：简易地牢、废弃矿井、埋藏的宝藏、沙漠神殿、丛林神殿、堡垒遗迹宝藏、
 * 末地城宝藏、远古城市、钓鱼 gameplay；其它表一律不碰。
 *
 * <p>不替换原表：给每个目标表追加一个<b>独立 pool</b>。addPool 抛出运行时异常时吞掉。
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TrinketLootInjection {

    /** 目标表 -> 注入概率。名单外的原版表一律不注入。 */
    private static final java.util.Map<String, Float> NAMELESS_CHANCE = java.util.Map.ofEntries(
        java.util.Map.entry("chests/simple_dungeon", 0.03f),
        java.util.Map.entry("chests/abandoned_mineshaft", 0.10f),
        java.util.Map.entry("chests/buried_treasure", 0.30f),
        java.util.Map.entry("chests/desert_pyramid", 0.08f),
        java.util.Map.entry("chests/jungle_temple", 0.10f),
        java.util.Map.entry("chests/bastion_treasure", 0.10f),
        java.util.Map.entry("chests/end_city_treasure", 0.10f),
        java.util.Map.entry("chests/ancient_city", 0.15f),
        java.util.Map.entry("gameplay/fishing", 0.008f));

    private TrinketLootInjection() {}

    @SubscribeEvent
    public static void onLoad(LootTableLoadEvent event) {
        ResourceLocation name = event.getName();
        // Checking the namespace first keeps out other mods' tables that share a path, such as one
        // named chests/simple_dungeon.
        if (!name.m_135827_().equals("minecraft")) return;
        // Example: chests/buried_treasure gives 0.30, so each roll of that loot adds one item with
        // 30% chance, independent of the table's own pools. gameplay/fishing gives 0.008, which is
        // 0.8% per roll.
        Float chance = NAMELESS_CHANCE.get(name.m_135815_());
        if (chance == null) return;
        // The item is looked up when each matching table loads, not when the class initializes.
        net.minecraft.world.item.Item nameless = TouhouLittleMaidPersonality.NAMELESS_THING.get();

        // 构建一个极小概率的单物品 pool，追加到目标表
        LootPool.Builder pool = LootPool.m_79043_()
            .name("tlmp_nameless_thing")
            .m_165133_(ConstantValue.m_165692_(1.0f))
            .m_79080_(LootItemRandomChanceCondition.m_81927_(chance))
            .m_79076_(LootItem.m_79579_(nameless)
                .m_79078_(SetItemCountFunction.m_165412_(ConstantValue.m_165692_(1.0f))));

        // addPool 抛错时吞掉异常，不让它冒泡。
        try { event.getTable().addPool(pool.m_79082_()); }
        catch (RuntimeException ignored) { /* 宁可不注入 */ }
    }
}
