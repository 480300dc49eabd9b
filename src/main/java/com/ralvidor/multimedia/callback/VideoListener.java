package com.ralvidor.multimedia.callback;

/**
 * Told of a video file that a job has just added (DownloadService), with its absolute path.
 */
public interface VideoListener {
    /**
     * The path is absolute, so it can be opened as it is.
     */
    void onVideoAdded(String absolutePath);
}
