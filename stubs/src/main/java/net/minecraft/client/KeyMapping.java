// Stand-in for a key binding of the client: whether its key is held down.
package net.minecraft.client;

public class KeyMapping {
    private boolean down;

    public boolean isDown() {
        return down;
    }

    public boolean m_90857_() {
        return isDown();
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
