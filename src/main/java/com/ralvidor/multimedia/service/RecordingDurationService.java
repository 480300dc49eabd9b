/*
 * Shows a floating, draggable label over other apps that counts the seconds of a recording.
 * Command 1 builds the overlay once, places it at the right edge centred vertically, attaches it
 * and starts a one-second scheduler. Unless paused, each tick posts an increment of elapsedSeconds
 * to the main thread and shows the formatted value. The status receiver sets or clears paused or
 * stops the service, command 2 also stops it, and onDestroy shuts down the scheduler and detaches
 * the view.
 */
package com.ralvidor.multimedia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.multimedia.util.TimeFormatter;
import com.ralvidor.video.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RecordingDurationService extends Service {
    private final static String TAG = RecordingDurationService.class.getSimpleName();

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private WindowManager windowManager;
    private ViewGroup overlayView;
    private WindowManager.LayoutParams layoutParams;
    private TextView durationText;
    private Handler mainHandler;
    /**
     * Keeps a second command 1 from adding the view again or starting a second timer; command 2
     * clears it.
     */
    private boolean timerRunning = false;
    /**
     * Volatile because the receiver writes it on the main thread while the scheduler thread reads
     * it.
     */
    private volatile boolean paused = false;
    /**
     * Read and written only inside the runnable posted to the main thread, so increments never
     * race; it is never reset while the service lives.
     */
    private int elapsedSeconds = 0;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // Same status codes as the pause service: 4 clears paused, 3 sets it and 2 stops the
            // service, while the default 1 is ignored.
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

        // UI handler
        mainHandler = new Handler(getMainLooper());

        // Paired with unregisterReceiver in onDestroy, which throws if this registration is
        // missing.
        registerReceiver(statusReceiver, new IntentFilter("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_QUERY_STATUS_RESULT"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo(TAG, "onDestroy");
        scheduler.shutdown();
        if (windowManager != null && overlayView != null && overlayView.getParent() != null) {
            windowManager.removeView(overlayView);
        }

        unregisterReceiver(statusReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final int command = intent.getIntExtra("command", 0);

        if (command == 1 && !timerRunning) {
            // Built once; later shows reuse the view and keep its last dragged position.
            if (overlayView == null) {
                LayoutInflater lif = LayoutInflater.from(this);
                overlayView = (ViewGroup) lif.inflate(R.layout.time_recording, null, false);
                durationText = overlayView.findViewById(R.id.timeView);
                overlayView.setOnTouchListener(new View.OnTouchListener() {
                    private float x_init_cord, y_init_cord;
                    private float x_now, y_now;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            x_init_cord = event.getRawX();
                            y_init_cord = event.getRawY();
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            x_now = event.getRawX() - x_init_cord;
                            y_now = event.getRawY() - y_init_cord;
                            x_init_cord = event.getRawX();
                            y_init_cord = event.getRawY();
                            // the window is anchored bottom-right, so offsets grow opposite to the drag
                            layoutParams.x -= x_now;
                            layoutParams.y -= y_now;
                            windowManager.updateViewLayout(overlayView, layoutParams);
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

                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                // x = 0 puts the label at the right edge, and measuring with UNSPECIFIED gives it
                // a height before it is attached. For example, a 1920 px display and a 60 px label
                // give y = 960 - 30 = 930 from the bottom, which centres it.
                layoutParams.x = 0;
                overlayView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                layoutParams.y = displayMetrics.heightPixels / 2 - durationText.getMeasuredHeight() / 2;

            }

            try {
                // Detaching first keeps addView from throwing on a view that is already attached.
                if (overlayView != null && overlayView.getParent() != null) {
                    windowManager.removeView(overlayView);
                }
                if (overlayView != null) {
                    windowManager.addView(overlayView, layoutParams);
                }
                // Set only after addView succeeds, so a failed add lets the next command 1 try
                // again.
                timerRunning = true;

                startTimer();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (command == 2) {
            timerRunning = false;
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void startTimer() {
        // The first tick runs at once, so the label shows the formatted value of 1 as soon as it
        // appears; the text is set on the main looper because the scheduler thread may not touch
        // views.
        scheduler.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        if (timerRunning && !paused) mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                elapsedSeconds++;
                                String time = TimeFormatter.formatSeconds(elapsedSeconds);
                                durationText.setText(time);
                            }
                        });
                    }
                }, 0, 1, TimeUnit.SECONDS);
    }
}
