/*
 * Builds one ForgeConfigSpec in the static initializer and exposes a handle for each setting,
 * which the rest of the mod reads at runtime. The settings fall into the sections personality
 * (with a nested weights section), ai, maid, vow, emotion and dialogue. There is one weight entry
 * per id in PersonalityLogic.PERSONALITY_POOL, named by PersonalityLogic.configName, so those must
 * be ready before this class loads. SPEC is only built here; other code has to register it with
 * Forge.
 */
package cn.ixvemex.touhou_little_maid_personality;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 本 Mod 自己的 Forge 配置（与女仆模组配置独立）：病娇开关 + 性格权重等。
 *
 * <p>权重每个性格一项，范围 0~20，默认 1；<b>0 即「不生成」</b>。
 */
public final class PersonalityConfig {

    /**
     * Upper bound of every personality weight range; the lower bound is 0.
     */
    public static final int MAX_WEIGHT = 20;

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue NATURAL_YANDERE;

    /** 开局魂符女仆固定无性格：关闭后本条件不成立，走正常流程。 */
    public static final ForgeConfigSpec.BooleanValue START_SOUL_MAID_NO_PERSONALITY;

    /** 是否把性格/情绪 AI 前置词自动写入女仆聊天设置的隐藏段。 */
    public static final ForgeConfigSpec.BooleanValue AI_PROMPT_INJECT;

    /**
     * 女仆「跟随/回家」判定距离（格）：在非家（跟随）模式下，女仆与主人距离超过该值才判定
     * 为「需要回到玩家身边」。女仆本体默认约 7 格，此处默认 14 格。
     */
    public static final ForgeConfigSpec.IntValue MAID_RETURN_DISTANCE;

    /**
     * 「缔结永恒誓约」后的阻挡闸：开启时，已拥有誓约女仆的主人右键无主女仆将被拦截。
     * 关闭后不再拦截，仍可正常驯服新女仆。默认开启（原机制）。
     */
    public static final ForgeConfigSpec.BooleanValue VOW_BLOCK_NEW_MAID_TAME;

    /**
     * 「誓约锁定 UUID」总开关：开启时，誓约女仆的实体在重建（跨维度传送 / 魂符收放 / 复活）
     * 时会被回填为档案登记表记录的 UUID，使其实体 UUID 终身不变；
     * 关闭（默认）则保持原版随机行为——零行为变化，誓约档案 ID 照常创建与登记。
     */
    public static final ForgeConfigSpec.BooleanValue VOW_LOCK_UUID;

    /** 监禁和平：监禁事件触发时临时切和平，结束自动还原；关闭后不改全局难度。 */
    public static final ForgeConfigSpec.BooleanValue IMPRISON_PEACE;

    /** 自动台词调节：女仆每隔一段时间自动说一句环境台词；OFF 完全不自动说。 */
    public enum AutoDialogue { OFF, NORMAL, FREQUENT }

    public static final ForgeConfigSpec.EnumValue<AutoDialogue> AUTO_DIALOGUE;

    /**
     * A LinkedHashMap, so iteration follows PERSONALITY_POOL order; it is filled only in the
     * static block below.
     */
    public static final Map<Integer, ForgeConfigSpec.IntValue> WEIGHTS = new LinkedHashMap<>();

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Every push must be matched by a pop, or the sections after it end up nested under the
        // wrong parent; weights ends up as personality.weights.
        b.push("personality");
        NATURAL_YANDERE = b.comment("是否允许自然生成病娇女仆")
                .define("naturalYandere", false);
        START_SOUL_MAID_NO_PERSONALITY = b.comment("开局魂符女仆固定无性格：开启后，玩家第一个被驯服的女仆固定为「无性格」"
                        + "（魂符在正常流程中唯一会给玩家一个已经驯服的女仆，故首个被驯服女仆默认无性格即可达成）")
                .define("startSoulMaidNoPersonality", true);
        b.push("weights");
        // Each pool id gets an entry with default 1 and the range 0..MAX_WEIGHT, so a fresh config
        // gives every personality the same chance.
        for (int id : PersonalityLogic.PERSONALITY_POOL) {
            WEIGHTS.put(id, b.comment("性格池权重，0表示不生成").defineInRange(
                    PersonalityLogic.configName(id), 1, 0, MAX_WEIGHT));
        }
        // These two pops close weights and then personality, so ai starts again at the top level.
        b.pop();
        b.pop();

        b.push("ai");
        AI_PROMPT_INJECT = b.comment("是否把性格与情绪组成的AI前置词自动写入女仆聊天设置的隐藏段")
                .define("promptInject", true);
        b.pop();

        b.push("maid");
        // The allowed range is 3..128 blocks, with 14 as the default.
        MAID_RETURN_DISTANCE = b.comment("女仆「跟随/回家」判定距离：在非家（跟随）模式下，女仆与主人距离超过该值"
                        + "才判定为需要回到玩家身边。本体默认约为 7 格，此处覆盖为更大的值以改善体验。")
                .defineInRange("maidReturnDistance", 14, 3, 128);
        b.pop();

        b.push("vow");
        VOW_BLOCK_NEW_MAID_TAME = b.comment("缔结永恒誓约后，主人是否无法再驯服新的女仆："
                        + "开启后，已拥有誓约女仆的玩家右键无主女仆将被拦截（原机制）；"
                        + "关闭后不再拦截，仍可正常驯服新女仆。")
                .define("blockNewMaidTame", true);
        VOW_LOCK_UUID = b.comment("誓约锁定 UUID：开启后，誓约女仆的实体在重建（跨维度传送/魂符收放/复活）时"
                        + "会被回填为档案登记表记录的 UUID，使其实体 UUID 终身不变；"
                        + "默认关闭（保持原版随机行为）。关闭时零行为变化，誓约档案 ID 照常创建与登记。")
                .define("lockMaidUuid", false);
        b.pop();

        b.push("emotion");
        IMPRISON_PEACE = b.comment("监禁和平：玩家触发 100 执念的监禁事件时，是否临时把游戏难度切换为和平"
                        + "（事件结束自动还原原难度）；关闭后监禁期间不再改动全局难度。")
                .define("imprisonPeace", true);
        b.pop();

        b.push("dialogue");
        AUTO_DIALOGUE = b.comment("自动台词调节：女仆每隔一段时间自动说一句环境台词（聊天气泡）。"
                        + "OFF＝关闭，完全不自动说；NORMAL＝5~10 分钟一次（原频率）；FREQUENT＝3~6 分钟一次。"
                        + "测试指令 /tlmp talk 不受此开关影响，始终可以手动触发。")
                .defineEnum("autoDialogue", AutoDialogue.NORMAL);
        b.pop();

        // Must run after the last pop; the handles assigned above are only usable once this spec
        // is built and registered.
        SPEC = b.build();
    }

    private PersonalityConfig() {
    }

    /** 某性格当前权重（未配置按 0；0 即不生成）。 */
    public static int weight(int id) {
        // An id that is not in the pool has no entry and reads as 0, so it is never generated;
        // Math.max also clamps any negative value to 0.
        ForgeConfigSpec.IntValue v = WEIGHTS.get(id);
        return v == null ? 0 : Math.max(0, v.get());
    }
}
