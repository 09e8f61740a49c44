/*
 * Stand-in for JSR-184 (M3G): the result of the latest pick. See README.md, "Stand-ins".
 */
package javax.microedition.m3g;

public class RayIntersection {
    private Node intersected;
    private float distance;
    private final float[] ray = {0, 0, 0, 0, 0, 1};

    void set(Node node, float distance, float[] ray) {
        this.intersected = node;
        this.distance = distance;
        System.arraycopy(ray, 0, this.ray, 0, 6);
    }

    public Node getIntersected() {
        return intersected;
    }

    public float getDistance() {
        return distance;
    }

    /** Origin then direction of the ray of the latest pick. */
    public void getRay(float[] ray) {
        // A short array gives ArrayIndexOutOfBoundsException; M3G throws IllegalArgumentException.
        System.arraycopy(this.ray, 0, ray, 0, 6);
    }
}
