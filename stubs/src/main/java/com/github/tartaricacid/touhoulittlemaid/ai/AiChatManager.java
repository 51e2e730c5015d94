// Stand-in for the maid mod's per-maid AI chat settings: the player-written setting text sent with each chat.
package com.github.tartaricacid.touhoulittlemaid.ai;

public class AiChatManager {
    public String customSetting = "";
}
