/*
 * Checks that menu music follows key sequences. After toMainMenu(true), a started Player must
 * appear within 5 s. After the first pass through phases 95 and 97, currentPlayer must stay null,
 * and after the second pass a started player must return.
 */
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    /**
     * A null currentPlayer counts as not playing.
     */
    private static boolean playing(Emulator game) throws Exception {
        final Player player = (Player) game.stat("SoundPlayer", "currentPlayer");
        return player != null && player.getState() == Player.STARTED;
    }

    @Test
    public void menuMusicPlaysWhenSoundIsOnAndStopsWhenOff() throws Exception {
        final Emulator game = new Emulator();
        game.toMainMenu(true);
        Emulator.waitUntil(() -> playing(game), 5000);

        game.key(Emulator.RIGHT);
        game.key(Emulator.RIGHT);
        game.key(Emulator.FIRE);
        game.waitPhase(95, 3000);
        assertNull(game.stat("SoundPlayer", "currentPlayer"));
        for (int i = 0; i < 3; ++i) {
            game.key(Emulator.LEFT);
        }
        game.key(Emulator.SOFT_RIGHT);
        game.waitPhase(97, 3000);
        // The half-second pause lets a player that starts late show up before the null check.
        Thread.sleep(500);
        assertNull(game.stat("SoundPlayer", "currentPlayer"));

        game.key(Emulator.RIGHT);
        game.key(Emulator.RIGHT);
        game.key(Emulator.FIRE);
        game.waitPhase(95, 3000);
        // Unlike the first pass, a single RIGHT instead of three LEFT presses comes before
        // SOFT_RIGHT.
        game.key(Emulator.RIGHT);
        game.key(Emulator.SOFT_RIGHT);
        game.waitPhase(97, 3000);
        Emulator.waitUntil(() -> playing(game), 5000);
    }
}
