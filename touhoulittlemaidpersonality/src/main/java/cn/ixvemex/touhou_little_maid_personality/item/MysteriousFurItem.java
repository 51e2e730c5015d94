package cn.ixvemex.touhou_little_maid_personality.item;

import net.minecraft.world.item.Item;

/**
 * Fur brushed off a fox or a maid (FoxWineFeature drops it); a brewing stand turns it with a base
 * potion into fox wine. The item itself does nothing.
 */
public final class MysteriousFurItem extends Item {
    /**
     * Adds nothing to Item; its behaviour comes only from the supplied properties.
     */
    public MysteriousFurItem(Properties properties) {
        super(properties);
    }
}
