package app.ui.overlay;

/**
 * Events of a floating button added through FloatingButtonManager.
 */
public interface FloatingButtonListener {
    /** The floating views were shown (true) or hidden (false) by the display mode. */
    void onVisibilityChanged(boolean isVisibility);

    /** The finger left the button, after a tap or a drag. */
    void onTouchFinished();

    /** The button's window moved during a drag. */
    void onPositionChanged();

    /** A drag of the button began. */
    void onTouchStarted();

    /** The button was dropped on the trash and removed. */
    void onFinish();
}
