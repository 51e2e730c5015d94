// Stand-in for the client's settings: the key bindings and the text background opacity used here.
package net.minecraft.client;

public class Options {
    /** The use-item key under its readable and obfuscated names. */
    public final KeyMapping keyUse = new KeyMapping();
    public final KeyMapping f_92095_ = keyUse;
    /** Whether the text background is drawn behind chat only (then other text uses the caller's opacity). */
    public boolean backgroundForChatOnly = true;
    public double textBackgroundOpacity = 0.5D;

    public float getBackgroundOpacity(float fallback) {
        return backgroundForChatOnly ? fallback : (float) textBackgroundOpacity;
    }
}
