package unnamed;

/** A rig whose node is an M3G camera, the one the world renders through. */
public class CameraRig extends NodePart {
    public javax.microedition.m3g.Camera getCamera() {
        // This throws ClassCastException if node holds anything other than an M3G camera.
        return (javax.microedition.m3g.Camera) node;
    }
}
