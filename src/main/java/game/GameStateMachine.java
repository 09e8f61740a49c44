/*
 * Runs the game's top-level flow as a byte-coded state machine that GameCanvas calls each frame
 * through update and render. Activation moves it to state 3, which reads a config table. Success
 * leads to a splash in 12, then screens 5 and 6, then the intro, built in 13 and run in 14, then
 * the main menu, built in 7 and shown in 8; state 9 builds the game screen shown in 10. State 2 is
 * a pause screen and state 4 asks whether to leave; both can go back to the state that setState
 * saved in previousState. Setting state 1 ends GameCanvas's run loop.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BaseCanvas;
import unnamed.DataLoader;
import unnamed.GameRoot;

public final class GameStateMachine extends BaseCanvas {
    private static GameStateMachine instance = null;
    private static Image cautionImage = null;
    /**
     * Starts at 0, which GameCanvas treats as finished, until setActive(true) moves it on.
     */
    private byte state = 0;
    /**
     * Written only by setState, so returnToPrevious goes back one step and cannot chain further
     * back.
     */
    private byte previousState;
    private GameScreen2 scene;
    private Object configData [][];
    /**
     * Updates spent in the current state; setState resets it to 0, and the splash times both of
     * its images from it.
     */
    private int stateTicks;
    private int splashTicks = 0;

    public static GameStateMachine getInstance() {
        if (instance == null) instance = new GameStateMachine();
        return instance;
    }

    private GameStateMachine() { }

    /**
     * GameCanvas calls this when the machine becomes the active handler; false leads to state 1
     * and so ends the run loop.
     */
    public final void setActive(boolean active) {
        if (active) {
            setState((byte) 3);
            super.setActive(true);
        } else {
            exitToMenu();
        }
    }

    private void exitToMenu() {
        setState((byte) 1);
        super.setActive(false);
    }

    /**
     * Music stops on every call. The pause screen is entered only when GameScreen2 is not busy,
     * the state is not already 2 and it is not one of 7, 9 or 13. Skipping state 2 keeps
     * previousState from being overwritten with 2. With no scene, or with the intro running, the
     * state stays and only refresh runs.
     */
    public final void pause() {
        if (scene != null) scene.stopMusic();
        if (!GameScreen2.busy && state != 2 && state != 13 && state != 7 && state != 9) {
            if (scene != null && !(scene instanceof IntroScreen)) setState((byte) 2);
            refresh();
        }
    }

    /**
     * In state 2 the music stays off until returnToPrevious leaves the pause screen.
     */
    public final void resume() {
        if (state != 2 && scene != null) scene.resumeMusic();
    }

    /**
     * Assigns state directly rather than through setState, so stateTicks keeps counting and
     * previousState is left unchanged.
     */
    private void returnToPrevious() {
        if (state == 2 && scene != null) scene.resumeMusic();
        state = previousState;
        refresh();
    }

    /**
     * Frees the current scene before states 7, 9 and 13 build the next one; the GameScreen2 timer
     * restarts here and is stopped once the new scene is installed.
     */
    private void disposeScene() {
        GameScreen2.restartTimer();
        if (scene != null) {
            scene.clearScene();
            scene = null;
        }
    }

    public final void setState(byte newState) {
        // Values of 15 and above are ignored, leaving state, previousState and stateTicks
        // unchanged.
        if (newState >= 15) return;
        previousState = state;
        state = newState;
        stateTicks = 0;
    }

    public final byte getState() {
        return state;
    }

    public final void update(int elapsed) {
        // In states 8 and 10 the scene is driven from paint through updateActiveScene; here those
        // states only read input, and they do nothing at all while hidden.
        if (!visible && (state == 8 || state == 10)) return;
        updateInput();
        switch (state) {
            case 2:
                // Key mask 262144, or a tap in the 60x27 box at the right end of the bottom edge
                // of the 640x360 design, leaves the pause screen.
                if (isPressed(262144) || isTouched(580, 332, 60, 27)) {
                    returnToPrevious();
                    return;
                }
                break;
            case 3: {
                boolean loaded = false;
                DataLoader loader = DataLoader.getInstance();
                // The table comes from the file named by prefixes[3] plus c, and it must pass
                // GameScreen2.isReady and then initGlobal. Any failure exits to state 1, which
                // ends the run loop and the app.
                if (loader.open(BaseCanvas.prefixes[3] + "c", "cwa")) {
                    configData = loader.readTable();
                    loader.close();
                    if (!GameScreen2.isReady(configData)) {
                        System.out.println("initGlobal error!!");
                    } else if (!initGlobal()) {
                        System.out.println("initGlobal error!!");
                    } else {
                        loaded = true;
                    }
                } else {
                    System.out.println("cannot find c.txt!!");
                }

                if (loaded) {
                    // Loaded only on success; render draws it in state 5.
                    cautionImage = GameRoot.loadImage("caution");
                    splashTicks = 0;
                    setState((byte) 12);
                } else {
                    exitToMenu();
                }
                break;
            }
            case 4:
                // Mask 131072 or the bottom-left box quits to state 1; mask 262144 or the
                // bottom-right box returns to the saved state.
                if (isPressed(131072) || isTouched(0, 332, 60, 27)) {
                    exitToMenu();
                    return;
                }
                if (isPressed(262144) || isTouched(580, 332, 60, 27)) {
                    returnToPrevious();
                    return;
                }
                break;
            case 5:
                // The 144x52 box starts at x 248, which is (640 - 144) / 2, so it is centred near
                // the bottom edge.
                if (isPressed(1) || isTouched(248, 290, 144, 52)) setState((byte) 6);
                break;
            case 6:
                if (isPressed(131072) || isTouched(0, 315, 45, 45)) {
                    // Option 6 records the player's choice in soundOff: the left soft key or left
                    // corner gives 0, the right gives 1. Either choice then moves on to the intro
                    // in state 13.
                    GameScreen2.soundOff = 0;
                    setState((byte) 13);
                    return;
                }
                if (isPressed(262144) || isTouched(595, 315, 45, 45)) {
                    GameScreen2.soundOff = 1;
                    setState((byte) 13);
                    return;
                }
                break;
            case 7:
                // States 7, 9 and 13 each build a scene in a single update: dispose the old scene,
                // start and install the new one, then move to the state that runs it. A state set
                // elsewhere is painted once before the next update, so render shows a loading or
                // title frame first.
                disposeScene();
                scene = new MainMenuScreen();
                scene.start();
                setScene(scene);
                setState((byte) 8);
                GameScreen2.stopTimer();
                break;
            case 9:
                disposeScene();
                scene = new GameScreen();
                scene.start();
                setScene(scene);
                setState((byte) 10);
                GameScreen2.stopTimer();
                break;
            case 12:
                // Splash: the first logo is shown for 10 ticks, then the second one for 10 more
                ++stateTicks;
                // splashTicks counts only after 10 ticks have passed. With the default frame time
                // that is 10 ticks per logo, and state 5 follows on tick 20. State 3 resets
                // splashTicks, so the splash runs again after each activation.
                if (stateTicks >= 10) ++splashTicks;
                if (splashTicks == 10) {
                    setState((byte) 0x05);
                    return;
                }
                break;
            case 13:
                disposeScene();
                scene = new IntroScreen();
                scene.start();
                setScene(scene);
                setState((byte) 14);
                GameScreen2.stopTimer();
                break;
            case 14:
                // The intro drives itself here, and its handleInput sets state 7 when it ends.
                scene.handleInput(elapsed);
                break;
        }
    }

    /**
     * Called from GameCanvas.paint. Only the menu or game scene in states 8 and 10 reads input and
     * advances here, using the last frame time, and only while visible.
     */
    public final void updateActiveScene(int elapsed) {
        if (visible && (state == 8 || state == 10)) {
            updateInput();
            scene.handleInput(elapsed);
        }
    }

    public final void render(Graphics graphics) {
        if (!visible) return;
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        graphics.setColor(0xffffff);
        graphics.setFont(getFont());
        switch(state) {
            case 2:
                graphics.setColor(0xFFB400);
                // (width - text width) >> 1 centres the text because the shift binds looser than
                // the minus; a width of 640 and a text of 200 give 220.
                graphics.drawString(getText(1), getScreenWidth() - measureText(getText(1)) >> 1, 170, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xFEE40B);
                // Right-aligned labels sit 10 px from the right and bottom edges.
                graphics.drawString(getText(3), getScreenWidth() - 10 - getTextWidth(3), getScreenHeight() - 10 - getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                graphics.setColor(0xFFB400);
                graphics.drawString(getText(6), getScreenWidth() - getTextWidth(6) >> 1, 150, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xFEE40B);
                graphics.drawString(getText(4), 10, getScreenHeight() - 10 - getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                graphics.drawString(getText(5), getScreenWidth() - 10 - getTextWidth(5), getScreenHeight() - 10 - getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                if (cautionImage != null) graphics.drawImage(cautionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 6:
                graphics.setColor(0xFFB400);
                graphics.drawString(getText(8), getScreenWidth() - getTextWidth(8) >> 1, 150, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(getText(9), getScreenWidth() - getTextWidth(9) >> 1, 180, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xFEE40B);
                graphics.drawString(getText(4), 10, getScreenHeight() - 10 - getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                graphics.drawString(getText(5), getScreenWidth() - 10 - getTextWidth(5), getScreenHeight() - 10 - getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                break;
            case 7:
            case 9:
                GameScreen2.drawLoading(graphics);
                break;
            case 8:
            case 10:
            case 14:
                if (scene != null) scene.render(graphics);
                break;
            case 12:
                // stateTicks picks the image: below 10 it is bgImage on an orange fill, from 10 on
                // it is frameImage on black, and both are centred.
                if (stateTicks < 10) {
                    graphics.setColor(0xFF9600);
                    graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                    graphics.drawImage(GameScreen2.bgImage, getScreenWidth() - GameScreen2.bgImage.getWidth() >> 1, getScreenHeight() - GameScreen2.bgImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                    graphics.drawImage(GameScreen2.frameImage, getScreenWidth() - GameScreen2.frameImage.getWidth() >> 1, getScreenHeight() - GameScreen2.frameImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 13:
                GameScreen2.drawTitle(graphics);
                break;
        }
    }

}
