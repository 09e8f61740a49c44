package game;

import static game.BreakTest.*;
import static game.GameRun.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * The record stores across a restart, slot 1, in test order. A restart
 * is shown within the run: back in the main menu, every number and flag GameScreen2 and
 * MainMenuScreen keep statically (and their arrays, but for the level tables the old scene still
 * uses while it winds down) is put back to what this program had before its first main menu,
 * then the main menu is built again, as the program does after its intro: what follows comes
 * from the stores alone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Field to value as it stood before the first main menu.
     */
    private static final Map<Field, Object> FRESH = new HashMap<>();

    /** Boots as toMainMenu does, keeping the static state the program has before its first menu. */
    @BeforeClass
    public static void start() throws Exception {
        boot();
        key('0');
        waitState(6);
        key(RSK);
        waitState(14);
        // Read while the intro (state 14) runs, before the first main menu changes anything.
        for (Class c : new Class[] {GameScreen2.class, MainMenuScreen.class}) {
            for (Field f : c.getDeclaredFields()) {
                Class type = f.getType();
                while (type.isArray()) {
                    type = type.getComponentType();
                }
                // numbers and flags, and their arrays but for the level tables (short[][]...)
                boolean table = type == short.class && f.getType().isArray();
                // Only static, non-final numbers, flags and their arrays; object fields are never
                // touched.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && type.isPrimitive() && !table) {
                    f.setAccessible(true);
                    // A deep copy, so later changes to the arrays cannot reach the snapshot.
                    FRESH.put(f, copy(f.get(null)));
                }
            }
        }
        key(RSK);
        waitState(8);
    }

    /**
     * Arrays are copied level by level; anything else is returned as is.
     */
    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        Object array = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
        for (int i = 0; i < Array.getLength(value); i++) {
            Array.set(array, i, copy(Array.get(value, i)));
        }
        return array;
    }

    /** From the main menu: forgets all but the stores (on the pause screen, where no scene runs)
     * and builds the main menu again. */
    private static void restart() throws Exception {
        waitState(8);
        // Paused first (state 2), so no scene runs while the statics are reset.
        GameCanvas.getInstance().hideNotify();
        waitState(2);
        for (Map.Entry<Field, Object> e : FRESH.entrySet()) {
            // Copied again, so the snapshot stays unchanged for the next restart.
            e.getKey().set(null, copy(e.getValue()));
        }
        GameCanvas.getInstance().showNotify();
        machine().setState((byte) 7);
        waitState(8);
    }

    /** The main menu's entry (3 continue, 4 new game) in slot 1, confirmed. */
    private static GameScreen slot1(int entry) {
        carousel();
        MenuTest.choose(entry);
        // The tap picks slot 1.
        tap(100, 131);
        key(LSK);
        key(LSK);
        waitState(10);
        return (GameScreen) scene();
    }

    private static void carousel() {
        waitState(8);
        if (MenuTest.menu().state == 0) {
            // FIRE ends the demo if it is still running.
            key(FIRE);
        }
        MenuTest.waitMenu(1);
    }

    private static int[] guns() {
        int[] types = new int[Gun.allGuns.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = ((Gun) Gun.allGuns.elementAt(i)).gunType;
        }
        return types;
    }

    private static int coins;
    private static int[] guns;
    private static int kills;

    /** Saved at wave 3, the game continues after a restart at that wave and world,
     * with its place, facing, guns, coins, window bars and achievements. */
    @Test
    public void b_continueResumesTheSavedGameAfterARestart() throws Exception {
        slot1(4);
        GameScreen g = play();
        g.player.setPosition(-100, 15, 20);
        // A turn, so the facing after the continue shows it was restored.
        hold(LEFT, 1);
        float facing = g.player.viewCamera.target.x;
        GameScreen2.frameBonus = 2;
        Player2.unlockWeapon(3);
        g.player.addCoins(777);
        for (int i = 0; i < 10; i++) {
            // Ten kills in statistic 0, which c_ checks in the records.
            GameScreen2.incrementStat((byte) 0);
        }
        clearWave(g);
        GameScreen2.actors[1].value = 40;
        // At most 40 presses while waiting for dialogue 1; LSK then saves, and dialogue 0 appears
        // once saving is done.
        for (int i = 0; i < 40 && GameScreen2.dialogType != 1; i++) {
            key(FIRE);
        }
        key(LSK);
        waitUntil("saved", () -> GameScreen2.dialogType == 0);
        key(FIRE);
        assertEquals(6, g.state);
        coins = g.player.coins;
        guns = guns();
        kills = ((int[]) MenuTest.get(GameScreen2.class, "statCounters"))[0];
        // Back to the main menu, which restart() waits for (state 8).
        row(4);
        key(FIRE);
        restart();
        g = slot1(3);
        assertEquals(6, g.state);
        assertEquals(0, GameScreen2.worldIndex);
        assertEquals(2, GameScreen2.frameBonus);
        assertEquals(-100, g.player.viewCamera.eye.x, 0.01);
        assertEquals(20, g.player.viewCamera.eye.z, 0.01);
        assertEquals(facing, g.player.viewCamera.target.x, 0.01);
        assertEquals(coins, g.player.coins);
        assertArrayEquals(guns, guns());
        assertEquals(40, GameScreen2.actors[1].value);
        // Achievement 22 comes back from the store alone.
        assertTrue(GameScreen2.achieved[22]);
    }

    /** After a restart, records show the slot's achievements and statistics. */
    @Test
    public void c_recordsShowTheSlotsAchievementsAndStatistics() throws Exception {
        row(4);
        key(FIRE);
        restart();
        carousel();
        MenuTest.choose(5);
        // The tap picks slot 1 in the records list.
        tap(100, 140);
        key(FIRE);
        assertTrue(GameScreen2.achieved[22]);
        key(LEFT);
        assertEquals("" + kills, text("infostat", "st17"));
        key(RSK);
        key(RSK);
    }

    /** The last wave of world 0 wins it: a reward, and "yes" saves the next world's start. */
    @Test
    public void d_winningAWorldMovesToTheNextWorld() throws Exception {
        slot1(3);
        GameScreen g = play();
        // the waves past the trial's need the full version, bought through the SMS stand-in
        SmsTest.activationScreen(g);
        Connection.setDelivering(true);
        SmsTest.send(1);
        SmsTest.send(2);
        key(LSK);
        assertTrue(GameScreen2.extendedMenu);
        clearWave(g);
        // The last wave of the world.
        GameScreen2.frameBonus = g.spawnTable.length - 1;
        // Winning a world pays 1000 coins, checked after the save.
        int coins = g.player.coins + 1000;
        for (int i = 0; i < 40 && g.state == 10; i++) {
            key(FIRE);
        }
        // State 4: the world is won.
        assertEquals(4, g.state);
        frames(15);
        key(LSK);
        frames(8);
        key('0');
        key(LSK);
        waitUntil("saved", () -> GameScreen2.dialogType == 0);
        assertEquals(coins, g.player.coins);
        key(FIRE);
        waitUntil("next world", () -> scene() != g && machine().getState() == 10);
        assertEquals(1, GameScreen2.worldIndex);
        assertEquals(0, GameScreen2.frameBonus);
        // Record 1 of slot 1's store begins with the world (1) and the wave (0).
        DataInputStream stats = record("fps_rms1", 1);
        assertEquals(1, stats.readInt());
        assertEquals(0, stats.readInt());
    }

    /** "new game" with a saved slot offers to carry it over: "yes", the saved slot 1 (the
     * unsaved slot 0 is no source), then slot 0; the new game there has slot 1's guns and coins,
     * and "continue" lists it. */
    @Test
    public void e_newGameCopiesASavedSlot() throws Exception {
        // The coins saved in record 5 of slot 1, which the new game must take over.
        int coins = record("fps_rms1", 5).readInt();
        int[] guns = guns();
        machine().setState((byte) 7);
        carousel();
        MenuTest.choose(4);
        key(LSK);
        assertEquals(4, MenuTest.menu().state);
        // The tap opens the list of saved slots.
        tap(20, 350);
        assertEquals(true, MenuTest.get(MenuTest.menu(), "inRmsList"));
        tap(100, 131);
        key(FIRE);
        tap(100, 100);
        key(FIRE);
        // Text 83 asks to confirm the copy.
        assertEquals(GameScreen2.getText(83), SlotsTest.dialogText());
        key(LSK);
        waitState(10);
        assertEquals(0, GameScreen2.saveSlot);
        assertEquals(0, GameScreen2.worldIndex);
        assertEquals(coins, PlayTest.game().player.coins);
        assertArrayEquals(guns, guns());
        // Back to the main menu, which restart() needs.
        machine().setState((byte) 7);
        restart();
        carousel();
        MenuTest.choose(3);
        assertTrue(text("rms", "ta0").endsWith("Деньги: " + coins));
    }
}
