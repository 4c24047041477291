/*
 * Walks the main menu through the emulator. SOFT_RIGHT returns to it from phase 84, and each entry
 * is reached with the number keys and FIRE, checked through the model's fields, and left with
 * SOFT_RIGHT or FIRE. It ends by calling setPhase directly for the second text page and by
 * checking the display's key flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void mainMenuEntriesHelpAboutAndVolume() throws Exception {
        final Emulator game = new Emulator();
        game.toMainMenu(false);
        game.key(Emulator.FIRE);
        game.waitPhase(84, 3000);
        game.key(Emulator.SOFT_RIGHT);
        game.waitPhase(97, 3000);

        game.key(Emulator.DOWN);
        game.key(Emulator.FIRE);
        game.waitPhase(96, 3000);
        assertTrue(((String[]) Emulator.get(game.model, "infoText")).length > 12);
        game.key(Emulator.DOWN);
        game.key(Emulator.DOWN);
        game.key(Emulator.UP);
        // Two DOWN presses and one UP leave the help text scrolled by exactly one line.
        assertEquals(1, Emulator.get(game.model, "scrollLine"));
        game.key(Emulator.SOFT_RIGHT);
        game.waitPhase(97, 3000);

        game.key(Emulator.RIGHT);
        game.key(Emulator.RIGHT);
        game.key(Emulator.FIRE);
        game.waitPhase(95, 3000);
        game.key(Emulator.RIGHT);
        game.key(Emulator.RIGHT);
        // Two RIGHT presses bring volume to 2 and turn sound on, although the game started with
        // sound off; two LEFT presses turn it off again.
        assertEquals(2, Emulator.get(game.model, "volume"));
        assertTrue((Boolean) Emulator.get(game.model, "soundOn"));
        game.key(Emulator.LEFT);
        game.key(Emulator.LEFT);
        assertFalse((Boolean) Emulator.get(game.model, "soundOn"));
        game.key(Emulator.SOFT_RIGHT);
        game.waitPhase(97, 3000);

        game.key(Emulator.UP);
        game.key(Emulator.UP);
        game.key(Emulator.FIRE);
        game.waitPhase(86, 3000);
        assertTrue(((String[]) Emulator.get(game.model, "infoText")).length > 1);
        game.key(Emulator.FIRE);
        game.waitPhase(97, 3000);

        game.key(Emulator.LEFT);
        game.key(Emulator.FIRE);
        game.waitPhase(93, 3000);
        game.key(Emulator.SOFT_RIGHT);
        game.waitPhase(97, 3000);

        // The second text page loads the title and back button that it draws.
        Emulator.call(game.display, "setPhase", 94);
        game.waitPhase(94, 3000);
        final Object[] frames = (Object[]) game.stat("BaseCanvas", "frames");
        assertNotNull(frames[62]);
        assertNotNull(frames[5]);
        game.key(Emulator.FIRE);
        game.waitPhase(97, 3000);

        // Releasing a key clears its own flag and leaves another key's pending press alone.
        game.press(Emulator.LEFT);
        game.press(Emulator.FIRE);
        game.release(Emulator.LEFT);
        assertTrue((Boolean) Emulator.get(game.display, "fire"));
        assertFalse((Boolean) Emulator.get(game.display, "left"));
        // The test waits for the loop to take the pending FIRE before releasing it, so the release
        // then clears the fire flag.
        Emulator.waitUntil(() -> !(Boolean) Emulator.get(game.display, "keyPending"), 3000);
        game.release(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get(game.display, "fire"));
    }
}
