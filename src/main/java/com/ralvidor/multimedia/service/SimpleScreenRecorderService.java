/*
 * Records the screen through ScreenRecorder, trying the inherited resolution options in order
 * until one works. startRecording begins at index 0. Each failure, whether thrown during setup or
 * reported through the listener's onError, retries with the next index. When the list runs out it
 * shows a toast and calls onStartFailed. Pause and resume forward to the current recorder.
 * releaseCapture stops it, opens the recorded video, starts BubbleMenuService and stops this
 * service.
 */
package com.ralvidor.multimedia.service;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.widget.Toast;

import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.multimedia.util.ScreenRecorder;
import com.ralvidor.video.R;

public class SimpleScreenRecorderService extends ScreenRecorderService {

    private static final String TAG = SimpleScreenRecorderService.class.getSimpleName();
    private ScreenRecorder recorder;

    // Tries the resolution at the given index and falls back to the next one on failure
    private void startRecordingAt(final Intent intent, final int index) {
        // An out-of-range index ends the fallback chain silently.
        if (index >= resolutionOptions.length || index < 0) {
            return;
        }
        int resultCode = intent.getIntExtra("com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_RESULT_CODE", 0);
        // A fresh projection is requested from the same intent on every attempt. If it is null,
        // onStartFailed is called without trying further resolutions.
        MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, intent);
        if (mediaProjection == null) {
            onStartFailed();
            return;
        }
        try {
            // Runs before the recorder is built, whose constructor reads videoWidth, videoHeight,
            // screenDensity, bitRate, frameRate and outputPath.
            configureRecording(resolutionOptions[index]);
            try {
                // A recorder left from an earlier attempt is stopped first; failures while
                // stopping are ignored so the new attempt proceeds.
                if (recorder != null && recorder.isAlive()) {
                    recorder.stopRecording();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder = new ScreenRecorder(videoWidth, videoHeight, screenDensity, bitRate, frameRate, mediaProjection, outputPath);
            recorder.setContext(this);
            recorder.setListener(new ScreenRecorder.Listener() {
                @Override
                public void onError(Throwable e) {
                    // Example: with three options, an error at 0 retries 1, then 2; an error at 2
                    // shows the toast.
                    if (index + 1 < resolutionOptions.length) {
                        startRecordingAt(intent, index + 1);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.dialog_recording_error_media_recorder), Toast.LENGTH_SHORT).show();
                        onStartFailed();
                    }
                }

                @Override
                public void onComplete() {
                    if (index >= 0 && index < resolutionOptions.length) {
                        // Stores the resolution that completed, so it is saved under the
                        // resolution preference.
                        preferences.edit().putString(getString(R.string.pref_resolution), resolutionOptions[index]).apply();
                    }
                }
            });
            boolean fixGSVersion = preferences.getBoolean(getString(R.string.pref_enable_fix_gs), false);
            boolean isAudioEnabled = preferences.getBoolean(getString(R.string.pref_audio_record_enable), true);
            recorder.setUseMpeg4(fixGSVersion);
            recorder.setAudioEnabled(isAudioEnabled);
            recorder.start();
            // Reached only when start did not throw; a throw skips the auxiliary services and goes
            // to the fallback below.
            startAuxiliaryServices(true);
        } catch (Throwable e) {
            e.printStackTrace();
            if (index + 1 < resolutionOptions.length) {
                startRecordingAt(intent, index + 1);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.dialog_recording_error_media_recorder), Toast.LENGTH_SHORT).show();
                onStartFailed();
            }
        }
    }

    @Override
    protected void pauseRecording() {
        if (recorder != null) {
            recorder.pauseRecording();
        }
    }

    @Override
    protected void resumeRecording() {
        if (recorder != null) {
            recorder.resumeRecording();
        }
    }


    @Override
    protected void startRecording(Intent data) {
        try {
            Logger.logError(TAG, "startScreenRecord");
            // startRecordingAt handles its own failures; this catch only covers exceptions that
            // escape it.
            startRecordingAt(data, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.dialog_recording_error_media_recorder), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void releaseCapture() {
        if (recorder != null) {
            // The recorder is stopped before the video is opened, then the bubble menu replaces
            // this service.
            recorder.stopRecording();
        }
        openRecordedVideo();
        startService(new Intent(this, BubbleMenuService.class));
        stopSelf();
    }

}
