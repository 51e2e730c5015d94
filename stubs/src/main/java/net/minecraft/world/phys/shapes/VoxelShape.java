// Stand-in for Minecraft's block shape: here either a full block or nothing.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    private final boolean empty;

    public VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean m_83281_() {
        return isEmpty();
    }
}
