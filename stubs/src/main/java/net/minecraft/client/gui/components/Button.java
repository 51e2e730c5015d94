// Stand-in for the client's button: a click calls its press handler.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public static final CreateNarration DEFAULT_NARRATION = message -> message.get();
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /**
     * The narration is dropped here; the game's button keeps it to build what a screen reader
     * says.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        this(x, y, width, height, message, onPress);
    }

    /** What a screen reader says for a button. */
    public interface CreateNarration {
        Component createNarrationMessage(java.util.function.Supplier<Component> message);
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress.onPress(this);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Narration is not carried over, so the built button uses only position, size, label and
         * press handler.
         */
        public Button build() {
            return new Button(x, y, width, height, message, onPress);
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder m_252794_(int x, int y) {
            return pos(x, y);
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder m_253046_(int width, int height) {
            return size(width, height);
        }
    }

    protected Button(Builder builder) {
        this(builder.x, builder.y, builder.width, builder.height, builder.message, builder.onPress);
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return builder(message, onPress);
    }
}
