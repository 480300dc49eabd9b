/*
 * Shows user-styled watermark text in a floating overlay window above other apps, which the user
 * can drag, with a close icon that fades out after it appears. onCreate registers the status
 * receiver and prepares the fade animation. applyWatermark reads colour, stroke, font, size and
 * text from shared preferences into the text view. The first start command inflates the overlay,
 * styles it and places it from saved or computed offsets. Later commands restyle only when the
 * intent asks, then every command re-attaches the overlay. Dragging moves the window and lifting
 * the finger persists its offsets for the next first-time build.
 */
package com.ralvidor.multimedia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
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
import com.ralvidor.multimedia.util.AppUtils;
import com.ralvidor.multimedia.views.MagicTextView;
import com.ralvidor.video.R;

public class ShowWatermarkService extends Service {

    private static final String TAG = ShowWatermarkService.class.getSimpleName();
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ViewGroup overlayView;
    private MagicTextView watermarkText;
    private ImageView closeView;
    private Animation fadeAnimation;
    private SharedPreferences prefs;

    /**
     * Stops the service when a status-result broadcast carries the recording extra with the value
     * 2; a missing extra reads as 1 and leaves the overlay up.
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
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(recordingReceiver,
                new IntentFilter("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_QUERY_STATUS_RESULT"));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_close_animation);
        // Hides the close icon once the fade finishes, so it shows only briefly after a touch or
        // start command.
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
        // The parent check skips removal for an overlay that was never attached or already
        // detached, since removeView throws for a view the window manager does not hold.
        if (windowManager != null && overlayView != null && overlayView.getParent() != null) {
            windowManager.removeView(overlayView);
        }
        unregisterReceiver(recordingReceiver);
    }

    /**
     * Returns the text it applied, or null when the text view does not exist yet. The caller uses
     * that null to skip positioning. Preferences missing a value fall back to white text, a black
     * stroke, size 20 and "NEW TEXT".
     */
    private String applyWatermark() {
        String watermark = null;
        if (watermarkText != null) {
            watermarkText.setTextColor(prefs.getInt(getString(R.string.pref_watermark_text_color), Color.WHITE));
            // The stroke is 0.5 dp converted by AppUtils.dpToPx and drawn in the stored background
            // colour.
            watermarkText.setStroke(AppUtils.dpToPx(this, 0.5f), prefs.getInt(getString(R.string.pref_watermark_bg_color), Color.BLACK));
            String watermarkFont = prefs.getString(getString(R.string.pref_watermark_font), null);
            // A missing or empty font keeps the view's current typeface.
            if (watermarkFont != null && watermarkFont.length() > 0) {
                if ("DEFAULT".equalsIgnoreCase(watermarkFont)) {
                    watermarkText.setTypeface(Typeface.DEFAULT);
                } else if ("DEFAULT_BOLD".equalsIgnoreCase(watermarkFont)) {
                    watermarkText.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    // Font names carry an optional style suffix
                    Typeface newTypeface = Typeface.DEFAULT;
                    // Checked before "-ITALIC" because "-BOLD_ITALIC" also ends with "-ITALIC".
                    // Each substring cuts exactly the suffix length (12, 7, 5), so "serif-BOLD"
                    // becomes family "serif" with style BOLD.
                    if (watermarkFont.endsWith("-BOLD_ITALIC")) {
                        newTypeface = Typeface.create(watermarkFont.substring(0, watermarkFont.length() - 12), Typeface.BOLD_ITALIC);
                    } else if (watermarkFont.endsWith("-ITALIC")) {
                        newTypeface = Typeface.create(watermarkFont.substring(0, watermarkFont.length() - 7), Typeface.ITALIC);
                    } else if (watermarkFont.endsWith("-BOLD")) {
                        newTypeface = Typeface.create(watermarkFont.substring(0, watermarkFont.length() - 5), Typeface.BOLD);
                    } else {
                        newTypeface = Typeface.create(watermarkFont, Typeface.NORMAL);
                    }
                    watermarkText.setTypeface(newTypeface);
                }
            }
            String textSizeStr = prefs.getString(getString(R.string.pref_watermark_text_size), "20");
            // An empty stored size is reset to 20. A non-numeric one fails parseInt below and
            // keeps the preset 20.
            if (textSizeStr == null || textSizeStr.length() < 1) {
                textSizeStr = "20";
            }
            int textSize = 20;
            try {
                textSize = Integer.parseInt(textSizeStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            watermarkText.setTextSize(textSize);
            watermark = prefs.getString(getString(R.string.pref_watermark_text), "NEW TEXT");
            watermarkText.setText(watermark);
        }
        return watermark;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // This extra matters only once the overlay exists; a first build always applies the
        // current style.
        boolean watermarkChanged = intent.getBooleanExtra("watermark_changed", false);
        // Views, listeners and layoutParams are created once and reused, so a dragged position
        // survives later commands.
        if (overlayView == null) {
            overlayView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.text_overlay, null, false);
            watermarkText = (MagicTextView) overlayView.findViewById(R.id.textView);
            closeView = overlayView.findViewById(R.id.closeView);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopSelf();
                }
            });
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
                        // previous event and is applied incrementally.
                        deltaX = event.getRawX() - downX;
                        deltaY = event.getRawY() - downY;
                        downX = event.getRawX();
                        downY = event.getRawY();
                        // Gravity is bottom-end, so offsets grow in the opposite direction of the drag
                        layoutParams.x = (int) (layoutParams.x - deltaX);
                        layoutParams.y = (int) (layoutParams.y - deltaY);
                        windowManager.updateViewLayout(overlayView, layoutParams);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Written synchronously on release so a later first-time build restores
                        // the final offsets.
                        prefs.edit().putInt(getString(R.string.pref_watermark_pos_x), layoutParams.x).commit();
                        prefs.edit().putInt(getString(R.string.pref_watermark_pos_y), layoutParams.y).commit();
                    }
                    // Consuming every event keeps move and up events arriving for the rest of the
                    // gesture.
                    return true;
                }
            });
            // API 26 and later require TYPE_APPLICATION_OVERLAY; older versions use TYPE_PHONE.
            int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            // Not focusable, so key input goes to the app beneath; no-limits allows dragging
            // partly off screen.
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
            // Obtained only on the first build; later commands reuse this instance for removeView
            // and addView below.
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // Must run before measuring, so the paint already carries the stored typeface and
            // size.
            String watermark = applyWatermark();
            if (watermark != null) {
                // x counts from the right edge, so this places the text 10px from the left.
                // Example: width 1080 and text 300 wide give x = 770, leaving the window's right
                // edge at 310 and its left at 10. y = 10 keeps it just above the bottom.
                layoutParams.x = (int) (metrics.widthPixels - watermarkText.getPaint().measureText(watermark) - 10);
                layoutParams.y = 10;
                // Offsets saved by an earlier drag override these defaults.
                int watermarkPosX = prefs.getInt(getString(R.string.pref_watermark_pos_x), layoutParams.x);
                int watermarkPosY = prefs.getInt(getString(R.string.pref_watermark_pos_y), layoutParams.y);
                layoutParams.x = watermarkPosX;
                layoutParams.y = watermarkPosY;
            }
        } else if (watermarkChanged) {
            // Restyles in place; the window position is not recomputed, so longer text keeps its
            // old offsets.
            applyWatermark();
        }
        // Detach then re-add to re-attach with the current layoutParams; failures are printed and
        // the service keeps running.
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
