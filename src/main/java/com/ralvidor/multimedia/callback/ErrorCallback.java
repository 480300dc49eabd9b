package com.ralvidor.multimedia.callback;

/**
 * Single-method callback that carries an error message as plain text.
 */
public interface ErrorCallback {
    public void onError(String msg);
}
