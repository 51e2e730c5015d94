// Stand-in for Minecraft's block shape: here either the full block or nothing.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);

    private final boolean empty;

    private VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean m_83281_() {
        return isEmpty();
    }
}
