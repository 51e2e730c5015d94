// Stand-in for the client's input receiver: anything on a screen that mouse and key input can go to.
package net.minecraft.client.gui.components.events;

/**
 * Empty here; the game's interface declares the input and focus methods.
 */
public interface GuiEventListener {
}
