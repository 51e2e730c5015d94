// Stand-in for the client's frame timer: the fraction of a tick the frame lies at.
package net.minecraft.client;

public class DeltaTracker {
    private final float partialTick;

    public DeltaTracker(float partialTick) {
        this.partialTick = partialTick;
    }

    public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) {
        // The flag is ignored; Minecraft's result can differ while the game is frozen.
        return partialTick;
    }
}
