// Stand-in for the maid mod's chat bubbles over a maid: the bubbles she shows, oldest first.
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble;

import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;

import java.util.ArrayList;
import java.util.List;

public class ChatBubbleManager {
    private final List<TextChatBubbleData> bubbles = new ArrayList<>();

    public void addChatBubble(TextChatBubbleData bubble) {
        bubbles.add(bubble);
    }

    public List<TextChatBubbleData> getChatBubbles() {
        return List.copyOf(bubbles);
    }
}
