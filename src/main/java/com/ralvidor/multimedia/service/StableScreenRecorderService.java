/*
 * Records the screen into an MP4 file by mirroring a MediaProjection onto a virtual display whose
 * surface feeds a MediaRecorder. startRecording gets the projection and applies the current
 * resolution option. It then tries each audio source with audio, then each without, and sends any
 * failure to onError. onError is also the recorder's runtime error listener: it advances
 * resolutionIndex and restarts from the saved startIntent until the options run out.
 * releaseCapture stops the recorder, releases the projection, opens the video and brings the
 * bubble menu back.
 */
package com.ralvidor.multimedia.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.multimedia.util.ScreenRecorder;
import com.ralvidor.video.R;

public class StableScreenRecorderService extends ScreenRecorderService implements MediaRecorder.OnErrorListener {
    private static final String TAG = StableScreenRecorderService.class.getSimpleName();
    private MediaRecorder mediaRecorder;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    /**
     * Index into resolutionOptions of the option being tried; onError advances it after each
     * failure, and stopMediaRecorder stores the option it points at in preferences.
     */
    private int resolutionIndex = 0;
    /**
     * The projection grant, kept so onError can call startRecording again at the next resolution.
     */
    private Intent startIntent = null;
    private WindowManager windowManager;
    private static final SparseIntArray rotationHints = new SparseIntArray();

    static {
        rotationHints.append(Surface.ROTATION_0, 90);
        rotationHints.append(Surface.ROTATION_90, 0);
        rotationHints.append(Surface.ROTATION_180, 270);
        rotationHints.append(Surface.ROTATION_270, 180);
    }

    /**
     * Builds, prepares and starts one recorder for the given audio source, and returns true only
     * if start succeeded; on any exception it releases the recorder and virtual display and
     * returns false, so the caller can try the next source.
     */
    private boolean createMediaRecorder(int audioSource, boolean withAudio) {
        boolean success = false;
        Logger.logError(TAG, "createMediaRecorder, audioSource=" + audioSource + ", recordAudio=" + withAudio);

        // Releases a recorder left by an earlier attempt, so each attempt starts from a fresh
        // instance.
        stopMediaRecorder(audioSource);

        try {
            boolean useMpeg4Sp = preferences.getBoolean(getString(R.string.pref_enable_fix_gs), false);
            boolean recordAudio = preferences.getBoolean(getString(R.string.pref_audio_record_enable), true);
            mediaRecorder = new MediaRecorder();
            // Audio is used only when the caller asks for it and the preference allows it; the
            // same test guards the audio encoder settings below, and the two must stay in step.
            if (withAudio && recordAudio)
                mediaRecorder.setAudioSource(audioSource);
            // MediaRecorder needs sources set before the output format, and the format before
            // file, size and encoders; reordering these calls makes them throw
            // IllegalStateException.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.setVideoSize(videoWidth, videoHeight);
            if (useMpeg4Sp)
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
            else
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (withAudio && recordAudio) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioSamplingRate(44100);
                mediaRecorder.setAudioEncodingBitRate(64 * 1000);
                mediaRecorder.setAudioChannels(1);
            }
            mediaRecorder.setVideoEncodingBitRate(bitRate);
            mediaRecorder.setVideoFrameRate(frameRate);

            int orientation = windowManager.getDefaultDisplay().getRotation();
            int rotation = rotationHints.get(orientation + 90);
            mediaRecorder.setOrientationHint(rotation);
            mediaRecorder.setOnErrorListener(this);
            // prepare must come before getSurface, since a SURFACE video source only has an input
            // surface after prepare.
            mediaRecorder.prepare();
            if (mediaProjection != null) {
                // The virtual display mirrors the screen at the video size onto the recorder's
                // input surface; with no projection, no display is made.
                virtualDisplay = mediaProjection.createVirtualDisplay(
                        "MainActivity", videoWidth, videoHeight,
                        screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mediaRecorder.getSurface(), null, null);
            }

            mediaRecorder.start();

            success = true;
            Logger.logError(TAG, "createMediaRecorder, audioSource=" + audioSource + " return true");
        } catch (Exception e) {
            e.printStackTrace();
            stopMediaRecorder(audioSource);
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
        }

