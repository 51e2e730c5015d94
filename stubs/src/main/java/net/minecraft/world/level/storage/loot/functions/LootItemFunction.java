// Stand-in for Minecraft's loot function (it changes the stack an entry gives), and its builder.
package net.minecraft.world.level.storage.loot.functions;

public interface LootItemFunction {
    interface Builder {
        LootItemFunction build();
    }
}
