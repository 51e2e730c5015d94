// Stand-in for the maid mod's text chat bubble.
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement;

import net.minecraft.network.chat.Component;

public class TextChatBubbleData {
    private final Component text;

    private TextChatBubbleData(Component text) {
        this.text = text;
    }

    /** A bubble in the second (plain text) style. */
    public static TextChatBubbleData type2(Component text) {
        return new TextChatBubbleData(text);
    }

    public Component text() {
        return text;
    }
}
