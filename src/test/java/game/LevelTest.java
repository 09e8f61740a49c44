package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Node;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/** One run: a saved game played again through "continue", then world 2's sections and teleporters. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /** Puts the player on a teleporter pad and waits for the arrival at the point of pad "to". */
    static void stepOn(int pad, final int to) {
        final Player2 p = PlayTest.game().player;
        p.setPosition(PlayTest.game().groups[pad].position.x, 15, PlayTest.game().groups[pad].position.z);
        GameRun.waitUntil("arrival", new GameRun.Condition() {
            public boolean holds() {
                return PlayTest.settle() != null && p.weaponTransform.eye.x == GameScreen2.sceneData[8][to][3]
                        && p.weaponTransform.eye.z == GameScreen2.sceneData[8][to][4];
            }
        });
    }

    /** J26: "continue" brings back the saved place, facing, coins and guns. */
    @Test
    public void j26_continueLoadsTheSavedGame() {
        GameScreen g = PlayTest.newGame();
        g.player.setPosition(-100, 15, 20);
        GameRun.hold(GameRun.LEFT, 1);
        g.player.addCoins(1000);
        Player2.giveWeapon(2);
        float facing = g.player.weaponTransform.target.x;
        g.saveProgress();
        SlotsTest.backToMenu();
        MenuTest.choose(3);
        GameRun.key(GameRun.FIRE);
        GameRun.key(GameRun.FIRE);
        GameRun.waitState(10);
        Player2 p = PlayTest.game().player;
        assertEquals(-100, p.weaponTransform.eye.x, 0.01);
        assertEquals(20, p.weaponTransform.eye.z, 0.01);
        assertEquals(facing, p.weaponTransform.target.x, 0.01);
        assertEquals(1300, p.coins);
        assertEquals(3, Gun.allGuns.size());
    }

    /** J36, J48: in world 2 the section after wave 9 opens and shows two teleporters; each sends to the other. */
    @Test
    public void j48_sectionAndTeleporters() {
        // world 2 lies past the trial's waves: the full version is bought through the SMS stand-in
        SmsTest.activationScreen(PlayTest.play());
        Connection.setDelivering(true);
        SmsTest.send(1);
        SmsTest.send(2);
        GameRun.key(GameRun.LSK);
        assertTrue(GameScreen2.extendedMenu);
        GameScreen2.worldIndex = 2;
        GameScreen2.frameBonus = 9;
        GameScreen2.useDefaultStats = true;
        GameRun.machine().setState((byte) 9);
        GameRun.waitState(10);
        assertEquals(5, PlayTest.game().state);
        GameRun.tap(100, 75 + 35 + 10);
        GameRun.key(GameRun.LSK);
        GameScreen g = PlayTest.settle();
        assertEquals(10, GameScreen2.frameBonus);
        assertEquals(1, g.shotCount);
        assertFalse(((Node) GameScreen2.world.find(11)).isRenderingEnabled());
        assertTrue(g.groups[0].visible && g.groups[1].visible && !g.groups[2].visible);
        stepOn(0, 1);
        stepOn(1, 0);
    }
}
