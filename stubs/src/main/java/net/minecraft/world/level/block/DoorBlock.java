// Stand-in for Minecraft's door block, which is open or shut.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class DoorBlock extends Block {
    /**
     * Only OPEN here; Minecraft doors also have facing, hinge, half and powered.
     */
    public static final BooleanProperty OPEN = BooleanProperty.create("open");

    public DoorBlock(Properties properties) {
        super(properties, OPEN);
    }
}
