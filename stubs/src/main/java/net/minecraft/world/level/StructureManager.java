// Stand-in for Minecraft's lookup of the structures placed in a level (placed by whoever builds the level).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import java.util.ArrayList;
import java.util.List;

public class StructureManager {
    private final List<StructureStart> starts = new ArrayList<>();

    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        for (StructureStart start : starts) {
            if (start.getStructure() == structure && start.covers(pos)) {
                return start;
            }
        }
        return StructureStart.INVALID_START;
    }

    public List<StructureStart> allStarts() {
        return starts;
    }
}
