/*
 * Checks that the two editor items, used by a maid's owner, open their screens on the test client,
 * and that input on those screens changes the maid on the server. Each test logs players in
 * through StartedGame's game field and spawns maids with spawnMaid. The shared client field is
 * read before each test and its screen cleared after each. The personality test also adds a
 * client-side copy of the maid with the same entity id, so the reply sent back to the client has
 * an entity to update.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.client.PersonalityEditorScreen;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import cn.ixvemex.touhou_little_maid_personality.emotion.client.MaidEditorScreen;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The editors: used on an owned maid they open a screen on the client, whose choice comes back as a packet. */
class EditorItemsTest extends StartedGame {
    private Minecraft client;

    @BeforeEach
    void client() {
        client = Minecraft.getInstance();
    }

    /**
     * Clearing the screen after every test stops an editor opened by one test from being read as
     * client.screen by the next; the stranger check in the emotion test depends on the screen
     * starting empty.
     */
    @AfterEach
    void closeScreen() {
        client.setScreen(null);
    }

    /**
     * Spawns a maid for the owner through spawnMaid with 1, 64, 0, moves the owner to (0, 64, 0),
     * and gives the owner one of the given editor in the main hand, ready for interactOn.
     */
    private EntityMaid ownedMaid(ServerPlayer owner, Item editor) {
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        owner.setPos(0, 64, 0);
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(editor));
        return maid;
    }

    /**
     * Presses mouse button 0 one pixel inside the widget's top-left corner, so the press lands on
     * the widget whatever its width and height.
     */
    private static void click(Screen screen, AbstractWidget widget) {
        screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
    }

    @Test
    void personalityEditorOpensTheScreenWhoseChoiceIsApplied() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = ownedMaid(owner, TouhouLittleMaidPersonality.PERSONALITY_EDITOR.get());
        // A maid made on the client level with the server maid's id gives the server's reply an
        // entity to update; the finally block removes it so the client level does not keep it for
        // other tests.
        ClientLevel clientLevel = client.level;
        EntityMaid copy = EntityMaid.TYPE.create(clientLevel);
        copy.setId(maid.getId());
        clientLevel.addFreshEntity(copy);
        try {
            owner.interactOn(maid, InteractionHand.MAIN_HAND);
            Screen editor = assertInstanceOf(PersonalityEditorScreen.class, client.screen);
            List<AbstractWidget> widgets = editor.children();
            // Widgets are picked by position: children 2 and 3, then the second-to-last child,
            // whose index comes from the size of the list read before these clicks. The asserts
            // expect rolls 3 and 4, so reordering the screen's children changes what this test
            // presses.
            click(editor, widgets.get(2));
            click(editor, widgets.get(3));
            click(editor, editor.children().get(widgets.size() - 2));
            assertEquals(3, PersonalityCapabilities.orNull(copy).getFirstRoll(), "her client learns the new rolls");
            assertEquals(4, PersonalityCapabilities.orNull(copy).getSecondRoll());
        } finally {
            clientLevel.removeEntity(copy);
        }
        // The server maid holds the same rolls as the client copy, so the choice made on the
        // client screen reached the server and was echoed back.
        assertEquals(3, PersonalityCapabilities.orNull(maid).getFirstRoll());
        assertEquals(4, PersonalityCapabilities.orNull(maid).getSecondRoll());
    }

    @Test
    void emotionEditorOpensTheScreenOnItsUsersClientWhoseBarSetsTheStat() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = ownedMaid(owner, TouhouLittleMaidPersonality.MAID_EMOTION_EDITOR.get());
        // The stranger holds his own emotion editor and uses it on the owner's maid; the test
        // client is the owner's, so its screen staying null is the check.
        ServerPlayer stranger = game.login("Stranger");
        stranger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TouhouLittleMaidPersonality.MAID_EMOTION_EDITOR.get()));
        stranger.interactOn(maid, InteractionHand.MAIN_HAND);
        assertNull(client.screen, "the stranger's editor opens on his client, not the owner's");

        owner.interactOn(maid, InteractionHand.MAIN_HAND);
        Screen editor = assertInstanceOf(MaidEditorScreen.class, client.screen);
        // The offsets 145, 62, 105 and 38 must match where MaidEditorScreen draws its panel and
        // bars; if the screen's layout moves, these clicks miss the first bar.
        int barStart = editor.width / 2 - 145 + 62;
        int firstBar = editor.height / 2 - 105 + 38;
        // A press followed by a release is sent at 171 pixels into the first bar. The value is
        // read from the server maid's store, so the change made on the client screen must have
        // travelled to the server.
        editor.mouseClicked(barStart + 171, firstBar + 1, 0);
        editor.mouseReleased(barStart + 171, firstBar + 1, 0);
        assertEquals(90, MaidStatsStore.get(maid).closeness);
    }
}
