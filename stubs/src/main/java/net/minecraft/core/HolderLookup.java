// Stand-in for Minecraft's registry lookup handed to (de)serialisers.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
