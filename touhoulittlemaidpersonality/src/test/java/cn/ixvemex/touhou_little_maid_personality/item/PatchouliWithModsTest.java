/*
 * Checks the From Zero handbook with Patchouli's API present. A new player is given the handbook
 * on first login only, and using it opens the book named by FromZeroHandbookItem.BOOK_ID. A book
 * id that no data defines is not opened, and the main creative tab lists the handbook.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.Test;
import vazkii.patchouli.StandInPatchouli;
import vazkii.patchouli.api.PatchouliAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** With Patchouli present: the From Zero handbook is offered, given once and opens its book; a book that no data defines is not shown. */
class PatchouliWithModsTest extends StartedGame {
    @Test
    void aNewPlayerIsGivenTheHandbookOnceAndUsingItOpensTheBook() {
        Item handbook = TouhouLittleMaidPersonality.FROM_ZERO_HANDBOOK.get();
        ServerPlayer reader = game.login("Reader");
        assertEquals(1, reader.getInventory().countItem(handbook));
        // Logging in again under the same name returns a player with no handbook, so the gift is
        // given only once per player.
        assertEquals(0, game.login("Reader").getInventory().countItem(handbook), "once only");

        // The handbook is found wherever the login gift placed it and moved into the main hand
        // before use.
        reader.setItemInHand(InteractionHand.MAIN_HAND,
                reader.getInventory().items.stream().filter(s -> s.is(handbook)).findFirst().orElseThrow());
        assertEquals(InteractionResult.SUCCESS, reader.useItem(InteractionHand.MAIN_HAND).getResult());
        assertEquals(ResourceLocation.parse(FromZeroHandbookItem.BOOK_ID), StandInPatchouli.openBook(reader.getUUID()));
        ServerPlayer other = game.login("Other");
        // The undefined book is opened for a different player, so the book the reader already
        // opened cannot hide a non-null result.
        PatchouliAPI.get().openBookGUI(other, ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "undefined"));
        assertNull(StandInPatchouli.openBook(other.getUUID()), "a book that no data defines is not shown");
        assertTrue(TouhouLittleMaidPersonality.MAIN_TAB.get().getDisplayItems().stream().anyMatch(s -> s.is(handbook)),
                "the main tab offers it");
    }
}
