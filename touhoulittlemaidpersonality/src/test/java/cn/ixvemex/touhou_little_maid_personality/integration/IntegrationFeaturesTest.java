/*
 * Checks four mod features in a game started through StartedGame. The emotion flower must be known
 * to the maid mod's bauble manager, and a suspicious stew tagged as the scarlet kind must grant
 * Strength. A golden apple eaten by a maid wearing the giant steak must raise her loyalty and heal
 * her, and the maid protection bauble must cancel a light hit but not a heavier one. Each test
 * builds its scene, drives it with game.tick or a direct call, then reads the outcome. Maids get
 * both personality rolls set to 0 first, so the result does not hang on a random personality.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
    void eatingAScarletFlowerStewGivesStrength() {
        ServerPlayer player = game.login("Player");
        ItemStack stew = new ItemStack(Items.SUSPICIOUS_STEW);
        // The stew type is written into the stack's tag before the player holds it; this tag
        // value, not the item, marks the scarlet stew.
        TouhouLittleMaidPersonality.editTag(stew, tag -> tag.putString(SuspiciousStewFeature.KEY_STEW_TYPE, "scarlet_zhuhua"));
        // Food level 10 leaves the player hungry, which vanilla requires before it lets a food be
        // eaten.
        player.getFoodData().setFoodLevel(10);
        player.setItemInHand(InteractionHand.MAIN_HAND, stew);

        player.useItem(InteractionHand.MAIN_HAND);
        // Forty ticks outlast vanilla's 32-tick eating time, so the stew is consumed before the
        // checks run.
        game.tick(40);

        assertTrue(player.getMainHandItem().isEmpty(), "eaten");
        assertTrue(player.hasEffect(MobEffects.DAMAGE_BOOST));
    }

    @Test
    void aMaidsLastGoldenAppleCountsAsOneAndHerGiantSteakHealsHer() {
        EntityMaid maid = spawnMaid(game.login("Owner"), 0, 64, 0);
        PersonalityCapabilities.orNull(maid).setRolls(0, 0);
        maid.getMaidBauble().setStackInSlot(0, new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath(TouhouLittleMaidPersonality.MOD_ID, "giant_steak"))));
        // Health 10 leaves room to see the heal: a golden apple has 4 nutrition, so the steak
        // should bring her to 10 + 4 = 14.
        maid.setHealth(10.0F);
        // Loyalty is read before eating, so the +3 below is measured against her own starting
        // value.
        int loyalty = MaidStatsStore.get(maid).loyalty;
        maid.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GOLDEN_APPLE));

        maid.startUsingItem(InteractionHand.MAIN_HAND);
        game.tick(40);

        assertTrue(maid.getMainHandItem().isEmpty(), "eaten");
        assertEquals(loyalty + 3, MaidStatsStore.get(maid).loyalty, "a golden apple, not just rich food");
        assertEquals(14.0F, maid.getHealth(), "the steak heals her by the apple's nutrition");
    }

    @Test
    void theMaidProtectionBaubleWardsOffLightHitsOnly() {
        EntityMaid maid = spawnMaid(null, 0, 64, 0);
        PersonalityCapabilities.orNull(maid).setRolls(0, 0);
        maid.getMaidBauble().setStackInSlot(0, new ItemStack(TouhouLittleMaidPersonality.MAID_PROTECTION.get()));
        // Two hits follow on full health: the 1.0 hit must be cancelled entirely, while the 2.0
        // hit must land in full, so hits of 1 are warded and hits of 2 are not.
        float full = maid.getHealth();

        maid.hurt(level.damageSources().generic(), 1.0F);
        assertEquals(full, maid.getHealth());
        maid.hurt(level.damageSources().generic(), 2.0F);
        assertEquals(full - 2.0F, maid.getHealth());
    }
}
