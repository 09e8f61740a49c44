package game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator in this JVM, as the README starts it, and drives it by keys
 * and taps. One program per JVM: surefire forks a JVM for each test class; its record stores are
 * kept in memory.
 */
final class GameRun {
    /**
     * Negative codes for the arrows, FIRE and the soft keys; digit, '*' and '#' keys are passed as
     * their characters, as key('0') does.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    /** MicroEmulator's arguments, as the README starts the program. */
    static final String[] ARGS = {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "MIDlet3D.jad",
            "--resizableDevice", "640", "360", "game.MIDlet3D"};

    private GameRun() {
    }

    /** Starts the program once and waits for the caution screen (state 5). */
    static void boot() {
        // Only the first call in a JVM starts the program; later calls find the canvas and just
        // wait, since the program cannot be started twice in one JVM.
        if (GameCanvas.getInstance() == null) {
            Headless.main(ARGS);
        }
        waitState(5);
    }

    /**
     * Boots and goes through caution, sound question (music off), intro and the menu's demo to the
     * main menu's carousel.
     */
    static MainMenuScreen toMainMenu() {
        boot();
        key('0');
        waitState(6);
        key(RSK);
        waitState(14);
        key(RSK);
        waitUntil("the carousel", new Condition() {
            public boolean holds() {
                // The tap that skips the demo is repeated on every poll while the menu is still in
                // state 0, in case one lands before the menu takes it.
                if (machine().getState() == 8 && ((MainMenuScreen) scene()).state == 0) {
                    tap(300, 320);
                }
                return machine().getState() == 8 && ((MainMenuScreen) scene()).state == 1;
            }
        });
        return (MainMenuScreen) scene();
    }

    static GameStateMachine machine() {
        return GameStateMachine.getInstance();
    }

    static GameScreen2 scene() {
        try {
            // The field is read again on every call, so the result follows each scene change of
            // the machine.
            Field field = GameStateMachine.class.getDeclaredField("scene");
            field.setAccessible(true);
            return (GameScreen2) field.get(machine());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses and releases a key, then lets two frames pass. */
    static void key(int keyCode) {
        GameCanvas.getInstance().keyPressed(keyCode);
        GameCanvas.getInstance().keyReleased(keyCode);
        frames(2);
    }

    /** Holds a key down for the given number of frames. */
    static void hold(int keyCode, int frames) {
        GameCanvas.getInstance().keyPressed(keyCode);
        frames(frames);
        GameCanvas.getInstance().keyReleased(keyCode);
        frames(1);
    }

    /** Taps the screen at a point of the 640x360 design space, then lets two frames pass. */
    static void tap(int x, int y) {
        GameCanvas.getInstance().pointerPressed(x, y);
        GameCanvas.getInstance().pointerReleased(x, y);
        frames(2);
    }

    /** The game runs at one frame per 100 ms. */
    static void frames(int count) {
        try {
            // 50 ms of margin per call: frames(2) sleeps 250 ms.
            Thread.sleep(count * 100L + 50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitState(int state) {
        waitUntil("state " + state, new Condition() {
            public boolean holds() {
                return machine().getState() == state;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to ten seconds for the condition. */
    static void waitUntil(String what, Condition condition) {
        waitUntil(what, condition, 10);
    }

    /** Waits up to the given seconds for the condition. */
    static void waitUntil(String what, Condition condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the deadline, so one that holds at the last poll still
        // passes.
        while (!condition.holds()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            frames(1);
        }
    }
}
