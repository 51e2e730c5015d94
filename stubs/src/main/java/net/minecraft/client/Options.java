// Stand-in for the client's options: the text background opacity.
package net.minecraft.client;

public class Options {
    /** Whether the text background is drawn behind chat only (then other text uses the caller's opacity). */
    public boolean backgroundForChatOnly = true;
    public double textBackgroundOpacity = 0.5D;

    public float getBackgroundOpacity(float fallback) {
        return backgroundForChatOnly ? fallback : (float) textBackgroundOpacity;
    }
}
