/*
 * Stand-in for the StandOut floating-window library (wei.mark.standout), which is not served.
 * Only the members the app calls.
 */
package wei.mark.standout.constants;

/** Behaviour of a window, from StandOutWindow.getFlags; combine with |. */
public final class StandOutFlags {
    /** Dragging the window moves it. */
    public static final int FLAG_BODY_MOVE_ENABLE = 1;
    /** The window never takes focus, so key input stays with the window below. */
    public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 1;
    /** A two-finger pinch resizes the window within its minimum and maximum size. */
    public static final int FLAG_WINDOW_PINCH_RESIZE_ENABLE = 1 << 2;

    private StandOutFlags() {
    }
}
