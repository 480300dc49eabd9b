/*
 * Shows a draggable floating button over other apps that lets the user pause, resume or stop a
 * screen recording or livestream. A start command (extra "command" = 1) inflates the overlay once,
 * attaches it through the window manager and starts a one-second scheduler that replays a fade
 * animation while not paused, and command 2 stops the service. Touches go through a gesture
 * detector: a single tap toggles the shared paused flag and sends a pause or resume action, while
 * a double tap sends stop and ends this service. A broadcast receiver keeps paused in step with
 * status results broadcast under the query-status action, and stops the service on status 2.
 */
package com.ralvidor.multimedia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ralvidor.multimedia.App;
import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.video.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PauseRecorderService extends Service {
    private final static String TAG = PauseRecorderService.class.getSimpleName();

    /**
     * Single thread that runs the blink task; it is shut down in onDestroy, so it serves only one
     * instance of the service.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private WindowManager windowManager;
    private ViewGroup overlayView;
    private WindowManager.LayoutParams layoutParams;
    private ImageView pauseButton;
    private Animation fadeAnimation;
    private Handler mainHandler;
    private GestureDetector gestureDetector;
    private SharedPreferences prefs;
    /**
     * Display width in pixels, read once when the overlay is built; it decides which edge the
     * button snaps to after a drag.
     */
    private int screenWidth;
    /**
     * Guards command 1 so that a repeated start neither adds the overlay again nor schedules a
     * second blink task; only command 2 clears it.
     */
    private boolean overlayShown = false;
    /**
     * Written by the tap handler and the status receiver and read by the blink task; while it is
     * true, the fade animation is not replayed.
     */
    private boolean paused = false;
    /**
     * Read from preferences on each show; when not livestreaming, it picks which recorder service
     * receives pause, resume and stop.
     */
    private boolean stableEngine = false;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // The default 1 matches no case, so an intent without the extra changes nothing;
            // status 4 clears paused, 3 sets it and 2 stops this service.
            int recordingStatus = intent.getIntExtra("com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_QUERY_RESULT_RECORDING",
                    1);
            switch (recordingStatus) {
                case 4:
                    paused = false;
                    break;
                case 3:
                    paused = true;
                    break;
                case 2:
                    stopSelf();
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Loaded once and reused, so each startAnimation call restarts the same animation object.
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
        mainHandler = new Handler(getMainLooper());
        // A single tap toggles paused and sends the matching action, and a double tap sends stop;
        // both return true to consume the gesture.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                stopRecording();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (paused) {
                    paused = false;
                    resumeRecording();
                } else {
                    paused = true;
                    pauseRecording();
                }
                return true;
            }
        });

        // Registered here and unregistered in onDestroy; the two calls must stay paired, or
        // unregisterReceiver throws.
        registerReceiver(statusReceiver, new IntentFilter("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_QUERY_STATUS_RESULT"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo(TAG, "onDestroy");
        // Stops further blink ticks; the overlay is removed only if it is still attached, because
        // removeView throws on a detached view.
        scheduler.shutdown();
        if (windowManager != null && overlayView != null && overlayView.getParent() != null) {
            windowManager.removeView(overlayView);
        }
        unregisterReceiver(statusReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no command, so nothing is shown or stopped.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final int command = intent.getIntExtra("command", 0);

        if (command == 1 && !overlayShown) {
            stableEngine = prefs.getBoolean(getString(R.string.pref_recording_engine), true);
            // The view and layout params are built only on the first show; later shows reuse them
            // and keep the last dragged position.
            if (overlayView == null) {
                LayoutInflater lif = LayoutInflater.from(this);
                overlayView = (ViewGroup) lif.inflate(R.layout.pause_recorder, null, false);
                pauseButton = overlayView.findViewById(R.id.pause_button);
                pauseButton.startAnimation(fadeAnimation);

                overlayView.setOnTouchListener(new View.OnTouchListener() {
                    private float x_init_cord, y_init_cord;
                    private float x_now, y_now;
                    boolean flag = false;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Every event reaches the gesture detector first, so taps are recognised
                        // even though the same listener also handles drags.
                        gestureDetector.onTouchEvent(event);
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            x_init_cord = event.getRawX();
                            y_init_cord = event.getRawY();
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            flag = true;
                            x_now = event.getRawX() - x_init_cord;
                            y_now = event.getRawY() - y_init_cord;
                            x_init_cord = event.getRawX();
                            y_init_cord = event.getRawY();
                            // the window is anchored bottom-right, so offsets grow opposite to the drag
                            layoutParams.x -= x_now;
                            layoutParams.y -= y_now;
                            windowManager.updateViewLayout(overlayView, layoutParams);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Only a touch that moved snaps. An x above half the width means the
                            // button sits in the left half, so it is pushed to the left edge;
                            // otherwise x = 0 puts it at the right edge. For example, a width of
                            // 1080 and an x of 700 give x = 1080 minus the button width.
                            if (flag) {
                                flag = false;
                                if (layoutParams.x > screenWidth / 2) {
                                    layoutParams.x = screenWidth - overlayView.getMeasuredWidth();
                                } else {
                                    layoutParams.x = 0;
                                }
                                windowManager.updateViewLayout(overlayView, layoutParams);
                            }
                        }

                        return true;
                    }
                });

                final int type;
                // TYPE_APPLICATION_OVERLAY is required from Android O on, and older releases use
                // TYPE_PHONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    type = WindowManager.LayoutParams.TYPE_PHONE;
                }

                // Not focusable, so key input still reaches the app underneath; the no-limits flag
                // lets the button be dragged partly off screen.
                int windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, // Width
                        WindowManager.LayoutParams.WRAP_CONTENT, // Height
                        type,
                        windowFlags,
                        PixelFormat.TRANSLUCENT
                );

                // The x and y offsets are measured from the bottom-right corner, which is why the
                // drag deltas are subtracted.
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                screenWidth = displayMetrics.widthPixels;
            }

            try {
                // Detaching first keeps addView from throwing on a view that is already attached.
                if (overlayView != null && overlayView.getParent() != null) {
                    windowManager.removeView(overlayView);
                }
                if (overlayView != null) {
                    windowManager.addView(overlayView, layoutParams);
                }
                // This is reached only if addView succeeds, so after an exception overlayShown
                // stays false and a later command 1 tries again.
                overlayShown = true;

                startBlinking();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (command == 2) {
            overlayShown = false;
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the pause action to the livestream service when livestreaming, otherwise to the engine
     * chosen by stableEngine.
     */
    private void pauseRecording() {
        final Intent intent;
        if (App.getInstance().isLivestreaming()) {
            intent = new Intent(this, LivestreamService.class);
        } else if (stableEngine) {
            intent = new Intent(this, StableScreenRecorderService.class);
        } else {
            intent = new Intent(this, SimpleScreenRecorderService.class);
        }
        intent.setAction("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_PAUSE");
        startService(intent);
    }

    /**
     * Uses the same choice of target as pauseRecording, with the resume action.
     */
    private void resumeRecording() {
        final Intent intent;
        if (App.getInstance().isLivestreaming()) {
            intent = new Intent(this, LivestreamService.class);
        } else if (stableEngine) {
            intent = new Intent(this, StableScreenRecorderService.class);
        } else {
            intent = new Intent(this, SimpleScreenRecorderService.class);
        }
        intent.setAction("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_RESUME");
        startService(intent);
    }

    private void startBlinking() {
        // Ticks every second starting now on the scheduler thread, but posts the animation to the
        // main looper because views may only be touched there; a tick does nothing while the
        // overlay is hidden or paused.
        scheduler.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        if (overlayShown && !paused) mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pauseButton.startAnimation(fadeAnimation);
                            }
                        });
                    }
                }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Sends stop to the same choice of target, then ends this service, whose onDestroy removes the
     * overlay.
     */
    private void stopRecording() {
        final Intent intent;
        if (App.getInstance().isLivestreaming()) {
            intent = new Intent(this, LivestreamService.class);
        } else if (stableEngine) {
            intent = new Intent(this, StableScreenRecorderService.class);
        } else {
            intent = new Intent(this, SimpleScreenRecorderService.class);
        }
        intent.setAction("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_STOP");
        startService(intent);
        stopSelf();
    }
}
