/*
 * Hooks this mod's maid bauble behaviours into the maid mod through its extension annotation;
 * bindMaidBauble passes the shared BaubleManager to three binders in turn.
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
        LootTrinketMaidBauble.bindAll(manager);
        MaidRadar.bindBauble(manager);
        MaidProtectionFeature.bindBauble(manager);
    }
}
