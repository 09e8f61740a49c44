/*
 * Stand-in for JSR-184 (M3G): a vertex buffer with no vertices, keeping its default colour.
 * See README.md, "Stand-ins".
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private int defaultColor = 0xFFFFFFFF;

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    public int getDefaultColor() {
        return defaultColor;
    }
}
