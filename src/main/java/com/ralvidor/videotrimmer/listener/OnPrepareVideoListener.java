package com.ralvidor.videotrimmer.listener;

/**
 * Told when VideoTrimmer's player is prepared; the listener then calls
 * VideoTrimmer.handleVideoPrepared().
 */
public interface OnPrepareVideoListener {

    /**
     * Only after this is the player's duration known.
     */
    void onVideoPrepared();
}
