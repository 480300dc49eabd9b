/*
 * Gathers what a screen recording needs before it starts: the runtime audio and storage
 * permissions, the overlay permission and the system screen-capture consent. onCreate asks only
 * for permissions not yet granted, and onRequestPermissionsResult moves on whatever the answer.
 * askScreenCapture then either sends the user to the overlay setting and closes, or opens the
 * consent dialog. onActivityResult forwards an accepted consent, with any livestream URL from the
 * launching intent, to TimerService as command 1, and closes the activity in every case.
 */
package com.ralvidor.multimedia.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import com.ralvidor.multimedia.service.TimerService;
import com.ralvidor.multimedia.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks what a recording needs (audio and storage, drawing over other apps, screen-capture
 * consent), then hands the consent to TimerService, which counts down and starts the recorder.
 * The optional String extra "livestream" is the stream URL. A refused consent starts nothing.
 */
public class RequestPermissionActivity extends Activity {

    private static final int REQ_PERMISSIONS = 1;
    private static final int REQ_SCREEN_CAPTURE = 2;
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the activity is being recreated after the requests were already
        // sent, so nothing is asked again.
        if (savedInstanceState != null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            // Below Android M permissions are granted at install and checkSelfPermission does not
            // exist, so the list stays empty and the flow goes straight to screen capture.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            askScreenCapture();
        } else {
            requestPermissions(missing.toArray(new String[0]), REQ_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A refused microphone only records without sound, so the recording goes on.
        askScreenCapture();
    }

    private void askScreenCapture() {
        if (!PermissionUtils.canDrawOverlays(this)) {
            PermissionUtils.requestOverlayPermission(this);
            // The activity closes here without opening the consent dialog, so no recording begins
            // from this launch.
            finish();
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQ_SCREEN_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused or cancelled consent (resultCode other than RESULT_OK) or a null result starts
        // nothing, but the activity still finishes below.
        if (requestCode == REQ_SCREEN_CAPTURE && resultCode == RESULT_OK && data != null) {
            Intent timer = new Intent(this, TimerService.class);
            timer.putExtra("command", 1);
            timer.putExtra("com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_RESULT_CODE", resultCode);
            // Copies the consent result's extras into the service intent next to the result code,
            // so the service receives the whole grant.
            timer.putExtras(data);
            String url = getIntent().getStringExtra("livestream");
            if (url != null) {
                timer.putExtra("livestream", url);
            }
            startService(timer);
        }
        finish();
    }
}
