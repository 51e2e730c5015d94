// Stand-in for Minecraft's campfire block, lit or not, which holds the food cooking on it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CampfireBlock extends Block implements EntityBlock {
    /**
     * Only LIT here; Minecraft campfires also have facing, signal fire and waterlogged.
     */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public CampfireBlock(Properties properties) {
        super(properties, LIT);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CampfireBlockEntity(pos, state);
    }
}
