/*
 * Stand-in for JSR-184 (M3G), which no registry serves: a plain node tree that keeps user ids,
 * flags and transforms and draws nothing. See README.md, "Stand-ins".
 */
package javax.microedition.m3g;

public abstract class Object3D {
    private int userID;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** This object when its user id matches; a Group also searches its children. */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }
}
