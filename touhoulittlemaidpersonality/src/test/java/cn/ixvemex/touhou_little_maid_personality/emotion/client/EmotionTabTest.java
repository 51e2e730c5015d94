/*
 * Client-side tests of the emotion tab on maid container screens. Setup logs an owner in on the
 * server, spawns a maid, and adds a client-level copy with the same entity id, so screens built
 * from that id find a maid on the client. Teardown closes the screen, removes the copy and clears
 * EmotionStateCache so no state carries over into the next test. One test checks where the tab
 * sits next to another mod's tab and that clicking it opens the bond screen; the other checks when
 * the bond screen fills the stats cache.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion.client;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.emotion.EmotionMenu;
import cn.ixvemex.touhou_little_maid_personality.emotion.client.bond.EmotionBondScreen;
import com.github.tartaricacid.touhoulittlemaid.api.event.client.MaidContainerGuiEvent;
import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.AbstractMaidContainerGui;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class EmotionTabTest extends StartedGame {
    private static final String TAB = "touhou_little_maid_personality:emotion";
    private Minecraft minecraft;
    private ServerPlayer owner;
    private EntityMaid maid;
    private EntityMaid copy;

    @BeforeEach
    void ownerAndMaidOnBothSides() {
        minecraft = Minecraft.getInstance();
        owner = game.login("Owner");
        owner.setPos(0, 64, 0);
        maid = spawnMaid(owner, 2, 64, 0);
        ClientLevel client = minecraft.level;
        copy = EntityMaid.TYPE.create(client);
        // Sharing the server maid's id is what lets the client-side menu and the bond screen
        // resolve this copy.
        copy.setId(maid.getId());
        client.addFreshEntity(copy);
    }

    @AfterEach
    void closeScreen() {
        minecraft.setScreen(null);
        minecraft.level.removeEntity(copy);
        EmotionStateCache.clear();
    }

    /** The maid's own screen, as another maid menu screen would be. */
    private static final class MaidScreen extends AbstractMaidContainerGui<EmotionMenu> {
        MaidScreen(EmotionMenu menu, Inventory inventory) {
            super(menu, inventory, Component.literal("maid"));
        }
    }

    /** Another mod's tab standing where the emotion tab would go. */
    public static final class OtherTab {
        @SubscribeEvent
        public void onInit(MaidContainerGuiEvent.Init event) {
            // This button sits at left + 169, top + 5 and is 24 wide, so the emotion tab has to
            // move out of its way.
            event.addButton("other:tab", Button.builder(Component.literal("other"), b -> { })
                    .bounds(event.getLeftPos() + 169, event.getTopPos() + 5, 24, 26).build());
        }
    }

    @Test
    void theTabStepsPastAnotherTabAndOpensTheBondScreen() {
        Inventory inventory = minecraft.player.getInventory();
        OtherTab other = new OtherTab();
        // The other tab is registered only while setScreen runs the init event, and it is
        // unregistered in finally so it cannot reach later tests even if setScreen throws.
        NeoForge.EVENT_BUS.register(other);
        MaidScreen screen = new MaidScreen(new EmotionMenu(1, inventory, maid.getId()), inventory);
        try {
            minecraft.setScreen(screen);
        } finally {
            NeoForge.EVENT_BUS.unregister(other);
        }
        AbstractWidget tab = screen.getEventAddButtons().get(TAB);
        // The tab lands one 25-pixel step to the right of the other one: guiLeft + 169 + 25 =
        // guiLeft + 194.
        assertEquals(screen.getGuiLeft() + 169 + 25, tab.getX(), "one 25-pixel slot to the right");

        // A click one pixel inside the tab must open the emotion menu on the server and the bond
        // screen on the client, bound to the client copy.
        screen.mouseClicked(tab.getX() + 1, tab.getY() + 1, 0);
        assertInstanceOf(EmotionMenu.class, owner.containerMenu);
        EmotionBondScreen bond = assertInstanceOf(EmotionBondScreen.class, minecraft.screen);
        assertEquals(copy, bond.getMaid());
        AbstractWidget inactiveTab = bond.getEventAddButtons().get(TAB);
        // On the bond screen the tab is still present, but a click on it is not handled.
        assertFalse(bond.mouseClicked(inactiveTab.getX() + 1, inactiveTab.getY() + 1, 0), "inactive on the bond screen");
    }

    @Test
    void theBondScreenAsksForStatsOnOpeningAndEverySecond() {
        Inventory inventory = minecraft.player.getInventory();
        EmotionBondScreen bond = new EmotionBondScreen(new EmotionMenu(1, inventory, maid.getId()), inventory,
                Component.literal("bond"));
        minecraft.setScreen(bond);
        assertNotNull(EmotionStateCache.values(maid.getId()), "asked for at once");
        // The screen is rendered once with the mouse inside it, and the cache is then cleared so
        // the count starts from empty.
        bond.render(new GuiGraphics(), bond.getGuiLeft() + 100, bond.getGuiTop() + 55, 0F);

        EmotionStateCache.clear();
        // Nineteen calls of m_181908_ leave the cache empty, and the twentieth call fills it
        // again.
        for (int tick = 0; tick < 19; tick++) {
            bond.m_181908_();
        }
        assertNull(EmotionStateCache.values(maid.getId()));
        bond.m_181908_();
        assertNotNull(EmotionStateCache.values(maid.getId()), "asked again after 20 ticks");
    }
}
