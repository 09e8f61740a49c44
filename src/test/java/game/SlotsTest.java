package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One run (music off): a new game in slot 2, back to the menu, then the menu entries that use saved slots. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlotsTest {
    /** From play through the system menu's "back to the menu?" question, past the demo to the carousel. */
    static void backToMenu() {
        // Each step waits on the next state before going on, so a slow frame cannot swallow a key
        // meant for the next screen.
        PlayTest.settle();
        GameRun.key(GameRun.LSK);
        // The system menu's rows are 34 apart from y 74; this taps 10 px into the fifth row (index
        // 4).
        GameRun.tap(100, 74 + 34 * 4 + 10);
        GameRun.key(GameRun.LSK);
        GameRun.key(GameRun.LSK);
        // State 8 is the main menu screen; the tap then gets past its demo to the carousel.
        GameRun.waitState(8);
        GameRun.tap(300, 320);
        MenuTest.waitMenu(1);
    }

    /**
     * Dialogs show their text in element "ta0" of the "msg" group.
     */
    static String dialogText() {
        return (String) MenuTest.get(MenuTest.group("msg").getElement("ta0"), "text");
    }

    /** "new game" starts play in the tapped slot, which is saved from then on, with the starting kit and coins. */
    @Test
    public void a_newGameInTheChosenSlot() throws Exception {
        GameRun.toMainMenu();
        GameRun.tap(300, 320);
        MenuTest.waitMenu(1);
        MenuTest.choose(4);
        assertEquals(11, MenuTest.menu().state);
        // In this list y 130 is the second slot; saveSlot counts from 0.
        GameRun.tap(100, 130);
        assertEquals(1, GameScreen2.saveSlot);
        GameRun.key(GameRun.FIRE);
        assertEquals(GameScreen2.getText(83), dialogText());
        GameRun.key(GameRun.FIRE);
        GameRun.waitState(10);
        // The slot's record store is named after its zero-based index.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("fps_rms1"));
        DataInputStream con = BreakTest.record("fps_con", 1);
        // The first two booleans of record 1 in "fps_con" must read false, then true.
        assertTrue(!con.readBoolean() && con.readBoolean());
        // The starting coins come from column 8 of the first row of table 5.
        assertEquals(GameScreen2.tables[5][0][8], PlayTest.game().player.coins);
        assertEquals(4, Gun.equippedGuns[0].gunType);
        assertEquals(0, Gun.equippedGuns[1].gunType);
        // Tests run in name order and share one run, so each leaves the carousel open for the
        // next.
        backToMenu();
    }

    /** With a saved slot "new game" asks to carry its guns over, "no" lists the slots; over a
     * saved slot it asks before overwriting; "no" keeps the list. */
    @Test
    public void b_newGameAsksBeforeOverwriting() {
        MenuTest.choose(4);
        assertEquals(GameScreen2.getText(84), dialogText());
        // The right soft key answers "no" to carrying the guns over, which opens the slot list
        // (state 11).
        GameRun.key(GameRun.RSK);
        assertEquals(11, MenuTest.menu().state);
        GameRun.tap(100, 130);
        GameRun.key(GameRun.FIRE);
        assertEquals(GameScreen2.getText(82), dialogText());
        // "No" only closes the dialog (dialogType -1); the list stays open.
        GameRun.key(GameRun.RSK);
        assertEquals(-1, GameScreen2.dialogType);
        assertEquals(11, MenuTest.menu().state);
        GameRun.key(GameRun.RSK);
        assertEquals(1, MenuTest.menu().state);
    }

    /** Records of a saved slot: achievements, statistics and guns pages in a ring, back to the slots. */
    @Test
    public void c_recordsPages() {
        MenuTest.choose(5);
        assertEquals(5, MenuTest.menu().state);
        GameRun.tap(100, 140);
        GameRun.key(GameRun.FIRE);
        assertEquals(12, MenuTest.menu().state);
        // LEFT walks the ring backwards: 12, 14, 13 and round to 12.
        GameRun.key(GameRun.LEFT);
        assertEquals(14, MenuTest.menu().state);
        GameRun.key(GameRun.LEFT);
        assertEquals(13, MenuTest.menu().state);
        // The guns page shows the text named by column 18 of the first row of table 1.
        assertEquals(GameScreen2.getText(GameScreen2.tables[1][0][18]), MenuTest.get(MenuTest.group("infogun").getElement("ta0"), "text"));
        GameRun.key(GameRun.LEFT);
        assertEquals(12, MenuTest.menu().state);
        GameRun.key(GameRun.RSK);
        assertEquals(5, MenuTest.menu().state);
        GameRun.key(GameRun.RSK);
        assertEquals(1, MenuTest.menu().state);
    }

    /** "continue" lists the slots, skips unsaved ones, confirms none by key or tap, and plays the chosen saved slot. */
    @Test
    public void d_continueSkipsUnsavedSlots() {
        MenuTest.choose(3);
        assertEquals(3, MenuTest.menu().state);
        // The first slot is unsaved, so neither FIRE nor the tap opens a dialog.
        GameRun.key(GameRun.FIRE);
        assertEquals(-1, GameScreen2.dialogType);
        GameRun.tap(20, 340);
        assertEquals(-1, GameScreen2.dialogType);
        // The continue list has its own layout: here y 165 picks slot index 1.
        GameRun.tap(100, 165);
        assertEquals(1, GameScreen2.saveSlot);
        GameRun.key(GameRun.FIRE);
        assertEquals(GameScreen2.getText(87), dialogText());
        GameRun.key(GameRun.FIRE);
        GameRun.waitState(10);
        assertEquals(0, GameScreen2.gameMode);
    }
}
