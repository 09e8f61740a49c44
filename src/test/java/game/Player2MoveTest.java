package game;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.m3g.World;

import org.junit.Test;

import unnamed.BaseCanvas;
import unnamed.Vec3;

public class Player2MoveTest {
    private static void assertVec(float x, float y, float z, Vec3 v) {
        assertArrayEquals(new float[] {x, y, z}, new float[] {v.x, v.y, v.z}, 1e-4f);
    }

    /** With a live enemy within reach the player neither walks nor strafes, but still turns. */
    @Test
    public void aLiveEnemyWithinReachBlocksWalkingButNotTurning() {
        // The global state, the world and the speed are set before the player is built.
        BaseCanvas.initGlobal();
        GameScreen2.world = new World();
        GameScreen2.gameSpeed = 2.0f;
        Player2 player = new Player2();
        // stats: 30 HP, walk step 2, strafe step 3, turn step 45, look step 5, reach 16
        player.applyState(new float[] {0, 15, 0, 0, 0, -1}, new short[] {30, 2, 3, 45, 5, 16, 0, 0, 0, 0});
        EnemyController enemy = new EnemyController();
        enemy.active = true;
        // Active with a nonzero stats[0], the enemy counts as live.
        enemy.stats[0] = 10;
        // The enemy is 10 ahead on the view direction, inside the reach of 16.
        enemy.sprite.position = new Vec3(0, 0, -10);
        GameScreen2.enemies = new EnemyController[] {enemy};
        // Walking (0) and strafing (3) both leave the eye where it was.
        player.move((byte) 0);
        player.move((byte) 3);
        assertVec(0, 15, 0, player.viewCamera.eye);
        // A turn (4) still works and points the view from (0,0,-1) to (-1,0,0).
        player.move((byte) 4);
        assertVec(-1, 0, 0, player.viewCamera.target);
    }
}
