/*
 * Feeds one unknown command through the game's console reader and checks that the written reply
 * holds the unknown-command error.
 */
package cn.ixvemex.touhou_little_maid_personality;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ConsoleStartTest extends StartedGame {
    @Test
    void unknownConsoleCommandIsAnsweredWithAnError() throws InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The print stream flushes on each write and both ends use UTF-8, so the buffer decodes
        // back to the exact text written.
        game.runConsole(new ByteArrayInputStream("no_such_command here\n".getBytes(StandardCharsets.UTF_8)),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        // out::toString puts the whole console output into the failure message.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Unknown or incomplete command"), out::toString);
    }
}
