package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

/**
 * A model placed in the scene. node is a group that carries the placement (position, facing,
 * rotation, scale, then transform) and holds root, the model as loaded; part i of the model is
 * root.getChild(i). Everything walks on the ground, so facing (direction, stored reversed) turns
 * about Y only.
 * <p>
 * Model files are "2d" data (see DataLoader), prefixes[2] + name + ".2d": the first row is
 * {hx, hz}, the half extents of the model on X and Z (its box as an obstacle), and each further
 * row {userId} is the next part, a mesh with that user id (no geometry is kept).
 * The models hold these meshes, by user id:
 * CJ0-CJ2 (level): 1 ground; 2, 3 walls for vertexSlots (a move blocked by them slides along
 * X); 4, 5 other walls (slides along Z); 11-22 the section barriers, one per section in order.
 * QSQ0: 1, 48; QSQ1, QSQ2: 1. ENEMY2: parts 0-6 (skins on 0, 3-5; pieces shown or hidden 1-6).
 * chuangban: parts 0-3.
 * item, prticleblood, prticlefire, CHSM, CHQ: one part. part0-part2 (scenery parts named by
 * the CS tables): one part and a size.
 */
public class SceneGroup extends NodePart {
    /** Animation frame ranges {startFrame, endFrame}; [1] is the enemy model. */
    public static final short[][][] frameTables = Tables.animTables;
    /** The models loaded again and again, read once by loadMesh. */
    private static final String[] SHARED = {"ENEMY2", "item", "prticleblood", "prticlefire"};
    /**
     * Model rows keyed by name. Only loadMesh fills it.
     */
    private static final Hashtable sharedModels = new Hashtable();

    public Group root;
    public Vec3 position = new Vec3();
    public Vec3 scale = new Vec3(1, 1, 1);
    /** Euler angles in degrees about X, Y and Z. */
    public Vec3 rotation = new Vec3();
    public Vec3 velocity = new Vec3();
    /** The direction a particle was sent along; Particle keeps it here. */
    public Vec3 origin;
    /** An extra rotation composed after the others (a pickup spins through it). */
    public Transform transform = new Transform();
    public boolean visible = true;
    /** Animation time per frame, 10-bit fixed point. */
    public int timeScale = 1024;
    /** {hx, hz}, then {user id} of each part, as read from the model file. */
    short[][] shape;
    private Image[] textures;
    private String animation;
    private int frame;
    private int animTime;

    public SceneGroup() {
        node = new Group();
    }

    public static boolean hasPendingMesh() {
        // True until loadMesh has filled the cache.
        return sharedModels.isEmpty();
    }

    public static void loadMesh() {
        for (int i = 0; i < SHARED.length; i++) {
            // Each read opens and closes the loader before the next read begins.
            sharedModels.put(SHARED[i], read(SHARED[i]));
        }
    }

    private static short[][] read(String name) {
        DataLoader loader = DataLoader.getInstance();
        loader.open(BaseCanvas.prefixes[2] + name, "2d");
        short[][] model = loader.readShorts2D();
        loader.close();
        return model;
    }

    /** Builds the model's parts afresh; flags are not needed by the placeholder models. */
    public void load(String name, int flags) {
        short[][] cached = (short[][]) sharedModels.get(name);
        // A name outside SHARED is read from its file on every load.
        shape = cached != null ? cached : read(name);
        ((Group) node).removeChild(root);
        root = new Group();
        // Row 0 holds the half extents, so part i comes from row i + 1.
        for (int i = 1; i < shape.length; i++) {
            Mesh mesh = new Mesh(new VertexBuffer());
            mesh.setUserID(shape[i][0]);
            root.addChild(mesh);
        }
        ((Group) node).addChild(root);
        // One texture slot per part, indexed like root.getChild.
        textures = new Image[shape.length - 1];
        updateTransform();
    }

    public void loadTemplate(String name) {
        load(name, 0);
    }

