// Stand-in for the maid mod's maid-screen events; Init is posted on the game bus while a maid screen builds its
// widgets, and the buttons other mods add to it join the screen under their keys.
package com.github.tartaricacid.touhoulittlemaid.api.event.client;

import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.AbstractMaidContainerGui;
import net.minecraft.client.gui.components.AbstractWidget;
import net.neoforged.bus.api.Event;

import java.util.Map;

public abstract class MaidContainerGuiEvent extends Event {
    private final AbstractMaidContainerGui<?> gui;
    private final int leftPos;
    private final int topPos;

    protected MaidContainerGuiEvent(AbstractMaidContainerGui<?> gui, int leftPos, int topPos) {
        this.gui = gui;
        this.leftPos = leftPos;
        this.topPos = topPos;
    }

    public AbstractMaidContainerGui<?> getGui() {
        return gui;
    }

    public int getLeftPos() {
        return leftPos;
    }

    public int getTopPos() {
        return topPos;
    }

    public static class Init extends MaidContainerGuiEvent {
        private final Map<String, AbstractWidget> buttons;

        public Init(AbstractMaidContainerGui<?> gui, int leftPos, int topPos, Map<String, AbstractWidget> buttons) {
            super(gui, leftPos, topPos);
            this.buttons = buttons;
        }

        /** Adds a button to the screen; a later button under the same key takes the earlier one's place. */
        public void addButton(String key, AbstractWidget button) {
            buttons.put(key, button);
        }
    }
}
