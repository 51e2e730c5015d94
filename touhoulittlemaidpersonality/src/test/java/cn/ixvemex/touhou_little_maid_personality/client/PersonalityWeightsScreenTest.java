/*
 * Checks the per-personality weight screen. It has one edit box per pool id and a back button.
 * Typed values are filtered and capped at 20, an emptied box keeps the previous weight, and
 * leaving the screen saves the weights to the common config file. After the test every weight is
 * reset to 1 and saved.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersonalityWeightsScreenTest extends StartedGame {
    @AfterEach
    void resetWeights() {
        // Every weight goes back to 1, the value the first box is expected to show at the start.
        PersonalityConfig.WEIGHTS.values().forEach(weight -> weight.set(1));
        PersonalityConfig.SPEC.save();
    }

    @Test
    void typedWeightsAreCappedAtTwentyAndSavedWhenLeaving() throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new PersonalityWeightsScreen(null));
        Screen screen = minecraft.screen;
        List<AbstractWidget> widgets = screen.children();
        assertEquals(PersonalityConfig.WEIGHTS.size() + 1, widgets.size(), "one field per pool id, and back");
        // The first box is for pool id 2, which is why the checks read weight(2) and the saved key
        // is loveatfirst.
        EditBox first = (EditBox) widgets.get(0);
        assertEquals("1", first.getValue());

        screen.mouseClicked(first.getX() + 1, first.getY() + 1, 0);
        // Backspace empties the box holding "1". An empty value is not written, so weight(2) stays
        // at 1.
        screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        assertEquals(1, PersonalityConfig.weight(2), "an emptied field keeps the last weight");
        // After 'x', '9' and '9' the box reads "20". The typed "99" is over the cap, so both the
        // box and the weight are held at 20.
        screen.charTyped('x', 0);
        screen.charTyped('9', 0);
        screen.charTyped('9', 0);
        assertEquals("20", first.getValue());
        assertEquals(20, PersonalityConfig.weight(2));

        // Back closes to the null parent and saves; the file then holds loveatfirst = 20.
        AbstractWidget back = widgets.get(widgets.size() - 1);
        screen.mouseClicked(back.getX() + 1, back.getY() + 1, 0);
        assertNull(minecraft.screen);
        String saved = Files.readString(FMLPaths.CONFIGDIR.get().resolve("touhou_little_maid_personality-common.toml"));
        assertTrue(saved.contains("personality.weights.loveatfirst = 20"), saved);
    }
}
