// Stand-in for Minecraft's fluid at a position: water or nothing.
package net.minecraft.world.level.material;

public record FluidState(boolean water) {

    public boolean isEmpty() {
        return !water;
    }
}
