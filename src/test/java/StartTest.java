/*
 * Follows a fresh emulator from phase 98 to phase 85 within 10 s and checks that texts[18] reads
 * "Press any key". FIRE and then SOFT_LEFT must reach phase 97 with soundOn true.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashTitleSoundPromptAndMainMenu() throws Exception {
        final Emulator game = new Emulator();
        assertEquals(98, game.phase());
        game.waitPhase(85, 10000);
        assertEquals("Press any key", ((String[]) Emulator.get(game.model, "texts"))[18]);
        game.key(Emulator.FIRE);
        game.waitPhase(87, 3000);
        game.key(Emulator.SOFT_LEFT);
        game.waitPhase(97, 3000);
        assertTrue((Boolean) Emulator.get(game.model, "soundOn"));
    }
}
