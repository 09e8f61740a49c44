/*
 * Hosts the game on a full-screen MIDP canvas and drives it from one background thread. The
 * private constructor runs once through createInstance. It fills any empty GameScreen2 image
 * slots, sets a 640x360 design size, makes the GameStateMachine singleton the active input handler
 * and starts the thread. run updates the state machine, repaints and sleeps to a fixed 100 ms
 * rhythm until the machine's state falls to 1 or below, then destroys the MIDlet. Key and pointer
 * presses and releases go to the active handler, and key presses are gated on the last painted
 * size.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BaseCanvas;
import unnamed.GameRoot;
import unnamed.InputHandler;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Stays null until createInstance runs, so getInstance returns null before then.
     */
    private static GameCanvas instance = null;
    private Thread thread;
    private MIDlet3D midlet;
    private InputHandler activeHandler;
    private long lastTick;
    private short frameTime;
    private short frameInterval;
    private final GameStateMachine stateMachine;
    /**
     * Refreshed only in paint, and keyPressed reads these; before the first paint both are 0, so
     * key presses are dropped.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Later calls return the first instance and ignore their argument.
     */
    public static GameCanvas createInstance(MIDlet3D midlet) {
        if (instance == null) {
            instance = new GameCanvas(midlet);
        }
        return instance;
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    private GameCanvas(MIDlet3D owner) {
        this.setFullScreenMode(true);
        int i;
        // Each shared image on GameScreen2 is loaded only while its slot is null, so an image
        // already set elsewhere is kept.
        if (GameScreen2.bannerImages == null) {
            GameScreen2.bannerImages = new Image[3];

            for(i = 0; i < 3; ++i) {
                GameScreen2.bannerImages[i] = BaseCanvas.loadImage((byte)6, "load" + i);
            }
        }

        if (GameScreen2.bgImage == null) {
            GameScreen2.bgImage = BaseCanvas.loadImage((byte)7, "qqLogo");
        }

        if (GameScreen2.spriteImages == null) {
            GameScreen2.spriteImages = new Image[5];

            for(i = 0; i < GameScreen2.spriteImages.length; ++i) {
                GameScreen2.spriteImages[i] = BaseCanvas.loadImage((byte)8, "touch_" + i);
            }
        }

        if (GameScreen2.backImage == null) {
            GameScreen2.backImage = BaseCanvas.loadImage((byte)7, "cwaLogo");
        }

        if (GameScreen2.frameImage == null) {
            GameScreen2.frameImage = BaseCanvas.loadImage((byte)7, "cpLogo");
        }

        if (GameScreen2.helpIcon == null) {
            GameScreen2.helpIcon = GameRoot.loadImage("help");
        }

        this.midlet = owner;
        frameInterval = 100;
        this.stateMachine = GameStateMachine.getInstance();
        BaseCanvas.setDesignSize((short)640, (short)360);
        // Activating the handler calls GameStateMachine.setActive(true), which moves it to state
        // 3. This must happen before the thread starts: a new machine sits at state 0, and run
        // stops as soon as it sees a state of 1 or below.
        InputHandler handler = this.stateMachine;
        if (this.activeHandler != null) {
            this.activeHandler.setActive(false);
            this.activeHandler = null;
        }

        if (handler != null) {
            handler.setActive(true);
            this.activeHandler = handler;
        }

        this.thread = new Thread(this);
        this.thread.start();
    }

    public final MIDlet3D getMidlet() {
        return this.midlet;
    }

    public final void run() {
        this.lastTick = System.currentTimeMillis();

        try {
            // States 0 and 1 end the game; exitToMenu sets 1 when loading fails or when the player
            // confirms leaving.
            while(this.stateMachine.getState() > 1) {
                long frameStart = System.currentTimeMillis();
                // The delta is the time since the end of the previous frame, raised to at least
                // frameInterval, so update never sees a step shorter than 100 ms.
                this.frameTime = (short)((int)(frameStart - this.lastTick));
                if (this.frameTime < this.frameInterval) {
                    this.frameTime = this.frameInterval;
                }

                this.stateMachine.update(this.frameTime);
                this.repaint();
                this.serviceRepaints();
                this.lastTick = System.currentTimeMillis();
                // The sleep tops the frame up to frameInterval. A frame that took 30 ms sleeps 70
                // ms; one that took 150 ms is capped at spent = 100 and sleeps 0, so the sleep is
                // never negative.
                long spent = this.lastTick - frameStart;
                if (this.lastTick - frameStart > (long)this.frameInterval) {
                    spent = (long)this.frameInterval;
                }

                try {
                    Thread.sleep((long)this.frameInterval - spent);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when the state drops to 1 or below, or when any exception escapes the loop.
        this.midlet.destroyApp(true);
    }

    protected final void paint(Graphics graphics) {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // The rotate message is drawn when the width is 360 or the height is 640; any other size
        // draws the game. updateActiveScene acts only in states 8 and 10, so those scenes advance
        // from here at paint time.
        if (this.screenWidth != 360 && this.screenHeight != 640) {
            if (this.stateMachine.getState() > 1) {
                this.stateMachine.updateActiveScene(this.frameTime);
                this.stateMachine.render(graphics);
            }
        } else {
            // Portrait orientation: ask the player to rotate the device
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(0xFFFFFF);
            // (width - text width) >> 1 centres each line, since the shift binds looser than the
            // minus; the first line sits 30 px above the second.
            graphics.drawString("Игра поддерживает только горизонтальный режим!", this.getWidth() - GameScreen2.measureText("Игра поддерживает только горизонтальный режим!") >> 1, (this.getHeight() - 24 >> 1) - 30, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("Переключись в горизонтальный режим!", this.getWidth() - GameScreen2.measureText("Переключись в горизонтальный режим!") >> 1, this.getHeight() - 24 >> 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Losing the display pauses the machine, while regaining it only resumes music, so a pause
     * screen stays up.
     */
    protected final void hideNotify() {
        this.stateMachine.pause();
    }

    protected final void showNotify() {
        this.stateMachine.resume();
    }

    protected final void keyPressed(int keyCode) {
        // Key presses pass only when the last painted size was exactly 640x360; releases and
        // pointer events pass at any size.
        if (this.screenWidth == 640 && this.screenHeight == 360 && this.activeHandler != null) {
            this.activeHandler.onKeyPressed(keyCode);
        }

    }

    protected final void keyReleased(int keyCode) {
        if (this.activeHandler != null) {
            this.activeHandler.onKeyReleased(keyCode);
        }

    }

    protected final void pointerPressed(int x, int y) {
        if (this.activeHandler != null) {
            this.activeHandler.onPointerPressed(x, y);
        }

    }

    protected final void pointerReleased(int x, int y) {
        if (this.activeHandler != null) {
            this.activeHandler.onPointerReleased(x, y);
        }

    }

    protected final void pointerDragged(int x, int y) {
    }
}
