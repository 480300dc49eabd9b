package com.ralvidor.multimedia;

import android.app.Application;
import android.content.Context;

import com.ralvidor.multimedia.callback.ErrorCallback;
import com.ralvidor.multimedia.callback.LinkCallback;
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

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    // Videos and images added by DownloadService reach the lists registered here. They are
    // iterated on worker threads, hence the copy-on-write lists.
    private final List<ErrorCallback> callbacks = new CopyOnWriteArrayList<>();
    private final List<LinkCallback> linkCallbacks = new CopyOnWriteArrayList<>();

    public void addCallback(ErrorCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(ErrorCallback callback) {
        callbacks.remove(callback);
    }

    public void addLinkCallback(LinkCallback callback) {
        linkCallbacks.add(callback);
    }

    public void removeLinkCallback(LinkCallback callback) {
        linkCallbacks.remove(callback);
    }

    public List<ErrorCallback> getVideoListeners() {
        return callbacks;
    }

    public List<LinkCallback> getImageListeners() {
        return linkCallbacks;
    }

    /** The page markers of the web extractors (model.SocialLinks as JSON), from res/raw. */
    public String getSocialConfig() {
        try (InputStream in = getResources().openRawResource(R.raw.social_config)) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
