// Stand-in for Forge's client input events; MouseButton.Pre is posted before a mouse click is handled, and
// cancelling swallows the click.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    public static class MouseButton extends InputEvent {
        private final int button;
        private final int action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        /** The GLFW mouse button. */
        public int getButton() {
            return button;
        }

        /** The GLFW action: press or release. */
        public int getAction() {
            return action;
        }

        public static class Pre extends MouseButton {
            public Pre(int button, int action) {
                super(button, action);
            }
        }
    }
}
