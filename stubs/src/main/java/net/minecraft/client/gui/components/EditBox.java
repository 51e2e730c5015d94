// Stand-in for the client's text field: its value (kept within the filter and the maximum length), the
// responder told of every change, and whether it can be edited. Typed characters go to a focused, editable box.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private Predicate<String> filter = text -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        if (responder != null) {
            responder.accept(value);
        }
    }

    /**
     * This trims through setValue and so through the filter; the game trims the value without
     * testing it.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value.substring(0, maxLength));
        }
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getCursorPosition() {
        return cursor;
    }

    public void setTextColor(int color) {
    }

    public void setTextColorUneditable(int color) {
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setFocused(true);
    }

    /** A typed character lands at the cursor of a focused, editable box. */
    public boolean charTyped(char typed, int modifiers) {
        if (!isFocused() || !editable) {
            return false;
        }
        String next = value.substring(0, cursor) + typed + value.substring(cursor);
        if (next.length() <= maxLength && filter.test(next)) {
            int at = cursor + 1;
            setValue(next);
            cursor = at;
        }
        return true;
    }

    /** Backspace removes the character before the cursor of a focused, editable box. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !editable || keyCode != org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE || cursor == 0) {
            return false;
        }
        String next = value.substring(0, cursor - 1) + value.substring(cursor);
        if (filter.test(next)) {
            int at = cursor - 1;
            setValue(next);
            cursor = at;
        }
        return true;
    }
}
