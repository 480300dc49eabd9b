package app.ui.overlay;

/**
 * State codes are 1 open, 2 close and 3 force close. onStateEnd only fires for close and force close.
 */
interface OverlayListener {
    void onStateStart(int state);
    void onStateEnd(int state);
}
