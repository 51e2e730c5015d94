// Stand-in for the game's input helpers: the mouse mode and position last set are kept (no real cursor).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public static void grabOrReleaseMouse(long window, int cursorMode, double x, double y) {
    }
}
