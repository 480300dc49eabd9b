package com.ralvidor.multimedia;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ralvidor.multimedia.model.ActivityResult;

import com.ralvidor.multimedia.callback.NewImageCallback;
import com.ralvidor.multimedia.callback.NewVideoCallback;
import com.ralvidor.video.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application object. It keeps the one instance so that code without a Context (MediaFiles,
 * the services' helpers) can reach it.
 */
public class App extends Application {

    /**
     * Set only in onCreate and null before it, so getInstance() returns null and getContext()
     * throws NullPointerException if called earlier.
     */
    private static App instance;

    /** True while LivestreamService streams: the controls then send their commands to it. */
    private boolean livestreaming;

    /** The last screen-capture consent, kept so that a screenshot needs consent only once. */
    private ActivityResult projectionResult;

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    // Videos and images added by DownloadService reach the lists registered here. They are
    // iterated on worker threads, hence the copy-on-write lists.
    private final List<NewVideoCallback> callbacks = new CopyOnWriteArrayList<>();
    private final List<NewImageCallback> imageCallbacks = new CopyOnWriteArrayList<>();

    public void addCallback(NewVideoCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(NewVideoCallback callback) {
        callbacks.remove(callback);
    }

    public void addImageCallback(NewImageCallback callback) {
        imageCallbacks.add(callback);
    }

    public void removeImageCallback(NewImageCallback callback) {
        imageCallbacks.remove(callback);
    }

    public List<NewVideoCallback> getVideoListeners() {
        return callbacks;
    }

    public List<NewImageCallback> getImageListeners() {
        return imageCallbacks;
    }

    /** The page markers of the web extractors (model.SocialLinks as JSON), from res/raw. */
    public String getSocialConfig() {
        try (InputStream in = getResources().openRawResource(R.raw.social_config)) {
            // "\\A" matches only at the start of input, so next() returns the whole file as one
            // token. On an empty file next() throws NoSuchElementException, which is not caught
            // here.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            e.printStackTrace();
            // Callers get null when the raw resource cannot be read.
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public boolean isLivestreaming() {
        return livestreaming;
    }

    public void setLivestreaming(boolean livestreaming) {
        this.livestreaming = livestreaming;
    }

    public void saveProjectionResult(int resultCode, Intent data) {
        // A new object on each call, so a later consent replaces the earlier one whole; the Intent
        // is kept by reference.
        projectionResult = new ActivityResult();
        projectionResult.resultCode = resultCode;
        projectionResult.intent = data;
    }

    public ActivityResult getProjectionResult() {
        return projectionResult;
    }
}
