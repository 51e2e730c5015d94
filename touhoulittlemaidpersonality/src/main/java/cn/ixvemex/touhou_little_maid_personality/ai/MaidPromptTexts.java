package cn.ixvemex.touhou_little_maid_personality.ai;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;

/**
 * The texts AIChatPromptManager composes the prompt block from. The texts themselves are not part
 * of this source; this class hands back the personality's name from the project's table
 * (PersonalityLogic.configName) and empty texts, so the block keeps its layout without any persona text. No personality counts as a collab one.
 */
final class MaidPromptTexts {
    /** The five inner-state dimensions, in the order AIChatPromptManager reads them from MaidStats. */
    static final String[] DIMENSION_NAMES = {"closeness", "mood", "resentment", "loyalty", "obsession"};

    private MaidPromptTexts() {}

    /**
     * Always false, so compose always applies the length budget and render never takes its collab
     * branches.
     */
    static boolean isCollab(int id) {
        return false;
    }

    static String collabFull(int id, int vowState) {
        return "";
    }

    static String name(int id) {
        return PersonalityLogic.configName(id);
    }

    static String desc(int id) {
        return "";
    }

    static String style(int id) {
        return "";
    }

    /**
     * The dimension follows DIMENSION_NAMES order, 0–4, and the band comes from
     * AIChatPromptManager.band, also 0–4.
     */
    static String stage(int dimension, int band) {
        return "";
    }

    static String stageShort(int dimension, int band) {
        return "";
    }
}
