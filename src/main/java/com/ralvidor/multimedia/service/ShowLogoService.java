/*
 * Shows a logo image in a floating overlay window above other apps, which the user can drag, with
 * a close icon that fades out after it appears. onCreate registers the status receiver and
 * prepares the fade animation. The first start command inflates the overlay, loads the bitmap and
 * restores the saved position. Later start commands only reload the bitmap when asked, then every
 * command re-attaches the overlay to the window manager. Dragging moves the window and lifting the
 * finger writes its offsets to shared preferences, which the next first-time build reads back.
 */
package com.ralvidor.multimedia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.multimedia.util.BitmapLoader;
import com.ralvidor.video.R;

public class ShowLogoService extends Service {

    private static final String TAG = ShowLogoService.class.getSimpleName();
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ViewGroup overlayView;
    private ImageView logoView;
    private ImageView closeView;
    private Animation fadeAnimation;
    private SharedPreferences prefs;

    /**
     * Stops the service when a status-result broadcast carries the recording extra with the value
     * 2; a broadcast without the extra reads as 1 and leaves the overlay up.
     */
    private BroadcastReceiver recordingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int queryResultRecording = intent.getIntExtra(
                        "com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_QUERY_RESULT_RECORDING", 1);
                if (queryResultRecording == 2) {
                    stopSelf();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound; returning null rejects binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy, so the two calls must stay paired for the
        // service's lifetime.
        registerReceiver(recordingReceiver,
                new IntentFilter("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_QUERY_STATUS_RESULT"));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_close_animation);
        // Hides the close icon when the fade finishes, so the icon shows only briefly after a
        // touch or a start command.
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                closeView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo(TAG, "onDestroy");
        // The parent check skips removal when the overlay was never attached or already detached,
        // because removeView throws for a view the window manager does not hold.
        if (windowManager != null && overlayView != null && overlayView.getParent() != null) {
            windowManager.removeView(overlayView);
        }
        unregisterReceiver(recordingReceiver);
    }

    /**
     * Falls back to the launcher icon when no path is stored or the loader returns null. Otherwise
     * it shrinks the loaded image by the stored size percentage when its shorter side exceeds the
     * dimension resource. Example: 800x600 with a 100px resource and the default 20 gives 160x120.
     */
    private Bitmap loadLogoBitmap() {
        int maxLogoSize = getResources().getDimensionPixelSize(R.dimen.min_logo_size);
        String logoPath = prefs.getString(getString(R.string.pref_logo_image_path), null);
        Bitmap logo;
        // An empty stored path is treated the same as a missing one.
        if (logoPath == null || logoPath.length() < 1) {
            logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        } else {
            logo = BitmapLoader.loadBitmap(logoPath);
            if (logo == null) {
                logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            } else {
                if (logo != null) {
                    if (Math.min(logo.getWidth(), logo.getHeight()) > maxLogoSize) {
                        // The same percentage applies to both sides, so the aspect ratio is kept.
                        float scale = prefs.getInt(getString(R.string.pref_logo_size), 20) / 100f;
                        Bitmap tmp = Bitmap.createScaledBitmap(logo, (int) (scale * logo.getWidth()), (int) (scale * logo.getHeight()), true);
                        // createScaledBitmap may hand back the source itself when the size does
                        // not change (a stored size of 100), so the source is recycled only when a
                        // distinct bitmap was made.
                        if (tmp != logo) {
                            logo.recycle();
                        }
                        logo = tmp;
                    }
                }
            }
        }
        return logo;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips all overlay work and only returns the superclass result.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // This extra matters only when the overlay already exists; a first build always loads the
        // current logo.
        boolean logoChanged = intent.getBooleanExtra("logoChanged", false);
        // Views, listeners and layoutParams are created once and reused, so a dragged position
        // survives later start commands.
        if (overlayView == null) {
            overlayView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.logo_overlay, null, false);
            logoView = overlayView.findViewById(R.id.logoView);
            closeView = overlayView.findViewById(R.id.closeView);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopSelf();
                }
            });
            final Bitmap logo = loadLogoBitmap();
            logoView.setImageBitmap(logo);
            overlayView.setOnTouchListener(new View.OnTouchListener() {
                float downX, downY, deltaX, deltaY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downX = event.getRawX();
                        downY = event.getRawY();
                        closeView.setVisibility(View.VISIBLE);
                        closeView.startAnimation(fadeAnimation);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // downX/downY are reset on every move, so each delta is the step since the
                        // previous event, not since the press, and is applied incrementally.
                        deltaX = event.getRawX() - downX;
                        deltaY = event.getRawY() - downY;
                        downX = event.getRawX();
                        downY = event.getRawY();
                        // Gravity is bottom-end, so offsets grow in the opposite direction of the drag
                        layoutParams.x = (int) (layoutParams.x - deltaX);
                        layoutParams.y = (int) (layoutParams.y - deltaY);
                        windowManager.updateViewLayout(overlayView, layoutParams);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Written synchronously on release so a later first-time build reads the
                        // final offsets.
                        prefs.edit().putInt(getString(R.string.pref_logo_pos_x), layoutParams.x).commit();
                        prefs.edit().putInt(getString(R.string.pref_logo_pos_y), layoutParams.y).commit();
                    }
                    // Consuming every event keeps move and up events arriving for the rest of the
                    // gesture.
                    return true;
                }
            });
            // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions
            // use TYPE_PHONE.
            int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            // Not focusable, so key input goes to the app beneath; no-limits lets the window be
            // dragged partly off screen.
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
            layoutParams.x = 10;
            // y counts up from the bottom edge, so this default lands the logo near the top.
            // Example: height 1920, logo 150, status bar 60 gives y = 1920 - 150 - 20 - 60 = 1690.
            layoutParams.y = metrics.heightPixels - logo.getHeight() - 20 - InvisibleControlService.getStatusBarHeight(this);
            // Offsets saved by an earlier drag override the computed defaults, which apply only
            // when nothing is stored.
            int logoPosX = prefs.getInt(getString(R.string.pref_logo_pos_x), layoutParams.x);
            int logoPosY = prefs.getInt(getString(R.string.pref_logo_pos_y), layoutParams.y);
            layoutParams.x = logoPosX;
            layoutParams.y = logoPosY;
        } else if (logoChanged) {
            Bitmap logo = loadLogoBitmap();
            // The old bitmap is recycled before the swap, unless the loader returned that same
            // object.
            if (logoView.getDrawable() != null && logoView.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable btd = (BitmapDrawable) logoView.getDrawable();
                if (btd.getBitmap() != null && btd.getBitmap() != logo) {
                    btd.getBitmap().recycle();
                }
            }
            logoView.setImageBitmap(logo);
        }
        // Detach then re-add so each command re-attaches the overlay with the current
        // layoutParams; any failure is printed and the service keeps running.
        try {
            if (overlayView != null && overlayView.getParent() != null) {
                windowManager.removeView(overlayView);
            }
            if (overlayView != null) {
                windowManager.addView(overlayView, layoutParams);
            }
            // Replays the fade, whose listener then hides the close icon.
            closeView.startAnimation(fadeAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
