// Stand-in for Minecraft's sweet berry bush block.
package net.minecraft.world.level.block;

public class SweetBerryBushBlock extends Block {
    public SweetBerryBushBlock(Properties properties) {
        // No AGE property here, unlike Minecraft's bush with ages 0 to 3.
        super(properties.noCollission());
    }
}
