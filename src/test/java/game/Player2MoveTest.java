package game;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.m3g.World;

import org.junit.Before;
import org.junit.Test;

import unnamed.BaseCanvas;
import unnamed.Vec3;

public class Player2MoveTest {
    private Player2 player;

    private static void assertVec(float x, float y, float z, Vec3 v) {
        assertArrayEquals(new float[] {x, y, z}, new float[] {v.x, v.y, v.z}, 1e-4f);
    }

    @Before
    public void setUp() {
        BaseCanvas.initGlobal();
        GameScreen2.world = new World();
        GameScreen2.enemies = new EnemyController[0];
        GameScreen2.gameSpeed = 2.0f;
        player = new Player2();
        // stats: 30 HP, walk step 2, strafe step 3, turn step 45, look step 5, reach 16
        player.applyState(new float[] {0, 15, 0, 0, 0, -1}, new short[] {30, 2, 3, 45, 5, 16, 0, 0, 0, 0});
    }

    @Test
    public void walkingStrafingAndTurningMoveTheView() {
        player.move((byte) 0);
        assertVec(0, 15, -2, player.weaponTransform.eye);
        player.move((byte) 2);
        assertVec(-3, 15, -2, player.weaponTransform.eye);
        // the turn step is scaled by the game speed: 45 x 2 turns right by 90 degrees
        player.move((byte) 5);
        assertVec(1, 0, 0, player.weaponTransform.target);
        player.move((byte) 1);
        assertVec(-5, 15, -2, player.weaponTransform.eye);
    }

    @Test
    public void aLiveEnemyWithinReachBlocksWalkingButNotTurning() {
        EnemyController enemy = new EnemyController();
        enemy.active = true;
        enemy.stats[0] = 10;
        enemy.sprite.position = new Vec3(0, 0, -10);
        GameScreen2.enemies = new EnemyController[] {enemy};
        player.move((byte) 0);
        player.move((byte) 3);
        assertVec(0, 15, 0, player.weaponTransform.eye);
        player.move((byte) 4);
        assertVec(-1, 0, 0, player.weaponTransform.target);
    }
}
