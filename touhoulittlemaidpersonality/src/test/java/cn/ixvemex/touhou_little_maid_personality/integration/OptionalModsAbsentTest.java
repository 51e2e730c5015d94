/*
 * Runs with Iron's Spellbooks and Patchouli absent and checks the mod's main creative tab. The
 * sakura book, combat maid staff, rubber baton and from-zero handbook must be missing from the
 * tab's display items, while the Ren staff must stay. IronSpellsBridge must also report Iron's
 * Spellbooks unavailable.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Without Iron's Spellbooks and Patchouli, the items that only work with them are not offered. */
class OptionalModsAbsentTest extends StartedGame {
    @Test
    void theMainTabLeavesOutTheItemsOfModsThatAreNotLoaded() {
        List<Item> offered = BuiltInRegistries.CREATIVE_MODE_TAB
                .get(ResourceLocation.fromNamespaceAndPath(TouhouLittleMaidPersonality.MOD_ID, "main"))
                .getDisplayItems().stream().map(ItemStack::getItem).toList();
        for (Item needsAMod : List.of(TouhouLittleMaidPersonality.SAKURA_BOOK.get(), TouhouLittleMaidPersonality.COMBAT_MAID_STAFF.get(),
                TouhouLittleMaidPersonality.RUBBER_BATON.get(), TouhouLittleMaidPersonality.FROM_ZERO_HANDBOOK.get())) {
            // The item's own string is the failure message, so a failing run names the item that
            // slipped into the tab.
            assertFalse(offered.contains(needsAMod), needsAMod.toString());
        }
        assertTrue(offered.contains(TouhouLittleMaidPersonality.REN_ZHI_ZHANG.get()), "the cross staffs do without them");
        assertFalse(IronSpellsBridge.available(), "a mod left out is absent by its classes too");
    }
}
