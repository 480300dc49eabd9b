/*
 * Puts a small transparent touch target in the top-right corner of the screen as an overlay window
 * and turns gestures on it into commands for the active recorder service. A single tap sends pause
 * or resume, a double tap hides the target, sends stop and ends this service, and a long press
 * starts DrawOverlayService. The target service is LivestreamService while the app reports
 * livestreaming, otherwise the stable or simple recorder chosen by a preference. A start command
 * with command 1 builds the overlay once and attaches it, and command 2 ends the service. Status
 * broadcasts update the shared recording flag or stop the service.
 */
package com.ralvidor.multimedia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvidor.multimedia.App;
import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.video.R;

public class InvisibleControlService extends Service {

    private static final String logTag = InvisibleControlService.class.getSimpleName();

    /**
     * Reads the status extra with a default of 1, which matches no case. State 2 stops the
     * service, 3 sets the recording flag and 4 clears it, and any other value changes nothing. The
     * receiver is registered in onCreate and unregistered in onDestroy, so it lives exactly as
     * long as the service.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int state = intent.getIntExtra("com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_QUERY_RESULT_RECORDING",
                        1);
                switch (state) {
                    case 2:
                        stopSelf();
                        break;
                    case 3:
                        recording = true;
                        break;
                    case 4:
                        recording = false;
                        break;
                }
            }
        }
    };

    // GUI stuffs
    private SharedPreferences preferences;
    /**
     * Assigned only when the overlay is first built, so it stays null until a command 1 arrives;
     * onDestroy checks for that.
     */
    private WindowManager windowManager;

    private ViewGroup rootView;
    private ImageView iconView;

    private WindowManager.LayoutParams layoutParams;
    private GestureDetector gestureDetector;

    /**
     * Blocks a second build or attach while the overlay is up. It becomes true only after the add
     * step, stays false if that step throws, and is cleared by command 2.
     */
    private boolean attached = false;
    private boolean recording = false;
    /**
     * Reloaded from the preference on each attach, with a default of true; it chooses between
     * StableScreenRecorderService and SimpleScreenRecorderService.
     */
    private boolean stableEngine = false;

    /**
     * Uses the platform dimension when it exists. Otherwise it falls back to 24 dp on API 23 and
     * later, or 25 dp before that, scaled by density and rounded up. For example, density 2.75
     * gives ceil(66.0) = 66 px on API 23+, and ceil(68.75) = 69 px on older releases.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.
                getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        } else {
            int defaultHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;
            result = (int) Math.ceil(defaultHeight * resources.getDisplayMetrics().density);
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Gets events only through the touch listener on rootView, so these callbacks can use
        // rootView even though it is created later.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Hides the overlay before the stop request, because stopRecording also ends this
                // service.
                rootView.setVisibility(View.GONE);
                stopRecording();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press on a hidden overlay is ignored.
                if (rootView.getVisibility() != View.GONE) {
                    Intent intent = new Intent(InvisibleControlService.this, DrawOverlayService.class);
                    startService(intent);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Each tap flips the shared flag, sending resume when it was true and pause when
                // it was false. Status broadcasts with states 3 and 4 also write this flag, so the
                // next tap follows whichever wrote it last.
                if (recording) {
                    recording = false;
                    resumeRecording();
                } else {
                    recording = true;
                    pauseRecording();
                }
                return true;
            }
        });

        registerReceiver(statusReceiver,
                new IntentFilter("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_QUERY_STATUS_RESULT"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo(logTag, "onDestroy");
        // Removes the view only when it has a parent; WindowManager throws when asked to remove a
        // view it does not hold, as happens when command 1 never arrived.
        if (windowManager != null && rootView != null && rootView.getParent() != null) {
            windowManager.removeView(rootView);
        }
        unregisterReceiver(statusReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts the service, does nothing beyond the default
        // return.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        int command = intent.getIntExtra("command", 0);
        // Command 1 is ignored while the overlay is attached. The views and window parameters are
        // built only on the first attach and reused after that.
        if (command == 1 && !attached) {
            stableEngine = preferences.getBoolean(getString(R.string.pref_recording_engine), true);
            if (rootView == null) {
                LinearLayout.LayoutParams param;
                rootView = new LinearLayout(this);
                iconView = new ImageView(this);

                // Always returns true so the view keeps receiving the rest of each touch sequence.
                // The gesture detector needs the move and up events that follow a down to
                // recognise taps and double taps.
                rootView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        gestureDetector.onTouchEvent(motionEvent);
                        return true;
                    }
                });

                // A transparent image sized from dimension resources makes an invisible hit area,
                // and the window wraps it.
                iconView.setBackgroundColor(Color.TRANSPARENT);
                int width = (int) getResources().getDimension(R.dimen.invisible_btn_width);
                int height = (int) getResources().getDimension(R.dimen.invisible_btn_height);
                param = new LinearLayout.LayoutParams(width, height);

                rootView.addView(iconView, param);

                int layoutFlag;
                // From Android O, app overlays must use TYPE_APPLICATION_OVERLAY, and older
                // releases use the legacy system type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    layoutFlag = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }
                // window never takes key input focus
                int params = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        // window may be placed over the whole screen
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        // receive an event for touches outside the window
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT, layoutFlag, params,
                        PixelFormat.TRANSLUCENT);
                // With right-top gravity, the zero x and y offsets place the window flush against
                // the top-right corner.
                layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                getStatusBarHeight(this);
                layoutParams.x = 0;
                layoutParams.y = 0;

                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
            }

            try {
                // Any existing parent is removed first so that addView does not throw for a view
                // already added.
                if (rootView != null && rootView.getParent() != null) {
                    windowManager.removeView(rootView);
                }
                if (rootView != null) {
                    windowManager.addView(rootView, layoutParams);
                }
                attached = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (command == 2) {
            attached = false;
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * pauseRecording, resumeRecording and stopRecording choose their target the same way: the
     * livestream service first, then the engine preference. They differ only in the action they
     * send.
     */
    private void pauseRecording() {
        Intent intent;
        if (App.getInstance().isLivestreaming()) {
            intent = new Intent(this, LivestreamService.class);
        } else {
            if (stableEngine) {
                intent = new Intent(this, StableScreenRecorderService.class);
            } else {
                intent = new Intent(this, SimpleScreenRecorderService.class);
            }
        }
        intent.setAction("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_PAUSE");
        startService(intent);
    }

    private void resumeRecording() {
        Intent intent;
        if (App.getInstance().isLivestreaming()) {
            intent = new Intent(this, LivestreamService.class);
        } else {
            if (stableEngine) {
                intent = new Intent(this, StableScreenRecorderService.class);
            } else {
                intent = new Intent(this, SimpleScreenRecorderService.class);
            }
        }
        intent.setAction("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_RESUME");
        startService(intent);
    }

    private void stopRecording() {
        Intent intent;
        if (App.getInstance().isLivestreaming()) {
            intent = new Intent(this, LivestreamService.class);
        } else {
            if (stableEngine) {
                intent = new Intent(this, StableScreenRecorderService.class);
            } else {
                intent = new Intent(this, SimpleScreenRecorderService.class);
            }
        }
        intent.setAction("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_STOP");
        startService(intent);
        // After the stop request is sent, this service ends too, and onDestroy removes the
        // overlay.
        stopSelf();
    }

}
