// Stand-in for the game window: a handle with no real window behind it.
package com.mojang.blaze3d.platform;

public class Window {
    public long getWindow() {
        return 0L;
    }

    public long m_85439_() {
        return getWindow();
    }
}