    public void release() {
        root = null;
        textures = null;
        super.release();
    }

    /** Draws the model unless cull is set and it is hidden; a spinning part turns first. */
    public void render(Graphics3D g3d, boolean cull) {
        if (cull && !visible) {
            return;
        }
        if (animator != null) {
            // The spin happens inside render, so a part that is culled away stops turning.
            animator.tick();
        }
        Transform t = new Transform();
        // The node's own placement is the transform for this immediate-mode render.
        node.getCompositeTransform(t);
        g3d.render(node, t);
    }

    /** Writes position, facing, rotation, scale and transform into the node. */
    public void updateTransform() {
        // M3G composes translation, orientation, scale, then this matrix. So the scale acts along
        // the placement axes after the facing has turned the model. PartAnimator.contains relies
        // on this when it scales hx and hz.
        node.setTranslation(position.x, position.y, position.z);
        node.setScale(scale.x, scale.y, scale.z);
        Transform t = facing(direction);
        // Each postRotate acts in the frame of the ones before it. Vertices are therefore turned
        // by transform, then about Z, Y and X, and last faced.
        t.postRotate(rotation.x, 1, 0, 0);
        t.postRotate(rotation.y, 0, 1, 0);
        t.postRotate(rotation.z, 0, 0, 1);
        t.postMultiply(transform);
        node.setTransform(t);
    }

    public void setPosition(float x, float y, float z) {
        position = new Vec3(x, y, z);
        updateTransform();
    }

    public void setRotation(float x, float y, float z) {
        rotation.set(x, y, z);
        updateTransform();
    }

    /** Turns to face the point p on the ground. */
    public void lookAt(Vec3 p) {
        // Stored reversed: the vector points from p to the part, so the part looks along
        // -direction, at p. If p lies straight above or below, the length is zero.
        direction = new Vec3(position.x - p.x, 0, position.z - p.z);
        direction.normalize();
        updateTransform();
    }

    public void moveForward(float d) {
        // Forward is -direction. Example: direction (0,0,1) and d 2 lower z by 2.
        position = position.add(direction.scale(-d));
        updateTransform();
    }

    /** Steps d to the left (a negative d steps right). */
    public void strafe(float d) {
        // Example: direction (0,0,1), looking along -Z, with d 1 moves by (-1,0,0).
        position = position.add(new Vec3(-direction.z * d, 0, direction.x * d));
        updateTransform();
    }

    public void moveUp(float d) {
        position.y += d;
        updateTransform();
    }

    /**
     * Slides around an obstacle: one step along X (alongX) or Z, to the side the model faces.
     * Returns the side taken: 1 +X, 2 -X, 3 +Z, 4 -Z.
     */
    public byte steer(float step, boolean alongX) {
        Vec3 axis = alongX ? Vec3.X_AXIS : Vec3.Z_AXIS;
        byte side = alongX ? (byte) 1 : (byte) 3;
        // direction is reversed, so a positive component means the model faces the negative side.
        // The step is then negated, giving side 2 or 4. A zero dot keeps the positive side.
        if (axis.dot(direction) > 0) {
            step = -step;
            side++;
        }
        position = position.add(axis.scale(step));
        updateTransform();
        return side;
    }

    /** Shows (state 1) or hides (state 0) part i. */
    public void setPartState(int i, byte state) {
        // Any nonzero state shows the part.
        root.getChild(i).setRenderingEnable(state != 0);
    }

    /** Gives part i the image prefixes[1] + name + ".png" as its texture. */
    public void setTexture(int i, int slot, String name) {
        // slot is unused. i must be below the part count that load set.
        textures[i] = BaseCanvas.loadImage((byte) 1, name);
    }

    /** Selects a named clip; the placeholder models carry no animation data. */
    public void setAnimation(int track, int start, String name) {
        // track and start are ignored.
        animation = name;
    }

    public void playAnimation() {
        frame = 0;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setAnimTime(int time) {
        animTime = time;
    }
}
