/*
 * Shows a full-screen, non-focusable overlay window holding a FingerPaintView that receives every
 * touch on the overlay. Start commands alternate: one adds the overlay and sets stopRequested, the
 * next clears it and stops the service, so the same start action toggles drawing on and off. A
 * status broadcast with a value of 2 also stops the service, and onDestroy removes the window and
 * unregisters the receiver.
 */
package com.ralvidor.multimedia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.multimedia.views.FingerPaintView;
import com.ralvidor.video.R;

public class DrawOverlayService extends Service {

    private static final String TAG = DrawOverlayService.class.getSimpleName();
    private WindowManager windowManager;
    private ViewGroup overlayView;
    private WindowManager.LayoutParams mlayoutParam;
    private FingerPaintView paintView;
    /**
     * True after a start has shown the overlay; the next start then stops the service instead.
     */
    private boolean stopRequested = false;

    /**
     * Only an extra of 2 stops drawing; a missing extra defaults to 1 and is ignored.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int flag = intent.getIntExtra(
                        "com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_QUERY_RESULT_RECORDING", 1);
                if (flag == 2) {
                    stopSelf();
                }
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

        registerReceiver(stopReceiver,
                new IntentFilter("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_QUERY_STATUS_RESULT"));
        PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo(TAG, "onDestroy");

        // The parent check skips a view that was never added or is already removed, since
        // WindowManager.removeView throws for a detached view.
        if (windowManager != null) {
            if (overlayView != null && overlayView.getParent() != null) {
                windowManager.removeView(overlayView);
            }
        }

        unregisterReceiver(stopReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart with a null intent neither toggles the flag nor shows the overlay.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        if (stopRequested) {
            stopRequested = false;
            stopSelf();
        } else {
            // The view and layout params are built once and reused by later starts of this service
            // instance.
            if (overlayView == null) {
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                LayoutInflater inflater = LayoutInflater.from(this);
                overlayView = (ViewGroup) inflater.inflate(R.layout.draw_overlay, null, false);
                paintView = overlayView.findViewById(R.id.fingerPaintView);

                // Forwarding every event and returning true makes the overlay consume all touches,
                // so apps below receive none while drawing.
                overlayView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        paintView.onTouchEvent(event);
                        return true;
                    }
                });
                int layoutFlag;
                // TYPE_APPLICATION_OVERLAY is required from API 26; older releases use TYPE_PHONE.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;
                }

                // Full screen and translucent; FLAG_NOT_FOCUSABLE leaves key input with the window
                // below, and FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen bounds.
                mlayoutParam = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        layoutFlag,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                mlayoutParam.gravity = Gravity.TOP | Gravity.LEFT;
                mlayoutParam.x = 0;
                mlayoutParam.y = 0;
            }

            try {
                // Removing first lets the same view be re-added; adding a view that is already
                // attached throws.
                if (overlayView != null && overlayView.getParent() != null) {
                    windowManager.removeView(overlayView);
                }
                if (overlayView != null) {
                    windowManager.addView(overlayView, mlayoutParam);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Nothing is shown, so the service ends and the next start tries again.
                stopSelf();
            }

            // The next start stops the service instead of showing the overlay again.
            stopRequested = true;
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
