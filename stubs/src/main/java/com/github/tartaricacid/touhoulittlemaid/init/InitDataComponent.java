// Stand-in for the maid mod's item data components (only those the mod names).
package com.github.tartaricacid.touhoulittlemaid.init;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.component.CustomData;

public final class InitDataComponent {
    /** The saved maid a film or slab carries. */
    public static final DataComponentType<CustomData> MAID_INFO = new DataComponentType<>("touhou_little_maid:maid_info");

    private InitDataComponent() {
    }
}
