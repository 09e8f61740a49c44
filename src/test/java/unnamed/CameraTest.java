package unnamed;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.World;

import org.junit.Test;

public class CameraTest {
    private final Camera camera = new Camera((byte) 0);

    private static void assertVec(float x, float y, float z, Vec3 v) {
        assertArrayEquals(new float[] {x, y, z}, new float[] {v.x, v.y, v.z}, 1e-4f);
    }

    @Test
    public void walkingStrafingAndTurningMoveTheView() {
        camera.lookAt(new Vec3(0, 15, 0), new Vec3(0, 0, -1));
        camera.orbit(-2);
        assertVec(0, 15, -2, camera.eye);
        camera.tilt(3);
        assertVec(-3, 15, -2, camera.eye);
        camera.pitchBy(90);
        assertVec(1, 0, 0, camera.target);
        assertVec(-1, 0, 0, camera.direction);
        assertVec(0, 0, 1, camera.side);
        camera.orbit(-2);
        assertVec(-1, 15, -2, camera.eye);
        // The world picks through the node: from the eye along target, raised by a look up.
        camera.getTransform().postRotate(30, 1, 0, 0);
        camera.update();
        RayIntersection ri = new RayIntersection();
        new World().pick(1, 0.5f, 0.5f, camera.getCamera(), ri);
        float[] ray = new float[6];
        ri.getRay(ray);
        assertArrayEquals(new float[] {-1, 15, -2, (float) Math.cos(Math.PI / 6), 0.5f, 0}, ray, 1e-4f);
    }

    @Test
    public void aWallKeepsOnlyTheMoveAlongIt() {
        camera.lookAt(new Vec3(0, 15, 0), new Vec3(3, 0, -4));
        camera.orbitTarget(-5, true);
        assertVec(3, 15, 0, camera.eye);
        camera.lookAt(new Vec3(0, 15, 0), new Vec3(0, 0, -1));
        camera.orbitTarget(-5, true);
        assertVec(0, 15, 0, camera.eye);
    }
}
