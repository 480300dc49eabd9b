/*
 * Shows a floating countdown over other apps and, when it ends, starts the recording or livestream
 * service with the screen-capture grant it was given. onStartCommand with command 1 saves the
 * intent and hides the bubble menu. It then either starts the target service at once or shows the
 * overlay and schedules a one-second tick. The tick runs on a scheduler thread but only posts
 * countdownTick to the main-thread handler, which updates and animates the text. When the
 * animation ends with countdown at 1, the overlay is hidden, the target service starts 400 ms
 * later and this service stops; its onDestroy halts the ticks and removes the overlay.
 */
package com.ralvidor.multimedia.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.video.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimerService extends Service {
    private static final String TAG = com.ralvidor.multimedia.service.TimerService.class.getSimpleName();
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ViewGroup overlayView;
    private TextView countdownText;
    private Animation scaleUpAnimation;
    private Handler handler;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * 0 means no countdown is running; otherwise it holds the number on screen, and it never drops
     * below 1.
     */
    private int countdown = 0;
    private Intent startIntent;
    private String livestreamUrl;
    private SharedPreferences preferences;

    /**
     * A non-empty livestream URL picks LivestreamService; otherwise the recording engine
     * preference, true by default, picks between the two recorder services.
     */
    private void startRecordingService(int resultCode, Intent data) {
        Intent intent;
        if(!TextUtils.isEmpty(livestreamUrl)) {
            intent = new Intent(this, LivestreamService.class);
            intent.putExtra("url", livestreamUrl);
        } else {
            boolean useFastRecorder = preferences.getBoolean(getString(R.string.pref_recording_engine), true);
            if (useFastRecorder)
                intent = new Intent(this, StableScreenRecorderService.class);
            else
                intent = new Intent(this, SimpleScreenRecorderService.class);
        }
        // All three target services get the same action and result-code extra, plus every extra of
        // the grant intent.
        intent.setAction("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_START");
        intent.putExtra("com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_RESULT_CODE", resultCode);
        intent.putExtras(data);
        startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the main thread through handler; it stops decrementing at 1, so the last number
     * stays on screen until the animation listener starts recording.
     */
    private Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            if (countdown > 1) {
                countdown--;
                if (countdownText != null)
                    countdownText.setText("" + countdown);
                if (countdownText != null)
                    countdownText.startAnimation(scaleUpAnimation);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        scaleUpAnimation = AnimationUtils.loadAnimation(this, R.anim.timer_scaleup_animation);
        scaleUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the animation started by the tick that reached 1 starts recording;
                // animations from earlier ticks end with larger values.
                if (countdown == 1) {
                    if (overlayView != null)
                        overlayView.setVisibility(View.GONE);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (startIntent != null) {
                                int resultCode = startIntent.getIntExtra("com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_RESULT_CODE", Activity.RESULT_CANCELED);
                                startRecordingService(resultCode, startIntent);
                            }
                            // Stopping the service triggers onDestroy, which halts the ticks and
                            // removes the overlay.
                            stopSelf();
                        }
                    }, 400);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        handler = new Handler(getMainLooper());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo(TAG, "onDestroy");
        scheduler.shutdown();
        // Removes the overlay only while it is attached, since removing a detached view throws.
        if (windowManager != null && overlayView != null && overlayView.getParent() != null)
            windowManager.removeView(overlayView);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts the service, is ignored.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);
        int cmd = intent.getIntExtra("command", 0);
        if (cmd == 1) {
            Intent bubbleIntent = new Intent(this, BubbleMenuService.class);
            stopService(bubbleIntent);
            livestreamUrl = intent.getStringExtra("livestream");
            startIntent = intent;
            boolean enableTimer = preferences.getBoolean(getString(R.string.pref_enable_countdown_timer_start_recording), true);
            // With the timer preference off, recording starts at once and this service stops
            // without showing the overlay.
            if (!enableTimer) {
                int resultCode = startIntent.getIntExtra("com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_RESULT_CODE", Activity.RESULT_CANCELED);
                startRecordingService(resultCode, startIntent);
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        } else {
            return super.onStartCommand(intent, flags, startId);
        }

        // A countdown is already running, so no second one starts; startIntent and livestreamUrl
        // were still replaced above, so the running countdown starts with the newer values.
        if (countdown > 0)
            return super.onStartCommand(intent, flags, startId);
        try {
            // One is added because the first tick fires at once and decrements straight away: "3"
            // gives 4, shown as 3, 2, 1; an unparseable value falls back to 3, shown as 2, 1.
            countdown = Integer.parseInt(preferences.getString(getString(R.string.pref_countdown_timer_value), "3")) + 1;
        } catch (Exception e) {
            e.printStackTrace();
            countdown = 3;
        }
        // The overlay is inflated once and reused by later countdowns.
        if (overlayView == null) {
            overlayView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.timer_count_down, null, false);
            countdownText = overlayView.findViewById(R.id.textView);
            // Android O and later reject the old system window types for apps, so
            // TYPE_APPLICATION_OVERLAY is used there.
            int type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            // The window is not focusable and not touch-modal, so input outside it keeps going to
            // the app underneath, and it also shows over the lock screen.
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.CENTER;
        }
        countdownText.setText("" + countdown);
        try {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // Detaching first avoids the exception addView throws for a view that is already
            // attached.
            if (overlayView != null && overlayView.getParent() != null)
                windowManager.removeView(overlayView);
            if (overlayView != null)
                windowManager.addView(overlayView, layoutParams);
            scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    handler.post(countdownTick);
                }
            }, 0, 1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            // Without the overlay no countdown runs, so nothing would ever start recording.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
