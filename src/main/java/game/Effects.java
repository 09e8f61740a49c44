package game;

import java.util.Vector;

import javax.microedition.m3g.Graphics3D;

import unnamed.Vec3;

/**
 * The particle effects. spawn starts an effect, update moves every live particle once per frame
 * and drops the finished ones, render draws the visible ones. flash asks for one white frame: the
 * screen is filled white and renderScene skips the world once, clearing the flag.
 */
public final class Effects {

    public static boolean flash;
    private static Vector particles = new Vector();
    /**
     * Per effect type: particle kind (0 blood, 1 fire), particle count, colour. 0 and 2 are hits
     * on an enemy (2 the killing one), 1 and 3 shots into scenery, 4 the explosive round, 5 the
     * grenade, 6 the shield volley, 7 and 8 an enemy losing a piece, 9 the freeze, 10 the flame
     * gun, 12 the blast behind the view; 11 is not used.
     */
    private static final int[][] TYPES = {
        {0, 4, 0x990000}, {1, 3, 0x999999}, {0, 8, 0x990000}, {1, 3, 0xCCCCCC}, {1, 6, 0xFF8800},
        {1, 10, 0xFF8800}, {1, 6, 0xFFFF66}, {1, 6, 0x66CC66}, {1, 6, 0x999999}, {1, 4, 0x66CCFF},
        {1, 2, 0xFF6600}, {1, 1, 0xFF8800}, {1, 6, 0xFF8800}};

    /**
     * Starts effect type at pos; dir is the direction it was sent along. The particles appear one
     * per frame. A hit without a hit point (null pos) shows nothing.
     */
    public static void spawn(byte type, Vec3 pos, Vec3 dir) {
        if (pos == null) {
            return;
        }
        // Every particle gets its index i, which staggers their appearance. A type outside 0 to 12
        // throws.
        for (int i = 0; i < TYPES[type][1]; i++) {
            particles.addElement(new Particle(dir, pos, 1.0f, (byte) TYPES[type][0], i, TYPES[type][2], 0.1f));
        }
    }

    /** One frame; view is the camera's look direction, which the particles do not need. */
    public static void update(Vec3 view) {
        // The loop runs backwards so that removeElementAt does not shift an unvisited particle
        // into slot i.
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = (Particle) particles.elementAt(i);
            p.update();
            // Only alpha decides removal. A particle that is not alive stays listed until its
            // alpha runs out.
            if (p.alpha <= 0) {
                p.release();
                particles.removeElementAt(i);
            }
        }
    }

    public static void render(Graphics3D g3d) {
        for (int i = 0; i < particles.size(); i++) {
            Particle p = (Particle) particles.elementAt(i);
            if (p.alive) {
                p.sprite.render(g3d, true);
            }
        }
    }
}
