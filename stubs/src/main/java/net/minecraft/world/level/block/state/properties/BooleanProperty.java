// Stand-in for Minecraft's true/false block state property.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) {
        super(name, false);
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }
}
