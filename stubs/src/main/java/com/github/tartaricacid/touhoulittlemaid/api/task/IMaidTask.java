// Stand-in for the maid mod's maid task: the work a maid does, known by its id.
package com.github.tartaricacid.touhoulittlemaid.api.task;

import net.minecraft.resources.ResourceLocation;

public interface IMaidTask {
    ResourceLocation getUid();
}
