package game;

import java.util.TimerTask;

/**
 * The loading timer's task: while the game thread is busy building a scene, each run repaints
 * the canvas, and drawing the loading or title screen moves the bar (loadBarPos) on toward its
 * target.
 */
public final class ProgressTask extends TimerTask {

    public void run() {
        // repaint only queues a paint, so the busy game thread does not have to draw.
        GameCanvas.getInstance().repaint();
    }
}
