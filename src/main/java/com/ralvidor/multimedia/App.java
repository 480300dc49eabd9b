package com.ralvidor.multimedia;

import android.app.Application;
import android.content.Context;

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

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
