/*
 * Drives a game through the emulator to the user's turn. It checks that tapping the hand's last
 * card raises and lowers it, that the in-game menu (phase 5) resumes without changing the hand,
 * and that its other entries lead to the main menu (97) and to phase 93.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void resumeMainMenuAndExitFromTheGame() throws Exception {
        final Emulator game = new Emulator();
        game.toMainMenu(false);
        game.key(Emulator.FIRE);
        game.waitPhase(84, 3000);
        game.key(Emulator.FIRE);
        game.untilUserTurn();
        final int cards = (Integer) Emulator.get(game.player(0), "cardCount");
        // This is the x the test treats as the hand's right edge. With 17 cards it is 320 + 10 *
        // 17 = 490, so a tap at 489 hits the last card and one at 495 changes nothing.
        final int handRight = 320 - 11 * cards + 21 * cards;
        final Object last = ((Object[]) Emulator.get(game.player(0), "entries"))[cards - 1];
        game.tap(handRight - 1, 300);
        assertEquals(cards - 1, game.stat("GameState", "cursor"));
        assertEquals(1, Emulator.get(last, "raised"));
        game.tap(handRight + 5, 300);
        assertEquals(cards - 1, game.stat("GameState", "cursor"));
        game.tap(handRight - 1, 300);
        assertEquals(0, Emulator.get(last, "raised"));

        game.key(Emulator.SOFT_RIGHT);
        game.waitPhase(5, 3000);
        // Taps that miss the three buttons, here twice on the bid row, leave the menu open.
        game.tap(300, 240);
        game.tap(300, 240);
        Thread.sleep(300);
        assertEquals(5, game.phase());
        game.key(Emulator.FIRE);
        game.waitPhase(4, 3000);
        assertEquals(cards, Emulator.get(game.player(0), "cardCount"));

        game.key(Emulator.SOFT_RIGHT);
        game.waitPhase(5, 3000);
        game.key(Emulator.RIGHT);
        game.key(Emulator.FIRE);
        game.waitPhase(97, 3000);

        game.key(Emulator.FIRE);
        game.waitPhase(84, 3000);
        game.key(Emulator.FIRE);
        game.untilUserTurn();
        game.key(Emulator.SOFT_RIGHT);
        game.waitPhase(5, 3000);
        game.key(Emulator.LEFT);
        game.key(Emulator.LEFT);
        game.key(Emulator.FIRE);
        game.waitPhase(93, 3000);
    }
}
