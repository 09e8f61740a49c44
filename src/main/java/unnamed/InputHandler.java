package unnamed;

/**
 * What the canvas forwards to the object that takes its input: activation, raw key codes and
 * pointer positions.
 */
public interface InputHandler {
    /**
     * Switches whether this handler takes the canvas's input.
     */
    void setActive(boolean active);

    /**
     * Key codes arrive raw, as the canvas got them.
     */
    void onKeyPressed(int keyCode);

    void onKeyReleased(int keyCode);

    void onPointerPressed(int x, int y);

    void onPointerReleased(int x, int y);
}
