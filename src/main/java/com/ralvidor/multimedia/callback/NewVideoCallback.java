package com.ralvidor.multimedia.callback;

/**
 * Single-method callback that carries a text: the path of a video added by DownloadService, which
 * announces it to App's video listeners.
 */
public interface NewVideoCallback extends VideoListener {
    public void onNewVideo(String path);

    /**
     * Lets a one-method lambda serve as a VideoListener; the path passes through unchanged.
     */
    @Override
    default void onVideoAdded(String absolutePath) {
        onNewVideo(absolutePath);
    }
}
