// Stand-in for Minecraft's vanilla blocks (only those the mod or the host names).
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block(0.0F);

    private Blocks() {
    }
}
