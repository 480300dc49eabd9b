package com.ralvidor.multimedia;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ralvidor.multimedia.model.ActivityResult;

/**
 * The application object. It keeps the one instance so that code without a Context (MediaFiles,
 * the services' helpers) can reach it.
 */
public class App extends Application {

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
        projectionResult = new ActivityResult();
        projectionResult.resultCode = resultCode;
        projectionResult.intent = data;
    }

    public ActivityResult getProjectionResult() {
        return projectionResult;
    }
}
