// Stand-in for Minecraft's read-only view of a level: its blocks, which parts are loaded, and surface heights.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    boolean m_46805_(BlockPos pos);

    int m_6924_(Heightmap.Types type, int x, int z);
}
