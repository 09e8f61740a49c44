/*
 * Stand-in for JSR-184 (M3G): a camera node; nothing is projected, so the perspective is not
 * kept. See README.md, "Stand-ins".
 */
package javax.microedition.m3g;

public class Camera extends Node {
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
