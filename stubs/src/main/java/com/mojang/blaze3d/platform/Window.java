// Stand-in for the game window: a handle with no real window behind it, a 427 x 240 GUI, and its keyboard's
// held keys (GLFW key codes; the host's part presses and lets go of them).
package com.mojang.blaze3d.platform;

public class Window {
    private final java.util.Set<Integer> keysDown = new java.util.HashSet<>();

    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }

    public void setKeyDown(int key, boolean down) {
        if (down) {
            keysDown.add(key);
        } else {
            keysDown.remove(key);
        }
    }

    /**
     * Always 0 here, unlike the game, which gives its GLFW window handle.
     */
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
