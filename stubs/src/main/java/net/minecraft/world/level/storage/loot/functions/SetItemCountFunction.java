// Stand-in for Minecraft's loot function that sets how many items an entry gives.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public record SetItemCountFunction(NumberProvider count) implements LootItemFunction {
    public static LootItemFunction.Builder setCount(NumberProvider count) {
        return () -> new SetItemCountFunction(count);
    }

    public static LootItemFunction.Builder m_165412_(NumberProvider count) {
        return setCount(count);
    }
}
