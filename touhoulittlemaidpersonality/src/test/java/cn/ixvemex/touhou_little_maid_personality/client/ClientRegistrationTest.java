/*
 * Checks two client registrations. The golden potato's model property follows its remaining uses,
 * and the ride seat entity's renderer never draws it.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.item.EternalEnchantedGoldenPotatoItem;
import cn.ixvemex.touhou_little_maid_personality.ride.MaidRideFeature;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ClientRegistrationTest extends StartedGame {
    @Test
    void thePotatoModelFollowsItsRemainingUses() {
        ItemStack potato = new ItemStack(TouhouLittleMaidPersonality.ETERNAL_ENCHANTED_GOLDEN_POTATO.get());
        // Two remaining uses are written under KEY_USES. The property then reads 2/3, which points
        // to three as the full count.
        TouhouLittleMaidPersonality.editTag(potato, tag -> tag.putInt(EternalEnchantedGoldenPotatoItem.KEY_USES, 2));
        float value = ItemProperties.getProperty(potato, ResourceLocation.fromNamespaceAndPath(
                        "touhou_little_maid_personality", EternalEnchantedGoldenPotatoItem.MODEL_PROPERTY))
                .call(potato, null, null, 0);
        // A tolerance of 1e-6 absorbs float rounding in 2/3.
        assertEquals(2.0F / 3.0F, value, 1.0E-6F);
    }

    @Test
    void theRideSeatIsNeverDrawn() {
        // A seat is created in the test level but never added to it. Only the renderer's
        // shouldRender answer is checked, with an empty frustum and the camera at the origin.
        MaidRideFeature.RideSeat seat = TouhouLittleMaidPersonality.MAID_SEAT.get().create(level);
        assertFalse(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(seat)
                .shouldRender(seat, new Frustum(), 0, 0, 0));
    }
}
