// Stand-in for the game window: a handle with no real window behind it, and a 427 x 240 GUI.
package com.mojang.blaze3d.platform;

public class Window {
    public long getWindow() {
        return 0L;
    }

    public long m_85439_() {
        return getWindow();
    }

    public int getGuiScaledWidth() {
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
    }
}
