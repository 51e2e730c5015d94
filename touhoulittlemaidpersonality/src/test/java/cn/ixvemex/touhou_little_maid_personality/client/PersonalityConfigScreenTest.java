/*
 * Drives the mod's config screens by simulated mouse clicks at widget positions. On the main
 * screen the test toggles settings and saves with Done. A carry list sub-screen picks a local maid
 * record and toggles extended search. The tests rely on the widget order in children(), so moving
 * or adding a button changes the indices used here. After each test every touched setting is reset
 * and saved, and the carry files are deleted.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersonalityConfigScreenTest extends StartedGame {
    /**
     * Set before each test, because the client instance is only reachable once the game has
     * started.
     */
    private Minecraft minecraft;

    @BeforeEach
    void client() {
        minecraft = Minecraft.getInstance();
    }

    /**
     * Resets the four settings the tests change and saves them, so the config file on disk matches
     * the defaults again. Then it removes any carry files a test wrote.
     */
    @AfterEach
    void defaults() throws IOException {
        PersonalityConfig.NATURAL_YANDERE.set(false);
        PersonalityConfig.AUTO_DIALOGUE.set(PersonalityConfig.AutoDialogue.NORMAL);
        PersonalityConfig.HOYI_OFFER_COUNT.set(PersonalityConfig.DEFAULT_HOYI_OFFER_COUNT);
        PersonalityConfig.CARRY_EXTENDED_SEARCH.set(false);
        PersonalityConfig.SPEC.save();
        Files.deleteIfExists(FMLPaths.GAMEDIR.get().resolve(CarryVowClient.COMPANION_FILE));
        Files.deleteIfExists(FMLPaths.GAMEDIR.get().resolve(CarryVowClient.SELECTED_FILE));
    }

    @Test
    void buttonsChangeTheConfigAndDoneSavesIt() throws IOException {
        ModContainer mod = ModList.get().getModContainerById(TouhouLittleMaidPersonality.MOD_ID).orElseThrow();
        // The screen is opened through the config factory the mod registered, so this also checks
        // that registration.
        minecraft.setScreen(mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null));
        Screen screen = minecraft.screen;
        List<AbstractWidget> widgets = screen.children();
        // Widget 0 toggles natural yandere on.
        click(screen, widgets.get(0));
        // Widget 5 cycles the dialogue mode NORMAL, FREQUENT, OFF: two clicks from NORMAL end at
        // OFF.
        click(screen, widgets.get(5));
        click(screen, widgets.get(5));
        AbstractWidget offers = widgets.get(10);
        // Two pixels inside the right edge lies in a stepping zone and changes the count once. The
        // click in the middle hits neither edge and leaves it, so the count ends at 7.
        screen.mouseClicked(offers.getX() + offers.getWidth() - 2, offers.getY() + 1, 0);
        screen.mouseClicked(offers.getX() + offers.getWidth() / 2, offers.getY() + 1, 0);
        assertTrue(PersonalityConfig.NATURAL_YANDERE.get());
        assertEquals(PersonalityConfig.AutoDialogue.OFF, PersonalityConfig.AUTO_DIALOGUE.get(), "NORMAL, FREQUENT, OFF");
        assertEquals(7, PersonalityConfig.hoyiOfferCount(), "only the edge zones step the count");

        // The last widget is Done. It saves the config and closes to the null parent, which leaves
        // no screen.
        click(screen, widgets.get(widgets.size() - 1));
        assertNull(minecraft.screen);
        String saved = Files.readString(FMLPaths.CONFIGDIR.get().resolve("touhou_little_maid_personality-common.toml"));
        assertTrue(saved.contains("personality.naturalYandere = true") && saved.contains("hoyi.offerCount = 7")
                && saved.contains("dialogue.autoDialogue = \"OFF\""), saved);
    }

    @Test
    void theCarryListSelectsALocalRecordAndTogglesTheExtendedSearch() throws IOException {
        Path archive = FMLPaths.GAMEDIR.get().resolve(CarryVowClient.COMPANION_FILE);
        // The second record is incomplete, and only the first one is expected in the list.
        Files.writeString(archive, "[{\"dossierId\":\"d-1\",\"token\":\"t\",\"customName\":\"Reimu\",\"personality\":3},"
                + "{\"dossierId\":\"\",\"token\":\"t\"}]", StandardCharsets.UTF_8);
        minecraft.setScreen(new PersonalityConfigScreen(null));
        Screen config = minecraft.screen;
        // Child 9 of the config screen opens the carry list.
        click(config, config.children().get(9));
        Screen list = minecraft.screen;
        // Three children: the one usable record, the extended-search toggle, and Done.
        assertEquals(3, list.children().size(), "the usable record, the search toggle and done");
        assertEquals("Reimu", list.children().get(0).getMessage().getString());

        // Clicking the record stores "d-1" as the selection. The screen is read again afterwards
        // rather than reusing the old list reference.
        click(list, list.children().get(0));
        assertEquals("d-1", CarryVowClient.selected());
        // Child 1 is the extended-search toggle. It writes the config file at once, with no Done
        // needed.
        click(minecraft.screen, minecraft.screen.children().get(1));
        assertTrue(PersonalityConfig.carryExtendedSearch());
        assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("touhou_little_maid_personality-common.toml"))
                .contains("carry.extendedSearch = true"), "the toggle saves at once");
        // Done on the list returns to the same config screen instance that opened it.
        click(minecraft.screen, minecraft.screen.children().get(2));
        assertSame(config, minecraft.screen);
    }

    /**
     * Clicks one pixel inside the widget's top-left corner with button 0, so the click lands on
     * the widget and not on its border.
     */
    private static void click(Screen screen, AbstractWidget widget) {
        screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
    }
}
