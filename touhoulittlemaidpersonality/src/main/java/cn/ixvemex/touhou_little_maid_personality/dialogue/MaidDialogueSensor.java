/*
 * Server-side maid chatter driven by each maid tick. onMaidTick keeps a next-speak tick in the
 * maid's persistent NBT and, once it is due, calls trySpeak. trySpeak gathers a topic set from the
 * surroundings via collectTopics, picks one of the maid's two personality rolls, and shows a
 * translated chat bubble. The bubble comes from a matching topic entry or, failing that, from the
 * family's daily pool via speakDaily. Three NBT keys are shared across these steps: the schedule
 * and two last-spoken markers that stop the same line from being chosen twice in a row. forceSpeak
 * runs the same path on demand without touching the schedule.
 */
package cn.ixvemex.touhou_little_maid_personality.dialogue;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;
import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.IPersonalityData;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 女仆闲聊感知：按 {@link PersonalityConfig#AUTO_DIALOGUE} 设定的节律，根据周围环境收集话题，
 * 让女仆用所属性格族的口吻冒出聊天气泡。
 *
 * <p>NORMAL 每 6000~12000 tick 一次；FREQUENT 每 3600~7200 tick 一次；OFF 全关。
 * 本拍没有可说的内容时，隔 {@link #SILENT_RETRY} tick 再试。
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class MaidDialogueSensor {

    /**
     * Absolute tick at which the maid may next speak; a maid without this key has not been
     * scheduled yet.
     */
    private static final String KEY_NEXT = "MaidDialogueNextTick";
    /**
     * The stored value is the full entry string, such as "vow|<family>|<topic>" or
     * "<family>|<topic>", so vow and normal lines on the same topic are tracked apart.
     */
    private static final String KEY_LAST = "MaidDialogueLastEntry";         // 专题条目去重（条目 key）
    /**
     * Kept separate from KEY_LAST, so topic lines and daily lines are each deduplicated on their
     * own.
     */
    private static final String KEY_DAILY_LAST = "MaidDailyLastEntry";      // 族日常去重（族|池下标）

    private static final int MIN_GAP = 6000;      // NORMAL：≈5 分钟
    /**
     * A bound one above the spread lets the random draw reach 6000, so the gap tops out at 12000
     * as stated above.
     */
    private static final int GAP_RANGE = 6001;    //         + 随机 0~5 分钟
    private static final int FREQUENT_MIN_GAP = 3600;   // FREQUENT：≈3 分钟
    private static final int FREQUENT_GAP_RANGE = 3601; //            + 随机 0~3 分钟
    /**
     * Used when nothing was said, so a maid with no eligible line tries again after 600 ticks
     * instead of waiting a full gap.
     */
    private static final int SILENT_RETRY = 600;  // 没说出话时的重试间隔
    /**
     * Distance in blocks by which the maid's bounding box is grown when scanning for nearby
     * creatures.
     */
    private static final int RADIUS = 10;

    private MaidDialogueSensor() {
    }

    /**
     * Runs for every maid tick, but only on a server level and only when auto dialogue is not OFF;
     * most remaining ticks end at the schedule comparison.
     */
    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid == null || !(maid.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        PersonalityConfig.AutoDialogue mode = PersonalityConfig.AUTO_DIALOGUE.get();
        if (mode == PersonalityConfig.AutoDialogue.OFF) {
            return;
        }
        long now = level.m_46467_();
        CompoundTag data = maid.getPersistentData();
        // A maid without the key only gets a schedule on this tick, so it never speaks on the tick
        // it is first seen.
        if (!data.m_128441_(KEY_NEXT)) {
            // 首次：只排期，不说话
            data.m_128356_(KEY_NEXT, now + nextGap(level.m_213780_(), mode));
            return;
        }
        if (now < data.m_128454_(KEY_NEXT)) {
            return; // 热路径只比较
        }
        // Success schedules a full gap from now, while failure only backs off by SILENT_RETRY; the
        // mode is read each tick, so a mode change only applies from the next reschedule.
        if (trySpeak(maid, level, data, false)) {
            data.m_128356_(KEY_NEXT, now + nextGap(level.m_213780_(), mode));
        } else {
            data.m_128356_(KEY_NEXT, now + SILENT_RETRY); // 本拍无候选，短歇重试
        }
    }

    // NORMAL 6000~12000 tick；FREQUENT 3600~7200 tick
    private static int nextGap(net.minecraft.util.RandomSource rng, PersonalityConfig.AutoDialogue mode) {
        // Example: FREQUENT with a draw of 1000 gives 4600 ticks, and NORMAL with a draw of 0
        // gives the minimum of 6000.
        return mode == PersonalityConfig.AutoDialogue.FREQUENT
                ? FREQUENT_MIN_GAP + rng.m_188503_(FREQUENT_GAP_RANGE)
                : MIN_GAP + rng.m_188503_(GAP_RANGE);
    }

    // —— 跳过计时直接尝试说话，且不做重复去重。不改动下次说话的排期。返回是否真冒了气泡。——
    public static boolean forceSpeak(EntityMaid maid) {
        // Passing forced=true allows the last-spoken entry again and skips the daily reroll, but a
        // successful line still overwrites KEY_LAST or KEY_DAILY_LAST and so shapes what the timed
        // path later avoids.
        if (maid == null || !(maid.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        return trySpeak(maid, level, maid.getPersistentData(), true);
    }

    // —— 核心：先找与当前话题匹配的专题条目，没有再走族日常，都不行才静默。——
    private static boolean trySpeak(EntityMaid maid, ServerLevel level, CompoundTag data, boolean forced) {
        net.minecraft.util.RandomSource rng = level.m_213780_();
        // Topics are gathered before the capability check; a maid without personality data returns
        // false, which the timed caller turns into a short retry.
        Set<String> topics = collectTopics(maid, level);
        IPersonalityData p = PersonalityCapabilities.of(maid).orElse(null);
        if (p == null) {
            return false;
        }
        // 族选择：只有一族有专题库就取那一族；两族都有或都没有时，七成取第一族
        int roll1 = p.getFirstRoll();
        int roll2 = p.getSecondRoll();
        boolean has1 = MaidDialogueLibrary.libraryFor(roll1) != null;
        // has2 is false when both rolls are equal, so a maid with two identical rolls is treated
        // as having one family.
        boolean has2 = roll2 != roll1 && MaidDialogueLibrary.libraryFor(roll2) != null;
        int roll;
        if (has1 && has2) {
            // When both libraries or neither are present, the split is 70/30 toward the first
            // roll; for example, a float of 0.65 picks roll1 and 0.8 picks roll2.
            roll = rng.m_188501_() < 0.7f ? roll1 : roll2;
        } else if (!has1 && !has2) {
            roll = rng.m_188501_() < 0.7f ? roll1 : roll2;
        } else {
            roll = has1 ? roll1 : roll2;
        }
        // A roll with no family key ends the attempt here, without trying the daily pool.
        String fam = MaidDialogueLibrary.keyOf(roll);
        if (fam == null) {
            return false;
        }
        // 婚约优先：绑定时先用婚约专题库，没有则退回普通专题库
        Map<String, MaidDialogueLibrary.Line> pool = EternalVow.isBound(maid) ? MaidDialogueLibrary.vowLibraryFor(roll) : null;
        String prefix = "";
        // When a vow library exists it replaces the normal library for this attempt; only a
        // missing vow library falls back.
        if (pool != null) {
            prefix = "vow|";
        } else {
            pool = MaidDialogueLibrary.libraryFor(roll);
        }

        if (pool != null) {
            String last = data.m_128461_(KEY_LAST);
            List<String> cands = new ArrayList<>();
            // Only library keys that also appear in the collected topic set qualify, so library
            // keys must match the topic strings built by collectTopics exactly.
            for (String pk : pool.keySet()) {
                if (!topics.contains(pk)) {
                    continue;
                }
                String entry = prefix + fam + "|" + pk;
                // Outside forced mode the entry spoken last is dropped; if it was the only match,
                // the list stays empty and control falls through to the daily pool.
                if (forced || !entry.equals(last)) {
                    cands.add(pk);
                }
            }
            if (!cands.isEmpty()) {
                String pick = cands.get(rng.m_188503_(cands.size()));
                MaidDialogueLibrary.Line line = pool.get(pick);
                // 心情低取坏心情句，高取好心情句，中间随机
                int m = MaidStatsStore.get(maid).mood;
                // Mood 30 or below always uses the bad line and 70 or above the good line, while
                // 31 to 69 flips a coin; for example, mood 50 may give either.
                boolean goodSide = m <= 30 ? false : (m >= 70 || rng.m_188499_());
                maid.getChatBubbleManager().addChatBubble(
                        TextChatBubbleData.type2(Component.m_237115_(goodSide ? line.good() : line.bad())));
                data.m_128359_(KEY_LAST, prefix + fam + "|" + pick);
                return true;
            }
        }
        // Reached when there is no topic library, or when no topic line is eligible.
        return speakDaily(maid, data, roll, rng, forced);
    }

    // 族日常分支：从日常池随机抽句，记「族|池下标」避免连续重复。
    private static boolean speakDaily(EntityMaid maid, CompoundTag data, int roll, net.minecraft.util.RandomSource rng, boolean forced) {
        List<String> pool = MaidDialogueLibrary.dailyFor(roll);
        if (pool == null || pool.isEmpty()) {
            return false;
        }
        String fam = MaidDialogueLibrary.keyOf(roll);
        if (fam == null) {
            return false;
        }
        int idx = rng.m_188503_(pool.size());
        // A one-line pool skips the reroll, because repeating is its only option.
        if (!forced && pool.size() > 1) {
            String last = data.m_128461_(KEY_DAILY_LAST);
            int guard = 0;
            // The guard allows at most eight rerolls; if they all land on the last index, the
            // repeat is spoken anyway, so the loop always ends.
            while ((fam + "|" + idx).equals(last) && guard++ < 8) {
                idx = rng.m_188503_(pool.size());
            }
        }
        maid.getChatBubbleManager().addChatBubble(TextChatBubbleData.type2(Component.m_237115_(pool.get(idx))));
        // Written in forced mode too, so a forced line becomes the one the next timed call avoids.
        data.m_128359_(KEY_DAILY_LAST, fam + "|" + idx);
        return true;
    }

    // —— 收集女仆当前所处环境对应的话题 ——
    private static Set<String> collectTopics(EntityMaid maid, ServerLevel level) {
        // Insertion-ordered set in which duplicate additions are ignored; callers only test
        // membership.
        Set<String> t = new LinkedHashSet<>();
        net.minecraft.util.RandomSource rng = level.m_213780_();
        BlockPos pos = maid.m_20183_();

        // 两个通用日常话题二选一
        t.add(rng.m_188499_() ? "日常1" : "日常2");

        // 时段、天气、亮度
        long dayTime = java.lang.Math.floorMod(level.m_46468_(), 24000L);
        // Ticks from 23000 through the wrap to 999 count as dawn. For example, dayTime 23500 and
        // dayTime 500 both take the first branch.
        boolean pastDawn = dayTime < 23000L && dayTime >= 1000L;
        if (!pastDawn) {
            t.add("清晨");
        } else if (dayTime < 11500L) {
            t.add("正午");
        } else if (dayTime < 13700L) {
            t.add("黄昏");
        } else {
            t.add("夜晚");
        }
        // Thunder is checked only while raining; otherwise the biome's precipitation at the maid's
        // position chooses between snow and rain.
        if (level.m_46471_()) {
            if (level.m_46470_()) {
                t.add("雷暴");
            } else {
                t.add(level.m_204166_(pos).m_203334_().m_264600_(pos) == net.minecraft.world.level.biome.Biome.Precipitation.SNOW ? "雪天" : "雨天");
            }
        } else {
            t.add("晴天");
        }
        // A light level of 8 or more counts as bright.
        t.add(level.m_46803_(pos) >= 8 ? "明亮" : "黑暗");
        String dim = level.m_46472_().m_135782_().m_135815_();
        // The biome path is empty when the holder has no key, and classifyBiome then returns the
        // catch-all.
        String biome = level.m_204166_(pos).m_203543_().map(k -> k.m_135782_().m_135815_()).orElse("");
        // 下界/末地按维度取词；主世界按生物群系归类；其他维度归「其他」
        if ("the_nether".equals(dim)) {
            t.add("下界");
        } else if ("the_end".equals(dim)) {
            t.add("末地");
        } else if ("overworld".equals(dim)) {
            t.add(classifyBiome(biome));
        } else {
            t.add("其他");
        }

        // 主人血量与装备耐久
        Player owner = maid.m_269323_() instanceof Player pl ? pl : null;
        if (owner != null && !owner.m_213877_() && owner.m_9236_() == level) {
            // Health under 10.0 counts as hurt.
            t.add(owner.m_21223_() < 10.0f ? "主人受伤" : "主人康健");
            for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                ItemStack stack = owner.m_6844_(slot);
                // Only damageable items with a positive maximum count; a piece is flagged once the
                // damage doubled exceeds the maximum, for example 51 of 100, and one such piece is
                // enough.
                if (!stack.m_41619_() && stack.m_41763_() && stack.m_41776_() > 0
                        && stack.m_41773_() * 2 > stack.m_41776_()) {
                    t.add("装备破损");
                    break;
                }
            }
        }

        // 周围生物：原版动物 / 原版敌对 / 村民 / 模组生物（半径 RADIUS，不含玩家）
        boolean animal = false, hostile = false, villager = false, modded = false;
        // Each creature only sets a flag, so many creatures of one kind still add a single topic.
        for (LivingEntity le : level.m_6443_(LivingEntity.class,
                maid.m_20191_().m_82400_(RADIUS),
                e -> e != maid && e.m_6084_() && !(e instanceof Player))) {
            net.minecraft.resources.ResourceLocation id =
                    EntityType.m_20613_(le.m_6095_());
            if (id == null) {
                continue;
            }
            // Only the minecraft namespace is split three ways; the villager check comes before
            // the MONSTER category check, so it wins if both would apply.
            if ("minecraft".equals(id.m_135827_())) {
                if (le instanceof AbstractVillager) {
                    villager = true;
                } else if (le.m_6095_().m_20674_() == net.minecraft.world.entity.MobCategory.MONSTER) {
                    hostile = true;
                } else {
                    animal = true;
                }
            } else if (!TouhouLittleMaidPersonality.isMaid(le)) {
                // 别的女仆不算模组生物
                modded = true;
            }
        }
        if (animal) {
            t.add("原版动物");
        }
        if (hostile) {
            t.add("原版敌对生物");
        }
        if (villager) {
            t.add("村民");
        }
        if (modded) {
            t.add("模组生物");
        }

        // 结构：只查周围 3×3 内已加载的区块，记满 3 处后不再查新区块
        ChunkPos origin = new ChunkPos(pos);
        int seen = 0;
        for (int dx = -1; dx <= 1 && seen < 3; dx++) {
            for (int dz = -1; dz <= 1 && seen < 3; dz++) {
                // Chunks that fail this check are skipped before they are fetched.
                if (!level.m_7232_(origin.f_45578_ + dx, origin.f_45579_ + dz)) {
                    continue;
                }
                ChunkAccess chunk =
                        level.m_6325_(origin.f_45578_ + dx, origin.f_45579_ + dz);
                for (Map.Entry<net.minecraft.world.level.levelgen.structure.Structure,
                        net.minecraft.world.level.levelgen.structure.StructureStart> entry
                        : chunk.m_6633_().entrySet()) {
                    var start = entry.getValue();
                    // Null starts, and starts that fail either check against the maid's position,
                    // are skipped.
                    if (start == null || !start.m_73603_()
                            || !start.m_73601_().m_71051_(pos)) {
                        continue;
                    }
                    // 原版结构区分村庄与其他，模组结构统一一类
                    var sid = level.m_9598_()
                            .m_175515_(net.minecraft.core.registries.Registries.f_256944_)
                            .m_7981_(entry.getKey());
                    if (sid == null) {
                        continue;
                    }
                    if ("minecraft".equals(sid.m_135827_())) {
                        t.add("village".equals(sid.m_135815_()) ? "结构-村落" : "结构-原版");
                    } else {
                        t.add("结构-模组");
                    }
                    // seen rises with each matching structure but is only tested between chunks,
                    // so a single chunk can push it past 3.
                    seen++;
                }
            }
        }

        // 女仆自身受伤
        if (maid.m_21223_() < maid.m_21233_()) {
            t.add("女仆受伤");
        }
        return t;
    }

    // 按生物群系路径名中的关键词归为原版主要地形，不命中落「其他」。
    private static String classifyBiome(String biome) {
        // Checks run in order and the first matching keyword wins; for example, "snowy_plains"
        // hits plains before snowy, and "deep_ocean" gives ocean.
        if (biome.contains("plains")) {
            return "平原";
        }
        if (biome.contains("forest")) {
            return "森林";
        }
        if (biome.contains("desert")) {
            return "沙漠";
        }
        if (biome.contains("snowy") || biome.contains("ice")) {
            return "雪地";
        }
        if (biome.contains("swamp")) {
            return "沼泽";
        }
        if (biome.contains("ocean") || biome.contains("deep")) {
            return "海洋";
        }
        if (biome.contains("jungle")) {
            return "丛林";
        }
        return "其他";
    }
}
