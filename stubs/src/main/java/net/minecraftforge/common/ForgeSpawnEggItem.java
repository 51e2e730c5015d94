// Stand-in for Forge's spawn egg for a deferred entity type.
package net.minecraftforge.common;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;

import java.util.function.Supplier;

/**
 * Unlike Forge's egg, extends plain Item and ignores the entity type supplier.
 */
public class ForgeSpawnEggItem extends Item {
    private final int backgroundColor;
    private final int highlightColor;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Properties props) {
        super(props);
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    public int m_43211_(int tintIndex) {
        return tintIndex == 0 ? backgroundColor : highlightColor;
    }
}
