package game;

import static game.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Widget;

/** Between waves (jobs J30, J36, J37, J41, J42, J46, J47): one run of the program, slot 0. */
public class BreakTest {
    @BeforeClass
    public static void start() {
        toMainMenu();
    }

    /** In play: a new game in slot 0 the first time, later the saved game or the next wave;
     * no story, tutorial or popup pending. */
    static GameScreen play() {
        if (machine().getState() != 10) {
            MainMenuScreen m = (MainMenuScreen) scene();
            if (m.state == 0) {
                key(FIRE);
            }
            waitUntil("carousel", () -> m.state == 1);
            key(FIRE);
            key(LSK);
            key(LSK);
            waitState(10);
        }
        GameScreen g = (GameScreen) scene();
        if (g.state == 3 || g.state == 5 || g.state == 6) {
            // break menu row 1: the next wave
            tap(100, 120);
            key(FIRE);
        }
        // every tutorial seen: none interrupts the waves
        for (int i = 0; i < 9; i++) {
            g.setTutorialState(i, (byte) 3);
        }
        for (int quiet = 0, i = 0; quiet < 3 && i < 60; i++) {
            if (g.pendingAction != 0 || g.tutorialActive || GameScreen2.dialogType != -1) {
                quiet = 0;
                key('0');
                key(FIRE);
            } else {
                quiet++;
                frames(2);
            }
        }
        return g;
    }

    /** Clears the wave as if one shot killed every enemy; waits for the summary past any story. */
    static void clearWave(GameScreen g) {
        g.player.maxValue = 1;
        g.player.currentValue = 1;
        GameScreen2.coinsBonus = GameScreen2.coinsTotal;
        waitUntil("summary", () -> {
            if (g.pendingAction != 0) {
                key('0');
                key(FIRE);
            }
            return g.state == 10;
        });
    }

    static String text(String layer, String element) {
        try {
            Field f = Widget.class.getDeclaredField("text");
            f.setAccessible(true);
            return (String) f.get(GameScreen2.gui.getLayer(layer).getElement(element));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static DataInputStream record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
        rs.closeRecordStore();
        return in;
    }

    /** J36, J46: the summary scores the wave; counted into progress the score raises the level,
     * and level 3 unlocks achievement 39, shown by name in the "success" banner. */
    @Test
    public void summaryRanksTheWaveAndLevelsUp() throws Exception {
        GameScreen g = play();
        g.player.levelIndex = 2;
        g.player.progress = 1499;
        clearWave(g);
        assertTrue(g.player.rankScore > 0);
        key(FIRE);
        waitUntil("level-up popup", () -> GameScreen2.dialogType == 3);
        assertEquals(3, g.player.levelIndex);
        assertTrue(GameScreen2.achieved[39]);
        String name = GameScreen2.getText(GameScreen2.tables[12][39][0]);
        waitUntil("banner", () -> name.equals(text("success", "st1")));
        next(g);
    }

    /** Confirms the summary and its popups up to the break menu. */
    static void next(GameScreen g) {
        for (int i = 0; i < 40 && g.state == 10; i++) {
            key(FIRE);
        }
        assertEquals(3, g.state);
    }

    /** J30: at a save point (every third wave) "yes" saves the slot, then the save break opens. */
    @Test
    public void saveQuestionSavesTheSlot() throws Exception {
        GameScreen g = play();
        GameScreen2.frameBonus = 2;
        g.player.addCoins(1234);
        clearWave(g);
        for (int i = 0; i < 40 && GameScreen2.dialogType != 1; i++) {
            key(FIRE);
        }
        key(LSK);
        waitUntil("saved", () -> GameScreen2.dialogType == 0);
        DataInputStream stats = record("fps_rms0", 1);
        assertEquals(0, stats.readInt());
        assertEquals(2, stats.readInt());
        assertEquals(g.player.coins, record("fps_rms0", 5).readInt());
        key(FIRE);
        assertEquals(6, g.state);
    }
}
