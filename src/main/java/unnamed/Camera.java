package unnamed;

import javax.microedition.m3g.Transform;

/**
 * The player's first-person view. The eye walks on the ground plane. target is the level forward
 * unit vector, direction = -target, side = target x up (to the right), up = +Y. A look up or down
 * is kept apart in one Transform (getTransform), composed after the facing by update.
 * Moves: walkBy walks along the view, slideBy walks sliding along an obstacle, sidestep strafes
 * and turnBy turns about Y.
 */
public class Camera extends CameraRig {
    /**
     * The aspect follows the 640x360 design size, not the device screen.
     */
    private static final float ASPECT = 640f / 360f;
    public Vec3 eye = new Vec3();
    public Vec3 target = new Vec3(0, 0, -1);
    public Vec3 side = new Vec3(1, 0, 0);
    public Vec3 up = new Vec3(0, 1, 0);
    private final Transform pitch = new Transform();
    private float fov = 60;

    public Camera(byte type) {
        node = new javax.microedition.m3g.Camera();
        applyZoom();
    }

    /** Puts the eye at eye looking along dir. */
    public void lookAt(Vec3 eye, Vec3 dir) {
        this.eye.set(eye.x, eye.y, eye.z);
        turnTo(dir);
    }

    private void turnTo(Vec3 dir) {
        target.set(dir.x, dir.y, dir.z);
        target.normalize();
        direction = target.scale(-1);
        // With up = +Y, target (0, 0, -1) gives side (1, 0, 0), the right-hand side.
        side = target.cross(up);
        side.normalize();
        update();
    }

    /**
     * Writes the eye, the facing and the look up or down into the node. The orientation, which
     * Player2 sets to roll the view about target while the player falls, is levelled.
     */
    public void update() {
        updateView();
        // A zero-angle rotation, so any roll left by Player2 is cleared before the transform is
        // set.
        node.setOrientation(0, 0, 1, 0);
        Transform t = facing(direction);
        // The pitch comes after the facing, so the tilt is about the camera's own X axis.
        t.postMultiply(pitch);
        node.setTransform(t);
    }

    /** Moves the node to the eye, keeping its turn and roll. */
    public void updateView() {
        node.setTranslation(eye.x, eye.y, eye.z);
    }

    /** Walks d along direction: a negative d walks forward. */
    public void walkBy(float d) {
        // Only X and Z change, so walking never alters the eye height.
        eye.x += direction.x * d;
        eye.z += direction.z * d;
        update();
    }

    /** Walks as walkBy(d) would, sliding along an obstacle: only the X (alongX) or Z part is kept. */
    public void slideBy(float d, boolean alongX) {
        if (alongX) {
            eye.x += direction.x * d;
        } else {
            eye.z += direction.z * d;
        }
        update();
    }

    /** Steps d to the left (a negative d steps right). */
    public void sidestep(float d) {
        eye.x -= side.x * d;
        eye.z -= side.z * d;
        update();
    }

    /** Turns deg degrees to the right (a negative deg turns left). */
    public void turnBy(float deg) {
        turnTo(turn(target, -deg));
    }

    /** The look up or down, about the camera's X axis; the same object on every call. */
    public Transform getTransform() {
        return pitch;
    }

    /** Sets the vertical field of view in degrees; applyZoom puts it into effect. */
    public void setZoom(float fov) {
        this.fov = fov;
    }

    public void applyZoom() {
        // Scenery nearer than 1 or beyond 1000 units is clipped.
        getCamera().setPerspective(fov, ASPECT, 1, 1000);
    }

    /** Whether p lies ahead of the eye within the field of view, seen from above. */
    public boolean isInView(Vec3 p) {
        Vec3 v = p.subtract(eye);
        float ahead = v.dot(target);
        // The horizontal half-width is ahead times the aspect times tan(fov/2). With fov 60 that
        // is about 1.03 times ahead, so a point 10 ahead may lie about 10.3 to either side. Height
        // is ignored.
        return ahead > 0 && Math.abs(v.dot(side)) <= ahead * ASPECT * (float) Math.tan(Math.toRadians(fov / 2));
    }

    /** p seen from the eye on the ground: its offset from the eye with the height dropped. */
    public Vec3 project(Vec3 p) {
        return new Vec3(p.x - eye.x, 0, p.z - eye.z);
    }
}
