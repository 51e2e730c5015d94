/*
 * Checks that the personality line in the Jade tooltip appears only while the local player wears
 * the personality glasses. A maid with first roll 4 gets no tooltip lines until the glasses go on
 * the client player's head. After that, exactly one line with the personality label key appears.
 * The last check requires JadeRegistration to report itself registered, the condition the message
 * ties to the floating label giving way to the tooltip.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import snownee.jade.StandInJade;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JadeTooltipTest extends StartedGame {
    @Test
    void glassesShowTheMaidsPersonalityInTheTooltip() {
        game.login("Owner");
        EntityMaid maid = spawnMaid(null, 0, 64, 0);
        PersonalityCapabilities.orNull(maid).setRolls(4, 0);
        assertTrue(StandInJade.tooltip(maid).isEmpty(), "no glasses, no line");

        // The glasses go on the client-side player from Minecraft.getInstance(), not on a player
        // returned by game.login.
        Minecraft.getInstance().player.setItemSlot(EquipmentSlot.HEAD,
                new ItemStack(TouhouLittleMaidPersonality.PERSONALITY_GLASSES.get()));
        List<Component> lines = StandInJade.tooltip(maid);
        assertEquals(List.of("touhou_little_maid_personality.personality.label"), lines.stream().map(Component::key).toList(),
                "one personality line");
        assertTrue(JadeRegistration.isRegistered(), "the floating label gives way to the tooltip");
    }
}
