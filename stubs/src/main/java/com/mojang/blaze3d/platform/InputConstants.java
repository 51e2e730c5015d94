// Stand-in for the game's input helpers: the mouse mode and position last set are kept (no real cursor).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static int lastCursorMode;
    public static double lastCursorX;
    public static double lastCursorY;

    private InputConstants() {
    }

    public static void grabOrReleaseMouse(long window, int cursorMode, double x, double y) {
        lastCursorMode = cursorMode;
        lastCursorX = x;
        lastCursorY = y;
    }
}