        return success;
    }

    /**
     * Stops and releases the current recorder, if there is one; audioSource is used only in the
     * log.
     */
    private void stopMediaRecorder(int audioSource) {
        Logger.logError(TAG, "stopMediaRecorder, audioSource=" + audioSource + ", mMediaRecorder=" + this.mediaRecorder);
        if (mediaRecorder != null) {
            // stop and release each have their own try, so release still runs when stop fails, for
            // example on a recorder that never started.
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mediaRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaRecorder = null;
            // Saves the resolution option in use, guarded because onError can push the index to
            // resolutionOptions.length.
            if (resolutionIndex < resolutionOptions.length && resolutionIndex >= 0) {
                preferences.edit().putString(getString(R.string.pref_resolution), resolutionOptions[resolutionIndex]).apply();
            }
        }
    }

    /**
     * release virtualDisplay, mediaProjection
     */
    private void releaseProjection() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        try {
            // Throwable is caught so that teardown, including from onDestroy, goes on even if
            // stopping the projection fails.
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void pauseRecording() {
        // MediaRecorder pause and resume exist from API 24; on older levels this call does
        // nothing.
        if (mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                mediaRecorder.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void resumeRecording() {
        if (mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                mediaRecorder.resume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void startRecording(Intent data) {
        // Stored before any step can fail, so onError can restart with the same grant.
        startIntent = data;
        boolean isOk = true;
        try {
            Logger.logError(TAG, "startScreenRecord");
            int resultCode = data.getIntExtra("com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_RESULT_CODE", Activity.RESULT_CANCELED);
            releaseProjection();
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection != null) {
                // Newer platforms refuse a virtual display from a projection without a callback.
                mediaProjection.registerCallback(new MediaProjection.Callback() {
                }, null);
                // Once onError has moved past the last option, no recorder is built.
                if (resolutionIndex < 0 || resolutionIndex >= resolutionOptions.length)
                    return;
                configureRecording(resolutionOptions[resolutionIndex]);
                // The first pass asks for audio and stops at the first source whose recorder
                // starts.
                for (int i = 0; i < ScreenRecorder.AUDIO_SOURCES.length; i++) {
                    if (createMediaRecorder(ScreenRecorder.AUDIO_SOURCES[i], true)) {
                        break;
                    }
                }
                // If every audio attempt failed, a video-only pass runs, and a toast then tells
                // the user the microphone was busy.
                if (mediaRecorder == null) {
                    for (int i = 0; i < ScreenRecorder.AUDIO_SOURCES.length; i++) {
                        if (createMediaRecorder(ScreenRecorder.AUDIO_SOURCES[i], false)) {
                            break;
                        }
                    }
                    if (mediaRecorder != null)
                        Toast.makeText(getApplicationContext(), getString(R.string.warning_mic_busy), Toast.LENGTH_SHORT).show();
                }
                if (mediaRecorder != null)
                    startAuxiliaryServices(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
                else
                    isOk = false;
            } else {
                isOk = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isOk = false;
        }
        // Failures are reported like a recorder error, with a null recorder and -1 codes, so
        // onError tries the next resolution.
        if (!isOk) {
            onError(null, -1, -1);
        }
    }

    @Override
    protected void releaseCapture() {
        Logger.logInfo(TAG, "stopScreenRecord");
        stopMediaRecorder(0);
        releaseProjection();
        // The recorder is stopped and released before the file is opened, because an MP4 file is
        // only finalized when the recorder stops.
        openRecordedVideo();
        startService(new Intent(this, BubbleMenuService.class));
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseProjection();
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Each call moves to the next resolution and restarts while one remains; with 3 options,
        // failures at 0 and 1 retry at 1 and 2, and a failure at 2 gives up.
        resolutionIndex++;
        if (resolutionIndex < resolutionOptions.length && startIntent != null) {
            startRecording(startIntent);
        } else {
            // Pinning the index at the length keeps repeated errors from counting past it, so the
            // range checks in startRecording and stopMediaRecorder keep seeing it as exhausted.
            resolutionIndex = resolutionOptions.length;
            Toast.makeText(getApplicationContext(), getString(R.string.dialog_recording_error_media_recorder), Toast.LENGTH_SHORT).show();
            onStartFailed();
        }
    }
}
