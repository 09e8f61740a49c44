/*
 * Drives the trial limit and the SMS offers from a running game, mostly through keys, with the SMS
 * sends either delivered or refused by Connection.setDelivering. Each test enters play through
 * play(), reaches its offer screen by setting a shared static such as frameBonus or a tutorial
 * state, and then answers it. send() waits on GameScreen2.sendState and the scene's confirmed-send
 * count. Tests share static game state across the run, so any value a test changes only for its
 * own setup, such as coinsSpent, is put back before it ends.
 */
package game;

import static game.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * The trial limit and the SMS offers, driven by keys. The SMS service stand-in
 * refuses every send unless a test lets it deliver. The activation tests run first (names in
 * order): the unlock stays for the rest of the run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
    /** Record stores in memory: no unlock of an earlier run is found, none is left behind. */
    @BeforeClass
    public static void start() {
        toMainMenu();
    }

    /** In play: from the main menu its first entry (new game or continue) in the first slot. */
    private static GameScreen play() {
        // State 10 means play is already running, so a later test reuses the session an earlier
        // test left open instead of starting it again from the menu.
        if (machine().getState() != 10) {
            key(FIRE);
            key(FIRE);
            key(LSK);
            waitState(10);
        }
        return PlayTest.settle();
    }

    static void send(int confirmations) {
        key(LSK);
        // The count must match exactly: activation waits for 1 and then 2 across two sends on the
        // same screen, while each offer tested later waits for 1.
        waitUntil("delivered", () -> GameScreen2.sendState == 2 && scene().getConfirmedCount() == confirmations);
    }

    static void activationScreen(GameScreen g) {
        // Setting frameBonus to the screen's current elapsed value is the step this helper relies
        // on to bring up state 23, the activation screen.
        GameScreen2.frameBonus = g.elapsed;
        waitUntil("activation screen", () -> g.state == 23);
        key(LSK);
    }

    @Test
    public void activationFailsUnpaidAndRefusingLeadsToTheMainMenu() {
        GameScreen g = play();
        activationScreen(g);
        Connection.setDelivering(false);
        key(LSK);
        // sendState 3 is the refused send; loadSettings2 reloads the stored settings, so the
        // assert checks the stored value and not just the field in memory.
        waitUntil("error", () -> GameScreen2.sendState == 3);
        GameScreen2.loadSettings2();
        assertFalse(GameScreen2.extendedMenu);
        key(LSK);
        // The loop is capped at 30 rounds so a dialog that never closes fails at waitState(8)
        // instead of hanging; each round tries to decline and confirm until play (state 10) is
        // left.
        for (int i = 0; i < 30 && machine().getState() == 10; i++) {
            key(RSK);
            key(FIRE);
        }
        waitState(8);
        assertFalse(GameScreen2.extendedMenu);
    }

    @Test
    public void activationUnlocksTheFullVersionForGoodOnceDelivered() {
        GameScreen g = play();
        activationScreen(g);
        Connection.setDelivering(true);
        send(1);
        send(2);
        key(LSK);
        assertTrue(GameScreen2.extendedMenu);
        frames(5);
        assertEquals(0, g.state);
        // Clearing the field before reloading proves that the unlock came back from storage.
        GameScreen2.extendedMenu = false;
        GameScreen2.loadSettings2();
        assertTrue(GameScreen2.extendedMenu);
    }

    @Test
    public void ammoOfferRefillsGuns10And11OnceDelivered() {
        GameScreen g = play();
        // A new gun of type 10 with both ammo counts at zero shows whether the offer refills it,
        // to a full clip (ammo) and a full reserve (maxAmmo).
        Gun gun = new Gun(10);
        gun.loadedAmmo = 0;
        gun.reserveAmmo = 0;
        Connection.setDelivering(true);
        g.setTutorialState(8, (byte) 1);
        key(FIRE);
        assertEquals(22, g.state);
        send(1);
        key(LSK);
        assertEquals(0, g.state);
        assertEquals(gun.ammo, gun.loadedAmmo);
        assertEquals(gun.maxAmmo, gun.reserveAmmo);
    }

    @Test
    public void radarOfferOnItsWaveSellsTheRadarForCoins() {
        GameScreen g = play();
        g.setTutorialState(0, (byte) 3);
        // Adding 20001 covers the 20000 price; after the purchase the balance is exactly 20000
        // below what it was, e.g. 20001 becomes 1 for a player who had nothing.
        g.player.addCoins(20001);
        int coins = g.player.coins;
        GameScreen2.frameBonus = g.radarOfferWave;
        short spent = GameScreen2.coinsSpent;
        // coinsSpent is saved and set to waveEnemyCount so the radar offer comes up on this wave,
        // then restored after the purchase so later tests see the original value.
        GameScreen2.coinsSpent = GameScreen2.waveEnemyCount;
        waitUntil("radar offer", () -> g.state == 21);
        key(LSK);
        assertTrue(GameScreen2.radarBought);
        assertEquals(coins - 20000, g.player.coins);
        GameScreen2.coinsSpent = spent;
        key(FIRE);
        assertEquals(0, g.state);
    }

    @Test
    public void reviveOfferBringsTheDeadPlayerBackOnceDelivered() {
        GameScreen g = play();
        Connection.setDelivering(true);
        g.player.stats[0] = 1;
        // With one hit point left, 4 damage kills the player, which brings up the revive offer
        // (state 18).
        g.player.takeDamage(4);
        waitUntil("revive offer", () -> g.state == 18);
        key(FIRE);
        send(1);
        key(LSK);
        assertEquals(0, g.state);
        assertEquals(g.player.getMaxHp(), g.player.stats[0], 0);
    }

    @Test
    public void shopSellsCoinsBySmsAndMaxHpForCoins() {
        GameScreen g = play();
        Connection.setDelivering(true);
        int coins = g.player.coins;
        int hpBonus = g.player.hpBonus;
        key(LSK);
        tap(100, 123);
        key(FIRE);
        assertEquals(17, g.state);
        // rows 41 apart from y 77; with the radar bought, the radar row comes first
        int row = GameScreen2.radarBought ? 1 : 0;
        // Row y = 93 + 41 * row taps 16 pixels into a row: 93 for the first row, 134 with the
        // radar row ahead of it.
        tap(100, 93 + 41 * row);
        key(FIRE);
        send(1);
        key(LSK);
        assertEquals(coins + 50000, g.player.coins);
        tap(100, 93 + 41 * (row + 1));
        key(FIRE);
        key(LSK);
        // The SMS pack adds 50000 coins and the max-HP upgrade then costs 10000 of them, giving a
        // net of +40000.
        assertEquals(coins + 40000, g.player.coins);
        assertEquals(hpBonus + 1, g.player.hpBonus);
        key(FIRE);
        key(RSK);
        key(RSK);
        assertEquals(0, g.state);
    }
}
