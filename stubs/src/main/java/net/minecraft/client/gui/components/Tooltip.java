// Stand-in for a widget's hover tooltip: the text shown while the mouse is over the widget.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    /**
     * The text is dropped here; the game keeps it to show.
     */
    private Tooltip(Component message) {
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public static Tooltip m_257550_(Component message) {
        return create(message);
    }
}
