package cn.ixvemex.touhou_little_maid_personality.hoyi;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;

/**
 * Spawn egg for Hoyi, rendered without any tint.
 */
public class HoyiSpawnEggItem extends ForgeSpawnEggItem {

    /** Render as-is (white), so no tint is applied. */
    private static final int NO_TINT_WHITE = 0xFFFFFF;

    public HoyiSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, Item.Properties props) {
        // Both egg colours are white, so the base colour and spot layers keep their texture
        // colours.
        super(type, NO_TINT_WHITE, NO_TINT_WHITE, props);
    }

    @Override
    public int m_43211_(int tintIndex) {
        // Returns white for every tint layer, overriding the per-layer colours.
        return NO_TINT_WHITE;
    }
}
