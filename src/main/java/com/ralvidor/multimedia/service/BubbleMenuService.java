/*
 * Runs a floating overlay button with a radial menu of actions, built on a start command and
 * removed when the service stops or a status broadcast reports a value of 1. onStartCommand calls
 * createBubbleMenu, which adds the button through FloatingButtonManager, attaches a BubbleMenu
 * spanning -60 to 60 degrees to it and wires each menu item to launch an activity. The manager's
 * FloatingButtonListener callbacks then drive the menu: a touch start closes an open menu and
 * restores the normal icon, a touch end schedules the dimmed icon, moves reposition the menu and
 * visibility changes hide or show it. floatingButton, bubbleMenu, generalButton and iconResId are
 * shared between these callbacks, the timers and dismissMenu.
 */
package com.ralvidor.multimedia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Binder;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.ui.overlay.BubbleMenu;
import app.ui.overlay.FloatingButtonListener;
import app.ui.overlay.FloatingButtonManager;
import app.ui.overlay.MenuButton;

import com.ralvidor.multimedia.activity.MainActivity;
import com.ralvidor.multimedia.activity.RequestPermissionActivity;
import com.ralvidor.multimedia.activity.ScreenCaptureImageActivity;
import com.ralvidor.multimedia.fragment.MultimediaSettingsFragment;
import com.ralvidor.video.R;

public class BubbleMenuService extends Service implements FloatingButtonListener {

    /**
     * Returned from onBind; ServiceBinder declares no members, so a bound client gets only a
     * handle and no methods of this service.
     */
    private final IBinder binder = new ServiceBinder();
    private FloatingButtonManager floatingButton;
    private BubbleMenu bubbleMenu;
    private ImageView generalButton;
    /**
     * Icon currently shown on generalButton, or -1 before any state change; onTouchStarted
     * compares it with the normal icon to skip a redundant image reset.
     */
    private int iconResId = -1;

    /**
     * An extra of 1, which is also the default when the extra is absent, removes the menu and the
     * floating button; the service itself keeps running until it is stopped.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int flag = intent.getIntExtra(
                        "com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_QUERY_RESULT_RECORDING", 1);
                if (flag == 1) {
                    dismissMenu();
                }
            }
        }
    };

    /**
     * Empty binder handed out by onBind.
     */
    public class ServiceBinder extends Binder {

    }

