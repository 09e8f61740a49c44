package unnamed;

/**
 * A point or direction in the scene. add, subtract, scale, cross and copy return new vectors;
 * set and normalize change this one.
 */
public class Vec3 {
    /** The zero vector, copied as a start value. */
    public static final Vec3 TEMPLATE = new Vec3();
    /**
     * Shared constants. set or normalize on them would change them for every user.
     */
    public static final Vec3 X_AXIS = new Vec3(1, 0, 0);
    public static final Vec3 Z_AXIS = new Vec3(0, 0, 1);
    /** The default look direction, stored reversed: the view looks along -Z. */
    public static final Vec3 direction = new Vec3(0, 0, 1);
    public float x, y, z;

    public Vec3() {
    }

    public Vec3(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 copy() {
        return new Vec3(x, y, z);
    }

    public Vec3 add(Vec3 v) {
        return new Vec3(x + v.x, y + v.y, z + v.z);
    }

    public Vec3 subtract(Vec3 v) {
        return new Vec3(x - v.x, y - v.y, z - v.z);
    }

    public Vec3 scale(float s) {
        return new Vec3(x * s, y * s, z * s);
    }

    public float dot(Vec3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public Vec3 cross(Vec3 v) {
        // Right-handed. Example: X cross Y gives (0,0,1).
        return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public float length() {
        return (float) Math.sqrt(dot(this));
    }

    /** Scales this vector to length 1. */
    public void normalize() {
        float len = length();
        set(x / len, y / len, z / len);
    }

    /**
     * Exact float equality, with no tolerance.
     */
    public boolean sameAs(Vec3 v) {
        return x == v.x && y == v.y && z == v.z;
    }
}
