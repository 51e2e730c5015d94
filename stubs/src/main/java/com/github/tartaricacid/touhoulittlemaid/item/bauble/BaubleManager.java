// Stand-in for the maid mod's table of bauble behaviours by item, filled by the extensions.
package com.github.tartaricacid.touhoulittlemaid.item.bauble;

import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import java.util.HashMap;
import java.util.Map;

public final class BaubleManager {
    private static final BaubleManager INSTANCE = new BaubleManager();
    private final Map<Item, IMaidBauble> baubles = new HashMap<>();

    public static BaubleManager getInstance() {
        return INSTANCE;
    }

    public void bind(ItemLike item, IMaidBauble bauble) {
        baubles.put(item.asItem(), bauble);
    }

    public IMaidBauble getBauble(ItemStack stack) {
        return stack.isEmpty() ? null : baubles.get(stack.getItem());
    }
}
