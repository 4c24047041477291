/*
 * Pauses and resumes the running game through the emulator's MIDlet access, checking GameMidlet's
 * static paused flag and that the same canvas stays current. Then LEFT and FIRE on the main menu
 * reach phase 93, where SOFT_LEFT must end the game.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void pauseResumeThenExitPromptFarewellAndEnd() throws Exception {
        final Emulator game = new Emulator();
        game.toMainMenu(false);
        final MIDletAccess host = MIDletBridge.getMIDletAccess(game.midlet);
        host.pauseApp();
        assertTrue((Boolean) game.stat("GameMidlet", "paused"));
        host.startApp();
        assertFalse((Boolean) game.stat("GameMidlet", "paused"));
        assertSame(game.display, Display.getDisplay(game.midlet).getCurrent());

        game.key(Emulator.LEFT);
        game.key(Emulator.FIRE);
        game.waitPhase(93, 3000);
        game.key(Emulator.SOFT_LEFT);
        assertTrue((Boolean) Emulator.get(game.model, "quitting"));
        // The loop thread stops on its own, so the test waits for thread to become null before it
        // checks running and waits for the emulator to leave this MIDlet.
        Emulator.waitUntil(() -> Emulator.get(game.model, "thread") == null, 5000);
        assertFalse((Boolean) Emulator.get(game.model, "running"));
        Emulator.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != game.midlet, 5000);
    }
}
