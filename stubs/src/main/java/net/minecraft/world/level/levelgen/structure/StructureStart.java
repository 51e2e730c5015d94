// Stand-in for Minecraft's placed structure: which structure, its start chunk and the box it covers.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, null, null);
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final AABB box;

    public StructureStart(Structure structure, ChunkPos chunkPos, AABB box) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.box = box;
    }

    public boolean isValid() {
        // Minecraft tests whether the start has pieces; here only whether it names a structure.
        return structure != null;
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public boolean covers(BlockPos pos) {
        return box != null && box.contains(new net.minecraft.world.phys.Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
    }

    public boolean m_73603_() {
        return isValid();
    }

    /** The blocks the structure covers: those whose centre lies in its box. */
    public BoundingBox getBoundingBox() {
        if (box == null) {
            return new BoundingBox(0, 0, 0, -1, -1, -1);
        }
        return new BoundingBox((int) Math.ceil(box.minX - 0.5), (int) Math.ceil(box.minY - 0.5), (int) Math.ceil(box.minZ - 0.5),
                (int) Math.ceil(box.maxX - 0.5) - 1, (int) Math.ceil(box.maxY - 0.5) - 1, (int) Math.ceil(box.maxZ - 0.5) - 1);
    }

    public BoundingBox m_73601_() {
        return getBoundingBox();
    }
}
