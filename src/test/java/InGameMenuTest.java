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
        final int cards = (Integer) Emulator.get(game.player(0), "index");

        game.key(Emulator.SOFT_RIGHT);
        game.waitPhase(5, 3000);
        game.key(Emulator.FIRE);
        game.waitPhase(4, 3000);
        assertEquals(cards, Emulator.get(game.player(0), "index"));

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
