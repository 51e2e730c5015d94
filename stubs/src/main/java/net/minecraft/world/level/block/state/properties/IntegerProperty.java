// Stand-in for Minecraft's whole-number block state property.
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty extends Property<Integer> {
    private IntegerProperty(String name, int defaultValue) {
        super(name, defaultValue);
    }

    public static IntegerProperty create(String name, int min, int max) {
        // Ignores min and uses max as the default.
        return new IntegerProperty(name, max);
    }
}
