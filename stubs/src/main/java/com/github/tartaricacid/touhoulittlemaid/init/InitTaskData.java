// Stand-in for the maid mod's task data keys (only the attack list key the mod reads).
package com.github.tartaricacid.touhoulittlemaid.init;

import net.minecraft.resources.ResourceLocation;

public final class InitTaskData {
    /** The key of a maid's attack list. */
    public static final ResourceLocation ATTACK_LIST = ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "attack_list");

    private InitTaskData() {
    }
}
