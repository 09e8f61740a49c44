package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import unnamed.MenuState;

/** One run with music on through the main menu and its entries, ending with "more games". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static Object get(Object object, String name) {
        try {
            Class type = object instanceof Class ? (Class) object : object.getClass();
            // Walks up the superclass chain; a Class argument reads a static field. A missing
            // field ends with a null type, and the exception that follows is rethrown as
            // IllegalStateException.
            while (true) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(object);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static MainMenuScreen menu() {
        return (MainMenuScreen) GameRun.scene();
    }

    static MenuState group(String name) {
        return GameScreen2.gui.getScreen(name);
    }

    /** Waits for the menu sub-state. */
    static void waitMenu(final int state) {
        GameRun.waitUntil("menu state " + state, new GameRun.Condition() {
            public boolean holds() {
                return GameRun.scene() instanceof MainMenuScreen && menu().state == state;
            }
        });
    }

    static int choice() {
        return ((Byte) get(menu(), "menuChoice")).intValue();
    }

    /** Steps the carousel right to the entry and confirms it. */
    static void choose(int entry) {
        // At most 8 steps; FIRE confirms whatever is chosen then, even if the entry was never
        // reached.
        for (int i = 0; i < 8 && choice() != entry; i++) {
            GameRun.key(GameRun.RIGHT);
            // Lets the carousel finish turning before choice() is read again.
            GameRun.frames(4);
        }
        GameRun.key(GameRun.FIRE);
    }

    /** The left soft key answers "music on" (over a "no music" set before); the menu keeps its music volume. */
    @Test
    public void a_soundQuestionLeftKeyKeepsMusic() {
        // Boots here rather than through toMainMenu, because this test answers the sound question
        // with LSK.
        GameRun.boot();
        GameRun.key('0');
        GameRun.waitState(6);
        // Set to "no music" first, so the assert shows LSK clears it rather than leaving a default
        // in place.
        GameScreen2.soundOff = 1;
        GameRun.key(GameRun.LSK);
        GameRun.waitState(14);
        assertEquals(0, GameScreen2.soundOff);
        GameRun.key(GameRun.RSK);
        GameRun.waitState(8);
        assertEquals(2, ((Byte) get(GameScreen2.class, "musicVolume")).intValue());
    }

    /** The menu opens with the scripted demo; a tap on the skip area ends it, and its track is
     * closed for the menu's. */
    @Test
    public void b_demoIntroSkipsByTap() {
        assertEquals(0, menu().state);
        // Five frames later the demo is still running; only the tap ends it.
        GameRun.frames(5);
        assertEquals(0, menu().state);
        // The track is taken before the tap, which closes it.
        Player demoTrack = (Player) get(menu(), "midiPlayer");
        GameRun.tap(300, 320);
        assertEquals(15, menu().state);
        assertEquals(Player.CLOSED, demoTrack.getState());
        assertFalse(group("menu").getElement("st15").isVisible());
    }

    /** The menu items build up frame by frame, then the carousel runs. */
    @Test
    public void c_logoBuildsUpToTheCarousel() {
        waitMenu(1);
        assertTrue(group("menu").getElement("st15").isVisible());
        assertEquals(4, choice());
    }

    /** Hidden, the game pauses; the right soft key resumes the menu. */
    @Test
    public void d_pauseAndResume() {
        GameCanvas.getInstance().hideNotify();
        GameRun.frames(2);
        assertEquals(2, GameRun.machine().getState());
        GameCanvas.getInstance().showNotify();
        // FIRE does not leave the pause screen; only RSK does.
        GameRun.key(GameRun.FIRE);
        assertEquals(2, GameRun.machine().getState());
        GameRun.key(GameRun.RSK);
        assertEquals(8, GameRun.machine().getState());
        assertEquals(1, menu().state);
    }

    /** With no saved slot the carousel runs over entries 4..10 and wraps both ways. */
    @Test
    public void e_carouselWrapsWithoutContinue() {
        // Starts from entry 4, where c_ left the carousel, so LEFT wraps to 10.
        GameRun.key(GameRun.LEFT);
        GameRun.frames(4);
        assertEquals(10, choice());
        GameRun.key(GameRun.RIGHT);
        GameRun.frames(4);
        assertEquals(4, choice());
    }

    static boolean storedMusic() throws Exception {
        // false: the store must already exist; record 1 holds the settings.
        RecordStore store = RecordStore.openRecordStore("fps_con", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // 4 + 15 * 8 = 124 bytes are skipped; the boolean after them is the music flag.
        in.skip(4 + 15 * 8);
        return in.readBoolean();
    }

    /** Settings change with the arrows; the left soft key saves them in "fps_con", the right one restores them. */
    @Test
    public void f_settingsSaveAndCancel() throws Exception {
        choose(6);
        assertEquals(6, menu().state);
        assertEquals(0, menu().settingRow);
        // Row 0 is music; it is on since a_, so RIGHT turns it off.
        GameRun.key(GameRun.RIGHT);
        assertFalse(GameScreen2.musicOn);
        GameRun.key(GameRun.LSK);
        assertEquals(1, menu().state);
        assertFalse(storedMusic());
        // FIRE reopens the settings, since the carousel still stands on entry 6.
        GameRun.key(GameRun.FIRE);
        GameRun.key(GameRun.RIGHT);
        assertTrue(GameScreen2.musicOn);
        GameRun.key(GameRun.RSK);
        assertEquals(1, menu().state);
        assertFalse(GameScreen2.musicOn);
        // RSK restored the music flag without writing the store, which still holds the "off" that
        // was saved.
        assertFalse(storedMusic());
    }

    /** Help pages turn with the arrows and wrap; the right soft key goes back. */
    @Test
    public void g_helpPages() {
        choose(7);
        assertEquals(7, menu().state);
        assertEquals(0, menu().helpPageIndex);
        assertTrue(menu().helpPageCount > 1);
        GameRun.key(GameRun.RIGHT);
        assertEquals(1, menu().helpPageIndex);
        GameRun.key(GameRun.LEFT);
        // The first LEFT goes back to page 0; the second wraps to the last page.
        GameRun.key(GameRun.LEFT);
        assertEquals(menu().helpPageCount - 1, menu().helpPageIndex);
        GameRun.key(GameRun.RSK);
        assertEquals(1, menu().state);
    }

    /** "about" shows the credits; the right soft key goes back. */
    @Test
    public void h_about() {
        choose(8);
        assertEquals(8, menu().state);
        assertTrue(((String) get(group("about").getElement("ta0"), "text")).startsWith("Название игры"));
        GameRun.key(GameRun.RSK);
        assertEquals(1, menu().state);
    }

    /** "more games" asks the device to open the platform link (MIDlet-Info-URL of MIDlet3D.jad), then the program closes. */
    @Test
    public void i_moreGamesOpensTheLinkAndCloses() {
        final Vector messages = new Vector();
        // Registered before the entry is chosen, so the message sent when the link is opened is
        // caught.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
        choose(9);
        GameRun.waitUntil("the program to end", new GameRun.Condition() {
            public boolean holds() {
                // The program has ended once MicroEmulator's current MIDlet is no longer the
                // game's.
                return MIDletBridge.getCurrentMIDlet() != GameCanvas.getInstance().getMidlet();
            }
        });
        GameRun.frames(2);
        // All messages go into the failure text; the link must appear after a colon.
        assertTrue(messages.toString(), messages.toString().indexOf(": http://localhost/") >= 0);
    }
}
