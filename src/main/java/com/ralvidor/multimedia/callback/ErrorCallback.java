package com.ralvidor.multimedia.callback;

/**
 * Single-method callback that carries a text: the path of a video added by DownloadService, which
 * announces it to App's video listeners.
 */
public interface ErrorCallback extends VideoListener {
    public void onError(String msg);

    @Override
    default void onVideoAdded(String absolutePath) {
        onError(absolutePath);
    }
}
