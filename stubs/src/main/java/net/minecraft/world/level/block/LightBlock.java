// Stand-in for Minecraft's invisible light block, whose level is its light.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LightBlock extends Block {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);

    public LightBlock(Properties properties) {
        super(properties.noCollission(), LEVEL);
    }

    @Override
    public int lightEmission(BlockState state) {
        return state.getValue(LEVEL);
    }
}
