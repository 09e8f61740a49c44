package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Graphics3D;

import org.junit.Test;

public class SceneGroupTest {
    @Test
    public void aSpinningPartTurnsWhenDrawnAndBlocksItsGroundBox() {
        SceneGroup part = new SceneGroup();
        part.load("part0", 68);
        part.setPosition(20, 0, 0);
        part.rotateY = 5;
        PartAnimator animator = part.animator = new PartAnimator(part, (byte) 0);
        Graphics3D g3d = Graphics3D.getInstance();
        g3d.bindTarget(new Object());
        part.render(g3d, true);
        g3d.releaseTarget();
        assertEquals(5, part.rotation.y, 0);
        assertTrue(animator.contains(new Vec3(28, 0, -9)));
        assertFalse(animator.contains(new Vec3(31, 0, 0)));
        part.release();
        assertFalse(PartAnimator.instances.contains(animator));
    }

    @Test
    public void steeringSlidesOneStepTowardsTheFacing() {
        SceneGroup enemy = new SceneGroup();
        enemy.lookAt(new Vec3(-5, 0, -1));
        assertEquals(2, enemy.steer(3, true));
        assertEquals(-3, enemy.position.x, 1e-4f);
        assertEquals(4, enemy.steer(3, false));
        assertEquals(-3, enemy.position.z, 1e-4f);
    }
}
