/*
 * Drives one emulated game from the main menu through a seat choice and two full rounds, reading
 * and setting the game's fields by name through Emulator. The first round checks the winner's
 * cardCount, player 0's score and that loadRecord copies that score into a new TextBlock. After a
 * forced cursor of 19, plays and cursor must read 0, and the second round's outcome decides the
 * expected phase.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class RoundTest {
    @Test
    public void characterChoiceRoundsScoringSavingAndGameOver() throws Exception {
        final Emulator game = new Emulator();
        game.toMainMenu(false);
        game.key(Emulator.FIRE);
        game.waitPhase(84, 3000);
        game.key(Emulator.RIGHT);
        game.key(Emulator.SOFT_LEFT);
        // Waits only for phase 84 to end, because the phase that follows is not fixed here.
        Emulator.waitUntil(() -> game.phase() != 84, 3000);
        final int[] faces = new int[3];
        for (int seat = 0; seat < 3; ++seat) {
            faces[seat] = (Integer) Emulator.get(game.player(seat), "imageIndex");
        }
        // Seat 0 must show face 1, and no two seats may share a face.
        assertEquals(1, faces[0]);
        assertNotEquals(faces[0], faces[1]);
        assertNotEquals(faces[0], faces[2]);
        assertNotEquals(faces[1], faces[2]);

        game.playRound();
        final int winner = (Integer) game.stat("GameState", "winner");
        assertEquals(0, Emulator.get(game.player(winner), "cardCount"));
        final long before = (Long) Emulator.get(game.player(0), "score");
        game.key(Emulator.FIRE);
        game.waitPhase(91, 3000);
        final long total = (Long) Emulator.get(game.player(0), "score");
        // The score is clamped at zero: a score of 10 before and a gain of -30 give 0, not -20.
        assertEquals(Math.max(0, before + (Integer) Emulator.get(game.player(0), "gain")), total);
        final Object saved = game.type("TextBlock").getConstructor().newInstance();
        Emulator.call(Emulator.get(game.model, "loop"), "loadRecord", saved);
        assertEquals(total, Emulator.get(saved, "score"));

        Emulator.waitUntil(() -> (Integer) game.stat("GameLoop", "tick") >= 40, 10000);
        game.setStat("GameState", "cursor", 19);
        game.key(Emulator.FIRE);
        Emulator.waitUntil(() -> game.phase() != 91 && game.phase() != 0, 3000);
        for (int seat = 0; seat < 3; ++seat) {
            assertEquals(0, Emulator.get(game.player(seat), "plays"));
        }
        assertEquals(0, game.stat("GameState", "cursor"));

        game.playRound();
        // Zeroing seats 1 and 2 makes the expected 50 independent of the first round's scores.
        Emulator.set(game.player(1), "score", 0L);
        Emulator.set(game.player(2), "score", 0L);
        // True only when seat 0 is bidder and another seat won; in that case phase 91 follows
        // instead of 97.
        final boolean landlordUserLost = (Integer) game.stat("GameState", "bidder") == 0
                && (Integer) game.stat("GameState", "winner") != 0;
        game.key(Emulator.FIRE);
        if (landlordUserLost) {
            game.waitPhase(91, 3000);
        }
        else {
            game.waitPhase(97, 3000);
            assertEquals(50L, Emulator.get(game.player(1), "score"));
            assertEquals(50L, Emulator.get(game.player(2), "score"));
        }
    }
}
