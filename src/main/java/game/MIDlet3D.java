/*
 * Lifecycle hooks of the application: startApp puts the canvas made for this MIDlet on screen, and
 * vibrate finds the display through the MIDlet that the canvas holds.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application: shows the game canvas, which starts the game thread.
 */
public final class MIDlet3D extends MIDlet {

    protected final void startApp() {
        Display.getDisplay(this).setCurrent(GameCanvas.createInstance(this));
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // Tells the platform the application is now destroyed, whatever unconditional says.
        notifyDestroyed();
    }

    public static void vibrate(int duration) {
        Display.getDisplay(GameCanvas.getInstance().getMidlet()).vibrate(duration);
    }
}
