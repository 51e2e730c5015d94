// Stand-in for the client's multi-line text area: the text it holds.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private String value = "";

    public MultiLineEditBox(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public String m_239249_() {
        return getValue();
    }

    /**
     * Stored as given; the game cuts it to its character limit.
     */
    public void setValue(String text) {
        value = text;
    }

    public void m_240159_(String text) {
        setValue(text);
    }
}
