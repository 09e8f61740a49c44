/*
 * Stand-in for JSR-184 (M3G): a vertex buffer with no vertices; nothing is drawn, so its default
 * colour is not kept. See README.md, "Stand-ins".
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    public void setDefaultColor(int argb) {
    }
}
