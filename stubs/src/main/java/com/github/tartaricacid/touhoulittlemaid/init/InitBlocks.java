// Stand-in for the maid mod's registered blocks (only those placed in the tries): the shrine a film is offered at.
package com.github.tartaricacid.touhoulittlemaid.init;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class InitBlocks {
    public static final Block SHRINE = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "shrine"), new Block(Block.Properties.of().strength(2.0F)));

    private InitBlocks() {
    }
}
