package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.CommonHooks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IntegrationFeaturesTest extends StartedGame {
    @Test
    void theEmotionFlowerIsAMaidBauble() {
        assertNotNull(BaubleManager.getInstance().getBauble(new ItemStack(TouhouLittleMaidPersonality.EMOTION_FLOWER.get())));
    }

    @Test
    void aScarletFlowerStewGivesStrength() {
        ServerPlayer player = game.login("Player");
        ItemStack stew = new ItemStack(Items.SUSPICIOUS_STEW);
        TouhouLittleMaidPersonality.editTag(stew, tag -> tag.putString(SuspiciousStewFeature.KEY_STEW_TYPE, "scarlet_zhuhua"));

        CommonHooks.onItemUseFinish(player, stew, 0, ItemStack.EMPTY);

        assertTrue(player.hasEffect(MobEffects.DAMAGE_BOOST));
    }

    @Test
    void theMaidProtectionBaubleWardsOffLightHitsOnly() {
        EntityMaid maid = spawnMaid(null, 0, 64, 0);
        PersonalityCapabilities.orNull(maid).setRolls(0, 0);
        maid.getMaidBauble().setStackInSlot(0, new ItemStack(TouhouLittleMaidPersonality.MAID_PROTECTION.get()));
        float full = maid.getHealth();

        maid.hurt(level.damageSources().generic(), 1.0F);
        assertEquals(full, maid.getHealth());
        maid.hurt(level.damageSources().generic(), 2.0F);
        assertEquals(full - 2.0F, maid.getHealth());
    }
}
