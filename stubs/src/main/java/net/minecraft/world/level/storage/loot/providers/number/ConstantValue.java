// Stand-in for Minecraft's fixed loot number.
package net.minecraft.world.level.storage.loot.providers.number;

public record ConstantValue(float value) implements NumberProvider {
    public static ConstantValue exactly(float value) {
        return new ConstantValue(value);
    }

    public static ConstantValue m_165692_(float value) {
        return exactly(value);
    }
}
