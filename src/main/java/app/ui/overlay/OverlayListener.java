package app.ui.overlay;

/**
 * State codes are 1 init, 2 show and 3 hide. onStateEnd only fires for show and hide.
 */
interface OverlayListener {
    void onStateStart(int state);
    void onStateEnd(int state);
}
