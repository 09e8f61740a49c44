/*
 * A single blood or fire particle, drawn as an M3G mesh inside a SceneGroup. The constructor picks
 * a random launch velocity by kind, loads the matching template and sets the mesh's vertex color
 * with alpha. After that, update is called once per frame. The particle waits out its delay, then
 * moves, falls under gravity and fades until it dies. release drops every reference held by the
 * particle and its scene group.
 */
package game;

import java.util.Random;

import javax.microedition.m3g.Mesh;

import unnamed.BaseCanvas;
import unnamed.SceneGroup;
import unnamed.Vec3;

public final class Particle {

    private static Random random = new Random();
    protected byte kind;
    protected float alpha = 1;
    // частота затухания
    private float fadeSpeed = 0.1f;
    private Vec3 velocity;
    private Vec3 position;
    private Vec3 scale;
    protected int color = 0xFFFFFF;
    private int age = 0;
    private int delay = 0;
    protected SceneGroup sprite;
    protected boolean alive;

    public Particle(Vec3 origin, Vec3 pos, float size, byte k, int del, int col, float fade) {
        kind = k;
        alpha = 1;
        fadeSpeed = fade;
        velocity = Vec3.TEMPLATE.copy();
        if (kind == 0) {
            // random.nextInt() % 1000 ranges from -999 to 999, so the angle lies within about
            // -3.14 to 3.14 radians. Kind 0 spreads at a fixed horizontal speed of 0.6.
            float angle = (float) (random.nextInt() % 1000) / 1000 * 3.14f;
            velocity.x = (float) (0.6f * Math.cos(angle));
            // The upward speed is a random base plus 10, minus 0.98, scaled by 0.1. For example, a
            // draw of 0 gives 0.902.
            velocity.y = (BaseCanvas.randomInt(10) + 10 - 0.98f) * 0.1f;
            velocity.z = (float) (0.6f * Math.sin(angle));
        } else if (kind == 1) {
            float angle = (float) (random.nextInt() % 1000) / 1000 * 3.14f;
            // Fire particles keep a random speed but always move away from the origin's side on x
            // and z, because the signs are taken from origin.x and origin.z.
            if (origin.x > 0) {
                velocity.x = Math.abs((float) (0.7f * Math.cos(angle)));
            } else {
                velocity.x = -Math.abs((float) (0.7f * Math.cos(angle)));
            }
            velocity.y = (BaseCanvas.randomInt(5) + 5 - 1.96f) * 0.1f;
            if (origin.z > 0) {
                velocity.z = Math.abs((float) (0.7f * Math.sin(angle)));
            } else {
                velocity.z = -Math.abs((float) (0.7f * Math.sin(angle)));
            }
        }
        position = pos;
        age = 0;
        delay = del;
        sprite = new SceneGroup();
        if (kind == 0) {
            sprite.loadTemplate("prticleblood");
        } else if (kind == 1) {
            sprite.loadTemplate("prticlefire");
        }
        sprite.setPosition(position.x, position.y, position.z);
        sprite.origin = origin;
        // The origin object passed in is stored directly, so every particle sharing
        // one origin refers to the same object.
        scale = new Vec3(size, size, size);
        sprite.scale = scale;
        // A particle with a delay starts hidden, and update brings it to life later.
        if (delay == 0) {
            alive = true;
        } else {
            alive = false;
        }
        color = col;
        ((Mesh) (sprite.root.getChild(0))).getVertexBuffer().setDefaultColor(color | ((int) (255f * alpha)) << 24);
        sprite.updateTransform();
    }

    /**
     * A delay of d makes the particle alive on the d-th call, and it starts moving on the next
     * call. Each live step moves by the velocity and then lowers the vertical speed by 0.98. The
     * particle dies when it has faded out or reaches height zero.
     */
    public final void update() {
        age++;
        if (alive) {
            alpha -= fadeSpeed;
            position = position.add(velocity);
            sprite.position = position;
            velocity.y -= 0.98f;
            if (alpha <= 0 || sprite.position.y <= 0) {
                alive = false;
                alpha = 0;
            }
            sprite.updateTransform();
        } else {
            if (age == delay) {
                alive = true;
            }
        }
    }

    /**
     * Clears the scene group's fields so the particle holds no scene objects after removal. The
     * particle must not be updated again afterwards.
     */
    public final void release() {
        velocity = null;
        position = null;
        scale = null;
        if (sprite != null) {

            if (sprite.root != null) {
                sprite.root = null;
            }
            if (sprite.position != null) {
                sprite.position = null;
            }
            if (sprite.origin != null) {
                sprite.origin = null;
            }
            if (sprite.node != null) {
                sprite.node = null;
            }
            if (sprite.rotation != null) {
                sprite.rotation = null;
            }
            if (sprite.scale != null) {
                sprite.scale = null;
            }
            if (sprite.transform != null) {
                sprite.transform = null;
            }
            sprite = null;
        }
    }
}
