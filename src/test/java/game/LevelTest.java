package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Node;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** One run: world 2's sections and teleporters. */
public class LevelTest {
    /** Puts the player on a teleporter pad and waits for the arrival at the point of pad "to". */
    static void stepOn(int pad, final int to) {
        final Player2 p = PlayTest.game().player;
        // Height 15 is the eye height the other tests also use.
        p.setPosition(PlayTest.game().groups[pad].position.x, 15, PlayTest.game().groups[pad].position.z);
        GameRun.waitUntil("arrival", new GameRun.Condition() {
            public boolean holds() {
                // Arrival is an exact match of the eye's x and z with columns 3 and 4 of the
                // target pad's row, so the teleport must set those values unchanged.
                return PlayTest.settle() != null && p.viewCamera.eye.x == GameScreen2.sceneData[8][to][3]
                        && p.viewCamera.eye.z == GameScreen2.sceneData[8][to][4];
            }
        });
    }

    /** In world 2 the section after wave 9 opens and shows two teleporters; each sends to the other. */
    @Test
    public void sectionAndTeleporters() {
        // world 2 lies past the trial's waves: the full version is bought through the SMS stand-in
        SmsTest.activationScreen(PlayTest.play());
        Connection.setDelivering(true);
        SmsTest.send(1);
        SmsTest.send(2);
        GameRun.key(GameRun.LSK);
        assertTrue(GameScreen2.extendedMenu);
        GameScreen2.worldIndex = 2;
        // Wave 9 with state 9 restarts play in world 2 at that wave; the assert below shows the
        // count then stands at 10.
        GameScreen2.frameBonus = 9;
        GameScreen2.useDefaultStats = true;
        GameRun.machine().setState((byte) 9);
        GameRun.waitState(10);
        assertEquals(5, PlayTest.game().state);
        // y = 75 + 35 + 10 = 120.
        GameRun.tap(100, 75 + 35 + 10);
        GameRun.key(GameRun.LSK);
        GameScreen g = PlayTest.settle();
        assertEquals(10, GameScreen2.frameBonus);
        assertEquals(1, g.sectionIndex);
        // Node 11 stops being rendered once the section opens.
        assertFalse(((Node) GameScreen2.world.find(11)).isRenderingEnabled());
        // Only pads 0 and 1 show; pad 2 stays hidden.
        assertTrue(g.groups[0].visible && g.groups[1].visible && !g.groups[2].visible);
        stepOn(0, 1);
        stepOn(1, 0);
    }
}
