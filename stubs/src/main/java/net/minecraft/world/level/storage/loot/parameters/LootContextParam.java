// Stand-in for Minecraft's named loot context value (origin, entity, tool...).
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParam<T> {
    private final String name;

    LootContextParam(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
