package game;

import static game.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Between waves: one run of the program, slot 0. */
public class BreakTest {
    /**
     * One run for the whole class. Tests share the game and slot 0, so each picks up where the
     * last left off.
     */
    @BeforeClass
    public static void start() {
        toMainMenu();
    }

    /** In play: a new game in slot 0 the first time, later the saved game or the next wave;
     * no story, tutorial, offer or popup pending. */
    static GameScreen play() {
        if (machine().getState() != 10) {
            MainMenuScreen m = (MainMenuScreen) scene();
            // Menu state 0 takes a FIRE before the carousel (state 1) appears.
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
        // 3, 5 and 6 are the break menu states, as next() checks.
        if (g.state == 3 || g.state == 5 || g.state == 6) {
            // break menu row 1: the next wave
            tap(100, 120);
            key(FIRE);
        }
        // every tutorial seen: nothing interrupts the waves
        for (int i = 0; i < 9; i++) {
            g.setTutorialState(i, (byte) 3);
        }
        // Stops after three quiet checks in a row, or after 60 rounds. Every interruption is
        // answered with '0' and FIRE.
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

    /** Clears the wave as if one shot killed every enemy; waits for the summary past any story and
     * past the radar offer (state 21, on its wave), declined through its offers and talks. */
    static void clearWave(GameScreen g) {
        g.player.maxValue = 1;
        g.player.currentValue = 1;
        // The kill count matching the wave's enemy count ends the wave.
        GameScreen2.enemiesKilled = GameScreen2.waveEnemyCount;
        waitUntil("summary", () -> {
            if (g.pendingAction != 0 || g.state == 21) {
                // RSK declines the radar offer. '0' answers the others.
                key(g.state == 21 ? RSK : '0');
                key(FIRE);
            }
            return g.state == 10;
        });
    }

    static String text(String layer, String element) {
        // Reads the element's private text field through MenuTest.get.
        return (String) MenuTest.get(GameScreen2.gui.getScreen(layer).getElement(element), "text");
    }

    static DataInputStream record(String store, int id) throws Exception {
        // false: the store must already exist or openRecordStore throws. The record bytes are
        // copied out before closing.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
        rs.closeRecordStore();
        return in;
    }

    /** The summary scores the wave; counted into progress the score raises the level,
     * and level 3 unlocks achievement 39, shown by name in the "success" banner. */
    @Test
    public void summaryRanksTheWaveAndLevelsUp() throws Exception {
        GameScreen g = play();
        // Set near the level-up, so the wave's score carries the player to level 3.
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

    /** Confirms the summary and its popups (saving at a save point) up to the break menu. */
    static void next(GameScreen g) {
        // At most 40 presses, stopping as soon as the summary (state 10) is left.
        for (int i = 0; i < 40 && g.state == 10; i++) {
            key(FIRE);
        }
        assertTrue(g.state == 3 || g.state == 5 || g.state == 6);
    }

    /** The break menu after a wave, with coins to spend. */
    static GameScreen breakMenu() {
        GameScreen g = play();
        clearWave(g);
        next(g);
        g.player.addCoins(100000);
        return g;
    }

    /** Taps a break menu row (35 px rows from y 75) and confirms it. */
    static void row(int row) {
        // Aims at the row centre. Example: row 0 at y 85, inside 75 to 110.
        tap(100, 85 + 35 * row);
        key(FIRE);
    }

    /** The upgrade shop evolves a gun whose tracks are full, then raises a track of it. */
    @Test
    public void upgradeShopEvolvesAndUpgradesGuns() {
        GameScreen g = breakMenu();
        int ready = g.state;
        Player2.unlockWeapon(2);
        Gun gun = (Gun) Gun.allGuns.lastElement();
        short[] up = GameScreen2.tables[2][gun.gunType];
        gun.setUpgrades(up[0], up[31], up[47]);
        int evolved = 0;
        for (short[] evolution : GameScreen2.tables[8]) {
            if (evolution[0] == gun.gunType) {
                // The last matching evolution row wins.
                evolved = evolution[1];
            }
        }
        row(0);
        assertEquals(7, g.state);
        // up from the first row wraps to the grenade row, then the new gun
        key(UP);
        key(UP);
        key(FIRE);
        key(FIRE);
        assertEquals(5, GameScreen2.dialogType);
        // The price is read before evolving, while gunType is still the old gun.
        int coins = g.player.coins - gun.getLevelValue((byte) 0);
        key(FIRE);
        key(FIRE);
        assertEquals(evolved, gun.gunType);
        assertEquals(coins, g.player.coins);
        key(DOWN);
        // Read after evolving: the price of track 1 on the evolved gun.
        coins -= gun.getLevelValue((byte) 1);
        key(FIRE);
        key(FIRE);
        assertEquals(1, gun.upgradeA);
        assertEquals(coins, g.player.coins);
        key(RSK);
        key(RSK);
        assertEquals(ready, g.state);
    }

    /** The break menu heals for coins and sells an unequipped gun. */
    @Test
    public void breakMenuHealsAndSellsAGun() {
        GameScreen g = breakMenu();
        int ready = g.state;
        g.player.stats[0] = 10;
        // The price is read before healing, since the heal may change it.
        int coins = g.player.coins - g.player.healPrice;
        row(2);
        key(FIRE);
        key(FIRE);
        // One heal raises health by exactly 1.
        assertEquals(11, g.player.getValue((byte) 0), 0);
        assertEquals(coins, g.player.coins);
        key(RSK);
        Player2.unlockWeapon(3);
        Gun gun = (Gun) Gun.allGuns.lastElement();
        int guns = Gun.allGuns.size();
        row(3);
        assertEquals(9, g.state);
        key(UP);
        key(FIRE);
        // the sell question is drawn over the gun list
        Vector screens = (Vector) MenuTest.get(GameScreen2.gui, "screens");
        assertTrue(screens.indexOf(GameScreen2.gui.getScreen("msg")) > screens.indexOf(GameScreen2.gui.getScreen("gunup")));
        key(FIRE);
        assertEquals(guns - 1, Gun.allGuns.size());
        // The sale pays the gun's reloadTime in coins.
        assertEquals(coins + gun.reloadTime, g.player.coins);
        key(FIRE);
        key(RSK);
        assertEquals(ready, g.state);
    }

    /** "next wave" starts the next wave; "back to menu" asks, then leaves for the main menu. */
    @Test
    public void breakMenuStartsTheNextWaveOrLeaves() {
        GameScreen g = breakMenu();
        // frameBonus rises by one with each wave started.
        int wave = GameScreen2.frameBonus;
        row(1);
        assertEquals(0, g.state);
        assertEquals(wave + 1, GameScreen2.frameBonus);
        assertEquals(0, GameScreen2.enemiesKilled);
        clearWave(g);
        next(g);
        row(4);
        key(FIRE);
        waitState(8);
    }

    /** Walks (teleports) the player onto the first shop spot of this world with the item. */
    static void goTo(GameScreen g, int item) {
        // Rows of sceneData[6] are {x, z, item}. The height is fixed at 15.
        for (short[] spot : GameScreen2.sceneData[6]) {
            if (spot[2] == item) {
                g.player.setPosition(spot[0], 15, spot[1]);
                frames(2);
                return;
            }
        }
    }

    /** Key 0 at shop spots buys a gun, refills the grenades and buys ammo for the held gun. */
    @Test
    public void shopSpotsSellGunsGrenadesAndAmmo() {
        GameScreen g = play();
        GameScreen2.frameBonus = Math.max(GameScreen2.frameBonus, 5);
        g.player.addCoins(100000);
        int coins = g.player.coins;
        int guns = Gun.allGuns.size();
        goTo(g, 1);
        key('0');
        assertEquals(guns + 1, Gun.allGuns.size());
        assertEquals(1, ((Gun) Gun.allGuns.lastElement()).gunType);
        // A gun's price is column 7 of its tables[1] row.
        coins -= GameScreen2.tables[1][1][7];
        assertEquals(coins, g.player.coins);
        Gun.bombGun.reserveAmmo = 0;
        goTo(g, 16);
        key('0');
        assertEquals(Gun.bombGun.maxAmmo, Gun.bombGun.reserveAmmo);
        coins -= GameScreen2.tables[1][16][7];
        assertEquals(coins, g.player.coins);
        // the new gun in hand, its reserve empty
        g.player.equipWeapon(Gun.allGuns.size() - 1);
        g.player.weapon.reserveAmmo = 0;
        goTo(g, 18);
        key('0');
        assertTrue(g.player.weapon.reserveAmmo > 0);
        assertTrue(g.player.coins < coins);
    }

    /** A spin of the roulette costs 2000; the roll is named on screen and handed out as a gun. */
    @Test
    public void rouletteSpinsAndHandsOutAGun() {
        GameScreen g = play();
        g.player.addCoins(2000);
        int coins = g.player.coins;
        int guns = Gun.allGuns.size();
        goTo(g, 19);
        key('0');
        assertEquals(coins - 2000, g.player.coins);
        frames(40);
        // rouletteState 3 is the state the test waits for as the finished roll.
        waitUntil("roll", () -> (Integer) MenuTest.get(g, "rouletteState") == 3);
        // Two frames let the label catch up with the roll.
        frames(2);
        int prize = (Integer) MenuTest.get(g, "rouletteIndex");
        // The label is the fixed prefix followed by the prize's name from tables[1].
        assertEquals("Рисованные" + GameScreen2.getText(GameScreen2.tables[1][prize][0]), text("world", "st9"));
        waitUntil("prize", () -> Gun.allGuns.size() == guns + 1);
        assertEquals(prize, ((Gun) Gun.allGuns.lastElement()).gunType);
    }
}
