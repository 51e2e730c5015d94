/*
 * Schedules periodic chat-bubble lines for each maid on the server tick, unless the auto-dialogue
 * config is OFF. The schedule lives in the maid's persistent NBT, which stores the game time of
 * her next allowed line and an id for the last line she said. On the first tick that lacks a
 * schedule, only a delay is seeded. Once that time passes, say draws from her first- or
 * second-roll personality's daily lines and avoids the exact last line. Then either a fresh random
 * gap or a 30-second retry is stored.
 */
package cn.ixvemex.touhou_little_maid_personality.dialogue;

import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.capability.IPersonalityData;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * 每个女仆独立的周期性碎碎念调度。
 *
 * <p>每次女仆 Tick 检查本女仆的下一次碎碎念时间：
 * <ol>
 *   <li>第一次见到该女仆：随机播种一个时间到 {@code dial_next}</li>
 *   <li>到时间：从她的 first / second roll 库里选一条与上一句不同的台词说出，更新下一个发言时间。</li>
 * </ol>
 *
 * <p>{@code AutoDialogue.OFF} 时直接 return。
 */
@EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class MaidDailyDialogueSensor {

    /** NBT key：本女仆下一次允许开口的 gameTime。 */
    private static final String KEY_NEXT = "dial_next";
    /** 上一句发言标识（fileKey|index），用于下次防重复。 */
    private static final String KEY_LAST = "dial_last";

    /** NORMAL 间隔：2-4 分钟随机。 */
    private static final int MIN_GAP = 20 * 60 * 2;
    /**
     * nextInt(2401) yields 0..2400, so the gap is 2400..4800 ticks inclusive, which is 2 to 4
     * minutes at 20 ticks per second.
     */
    private static final int GAP_RANGE = 20 * 60 * 2 + 1;
    /** FREQUENT 间隔：1-2 分钟随机。 */
    private static final int FREQUENT_MIN_GAP = 20 * 60;
    /**
     * Gives 1200 + 0..1200, so 1200..2400 ticks, or 1 to 2 minutes.
     */
    private static final int FREQUENT_GAP_RANGE = 20 * 60 + 1;
    /** 没拿到合适台词：再 30s 重试。 */
    private static final int SILENT_RETRY = 20 * 30;

    private MaidDailyDialogueSensor() {}

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        // Client-side copies and dead maids are skipped. The pattern binding also supplies the
        // ServerLevel used for time and randomness.
        if (maid == null || !(maid.level() instanceof ServerLevel level) || !maid.isAlive()) {
            return;
        }
        // The mode is read every tick, but a change only affects the next gap that gets drawn. An
        // already stored dial_next is not shortened.
        PersonalityConfig.AutoDialogue mode = PersonalityConfig.AUTO_DIALOGUE.get();
        if (mode == PersonalityConfig.AutoDialogue.OFF) {
            return;
        }
        long now = level.getGameTime();
        CompoundTag tag = maid.getPersistentData();

        // The first sighting only schedules, so a maid never speaks on the tick her schedule is
        // created.
        if (!TlmpTags.contains(tag, KEY_NEXT)) {
            TlmpTags.putLong(tag, KEY_NEXT, now + nextGap(level.getRandom(), mode));
            return;
        }
        if (now < TlmpTags.getLong(tag, KEY_NEXT)) {
            return;
        }

        // A failed attempt still moves dial_next forward. Without that, say would run again on
        // every following tick.
        boolean spoke = say(maid, level, tag);
        if (spoke) {
            TlmpTags.putLong(tag, KEY_NEXT, now + nextGap(level.getRandom(), mode));
        } else {
            // 没拿到合适台词（性能 / library 都空）：等等再试
            TlmpTags.putLong(tag, KEY_NEXT, now + SILENT_RETRY);
        }
    }

    private static int nextGap(RandomSource r, PersonalityConfig.AutoDialogue mode) {
        if (mode == PersonalityConfig.AutoDialogue.FREQUENT) {
            return FREQUENT_MIN_GAP + r.nextInt(FREQUENT_GAP_RANGE);
        }
        return MIN_GAP + r.nextInt(GAP_RANGE);
    }

    /**
     * 按 first/second 主导 70/30 抽一句，防重复。
     * @return 是否真的发出了一句
     */
    private static boolean say(EntityMaid maid, ServerLevel level, CompoundTag tag) {
        // With no personality data the caller falls back to the 600-tick retry.
        IPersonalityData data = PersonalityCapabilities.of(maid).orElse(null);
        if (data == null) return false;
        RandomSource r = level.getRandom();
        int first = data.getFirstRoll();
        int second = data.getSecondRoll();

        boolean hasFirst = !MaidDailyDialogueLibrary.linesFor(first).isEmpty();
        // A second roll equal to the first is ignored, so one library is not counted twice and the
        // first roll is used alone.
        boolean hasSecond = (second != first)
                && !MaidDailyDialogueLibrary.linesFor(second).isEmpty();

        int chosen;
        if (hasFirst && hasSecond) {
            // nextFloat is in [0, 1), so the first personality is chosen about 70% of the time.
            chosen = (r.nextFloat() < 0.7f) ? first : second;
        } else if (hasFirst) {
            chosen = first;
        } else if (hasSecond) {
            chosen = second;
        } else {
            return false;
        }

        // lines is non-empty here because of the checks above. fileKey is non-null because the
        // library only holds ids found in its key table.
        List<String> lines = MaidDailyDialogueLibrary.linesFor(chosen);
        String fileKey = MaidDailyDialogueLibrary.keyOf(chosen);
        String lastKey = TlmpTags.getString(tag, KEY_LAST);
        // fileKey|i 形式精确去重（同一 fileKey 的不同 index 不算重）
        List<Integer> candidates = new ArrayList<>(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            // For example, if the last line was "noble|2" and noble has 4 lines, the candidates
            // are 0, 1 and 3. A last line from another file excludes nothing.
            String k = fileKey + "|" + i;
            if (!k.equals(lastKey)) candidates.add(i);
        }
        // 只有一句且刚说过时，只能重复这一句
        if (candidates.isEmpty()) candidates.add(0);
        int idx = candidates.get(r.nextInt(candidates.size()));

        maid.getChatBubbleManager().addChatBubble(
                TextChatBubbleData.type2(Component.translatable(lines.get(idx))));
        // The spoken line is recorded so the next call can exclude it.
        TlmpTags.putString(tag, KEY_LAST, fileKey + "|" + idx);
        return true;
    }
}
