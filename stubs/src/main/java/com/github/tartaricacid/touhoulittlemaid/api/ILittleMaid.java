// Stand-in for the maid mod's extension point: a class annotated @LittleMaidExtension is made by the maid mod and
// asked to bind its baubles.
package com.github.tartaricacid.touhoulittlemaid.api;

import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;

public interface ILittleMaid {
    default void bindMaidBauble(BaubleManager manager) {
    }
}
