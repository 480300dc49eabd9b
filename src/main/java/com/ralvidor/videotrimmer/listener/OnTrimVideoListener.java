package com.ralvidor.videotrimmer.listener;

/**
 * What VideoTrimmer.trimVideo() reports. The calls may come from a background thread.
 */
public interface OnTrimVideoListener {

    /**
     * Started and cancelled come on the caller's thread; finished and error come from the trim
     * thread.
     */
    void onTrimStarted();

    void onTrimCancelled();

    void onTrimFinished(String path);

    void onError(String message);
}
