package cn.ixvemex.touhou_little_maid_personality.ai;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;
import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidCompat;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps an auto-composed personality block in each maid's AI chat prompt.
 * The block describes her rolled personalities, her current inner state
 * (closeness / mood / resentment / loyalty / obsession bands) and her vow
 * relationship, and is placed in front of the existing prompt text.
 *
 * <p>The chat manager is reached by reflection: {@code getAiChatManager()} on
 * the maid and the public {@code customSetting} String field on the manager.
 * If any lookup fails, reflection is marked broken and nothing further is
 * done. The block is bracketed by {@link #BEGIN}/{@link #END} markers so it
 * can be stripped and rewritten without touching the rest of the prompt.</p>
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class AIChatPromptManager {

    /** Structural markers that bracket the composed block in AiChatManager. */
    public static final String BEGIN = "[[TPLP_AUTO_BEGIN]]";
    public static final String END = "[[TPLP_AUTO_END]]";
    /** Length budget for the block body. */
    static final int BUDGET = 260;

    /**
     * NBT key in the maid's persistent data holding the last written signature.
     */
    private static final String KEY_SIG = "TplpPromptSig";
    /** Re-sync cadence in level ticks; actual writes are further gated by
     *  the signature diff. */
    private static final int SCAN_INTERVAL = 40;
    /** Safety cap on nested-marker stripping. */
    private static final int MAX_STRIP_DEPTH = 32;

    private static Method managerGetter; // LivingEntity.getAiChatManager()
    private static Field customSettingField; // AiChatManager.customSetting
    private static boolean reflectionBroken;

    private AIChatPromptManager() {}

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs only on the server side, once per tick, at the end phase.
        if (event.phase != TickEvent.Phase.END || event.level.f_46443_) {
            return;
        }
        if (!(event.level instanceof ServerLevel level)) {
            return;
        }
        // Scans only when the game time is a multiple of SCAN_INTERVAL, so once every 40 ticks.
        if (level.m_46467_() % SCAN_INTERVAL != 0) {
            return;
        }
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof LivingEntity living && MaidCompat.isMaid(living)) {
                syncMaid(living);
            }
        }
    }

    /** Recompose this maid's prompt block and write it into the addon's
     *  prompt field if the signature moved. */
    public static void syncMaid(LivingEntity maid) {
        if (reflectionBroken) {
            return;
        }
        Object manager = chatManager(maid);
        if (manager == null) {
            return;
        }
        String current = readCustomSetting(manager);
        if (current == null) {
            return; // no prompt field available
        }
        // Injection disabled: strip any previous block and clear the signature.
        boolean inject = PersonalityConfig.AI_PROMPT_INJECT.get();
        CompoundTag nbt = maid.getPersistentData();
        if (!inject) {
            String stripped = stripAuto(current);
            if (!stripped.equals(current)) {
                writeCustomSetting(manager, stripped);
            }
            // The signature is cleared so that re-enabling injection always fails the signature
            // check and rebuilds the block.
            nbt.m_128359_(KEY_SIG, "");
            return;
        }
        int first = roll(maid, true);
        int second = roll(maid, false);
        // A blank prompt becomes "." when a linked hidden personality was rolled.
        String pre = fillDotForLinkedPersonality(maid, manager, current, first, second);
        MaidStats s = MaidStatsStore.get(maid);
        // Any older block is removed before hashing and prepending, so the block never stacks and
        // the signature reflects only the authored text.
        String preClean = stripAuto(pre);
        // The vow state is part of the signature, so a change redraws the block.
        int vow = vowStateOf(maid);
        // Vow tone only once closeness and loyalty are both above 90.
        if (s.closeness <= 90 || s.loyalty <= 90) {
            vow = 0;
        }
        String sig = signature(first, second, s, preClean, vow);
        // The signature alone is not enough. If the player edited the markers out of the prompt,
        // the block is written again even though the state did not move.
        if (sig.equals(nbt.m_128461_(KEY_SIG))
                && pre.contains(BEGIN) && pre.contains(END)) {
            return; // state unchanged, block present and intact
        }
        String block = compose(first, second, s, vow);
        // The composed block is placed before the remaining prompt text.
        String updated = preClean.isEmpty() ? block : block + "\n" + preClean;
        // Nothing is written when the result equals the current text, for example when only the
        // stored signature was missing.
        if (!pre.equals(updated)) {
            writeCustomSetting(manager, updated);
        }
        nbt.m_128359_(KEY_SIG, sig);
    }

    /**
     * When the prompt is blank and at least one roll is a linked hidden
     * personality ({@link EternalVow#isLinkedHiddenPersonality}), writes a
     * lone "." into the prompt field and returns it; otherwise returns the
     * current text unchanged.
     */
    private static String fillDotForLinkedPersonality(LivingEntity maid, Object manager,
                                                      String current, int first, int second) {
        if (current != null && !current.isBlank()) {
            return current; // an authored prompt stays untouched
        }
        if (!EternalVow.isLinkedHiddenPersonality(first) && !EternalVow.isLinkedHiddenPersonality(second)) {
            return current;
        }
        writeCustomSetting(manager, ".");
        return ".";
    }

    /**
     * The relationship state the block is written for: 1 if the maid herself
     * is bound by the vow, 2 if her online owner holds a vow, otherwise 0.
     */
    static int vowStateOf(LivingEntity maid) {
        if (EternalVow.isBound(maid)) {
            return 1;
        }
        UUID owner = PersonalityLogic.ownerUuid(maid);
        if (owner != null && maid.m_9236_() instanceof ServerLevel sl) {
            // Only an owner who is currently online is looked up. An offline owner yields 0.
            ServerPlayer op = sl.m_7654_().m_6846_().m_11259_(owner);
            if (op != null && EternalVow.hasVow(op)) {
                return 2;
            }
        }
        return 0;
    }

    /** Compact change key: both rolls + rounded bands + a fingerprint of the
     *  sanitized pre-prompt + the current vow-state tier. */
    private static String signature(int first, int second, MaidStats s, String pre, int vowState) {
        // Bands are used rather than raw values, so a change from 41 to 59 does not count as a
        // change, but 59 to 60 does. Mixing in the hex hash of the pre-prompt text makes an edit
        // to the authored prompt count as a change too.
        return first + "/" + second
                + "/" + band(s.closeness) + band(s.mood) + band(s.resentment) + band(s.loyalty) + band(s.obsession)
                + "/" + Integer.toHexString(pre.hashCode())
                + "/v" + vowState;
    }

    /** The first or second personality roll; -1 when the capability is absent. */
    private static int roll(LivingEntity maid, boolean first) {
        // Single-element array so the lambda can assign the result. It stays -1 when the
        // capability is absent.
        int[] v = {-1};
        // Reads the first or second roll only when the personality capability is present.
        PersonalityCapabilities.of(maid).ifPresent(d -> {
            v[0] = first ? d.getFirstRoll() : d.getSecondRoll();
        });
        return v[0];
    }

    static int band(int v) {
        // Splits 0–100 into five bands of 20. For example 59 / 20 = 2 and 100 / 20 = 5, which is
        // clamped to 4. Negative values clamp to 0.
        return Math.max(0, Math.min(4, v / 20));
    }

    /**
     * Compose the auto block. For non-collab personalities the body is kept
     * within {@link #BUDGET} by rendering with short stage texts, then a short
     * colour note, then a short closing line, and finally a hard clamp.
     * {@code vowState} drives the relationship line (0 none / 1 maid bound /
     * 2 owner holds a vow).
     */
    public static String compose(int first, int second, MaidStats s, int vowState) {
        // The roll is taken as present only when it is above 0. A value of -1 or 0 counts as no
        // personality. If only the second roll exists, it becomes the primary.
        int primary = first > 0 ? first : second > 0 ? second : 0;
        // A second roll equal to the first is ignored, so the same personality is never described
        // twice.
        int secondary = (first > 0 && second > 0 && second != first) ? second : 0;
        // Collab texts are not compressed, so no budget is applied to them.
        boolean collab = MaidPromptTexts.isCollab(primary) || MaidPromptTexts.isCollab(secondary);
        // The first render already uses the short stage texts when there is a second personality,
        // since that body is longer.
        String body = render(primary, secondary, s, secondary > 0, false, false, vowState);
        if (!collab) {
            if (body.length() > BUDGET) {
                body = render(primary, secondary, s, true, false, false, vowState);
            }
            if (body.length() > BUDGET) {
                body = render(primary, secondary, s, true, true, false, vowState);
            }
            if (body.length() > BUDGET) {
                body = render(primary, secondary, s, true, true, true, vowState);
            }
            if (body.length() > BUDGET) {
                // The last resort cuts to BUDGET - 1 characters and adds a one-character ellipsis,
                // so the length is exactly BUDGET.
                body = body.substring(0, BUDGET - 1) + "…";
            }
        }
        return BEGIN + "\n" + body + "\n" + END;
    }

    /** Build the block body at one compression level: {@code shortStages} uses the
     *  short stage texts, {@code shortSecondNote} the short colour note for the second
     *  personality, {@code omitCaution} drops the "don't repeat" caution. */
    private static String render(int first, int second, MaidStats s, boolean shortStages,
                                 boolean shortSecondNote, boolean omitCaution, int vowState) {
        StringBuilder b = new StringBuilder();
        if (first == 0) {
            // No roll: the default voice, and only the vow line can vary.
            b.append("你是Minecraft里侍奉主人的女仆，温柔本分、礼貌得体，自称\"我\"，称\"主人\"。\n");
            appendVow(b, vowState);
        } else if (MaidPromptTexts.isCollab(first)) {
            b.append("你是Minecraft里侍奉主人的女仆。\n");
            b.append(MaidPromptTexts.collabFull(first, vowState));
            if (second > 0 && !MaidPromptTexts.isCollab(second)) {
                b.append("性格2：").append(MaidPromptTexts.name(second)).append("——")
                        .append(clause(MaidPromptTexts.desc(second)));
                b.append("（次要色彩）；语言风格2：").append(clause(MaidPromptTexts.style(second))).append("\n");
            } else if (second > 0 && MaidPromptTexts.isCollab(second) && second != first) {
                b.append(MaidPromptTexts.collabFull(second, vowState));
            }
        } else {
            b.append("你是Minecraft里侍奉主人的女仆。");
            b.append("性格：").append(MaidPromptTexts.name(first)).append("——")
                    .append(MaidPromptTexts.desc(first)).append("\n");
            b.append("语言风格：").append(MaidPromptTexts.style(first)).append("\n");
            if (second > 0 && MaidPromptTexts.isCollab(second)) {
                b.append(MaidPromptTexts.collabFull(second, vowState));
            } else if (second > 0) {
                b.append("性格2：").append(MaidPromptTexts.name(second)).append("——")
                        .append(clause(MaidPromptTexts.desc(second)));
                b.append(shortSecondNote ? "（次要色彩）" : "（与性格一冲突处以一为主、二为色彩）");
                b.append("；语言风格2：")
                        .append(clause(MaidPromptTexts.style(second)))
                        .append("\n");
            }
            appendVow(b, vowState);
        }
        b.append("此刻内心：");
        int[] values = {s.closeness, s.mood, s.resentment, s.loyalty, s.obsession};
        for (int dim = 0; dim < values.length; dim++) {
            int b5 = band(values[dim]);
            if (shortStages) {
                // Short form: the name, the raw value, then the short stage text, separated by
                // "；".
                b.append(MaidPromptTexts.DIMENSION_NAMES[dim]).append(values[dim])
                        .append(MaidPromptTexts.stageShort(dim, b5)).append("；");
            } else {
                b.append(MaidPromptTexts.DIMENSION_NAMES[dim]).append("（").append(values[dim])
                        .append("）").append(MaidPromptTexts.stage(dim, b5));
            }
        }
        b.append("\n");
        b.append(omitCaution ? "说话须符合上述人设与心境。"
                : "说话须符合上述人设与心境，但不要直接复述这些句子。");
        return b.toString();
    }

    /** The relationship stance line for tiers 1/2; nothing for the neutral 0. */
    private static void appendVow(StringBuilder b, int vowState) {
        if (vowState == 1) {
            b.append("她心里把你当做生生世世永不分离的人：她正是你的誓约女仆，语气里带着独占与安心。\n");
        } else if (vowState == 2) {
            // The owner's vow is with another maid.
            b.append("她清楚你已经与另一位女仆立下永恒誓约：她心里有波澜（失落、赌气或克制的祝福），但不越本分。\n");
        }
    }

    /** First clause of a description (up to the first ； or 。), whole when
     *  it has neither. */
    private static String clause(String desc) {
        int i = desc.indexOf('；');
        int p = desc.indexOf('。');
        // Takes whichever delimiter comes first. If only one occurs, that one is used. If neither
        // occurs, cut stays -1.
        int cut = i < 0 ? p : (p < 0 ? i : Math.min(i, p));
        // A cut at index 0, a description that starts with a delimiter, also returns the whole
        // text rather than an empty string.
        return cut > 0 ? desc.substring(0, cut) : desc;
    }

    /** Remove every marked auto block, joining the surrounding text with a
     *  single newline. Nesting is bounded by {@link #MAX_STRIP_DEPTH}. */
    public static String stripAuto(String s) {
        return stripAuto(s, 0);
    }

    /** Strips leading and trailing CR/LF characters. */
    private static String trimNewlines(String s) {
        return trimTrailingNewlines(trimLeadingNewlines(s));
    }

    private static String trimLeadingNewlines(String s) {
        int i = 0;
        while (i < s.length() && (s.charAt(i) == '\n' || s.charAt(i) == '\r')) {
            i++;
        }
        return s.substring(i);
    }

    private static String trimTrailingNewlines(String s) {
        int i = s.length();
        while (i > 0 && (s.charAt(i - 1) == '\n' || s.charAt(i - 1) == '\r')) {
            i--;
        }
        return s.substring(0, i);
    }

    private static String stripAuto(String s, int depth) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        int b = s.indexOf(BEGIN);
        // END is searched only after BEGIN, so a stray END ahead of the block does not count. A
        // BEGIN with no END after it leaves the whole string unchanged.
        int e = b < 0 ? -1 : s.indexOf(END, b);
        if (b < 0 || e < 0) {
            return s;
        }
        String head = s.substring(0, b);
        String tail = s.substring(e + END.length());
        // Past the depth cap the tail is kept as is, so any further marked blocks in it survive
        // this pass.
        String rest = depth >= MAX_STRIP_DEPTH ? tail : stripAuto(tail, depth + 1);
        // A block that opens the prompt, or follows only newlines, leaves no leading newline
        // behind, so the text left after stripping starts with the authored prompt.
        if (head.isEmpty() || trimTrailingNewlines(head).isEmpty()) {
            return trimNewlines(rest);
        }
        return trimTrailingNewlines(head) + "\n" + trimNewlines(rest);
    }

    // ---- reflection into the AI chat manager ----

    private static Object chatManager(LivingEntity maid) {
        if (reflectionBroken) {
            return null;
        }
        try {
            if (managerGetter == null) {
                // The method is looked up once, on the first maid's runtime class, and is then
                // reused for every maid.
                managerGetter = maid.getClass().getMethod("getAiChatManager");
            }
            return managerGetter.invoke(maid);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failure here disables every later sync until restart; nothing resets this flag.
            reflectionBroken = true;
            return null;
        }
    }

    private static String readCustomSetting(Object manager) {
        try {
            Field f = customSettingField(manager);
            // A null return here tells syncMaid to skip this maid.
            return f == null ? null : (String) f.get(manager);
        } catch (ReflectiveOperationException | RuntimeException e) {
            reflectionBroken = true;
            return null;
        }
    }

    private static void writeCustomSetting(Object manager, String value) {
        try {
            Field f = customSettingField(manager);
            if (f != null) {
                f.set(manager, value);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            reflectionBroken = true;
        }
    }

    private static Field customSettingField(Object manager) throws NoSuchFieldException {
        if (customSettingField == null) {
            // The field is cached from the first manager's class and reused for all later
            // managers.
            customSettingField = manager.getClass().getField("customSetting");
        }
        return customSettingField;
    }
}
