/*
 * Base service for screen recording. It reads the recording preferences and turns a resolution
 * string into the video width and height, bitrate, frame rate, density and a new output file. It
 * also drives a start, stop, pause and resume cycle from the action of each intent that reaches
 * onStartCommand. Subclasses do the actual capture through startRecording, pauseRecording,
 * resumeRecording and releaseCapture, using the protected fields that configureRecording fills.
 * onCreate must run first, because it creates the handler, preferences and window manager that the
 * other methods use. Each state change is announced through broadcastStatus, with codes 1 to 4.
 */
package com.ralvidor.multimedia.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.WindowManager;

import com.ralvidor.multimedia.activity.ShowRecordedVideoActivity;
import com.ralvidor.multimedia.fragment.MultimediaSettingsFragment;
import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.multimedia.receiver.ScreenReceiver;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.multimedia.util.ScreenRecorder;
import com.ralvidor.multimedia.util.ShakeDetector;
import com.ralvidor.video.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements ShakeListener so that onShake can stop the recording, but the detector is only
 * started when the stop-on-shake preference was on at creation.
 */
public abstract class ScreenRecorderService extends Service implements
        ShakeDetector.ShakeListener {

    /**
     * Set in onCreate and left for subclasses to use when they start a capture.
     */
    protected MediaProjectionManager projectionManager;

    protected SharedPreferences preferences;

    private ScreenReceiver screenReceiver;

    private Handler handler;

    WindowManager windowManager;

    /**
     * Filled by configureRecording; the bitrate is in bits per second, and the density comes from
     * the real display metrics.
     */
    protected int bitRate, frameRate, screenDensity;

    /**
     * Video size after the orientation rules in configureRecording, so width can be larger than
     * height.
     */
    protected int videoWidth, videoHeight;

    /**
     * Becomes true only after startRecording returns without onStartFailed. stopRecording checks
     * it, so a repeated stop does nothing.
     */
    private boolean recording = false;

    /**
     * Read only when answering a status query, where it turns a running recording's code 1 into 3.
     */
    private boolean paused = false;

    private ShakeDetector shakeDetector;

    /**
     * Absolute path of a new file created on each configureRecording call. openRecordedVideo
     * passes it on as "videoPath".
     */
    protected String outputPath;

    /**
     * Built once in onCreate, and stays empty if preferences were missing at that point.
     */
    protected String resolutionOptions[] = {};

    /**
     * Scores each "AxB" string by how far its long side over short side is from the screen's
     * ratio, then sorts ascending. Collections.sort is stable, so equal scores keep their input
     * order. Example: a 1080x2340 screen gives 2.167, and "1280x720" scores |2.167 - 1.778| ≈
     * 0.389.
     */
    private List<Pair<String, Float>> sortByAspectRatio(String[] items,
            float aspectRatio) {
        List<Pair<String, Float>> listP = new ArrayList<>();
        for (String resolution : items) {
            float resBunch[] = parseResolution(resolution);
            float resWidth, resHeight;
            // Always divides the larger side by the smaller, so the ratio is at least 1 and
            // matches how aspectRatio is built in buildResolutionOptions.
            if (resBunch[0] > resBunch[1]) {
                resWidth = resBunch[0];
                resHeight = resBunch[1];
            } else {
                resWidth = resBunch[1];
                resHeight = resBunch[0];
            }
            final Float diff = Math.abs(aspectRatio - resWidth / resHeight);
            listP.add(new Pair<>(resolution, diff));
        }
        Collections.sort(listP, new Comparator<Pair<String, Float>>() {
            @Override
            public int compare(Pair<String, Float> o1, Pair<String, Float> o2) {
                return Float.compare(o1.second, o2.second);
            }
        });
        return listP;
    }

    /**
     * Orders the four preset tiers by the screen's short side and the quality preference, with
     * each tier already sorted by aspect fit. The final list puts the saved resolution first (if
     * any), then all presets, then the native screen size.
     */
    private void buildResolutionOptions() {
        if (preferences == null) {
            return;
        }
        String optionQualityStr = preferences.getString(
                getString(R.string.pref_resolution_type), "0");

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        float deviceWidth, deviceHeight;
        // Makes deviceWidth the short side and deviceHeight the long side, whatever the current
        // rotation.
        if (metrics.widthPixels > metrics.heightPixels) {
            deviceWidth = metrics.heightPixels;
            deviceHeight = metrics.widthPixels;
        } else {
            deviceWidth = metrics.widthPixels;
            deviceHeight = metrics.heightPixels;
        }

        final float aspectRatio = deviceHeight / deviceWidth;

        List<Pair<String, Float>> lItems = sortByAspectRatio(
                ScreenRecorder.RESOLUTIONS_LARGE, aspectRatio);
        List<Pair<String, Float>> mItems = sortByAspectRatio(
                ScreenRecorder.RESOLUTIONS_MEDIUM, aspectRatio);
        List<Pair<String, Float>> sItems = sortByAspectRatio(
                ScreenRecorder.RESOLUTIONS_SMALL, aspectRatio);
        List<Pair<String, Float>> tItems = sortByAspectRatio(
                ScreenRecorder.RESOLUTIONS_TINY, aspectRatio);

        List<Pair<String, Float>> pItems = new ArrayList<>();

        // Example: with a short side of 1080 and quality "720", the order is medium, small, tiny,
        // then large.
        if (deviceWidth >= 1080) {
            if ("0".equalsIgnoreCase(optionQualityStr)) {
                pItems.addAll(mItems);
                pItems.addAll(lItems);
                pItems.addAll(sItems);
                pItems.addAll(tItems);
            } else if ("1080".equalsIgnoreCase(optionQualityStr)) {
                pItems.addAll(lItems);
                pItems.addAll(mItems);

                pItems.addAll(sItems);
                pItems.addAll(tItems);
            } else if ("720".equalsIgnoreCase(optionQualityStr)) {
                pItems.addAll(mItems);
                pItems.addAll(sItems);
                pItems.addAll(tItems);

                pItems.addAll(lItems);
            } else {
                pItems.addAll(sItems);
                pItems.addAll(tItems);
                pItems.addAll(mItems);

                pItems.addAll(lItems);
            }
        } else if (deviceWidth >= 720) {
            if ("0".equalsIgnoreCase(optionQualityStr)
                    || "1080".equalsIgnoreCase(optionQualityStr)
                    || "720".equalsIgnoreCase(optionQualityStr)) {

                pItems.addAll(mItems);
                pItems.addAll(sItems);
                pItems.addAll(tItems);
            } else {
                pItems.addAll(sItems);
                pItems.addAll(tItems);
                pItems.addAll(mItems);
            }
            pItems.addAll(lItems);
        } else {
            pItems.addAll(sItems);
            pItems.addAll(tItems);
            pItems.addAll(mItems);

            pItems.addAll(lItems);
        }

        final int total = pItems.size();

        String userRes = preferences.getString(
                getString(R.string.pref_resolution), null);

        // With no saved resolution, the array holds the presets plus one native entry, for example
        // "2340x1080" on a 1080x2340 screen. A saved value is put in front without removing any
        // equal preset, so it can appear twice.
        if (TextUtils.isEmpty(userRes)) {
            resolutionOptions = new String[total + 1];
            for (int i = 0; i < total; i++) {
                resolutionOptions[i] = pItems.get(i).first;
            }
            resolutionOptions[total] = ((int) deviceHeight) + "x"
                    + ((int) deviceWidth);
        } else {
            resolutionOptions = new String[total + 2];
            resolutionOptions[0] = userRes;
            for (int i = 1; i <= total; i++) {
                resolutionOptions[i] = pItems.get(i - 1).first;
            }
            resolutionOptions[total + 1] = ((int) deviceHeight) + "x"
                    + ((int) deviceWidth);
        }
    }

    /**
     * Reads "AxB" as height A and width B, and returns {width, height}. Example: "1920x1080" gives
     * {1080, 1920}. If the string does not split into exactly two parts, the default {720, 1280}
     * is returned unchanged. A null string or non-numeric part throws inside the try and also
     * yields that default.
     */
    private float[] parseResolution(String resolution) {
        float[] result = {
                HD_HEIGHT, HD_WIDTH
        };
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            float deviceWidth = metrics.widthPixels;
            float deviceHeight = metrics.heightPixels;

            String dimens[] = resolution.split("x");
            if (dimens.length == 2) {
                float videoWidth = Float.parseFloat(dimens[1]);
                float videoHeight = Float.parseFloat(dimens[0]);
                if (videoWidth == 0.0f || videoHeight == 0.0f) {
                    // A zero dimension picks a preset that fits the smaller screen side
                    float widthFullScreen = Math.min(deviceWidth, deviceHeight);
                    // Example: with a short side of 600, the check fails 720 but passes 480, so
                    // the result is {480, 640}.
                    if (widthFullScreen >= HD_HEIGHT) {
                        videoWidth = HD_HEIGHT;
                        videoHeight = HD_WIDTH;
                    } else if (widthFullScreen >= 480) {
                        videoWidth = 480;
                        videoHeight = 640;
                    } else if (widthFullScreen >= 360) {
                        videoWidth = 360;
                        videoHeight = 480;
                    } else {
                        videoWidth = 240;
                        videoHeight = 360;
                    }
                } else if (videoWidth == 1f || videoHeight == 1f) {
                    // A dimension of 1 stands for the full screen size
                    videoWidth = deviceWidth;
                    videoHeight = deviceHeight;
                }
                result[0] = videoWidth;
                result[1] = videoHeight;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void startNotificationService() {
        // Shows the recording notification, passing status 1 under the same extra key that
        // broadcastStatus uses.
        Intent notificationHandle = new Intent(this,
                NotificationControllerService.class);
        notificationHandle.setAction("com.codetho.screenrecorder.action.SHOW");
        notificationHandle.putExtra(
                "com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_QUERY_RESULT_RECORDING", 1);
        // From Android O on, a background start must go through startForegroundService, and the
        // started service must then call startForeground quickly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(notificationHandle);
        } else {
            startService(notificationHandle);
        }
    }

    @Override
    public void onShake() {
        stopRecording();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    /**
     * Each enabled preference starts one helper service with "command" 1. The pause helper also
     * needs showNotification to be true.
     */
    protected void startAuxiliaryServices(boolean showNotification) {
        if (preferences.getBoolean(
                getString(R.string.pref_time_limit_enable),
                false)) {
            try {
                int timeLimitSec = Integer.parseInt(preferences.getString(
                        getString(R.string.pref_timelimit),
                        getString(R.string.default_timelimit)));
                // Example: "60" posts a stop after 60000 ms. Zero or a negative value posts
                // nothing, and a non-numeric value is caught. stopRecording clears every pending
                // callback on the handler, so the delayed stop cannot end a later recording.
                if (timeLimitSec > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopRecording();
                        }
                    }, timeLimitSec * 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (preferences
                .getBoolean(getString(R.string.pref_use_button_stop),
                        false)
                && showNotification) {
            Intent pauseIntent = new Intent(this,
                    PauseRecorderService.class);
            pauseIntent.putExtra("command", 1);
            startService(pauseIntent);
        }

        if (preferences.getBoolean(
                getString(R.string.pref_show_time_recording),
                false)) {
            Intent durationIntent = new Intent(this,
                    RecordingDurationService.class);
            durationIntent.putExtra("command", 1);
            startService(durationIntent);
        }

        if (preferences.getBoolean(
                getString(R.string.pref_use_magic_button),
                false)) {
            Intent invisibleControlIntent = new Intent(this,
                    InvisibleControlService.class);
            invisibleControlIntent.putExtra("command", 1);
            startService(invisibleControlIntent);
        }
    }

    protected void configureRecording(String resolution) {
        // Null or empty input returns early and leaves every field, including outputPath, from the
        // previous call.
        if (resolution == null || resolution.length() < 1) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        float deviceWidth = metrics.widthPixels;
        float deviceHeight = metrics.heightPixels;

        float[] videoResBunch = parseResolution(resolution);
        float videoWidth = videoResBunch[0];
        float videoHeight = videoResBunch[1];

        // A missing or non-numeric orientation preference falls back to 0, the branch that follows
        // the screen's current rotation.
        int orientationValue = 0;
        try {
            orientationValue = Integer.parseInt(preferences.getString(
                    getString(R.string.pref_orientation),
                    "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: "1280x720" parses to 720 wide and 1280 tall. On a portrait screen the default
        // keeps 720x1280, while orientation 1 swaps it to 1280x720. On a landscape screen both
        // branches give 1280x720.
        if ((orientationValue == 1 && deviceWidth < deviceHeight)
                || (orientationValue == 2 && deviceWidth > deviceHeight)) {
            this.videoWidth = (int) videoHeight;
            this.videoHeight = (int) videoWidth;
        } else {
            if (deviceWidth < deviceHeight) {
                this.videoWidth = (int) videoWidth;
                this.videoHeight = (int) videoHeight;
            } else {
                this.videoWidth = (int) videoHeight;
                this.videoHeight = (int) videoWidth;
            }
        }
        this.screenDensity = metrics.densityDpi;
        // Unlike orientation, a non-numeric frame rate or bitrate preference is not caught here,
        // so it throws out of this method.
        this.frameRate = Integer.parseInt(preferences.getString(
                getString(R.string.pref_frame_rate),
                "30"));
        int bitrateEachFrame = Integer.parseInt(preferences.getString(
                getString(R.string.pref_bitrate), "0"));
        final float BIT_PER_PIXEL = 0.25f;
        // At 0 or below, the bitrate is derived from the screen pixels, not the video size.
        // Example: 0.25 × 30 fps × 1080 × 2340 = 18,954,000 bit/s. Otherwise the preference value
        // is used as-is.
        if (bitrateEachFrame < 1) {
            this.bitRate = (int) (BIT_PER_PIXEL * frameRate * deviceWidth * deviceHeight);
        } else {
            this.bitRate = bitrateEachFrame;
        }
        // Creates a new file on every call, so each configured recording gets its own path.
        this.outputPath = MediaFiles.createRecordFile().getAbsolutePath();
    }

    protected abstract void pauseRecording();

    protected abstract void resumeRecording();

    protected void openRecordedVideo() {
        // Opens ShowRecordedVideoActivity by explicit component. NEW_TASK is needed when starting
        // an activity from a service context. Failures are printed, not rethrown.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

            ComponentName cn = new ComponentName(getApplicationContext()
                    .getPackageName(), ShowRecordedVideoActivity.class.getName());
            intent.setComponent(cn);
            intent.putExtra("videoPath", outputPath);

            getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected abstract void startRecording(Intent intent);

    /**
     * The steps run in order: pending timers are cleared, the subclass releases the capture,
     * "stopped" is broadcast, the touch overlay is switched off, and the flag is cleared. The
     * paused flag is left as it is, but status queries ignore it once recording is false.
     */
    protected void stopRecording() {
        if (recording) {
            // A pending time limit belongs to this recording and must not stop the next one.
            handler.removeCallbacksAndMessages(null);
            releaseCapture();
            // 2: stopped
            broadcastStatus(2);
            if (preferences.getBoolean(
                    getString(R.string.pref_show_touches),
                    false)) {
                MultimediaSettingsFragment.setShowTouchesSetting(this, false);
            }
            recording = false;
        }
    }

    protected abstract void releaseCapture();

    /** Set when every attempt to start has failed. */
    private boolean startFailed;

    /**
     * Called by a subclass once every resolution has failed: nothing records, so the service
     * reports "stopped" (the overlays and the notification go back) and ends without a result.
     */
    protected void onStartFailed() {
        // onStartCommand reads this flag right after startRecording returns. So only a call made
        // inside startRecording switches the result to START_NOT_STICKY and skips the status-1
        // broadcast.
        startFailed = true;
        recording = false;
        broadcastStatus(2);
        // Stopping the service leads to onDestroy, which unregisters the shake and screen
        // listeners.
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logError(ScreenRecorderService.class.getSimpleName(), "onCreate:");
        // The handler, preferences and window manager must exist before buildResolutionOptions,
        // which reads the last two. The handler runs time-limit stops on the main thread.
        handler = new Handler(getMainLooper());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        buildResolutionOptions();

        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        if (preferences.getBoolean(
                getString(R.string.pref_stop_on_shake),
                false)) {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            shakeDetector = new ShakeDetector(this);
            shakeDetector.setThreshold(13);
            shakeDetector.start(sensorManager);
        }

        if (preferences.getBoolean(
                getString(R.string.pref_stop_on_screen_off),
                false)) {
            screenReceiver = new ScreenReceiver();
            // The same receiver is registered for two filters. The single unregisterReceiver call
            // in onDestroy removes both registrations.
            registerReceiver(screenReceiver, new IntentFilter(
                    Intent.ACTION_SCREEN_ON));
            registerReceiver(screenReceiver, new IntentFilter(
                    Intent.ACTION_SCREEN_OFF));
        }
    }

    @Override
    public void onDestroy() {
        // Each listener is released only if its preference created it in onCreate.
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        if (shakeDetector != null) {
            ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(shakeDetector);
        }
        super.onDestroy();
    }

    /**
     * Used both as the default parse result {720, 1280} and as the preset for screens whose short
     * side is at least 720.
     */
    private static final float HD_WIDTH = 1280;
    private static final float HD_HEIGHT = 720;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handed to the base class with no action taken.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();

        if ("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_START".equals(action)) {
            Logger.logError(ScreenRecorderService.class.getSimpleName(), "onStartCommand, ACTION_START, mStartedRecorder=" + recording);
            // A start while already recording is ignored and changes no state.
            if (recording) {
                return START_REDELIVER_INTENT;
            }
            startNotificationService();

            if (preferences.getBoolean(
                    getString(R.string.pref_show_touches),
                    false)) {
                MultimediaSettingsFragment.setShowTouchesSetting(this, true);
            }
            // Both flags are reset before the synchronous subclass call, so a failure reported
            // from inside it can be detected right after.
            startFailed = false;
            paused = false;
            startRecording(intent);
            if (startFailed) {
                return START_NOT_STICKY;
            }
            recording = true;
            // 1: recording
            broadcastStatus(1);
        } else if ("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_STOP".equals(action)) {
            Logger.logError(ScreenRecorderService.class.getSimpleName(), "onStartCommand, ACTION_STOP, mStartedRecorder=" + recording);
            stopRecording();
            return START_REDELIVER_INTENT;
        } else if ("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_QUERY_STATUS".equals(action)) {
            // Reports 2 whenever not recording, 3 only while recording and paused, and otherwise
            // 1.
            broadcastStatus(!recording ? 2 : paused ? 3 : 1);
            return START_REDELIVER_INTENT;
        } else if ("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_PAUSE".equals(action)) {
            // Pause and resume go to the subclass whatever the recording flag holds. The touch
            // overlay follows them, switching off on pause and back on on resume when the
            // preference is on.
            pauseRecording();
            paused = true;
            // 3: paused
            broadcastStatus(3);
            if (preferences.getBoolean(
                    getString(R.string.pref_show_touches),
                    false)) {
                MultimediaSettingsFragment.setShowTouchesSetting(this, false);
            }
            return START_REDELIVER_INTENT;
        } else if ("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_RESUME".equals(action)) {
            resumeRecording();
            paused = false;
            // 4: resumed
            broadcastStatus(4);
            if (preferences.getBoolean(
                    getString(R.string.pref_show_touches),
                    false)) {
                MultimediaSettingsFragment.setShowTouchesSetting(this, true);
            }
            return START_REDELIVER_INTENT;
        }
        // Unknown actions do nothing and still ask for redelivery.
        return START_REDELIVER_INTENT;
    }

    /**
     * Sends an implicit broadcast whose int extra carries the code: 1 recording, 2 stopped, 3
     * paused, 4 resumed.
     */
    protected void broadcastStatus(int status) {
        Intent i = new Intent();
        i.setAction("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_QUERY_STATUS_RESULT");
        i.putExtra("com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_QUERY_RESULT_RECORDING", status);
        sendBroadcast(i);
    }
}
