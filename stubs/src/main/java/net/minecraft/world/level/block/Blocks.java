// Stand-in for Minecraft's vanilla blocks (only those the mod names).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Block.Properties.of().air()));
    public static final Block BEDROCK = register("bedrock", new Block(Block.Properties.of().strength(-1.0F)));
    public static final Block BARRIER = register("barrier", new Block(Block.Properties.of().strength(-1.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Block.Properties.of().strength(1.0F)));
    public static final Block FARMLAND = register("farmland", new Block(Block.Properties.of().strength(1.0F)));
    public static final Block WATER = register("water", new Block(Block.Properties.of().noCollission()));
    public static final Block CHEST = register("chest", new ChestBlock(Block.Properties.of().strength(2.5F)));
    /**
     * Minecraft's light block cannot be broken (destroy time -1); here it keeps the default of
     * zero.
     */
    public static final Block LIGHT = register("light", new LightBlock(Block.Properties.of()));
    public static final Block WHEAT = register("wheat", new Block(Block.Properties.of().noCollission()));
    public static final Block CARROTS = register("carrots", new Block(Block.Properties.of().noCollission()));
    public static final Block POTATOES = register("potatoes", new Block(Block.Properties.of().noCollission()));
    public static final Block BEETROOTS = register("beetroots", new Block(Block.Properties.of().noCollission()));
    /**
     * Minecraft gives diamond ore a destroy time of 3 and the deepslate form 4.5; both are 1 here.
     */
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(Block.Properties.of().strength(1.0F)));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(Block.Properties.of().strength(1.0F)));
    public static final Block f_49997_ = DIAMOND_ORE;
    public static final Block f_152469_ = DEEPSLATE_DIAMOND_ORE;

    private Blocks() {
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
