package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** One run from the start through splash, caution, sound question (music off) and intro to the exit question. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /** Without the "c" configuration the program quits at once (its own run, without data/c.cwa). */
    @Test
    public void a_quitsWithoutTheConfiguration() throws Exception {
        // The classes are copied without data/c.cwa. The assertion on delete proves the file was
        // there to remove.
        File classes = new File("target/no-c");
        copy(new File("target/classes"), classes);
        assertTrue(new File(classes, "data/c.cwa").delete());
        // A separate JVM, so this class's own run below still starts with the configuration.
        final Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                classes + File.pathSeparator + new File(Headless.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                "org.microemu.app.Headless", "--resizableDevice", "640", "360", "game.MIDlet3D").redirectErrorStream(true).start();
        // A daemon timer kills a hung process after 20 s. readLine then returns null and the loop
        // ends.
        new Timer(true).schedule(new TimerTask() {
            public void run() {
                run.destroy();
            }
        }, 20000);
        BufferedReader out = new BufferedReader(new InputStreamReader(run.getInputStream(), "UTF-8"));
        String log = "";
        // Reading stops at "notifyDestroyed" or at the end of the output; the whole log is the
        // failure message.
        for (String line; log.indexOf("notifyDestroyed") < 0 && (line = out.readLine()) != null; log += line + "\n") { }
        run.destroy();
        assertTrue(log, log.indexOf("cannot find c.txt!!") >= 0 && log.indexOf("notifyDestroyed") >= 0);
    }

    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) copy(new File(from, name), new File(to, name));
            return;
        }
        FileInputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the file, which ends the copy.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        out.close();
    }

    /** The splash shows its two logos for ten ticks each, then the caution screen. */
    @Test
    public void b_splashThenCaution() {
        Headless.main(GameRun.ARGS);
        GameRun.waitState(12);
        long start = System.currentTimeMillis();
        GameRun.waitState(5);
        // Two logos at ten ticks each must take at least 1500 ms between states 12 and 5.
        assertTrue(System.currentTimeMillis() - start >= 1500);
    }

    /** The caution screen waits for key 0. */
    @Test
    public void c_cautionLeavesByKey0() {
        // FIRE must leave the caution screen (state 5) in place; only key 0 moves on.
        GameRun.key(GameRun.FIRE);
        assertEquals(5, GameRun.machine().getState());
        GameRun.key('0');
        GameRun.waitState(6);
    }

    /** The right soft key answers the sound question with "no music" and goes on to the intro. */
    @Test
    public void d_soundQuestionRightKeyMutes() {
        GameRun.key(GameRun.RSK);
        GameRun.waitState(14);
        assertEquals(1, GameScreen2.soundOff);
    }

    /** The right soft key skips the intro; the main menu is built. */
    @Test
    public void e_introSkipsToTheMainMenu() {
        assertTrue(GameRun.scene() instanceof IntroScreen);
        GameRun.key(GameRun.RSK);
        GameRun.waitState(8);
        assertTrue(GameRun.scene() instanceof MainMenuScreen);
    }

    /** The last menu entry asks; the right soft key returns, the left one quits the program. */
    @Test
    public void f_exitQuestion() {
        GameRun.tap(300, 320);
        MenuTest.waitMenu(1);
        // LEFT from the first entry reaches the last; four frames let the carousel turn before
        // FIRE.
        GameRun.key(GameRun.LEFT);
        GameRun.frames(4);
        GameRun.key(GameRun.FIRE);
        // State 4 is the exit question. The right soft key returns to state 8 and the question is
        // asked again.
        GameRun.waitState(4);
        GameRun.key(GameRun.RSK);
        GameRun.waitState(8);
        GameRun.key(GameRun.FIRE);
        GameRun.waitState(4);
        GameRun.key(GameRun.LSK);
        GameRun.waitUntil("the program to end", new GameRun.Condition() {
            public boolean holds() {
                // The program has ended once the bridge no longer reports the game's MIDlet as
                // current.
                return MIDletBridge.getCurrentMIDlet() != GameCanvas.getInstance().getMidlet();
            }
        });
    }
}
