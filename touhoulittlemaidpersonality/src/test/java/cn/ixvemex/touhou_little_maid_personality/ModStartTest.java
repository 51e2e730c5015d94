/*
 * Checks that starting the game loads the mod and registers its content. Each listed item id, a
 * seat entity, an emotion menu and a handbook recipe serializer are looked up in the built-in
 * registries under the mod id. The main creative tab's display items and icon are then read to
 * confirm what the tab shows.
 */
package cn.ixvemex.touhou_little_maid_personality;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInServer;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModStartTest extends StartedGame {
    /**
     * Builds an id in the mod's namespace, so every lookup below fails if content was registered
     * under another namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(TouhouLittleMaidPersonality.MOD_ID, path);
    }

    @Test
    void theStartRegistersItsContent() {
        // The mod must be listed as loaded by the started server before any registry is read.
        assertTrue(StandInServer.mods().containsKey(TouhouLittleMaidPersonality.MOD_ID));
        for (String item : List.of("personality_editor", "maid_emotion_editor", "personality_glasses", "pandora_fruit",
                "eternal_vow", "gift", "dismissal_letter", "jade_spear", "monster_battle_device", "maid_radar",
                "mooncake", "mystery_gift", "fox_wine", "mysterious_fur", "spring_flower", "beta_capsule_wand",
                "inflatable_hammer", "eternal_core", "rubber_baton", "nameless_thing", "name_knot", "from_zero_handbook")) {
            // The item path is the failure message, so a failure names the missing id.
            assertTrue(BuiltInRegistries.ITEM.containsKey(id(item)), item);
        }
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(id("maid_seat")));
        assertTrue(BuiltInRegistries.MENU.containsKey(id("emotion_menu")));
        assertTrue(BuiltInRegistries.RECIPE_SERIALIZER.containsKey(id("handbook")));

        // The display items are mapped to registry ids to check that the editor and the fruit are
        // listed. The fruit must also be the tab's icon.
        CreativeModeTab main = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("main"));
        Set<ResourceLocation> listed = main.getDisplayItems().stream().map(ItemStack::getItem)
                .map(BuiltInRegistries.ITEM::getKey).collect(Collectors.toSet());
        assertTrue(listed.contains(id("personality_editor")) && listed.contains(id("pandora_fruit")));
        assertEquals(id("pandora_fruit"), BuiltInRegistries.ITEM.getKey(main.getIconItem().getItem()));
    }
}
