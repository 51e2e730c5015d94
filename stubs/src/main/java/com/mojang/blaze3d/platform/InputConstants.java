// Stand-in for the game's input helpers: grabbing or releasing the mouse does nothing (no real cursor).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    /**
     * Does nothing here, unlike the game, which sets the GLFW cursor mode and moves the cursor to
     * x, y.
     */
    public static void grabOrReleaseMouse(long window, int cursorMode, double x, double y) {
    }
}
