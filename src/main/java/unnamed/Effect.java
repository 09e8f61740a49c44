package unnamed;

/** Transition effects of a UI element (Widget.setEffect). */
public final class Effect {
    /** Fades the element's frames in over its duration. */
    public static final byte FADE = 1;
}
