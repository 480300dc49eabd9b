package com.ralvidor.multimedia.callback;

/**
 * Single-method callback that hands back one URL string.
 */
public interface LinkCallback {
    public void onLink(String url);
}
