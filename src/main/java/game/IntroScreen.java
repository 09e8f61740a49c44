/*
 * Plays the opening sequence. Black bars open over a background image, the background pans while a
 * caption scrolls up, then the bars close and the flow moves on to the main menu. render advances
 * the animation one step per painted frame through scrollX, captionOffset and closeFrames.
 * handleInput is called each update in state 14; its first call loads assets, and it then watches
 * for the exit. start must run before either, since it loads the images both use.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.GameRoot;
import unnamed.SceneGroup;

public final class IntroScreen extends GameScreen2 {
    private Image backgroundImage;
    private Image captionImage;
    /**
     * Counts the opening steps 0 to 9, then the background pan in pixels.
     */
    private int scrollX;
    private int captionOffset;
    /**
     * -1 before closing, 21 down to 1 while the bars close, and 0 once they have; handleInput
     * leaves on 0.
     */
    private int closeFrames;
    /**
     * True until the first handleInput has loaded assets; the bottom-right label stays hidden
     * until then.
     */
    private boolean needsLoad;

    public final boolean start() {
        // loadBarTarget and loadBarPos are shared fields of GameScreen2, set here for the intro.
        loadBarTarget = 400;
        this.scrollX = 0;
        this.captionOffset = 0;
        this.closeFrames = -1;
        this.loadUi();
        this.backgroundImage = GameRoot.loadImage("open");
        this.captionImage = GameRoot.loadImage("openstr");
        this.needsLoad = true;
        return true;
    }

    /**
     * Also drops GameScreen2.bgImage, which the splash in state 12 draws and which the canvas
     * constructor loads only while it is null. System.gc runs before the base class clears the
     * rest.
     */
    public final void clearScene() {
        this.backgroundImage = null;
        this.captionImage = null;
        GameScreen2.bgImage = null;
        System.gc();
        super.clearScene();
    }

    public final void render(Graphics graphics) {
        // loadBarPos, shared on GameScreen2, grows by 2 per frame until it reaches the screen
        // width.
        if (this.getScreenWidth() > loadBarPos) {
            loadBarPos += 2;
        }

        // Closing uses the same bar drawing as opening, driven by closeFrames counting down from
        // 21, so both bar rows move 10 px toward the centre each frame; at 21 the top row sits at
        // 117 - 210 = -93.
        if (this.closeFrames > 0) {
            if (this.closeFrames == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
            } else {
                graphics.drawImage(this.backgroundImage, 10 - this.scrollX, (this.getScreenHeight() - this.backgroundImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

                for(int i = 0; i < 8; ++i) {
                    graphics.drawImage(this.gui.getImage(235), i * 80, 117 - this.closeFrames * 10, Graphics.TOP | Graphics.LEFT);
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, this.getScreenWidth(), 117 - this.closeFrames * 10);

                for(int i = 0; i < 8; ++i) {
                    graphics.drawRegion(this.gui.getImage(235), 0, 0, 80, 43, Sprite.TRANS_MIRROR_ROT180, i * 80, 200 + this.closeFrames * 10, Graphics.TOP | Graphics.LEFT);
                }

                graphics.setColor(0);
                graphics.fillRect(0, 243 + this.closeFrames * 10, this.getScreenWidth(), 200 + this.closeFrames * 10);
                --this.closeFrames;
            }
        } else if (this.scrollX < 10) {
            // Frame 0 is all black; frames 1 to 9 slide the top bar row up and the bottom row down
            // by 10 px each, so at scrollX 5 the rows sit at y 67 and 250.
            graphics.drawImage(this.backgroundImage, 0, (this.getScreenHeight() - this.backgroundImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            if (this.scrollX == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
            } else {
                for(int i = 0; i < 8; ++i) {
                    graphics.drawImage(this.gui.getImage(235), i * 80, 117 - this.scrollX * 10, Graphics.TOP | Graphics.LEFT);
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, this.getScreenWidth(), 117 - this.scrollX * 10);

                for(int i = 0; i < 8; ++i) {
                    graphics.drawRegion(this.gui.getImage(235), 0, 0, 80, 43, Sprite.TRANS_MIRROR_ROT180, i * 80, 200 + this.scrollX * 10, Graphics.TOP | Graphics.LEFT);
                }

                graphics.setColor(0);
                graphics.fillRect(0, 243 + this.scrollX * 10, this.getScreenWidth(), 200 + this.scrollX * 10);
            }

            ++this.scrollX;
        } else {
            // The background shifts 1 px left per frame until scrollX reaches its width minus the
            // screen width minus 10.
            graphics.drawImage(this.backgroundImage, 10 - this.scrollX, (this.getScreenHeight() - this.backgroundImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            // The caption starts at y 280 and rises 2 px per frame.
            graphics.drawImage(this.captionImage, (this.getScreenWidth() - this.captionImage.getWidth()) / 2, 280 - this.captionOffset, Graphics.TOP | Graphics.LEFT);

            int i;
            for(i = 0; i < 8; ++i) {
                graphics.drawImage(this.gui.getImage(235), i * 80, 50, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getScreenWidth(), 30);

            for(i = 0; i < 8; ++i) {
                graphics.drawRegion(this.gui.getImage(235), 0, 0, 80, 43, Sprite.TRANS_MIRROR_ROT180, i * 80, 267, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setColor(0);
            graphics.fillRect(0, 310, this.getScreenWidth(), 30);
            if (this.scrollX < this.backgroundImage.getWidth() - this.getScreenWidth() - 10) {
                ++this.scrollX;
            }

            // Once the caption has scrolled past, start closing the bars
            if (this.captionOffset < this.captionImage.getHeight() + 280) {
                // The caption has fully left once the offset passes its height plus 280; a 100 px
                // caption takes 190 frames.
                this.captionOffset += 2;
            } else {
                this.closeFrames = 21;
            }

            // Repaints the top 50 and bottom 50 px black over the caption and the bars.
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getScreenWidth(), 50);
            graphics.setColor(0);
            graphics.fillRect(0, 310, this.getScreenWidth(), 50);
        }

        if (!this.needsLoad) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("Перейти", this.getScreenWidth() - this.measureText("Перейти") - 2, this.getScreenHeight() - this.getFont().getHeight() - 2, Graphics.TOP | Graphics.LEFT);
        }

    }

    public final void handleInput(int elapsed) {
        if (!this.visible) {
            return;
        }

        // Runs once, with the mesh load and Gun.loadAssets inside the timer bracket. A mesh error
        // is printed and loading still goes on to the gun assets, and loaded is set only when a
        // mesh was pending.
        if (this.needsLoad) {
            this.startTimer();
            if (SceneGroup.hasPendingMesh()) {
                try {
                    SceneGroup.loadMesh();
                } catch (Exception e) {
                    e.printStackTrace();
                    String message = "loadMesh error:" + e.toString();
                }

                Gun.loadAssets();
                this.loaded = true;
            }

            this.stopTimer();
            this.needsLoad = false;
        }

        this.updateInput();
        // Leaves for state 7 on mask 262144, on a tap in the 45x45 bottom-right corner, or once
        // closing ends. Because update runs before repaint, the frame after closeFrames reaches 0
        // is painted as state 7's loading screen, not as the intro.
        if (this.isPressed(262144) || this.closeFrames == 0 || this.isTouched(595, 315, 45, 45)) {
            GameStateMachine.getInstance().setState((byte)7);
        }

    }
}
