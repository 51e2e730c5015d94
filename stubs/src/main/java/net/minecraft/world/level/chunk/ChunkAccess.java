// Stand-in for Minecraft's chunk of any state: the structures that start in it.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import java.util.Map;

public abstract class ChunkAccess {
    public abstract Map<Structure, StructureStart> getAllStarts();

    public Map<Structure, StructureStart> m_6633_() {
        return getAllStarts();
    }
}
