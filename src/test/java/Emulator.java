import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator (Headless, in-process, record stores in memory) and reaches
 * the game's classes as the MIDlet class loader loaded them. Keys and taps go to the GameDisplay.
 */
final class Emulator {
    static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6';

    final MIDlet midlet;
    final Object display;
    final Object model;

    Emulator() throws Exception {
        Headless.main(new String[] {"GameMidlet"});
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet).getCurrent();
        model = get(display, "model");
    }

    static void waitUntil(Check check, long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; ; c = c.getSuperclass()) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** A field of an object of the game's. */
    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** A static field of one of the game's classes. */
    Object stat(String type, String name) throws Exception {
        return field(type(type), name).get(null);
    }

    void setStat(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    int phase() throws Exception {
        return (Integer) stat("GameState", "phase");
    }

    void waitPhase(int phase, long millis) throws Exception {
        waitUntil(() -> phase() == phase, millis);
    }

    Object player(int seat) throws Exception {
        return ((Object[]) get(model, "players"))[seat];
    }

    /** Presses and releases a key, as a user does, and waits until the game loop has taken it. */
    void key(int code) throws Exception {
        press(code);
        release(code);
        waitUntil(() -> !(Boolean) get(display, "keyPending"), 3000);
    }

    void press(int code) throws Exception {
        display.getClass().getMethod("keyPressed", int.class).invoke(display, code);
    }

    void release(int code) throws Exception {
        display.getClass().getMethod("keyReleased", int.class).invoke(display, code);
    }

    void tap(int x, int y) throws Exception {
        display.getClass().getMethod("pointerPressed", int.class, int.class).invoke(display, x, y);
    }

    /** Calls one of the game's own private methods. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Bids when asked and goes on until the user's turn in play. */
    void untilUserTurn() throws Exception {
        waitUntil(() -> {
            if (phase() == 2 || phase() == 11) {
                key(FIRE);
            }
            return phase() == 4;
        }, 60000);
    }

    /**
     * Plays as a user until a hand is empty: leads the highest card, passes when another seat
     * leads.
     */
    void playRound() throws Exception {
        waitUntil(() -> {
            if (phase() == 2 || phase() == 11) {
                key(FIRE);
            }
            else if (phase() == 4) {
                if ((Integer) stat("GameState", "leader") == 0) {
                    key(LEFT);
                    key(UP);
                }
                key(FIRE);
            }
            return phase() == 10;
        }, 240000);
    }

    /** From the start to the main menu: splash, title, a key, sound on or off. */
    void toMainMenu(boolean sound) throws Exception {
        waitPhase(85, 10000);
        key(FIRE);
        waitPhase(87, 3000);
        key(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitPhase(97, 3000);
    }
}
