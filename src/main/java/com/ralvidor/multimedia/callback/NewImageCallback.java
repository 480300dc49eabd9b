package com.ralvidor.multimedia.callback;

/**
 * Single-method callback that hands back the path of an image added by DownloadService.
 */
public interface NewImageCallback extends ImageListener {
    public void onNewImage(String path);

    /** A photo added by DownloadService is handed on. */
    @Override
    default void onImageAdded(String absolutePath) {
        // Implementers write only onNewImage; the path is passed on unchanged.
        onNewImage(absolutePath);
    }
}
