// Stand-in for the client's settings: the key bindings used here.
package net.minecraft.client;

public class Options {
    /** The use-item key under its readable and obfuscated names. */
    public final KeyMapping keyUse = new KeyMapping();
    public final KeyMapping f_92095_ = keyUse;
}
