/*
 * Registers this mod's maid baubles with Touhou Little Maid. The class carries the
 * LittleMaidExtension marker, and its bindMaidBauble hands the one supplied BaubleManager to four
 * binders in turn.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.MaidRadar;

import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;

@LittleMaidExtension
public class TlmpMaidBaubleExtension implements ILittleMaid {

    @Override
    public void bindMaidBauble(BaubleManager manager) {
        // All four binders get the same manager instance, and they run in the order written here.
        LootTrinketMaidBauble.bindAll(manager);
        MaidRadar.bindBauble(manager);
        MaidProtectionFeature.bindBauble(manager);
        EmotionFlowerFeature.bindBauble(manager);
    }
}
