package com.ralvidor.multimedia.callback;

/**
 * Told of an image file that a job has just added (DownloadService), with its absolute path.
 */
public interface ImageListener {
    /**
     * The path is absolute, so it can be opened without a base directory.
     */
    void onImageAdded(String absolutePath);
}