    private void createBubbleMenu() {

        // A non-null floatingButton marks the overlay as built, so repeated start commands return
        // here; dismissMenu clears it so the next start builds everything again.
        if (floatingButton != null) {
            return;
        }

        final LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated without a parent; the whole view goes to the manager below, while btn_general
        // inside it is the icon the state listener and the timers swap.
        View generalView = inflater.inflate(R.layout.view_123, null, false);
        generalButton = generalView.findViewById(R.id.btn_general);

        // Screen height is read only to place the button halfway down at x 0: on a 1920-pixel-high
        // display, initialY becomes 960.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        floatingButton = new FloatingButtonManager(this, this);
        floatingButton.setDisplayMode(FloatingButtonManager.DISPLAY_MODE_SHOW_ALWAYS);
        floatingButton.setFixedTrashIcon(R.drawable.ic_trash_fixed);
        floatingButton.setActionTrashIcon(R.drawable.ic_trash_action);

        FloatingButtonManager.Options params = new FloatingButtonManager.Options();
        params.initialX = 0;
        params.initialY = displayMetrics.heightPixels / 2;
        floatingButton.addFloatingView(generalView, params);

        // One builder serves every item; each item sets its content view just before build, and
        // the transparent background is set once before the first build.
        MenuButton.Builder builder = new MenuButton.Builder(this);

        View miniView = inflater.inflate(R.layout.btn_mini, null, false);
        View captureView = inflater.inflate(R.layout.btn_capture, null, false);
        View cameraView = inflater.inflate(R.layout.btn_camera, null, false);
        View galleryView = inflater.inflate(R.layout.btn_gallery, null, false);
        View settingView = inflater.inflate(R.layout.btn_setting, null, false);
        View livestreamView = inflater.inflate(R.layout.btn_livestream, null, false);

        builder.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setContentView(miniView);
        FrameLayout miniLayout = builder.build();
        miniLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the service leads to onDestroy, which removes the overlay and
                // unregisters the receiver.
                stopSelf();
            }
        });

        builder.setContentView(captureView);
        FrameLayout captureLayout = builder.build();
        captureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capture tears down the whole overlay rather than only closing the menu, then
                // launches ScreenCaptureImageActivity by explicit component;
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a non-activity
                // context.
                dismissMenu();
                // A launch failure is only logged; the overlay is already gone by this point and
                // is rebuilt only by a later start command.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    ComponentName comp = new ComponentName(getApplicationContext().getPackageName(),
                            ScreenCaptureImageActivity.class.getName());
                    intent.setComponent(comp);
                    getApplicationContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setContentView(cameraView);
        FrameLayout cameraLayout = builder.build();
        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the menu without tearing down the button, then calls the settings helper
                // with this service as context before opening RequestPermissionActivity in a new
                // task.
                bubbleMenu.close(false);
                MultimediaSettingsFragment.startEnabledOverlayServices(BubbleMenuService.this);
                Intent intent = new Intent(BubbleMenuService.this, RequestPermissionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                getApplicationContext().startActivity(intent);
            }
        });

        builder.setContentView(galleryView);
        FrameLayout galleryLayout = builder.build();
        galleryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gallery and settings both open MainActivity by explicit component and differ
                // only in the fragmentType extra: 1 here, 3 for settings.
                bubbleMenu.close(false);
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    ComponentName comp = new ComponentName(getApplicationContext().getPackageName(),
                            MainActivity.class.getName());
                    intent.setComponent(comp);
                    intent.putExtra("fragmentType", 1);
                    getApplicationContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        builder.setContentView(settingView);
        FrameLayout settingLayout = builder.build();
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bubbleMenu.close(false);
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    ComponentName comp = new ComponentName(getApplicationContext().getPackageName(),
                            MainActivity.class.getName());
                    intent.setComponent(comp);
                    intent.putExtra("fragmentType", 3);
                    getApplicationContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setContentView(livestreamView);
        FrameLayout livestreamLayout = builder.build();
        livestreamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bubbleMenu.close(false);
                // Livestream goes through openMainActivity, which sends viewType 2 rather than a
                // fragmentType extra.
                openMainActivity(BubbleMenuService.this);
            }
        });

        // Keeps iconResId in step with the image: the close icon while the menu is open, the
        // normal icon once it closes.
        BubbleMenu.StateListener stateListener = new BubbleMenu.StateListener() {
            @Override
            public void onMenuOpened(BubbleMenu bubbleMenu) {
                iconResId = R.drawable.ic_close_view;
                generalButton.setImageResource(iconResId);
            }

            @Override
            public void onMenuClosed(BubbleMenu bubbleMenu) {
                iconResId = R.drawable.ic_123;
                generalButton.setImageResource(iconResId);
            }
        };

        // Sub-actions are added in this order: gallery, livestream, camera, capture, settings;
        // each keeps the width and height its built layout already carries.
        BubbleMenu.Builder separateMenuBuilder = new BubbleMenu.Builder(this, true);
        separateMenuBuilder.addSubActionView(galleryLayout, galleryLayout.getLayoutParams().width,
                galleryLayout.getLayoutParams().height);
        separateMenuBuilder.addSubActionView(livestreamLayout, livestreamLayout.getLayoutParams().width,
                livestreamLayout.getLayoutParams().height);
        separateMenuBuilder.addSubActionView(cameraLayout, cameraLayout.getLayoutParams().width,
                cameraLayout.getLayoutParams().height);
        separateMenuBuilder.addSubActionView(captureLayout, captureLayout.getLayoutParams().width,
                captureLayout.getLayoutParams().height);
        separateMenuBuilder.addSubActionView(settingLayout, settingLayout.getLayoutParams().width,
                settingLayout.getLayoutParams().height);

        separateMenuBuilder.setStartAngle(-60);
        separateMenuBuilder.setEndAngle(60);
        // get(0) is generalView, the only view this method adds to the manager, so the menu opens
        // around the floating button.
        separateMenuBuilder.attachTo(floatingButton.getFloatingViews().get(0));
        separateMenuBuilder.setStateChangeListener(stateListener);
        bubbleMenu = separateMenuBuilder.build();

        // After 4 s with the menu still closed, the button dims to the hidden icon. iconResId
        // records it, so the next touch restores the normal icon.
        generalButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                // bubbleMenu may be cleared or opened by the time the 4-second timer fires, so
                // both are checked again here.
                if (bubbleMenu != null && !bubbleMenu.isOpen()) {
                    iconResId = R.drawable.ic_hidden_123;
                    generalButton.setImageResource(iconResId);
                }
            }
        }, 4000);
    }

    /**
     * Closes the menu without animation and removes every floating view; each part is
     * null-checked, so calling it again after a teardown does nothing more.
     */
    private void dismissMenu() {
        try {
            if (bubbleMenu != null) {
                if (bubbleMenu.isOpen()) {
                    bubbleMenu.close(false);
                    bubbleMenu = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing floatingButton is what lets createBubbleMenu rebuild on the next start command.
        if (floatingButton != null) {
            floatingButton.removeAllFloatingViews();
            floatingButton = null;
        }
    }

    /**
     * Static so any context can open MainActivity with viewType 2; NEW_TASK is set because the
     * caller here passes a service context.
     */
    static void openMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("viewType", 2);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        context.startActivity(intent);
    }

    @Override
    public void onVisibilityChanged(boolean isVisibility) {
        // The menu hides and shows together with the floating button.
        if (bubbleMenu != null) {
            bubbleMenu.setVisible(isVisibility);
        }
    }

    @Override
    public void onTouchFinished() {
        // Only a built, closed menu schedules dimming, 3 seconds after the finger lifts; an open
        // menu keeps its close icon.
        if (generalButton == null || bubbleMenu == null || bubbleMenu.isOpen()) {
            // Do nothing.
        } else {
            generalButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The menu may have been opened or dismissed during the delay, so the state is
                    // checked again before dimming.
                    if (bubbleMenu != null && !bubbleMenu.isOpen()) {
                        iconResId = R.drawable.ic_hidden_123;
                        generalButton.setImageResource(iconResId);
                    }
                }
            }, 3000);
        }
    }

    @Override
    public void onPositionChanged() {
        try {
            // Keeps the menu placed relative to the button after it moves; an exception here is
            // only logged.
            if (bubbleMenu != null) {
                bubbleMenu.updatePosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTouchStarted() {
        // A new touch closes an open menu, and the icon goes back to normal whether it was dimmed
        // or showing the close icon.
        if (bubbleMenu != null && bubbleMenu.isOpen()) {
            bubbleMenu.dismiss();
        }

        // Resource ids are positive, so the initial -1 never matches and the first touch always
        // sets the normal icon.
        if (iconResId != R.drawable.ic_123) {
            iconResId = R.drawable.ic_123;
            generalButton.setImageResource(iconResId);
        }
    }

    @Override
    public void onFinish() {
        // The manager's finish callback stops the service; onDestroy then removes the overlay.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the life of the service and unregistered in onDestroy.
        registerReceiver(statusReceiver,
                new IntentFilter("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_QUERY_STATUS_RESULT"));
    }

    @Override
    public void onDestroy() {
        // The overlay is removed before the receiver is unregistered, so no floating window
        // outlives the service.
        dismissMenu();
        unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and then no menu is built.
        if (intent != null) {

            try {
                createBubbleMenu();
            } catch (Exception e) {
                e.printStackTrace();
                // Clears floatingButton, so the next start builds the menu again.
                dismissMenu();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return Service.START_STICKY;
    }
}
