/*
 * Checks that the emotion menu finds the same maid entity whether it is built by the server-side
 * provider or from a maid id read out of a network buffer, and that it stops being valid once that
 * maid is gone.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmotionMenuTest extends StartedGame {
    @Test
    void emotionMenuIsBoundToTheMaidOnBothSides() {
        ServerPlayer owner = game.login("Owner");
        owner.setPos(0, 64, 0);
        EntityMaid maid = spawnMaid(owner, 2, 64, 0);
        // The provider is built from the entity id alone, so the menu has to look the maid up
        // again by that id.
        var provider = EmotionMenu.create(maid.getId());
        assertEquals("gui.touhou_little_maid_personality.tab", provider.getDisplayName().key());
        EmotionMenu menu = (EmotionMenu) provider.createMenu(1, owner.getInventory(), owner);
        assertSame(maid, menu.getMaid());
        assertTrue(menu.stillValid(owner));

        // An empty registry access is enough here because the buffer carries a single int, the
        // maid id, which is what TYPE.create reads back.
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        data.writeInt(maid.getId());
        assertSame(maid, EmotionMenu.TYPE.create(2, owner.getInventory(), data).getMaid());

        // After discard, the same menu object must report itself invalid for the owner.
        maid.discard();
        assertFalse(menu.stillValid(owner));
    }
}
