package com.ralvidor.multimedia.callback;

/**
 * Single-method callback that hands back one URL string.
 */
public interface LinkCallback extends ImageListener {
    public void onLink(String url);

    /** A photo added by DownloadService is handed on as the link. */
    @Override
    default void onImageAdded(String absolutePath) {
        onLink(absolutePath);
    }
}
