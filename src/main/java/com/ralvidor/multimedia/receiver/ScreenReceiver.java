package com.ralvidor.multimedia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.ralvidor.multimedia.App;
import com.ralvidor.multimedia.service.LivestreamService;
import com.ralvidor.multimedia.service.SimpleScreenRecorderService;
import com.ralvidor.multimedia.service.StableScreenRecorderService;
import com.ralvidor.video.R;

/**
 * Registered by the recorder while "stop on screen off" is on: when the screen turns off it stops
 * the running recording, sent to the service that the livestream flag or the engine setting picks.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast reaching this receiver is ignored.
        if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            return;
        }
        Intent stop;
        // A livestream takes precedence over the engine setting.
        if (App.getInstance().isLivestreaming()) {
            stop = new Intent(context, LivestreamService.class);
        } else if (PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_recording_engine), true)) {
            // The engine setting defaults to true, so this service is picked when it has never
            // been set.
            stop = new Intent(context, StableScreenRecorderService.class);
        } else {
            stop = new Intent(context, SimpleScreenRecorderService.class);
        }
        // The stop is sent as a start command carrying this action, which must match the action
        // the recorder services handle.
        stop.setAction("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_STOP");
        context.startService(stop);
    }
}
