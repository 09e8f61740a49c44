/*
 * Stand-in for JSR-184 (M3G): a mesh node holding only its (empty) vertex buffer.
 * See README.md, "Stand-ins".
 */
package javax.microedition.m3g;

public class Mesh extends Node {
    private final VertexBuffer vertices;

    public Mesh(VertexBuffer vertices) {
        this.vertices = vertices;
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }
}
