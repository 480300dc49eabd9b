/*
 * Runs a foreground service whose ongoing notification works as a remote control for screen
 * recording and livestreaming. buildNotification wires each button in the expanded and compact
 * custom layouts to a PendingIntent that restarts this same service with an action string.
 * onStartCommand dispatches on that action: pause, resume and stop go to the livestream service or
 * one of two recorder services, and the other actions open activities or overlay services.
 * Recording status comes back as a broadcast to statusReceiver, whose update methods edit the
 * shared RemoteViews in place and repost notification id 1. The recordingPaused flag that those
 * methods set decides what the EXIT and SHOW_BUBBLE actions do.
 */
package com.ralvidor.multimedia.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.ralvidor.multimedia.App;
import com.ralvidor.multimedia.activity.MainActivity;
import com.ralvidor.multimedia.activity.RequestPermissionActivity;
import com.ralvidor.multimedia.fragment.MultimediaSettingsFragment;
import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.multimedia.util.ActivationUtils;
import com.ralvidor.video.R;

public class NotificationControllerService extends Service {
    private static final String logTag = NotificationControllerService.class.getSimpleName();

    /**
     * Read in onStartCommand, so it must be set in onCreate, which the system always runs before
     * the first onStartCommand.
     */
    private SharedPreferences preferences;
    private NotificationManager notificationManager;
    /**
     * The one Notification object that startForeground posts and that every update method reposts
     * with notify; its layouts are the two RemoteViews below.
     */
    private Notification notification;
    /**
     * Null until buildNotification runs, which is why each update method null-checks it; after
     * that it is changed in place rather than rebuilt.
     */
    private RemoteViews expandedViews = null;
    private RemoteViews compactViews = null;
    private boolean foregroundStarted = false;
    /**
     * Set true by the start, pause and resume view updates and false only by the stop update, so
     * it stays true for a whole session, paused or not.
     */
    private boolean recordingPaused = false;
    /**
     * Refreshed from preferences on every action that is not empty, with a default of true, before
     * any routing decision reads it.
     */
    private boolean useStableEngine = false;

    /**
     * Returning null means no client can bind; the service is only driven by started intents, most
     * of them coming from the notification buttons.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // statusReceiver is a field initializer, so it already exists when onCreate runs.
        // Registering it here, before the notification is posted, means no status broadcast is
        // missed once the buttons are live.
        registerReceiver(statusReceiver, new IntentFilter("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_QUERY_STATUS_RESULT"));
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // startForeground uses id 1, the same id the update methods pass to notify, so each update
        // replaces this notification instead of adding a second one.
        if (!foregroundStarted) {
            notification = buildNotification();
            this.startForeground(1, notification);
            foregroundStarted = true;
        }
    }

    @Override
    public void onDestroy() {
        foregroundStarted = false;
        // Pairs with the registerReceiver in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    /**
     * Broadcasts the platform close-dialogs intent, which collapses the notification shade, so
     * whatever a button opens is not hidden behind it.
     */
    public void closeSystemDialogs() {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Both layouts get identical click targets, so the compact and expanded views behave the same;
     * only the bubble trigger sits on a different area in each.
     */
    private Notification buildNotification() {
        expandedViews = new RemoteViews(getPackageName(), R.layout.notification_controller);
        compactViews = new RemoteViews(getPackageName(), R.layout.notification_controller_small);

        Intent intent = new Intent("com.codetho.screenrecorder.action.SHOW_BUBBLE", null, this, NotificationControllerService.class);
        // PAUSE below reuses request code 98, but the two PendingIntents stay distinct because
        // PendingIntent matching compares the action. FLAG_UPDATE_CURRENT only refreshes extras,
        // and these intents carry none.
        PendingIntent pendingIntent = PendingIntent.getService(this, 98, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.titleLayout, pendingIntent);
        compactViews.setOnClickPendingIntent(R.id.controlLayout, pendingIntent);

        intent = new Intent("com.codetho.screenrecorder.action.PAUSE", null, this, NotificationControllerService.class);
        pendingIntent = PendingIntent.getService(this, 98, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.pauseButton, pendingIntent);
        compactViews.setOnClickPendingIntent(R.id.pauseButton, pendingIntent);

        intent = new Intent("com.codetho.screenrecorder.action.RESUME", null, this, NotificationControllerService.class);
        pendingIntent = PendingIntent.getService(this, 97, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.resumeButton, pendingIntent);
        compactViews.setOnClickPendingIntent(R.id.resumeButton, pendingIntent);

        intent = new Intent("com.codetho.screenrecorder.action.STOP", null, this, NotificationControllerService.class);
        pendingIntent = PendingIntent.getService(this, 96, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.stopButton, pendingIntent);
        compactViews.setOnClickPendingIntent(R.id.stopButton, pendingIntent);

        intent = new Intent("com.codetho.screenrecorder.action.DRAW", null, this, NotificationControllerService.class);
        pendingIntent = PendingIntent.getService(this, 93, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.drawButton, pendingIntent);
        compactViews.setOnClickPendingIntent(R.id.drawButton, pendingIntent);

        intent = new Intent("com.codetho.screenrecorder.action.START", null, this, NotificationControllerService.class);
        pendingIntent = PendingIntent.getService(this, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.videoButton, pendingIntent);
        compactViews.setOnClickPendingIntent(R.id.videoButton, pendingIntent);

        intent = new Intent("com.codetho.screenrecorder.action.LIVE", null, this, NotificationControllerService.class);
        pendingIntent = PendingIntent.getService(this, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.liveButton, pendingIntent);
        compactViews.setOnClickPendingIntent(R.id.liveButton, pendingIntent);

        intent = new Intent("com.codetho.screenrecorder.action.SETTINGS", null, this, NotificationControllerService.class);
        pendingIntent = PendingIntent.getService(this, 95, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.settingsButton, pendingIntent);
        compactViews.setOnClickPendingIntent(R.id.settingsButton, pendingIntent);

        intent = new Intent("com.codetho.screenrecorder.action.GALLERY", null, this, NotificationControllerService.class);
        pendingIntent = PendingIntent.getService(this, 94, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.galleryButton, pendingIntent);
        compactViews.setOnClickPendingIntent(R.id.galleryButton, pendingIntent);

        intent = new Intent("com.codetho.screenrecorder.action.EXIT", null, this, NotificationControllerService.class);
        pendingIntent = PendingIntent.getService(this, 92, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.exitButton, pendingIntent);
        compactViews.setOnClickPendingIntent(R.id.exitButton, pendingIntent);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id passed here must equal the one created in the Android O block below, or
        // the notification would be posted to a channel that does not exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_controller_service");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setAutoCancel(true);
        Resources res = getResources();
        // Decoded on every build; the bitmap is only used as the large icon.
        Bitmap bm = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
        builder.setLargeIcon(bm);

        // set the custom notification layout
        builder.setCustomBigContentView(expandedViews);
        builder.setCustomContentView(compactViews);
        builder.setContentTitle(getString(R.string.app_name_title));
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());

        // Channels only exist from API 26. On older releases the channel id on the builder is
        // ignored and no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create Notification Channel
            String NOTIFICATION_CHANNEL_ID = "notification_controller_service";
            String NOTIFICATION_CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME";
            // IMPORTANCE_LOW posts the controller without sound. Re-creating a channel that
            // already exists with this id does not reset the user's settings for it.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(channel);
        }

        notification = builder.build();
        // The legacy fields are assigned directly, so they hold the same RemoteViews objects that
        // the update methods later mutate before reposting.
        notification.bigContentView = expandedViews;
        notification.contentView = compactViews;
        // FLAG_NO_CLEAR together with setOngoing keeps the controller from being dismissed by a
        // swipe or by clear-all.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Only on pre-Honeycomb devices does tapping the notification body open MainActivity. On
        // newer releases no contentIntent is set, and taps act only through the per-view click
        // intents.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            notification.contentIntent = PendingIntent.getActivity(this, 100, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return notification;
    }

    /**
     * Routing: a livestream in progress always wins. Otherwise the recording-engine preference
     * picks the recorder, e.g. livestreaming false and useStableEngine true sends the pause to
     * StableScreenRecorderService.
     */
    private void pauseRecording() {
        Intent intent;
        if (!App.getInstance().isLivestreaming()) {
            if (useStableEngine) {
                intent = new Intent(this, StableScreenRecorderService.class);
            } else {
                intent = new Intent(this, SimpleScreenRecorderService.class);
            }
        } else {
            intent = new Intent(this, LivestreamService.class);
        }
        // The chosen service receives the pause as a started intent, which also starts that
        // service if it is not already running.
        intent.setAction("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_PAUSE");
        startService(intent);
    }

    /**
     * Uses the same routing as pauseRecording, so resume reaches the same service that the pause
     * went to, as long as the livestream state and the engine preference have not changed in
     * between.
     */
    private void resumeRecording() {
        Intent intent;
        if (!App.getInstance().isLivestreaming()) {
            if (useStableEngine) {
                intent = new Intent(this, StableScreenRecorderService.class);
            } else {
                intent = new Intent(this, SimpleScreenRecorderService.class);
            }
        } else {
            intent = new Intent(this, LivestreamService.class);
        }
        intent.setAction("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_RESUME");
        startService(intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context rather than from an activity.
     */
    private void openPermissionRequest() {
        Intent intent = new Intent(this, RequestPermissionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        getApplicationContext().startActivity(intent);
    }

    /**
     * The same three-way routing as pause and resume, with the livestream test written first
     * rather than negated.
     */
    private void stopRecording() {
        Intent intent;
        if (App.getInstance().isLivestreaming()) {
            intent = new Intent(this, LivestreamService.class);
        } else {
            if (useStableEngine) {
                intent = new Intent(this, StableScreenRecorderService.class);
            } else {
                intent = new Intent(this, SimpleScreenRecorderService.class);
            }
        }
        intent.setAction("com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_STOP");
        startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service after its process was killed.
        // It is passed straight to the default handling, without touching the views or the
        // preferences.
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();
        // A missing or empty action does nothing apart from returning the default start mode.
        if (action != null && action.length() >= 1) {
            useStableEngine = preferences.getBoolean(getString(R.string.pref_recording_engine), true);

            // Switch to Run Action
            if (action.equals("com.codetho.screenrecorder.action.SHOW")) {
                // The default here is -1, so a SHOW intent without the extra changes nothing; only
                // status 1 switches to the recording layout. Other status values are ignored on
                // this path.
                int status = intent.getIntExtra("com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_QUERY_RESULT_RECORDING", -1);
                if (status == 1) {
                    // Update Views
                    updateStartRecordingViews();
                }
            } else if (action.equals("com.codetho.screenrecorder.action.START")) {
                // The order is: collapse the shade, start whichever overlay services the settings
                // enable, then bring up the permission activity in front of them.
                closeSystemDialogs();

                // Start Services
                MultimediaSettingsFragment.startEnabledOverlayServices(this);

                // Request Permission
                openPermissionRequest();
            } else if (action.equals("com.codetho.screenrecorder.action.LIVE")) {
                closeSystemDialogs();
                // LIVE does not start streaming itself; it collapses the shade and hands over to
                // BubbleMenuService to open the main activity.
                BubbleMenuService.openMainActivity(this);
            } else if (action.equals("com.codetho.screenrecorder.action.PAUSE")) {
                closeSystemDialogs();
                pauseRecording();
            } else if (action.equals("com.codetho.screenrecorder.action.RESUME")) {
                closeSystemDialogs();
                resumeRecording();
            } else if (action.equals("com.codetho.screenrecorder.action.STOP")) {
                closeSystemDialogs();
                stopRecording();
            } else if (action.equals("com.codetho.screenrecorder.action.EXIT")) {
                // EXIT stops any recording, then removes the notification and ends this service.
                // It does not close system dialogs.
                // Only a running recording is stopped: a stop sent while idle would start a
                // recorder service that never ends.
                if (recordingPaused) {
                    stopRecording();
                }
                recordingPaused = false;
                stopForeground(true);
                stopSelf();
            } else if (action.equals("com.codetho.screenrecorder.action.SETTINGS")) {
                closeSystemDialogs();
                // Any exception from building or launching the activity is caught and printed, so
                // a failed launch does not crash the controller service.
                try {
                    Intent newIntent = new Intent();
                    newIntent.setAction(Intent.ACTION_MAIN);
                    newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    // SETTINGS and GALLERY build the same explicit launcher intent for
                    // MainActivity and differ only in this fragmentType extra, 3 here and 1 below.
                    newIntent.putExtra("fragmentType", 3);
                    newIntent.setComponent(new ComponentName(getApplicationContext().getPackageName(), MainActivity.class.getName()));
                    getApplicationContext().startActivity(newIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals("com.codetho.screenrecorder.action.SHOW_BUBBLE")) {
                closeSystemDialogs();
                // The bubble menu only opens while recordingPaused is false, that is, when no
                // session has been reported since the last stop.
                if (!recordingPaused) {
                    Intent serviceIntent = new Intent(this, BubbleMenuService.class);
                    startService(serviceIntent);
                }
            } else if (action.equals("com.codetho.screenrecorder.action.GALLERY")) {
                closeSystemDialogs();
                try {
                    Intent newIntent = new Intent();
                    newIntent.setAction(Intent.ACTION_MAIN);
                    newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    newIntent.putExtra("fragmentType", 1);
                    newIntent.setComponent(new ComponentName(getApplicationContext().getPackageName(), MainActivity.class.getName()));
                    getApplicationContext().startActivity(newIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals("com.codetho.screenrecorder.action.DRAW")) {
                closeSystemDialogs();
                // The draw overlay starts only when canShowDrawOverlay returns true; otherwise the
                // tap only collapses the shade.
                if (ActivationUtils.canShowDrawOverlay(this)) {
                    Intent serviceIntent = new Intent(this, DrawOverlayService.class);
                    startService(serviceIntent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Maps the reported status to a layout: 1 means started, 2 stopped, 3 paused and 4 resumed.
     * Any other value matches no case and leaves the notification unchanged.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logError(logTag, "onReceive");
            if (intent != null) {
                // The default here is 1, unlike the SHOW path, so a result broadcast without the
                // extra is treated as recording started.
                int status = intent.getIntExtra("com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_QUERY_RESULT_RECORDING", 1);
                switch (status) {
                    case 1:
                        updateStartRecordingViews();
                        break;
                    case 2:
                        updateStopRecordingViews();
                        break;
                    case 3:
                        updatePauseRecordingViews();
                        break;
                    case 4:
                        updateResumeRecordingViews();
                        break;
                }
            }
        }
    };

    /**
     * Swaps pause and draw for resume in both layouts and sets the detail text to the resume
     * prompt. Reposting under id 1 makes the change visible.
     */
    public void updatePauseRecordingViews() {
        Logger.logError(logTag, "updatePauseRecordingViews");
        if (expandedViews != null) {
            this.expandedViews.setTextViewText(R.id.detailView, getString(R.string.content_resume_notification));
            this.expandedViews.setViewVisibility(R.id.pauseButton, View.GONE);
            this.expandedViews.setViewVisibility(R.id.drawButton, View.GONE);
            this.expandedViews.setViewVisibility(R.id.resumeButton, View.VISIBLE);
        }

        if (this.compactViews != null) {
            this.compactViews.setViewVisibility(R.id.pauseButton, View.GONE);
            this.compactViews.setViewVisibility(R.id.drawButton, View.GONE);
            this.compactViews.setViewVisibility(R.id.resumeButton, View.VISIBLE);
        }
        // The notification is reposted only if buildNotification has already run; RemoteViews
        // edits made before that stay unseen until the next post.
        if (notificationManager != null && notification != null) {
            notificationManager.notify(1, notification);
        }

        recordingPaused = true;
    }

    /**
     * Reverses the pause layout: pause and draw reappear, resume is hidden, and the detail text
     * goes back to the pause prompt.
     */
    public void updateResumeRecordingViews() {
        Logger.logError(logTag, "updateResumeRecordingViews");
        if (expandedViews != null) {
            this.expandedViews.setTextViewText(R.id.detailView, getString(R.string.content_pause_notification));
            this.expandedViews.setViewVisibility(R.id.pauseButton, View.VISIBLE);
            this.expandedViews.setViewVisibility(R.id.drawButton, View.VISIBLE);
            this.expandedViews.setViewVisibility(R.id.resumeButton, View.GONE);
        }

        if (this.compactViews != null) {
            this.compactViews.setViewVisibility(R.id.pauseButton, View.VISIBLE);
            this.compactViews.setViewVisibility(R.id.drawButton, View.VISIBLE);
            this.compactViews.setViewVisibility(R.id.resumeButton, View.GONE);
        }

        if (notificationManager != null && notification != null) {
            notificationManager.notify(1, notification);
        }

        // Stays true, because a resumed recording is still an active session for EXIT and
        // SHOW_BUBBLE.
        recordingPaused = true;
    }

    /**
     * Hides the idle buttons (video, live, settings, gallery and exit) and shows the recording
     * controls, in both the expanded and compact layouts.
     */
    public void updateStartRecordingViews() {
        Logger.logError(logTag, "updateStartRecordingViews");
        if (expandedViews != null) {
            this.expandedViews.setTextViewText(R.id.detailView, getString(R.string.content_pause_notification));
            this.expandedViews.setViewVisibility(R.id.videoButton, View.GONE);
            this.expandedViews.setViewVisibility(R.id.liveButton, View.GONE);
            this.expandedViews.setViewVisibility(R.id.settingsButton, View.GONE);
            this.expandedViews.setViewVisibility(R.id.galleryButton, View.GONE);
            this.expandedViews.setViewVisibility(R.id.exitButton, View.GONE);

            // resumeButton is not touched here, so it keeps whatever visibility the last update
            // gave it; after a stop that is GONE.
            this.expandedViews.setViewVisibility(R.id.pauseButton, View.VISIBLE);
            this.expandedViews.setViewVisibility(R.id.stopButton, View.VISIBLE);
            this.expandedViews.setViewVisibility(R.id.drawButton, View.VISIBLE);
        }

        if (this.compactViews != null) {
            this.compactViews.setViewVisibility(R.id.videoButton, View.GONE);
            this.compactViews.setViewVisibility(R.id.liveButton, View.GONE);
            this.compactViews.setViewVisibility(R.id.settingsButton, View.GONE);
            this.compactViews.setViewVisibility(R.id.galleryButton, View.GONE);
            this.compactViews.setViewVisibility(R.id.exitButton, View.GONE);

            this.compactViews.setViewVisibility(R.id.pauseButton, View.VISIBLE);
            this.compactViews.setViewVisibility(R.id.stopButton, View.VISIBLE);
            this.compactViews.setViewVisibility(R.id.drawButton, View.VISIBLE);
        }

        if (notificationManager != null && notification != null) {
            notificationManager.notify(1, notification);
        }

        // From here on EXIT sends a stop before ending the service, and SHOW_BUBBLE is ignored.
        recordingPaused = true;
    }

    /**
     * Restores the idle layout and hides all four recording controls, including resume, so that a
     * later start begins from a clean state whichever status came before.
     */
    public void updateStopRecordingViews() {
        Logger.logError(logTag, "updateStopRecordingViews");
        if (expandedViews != null) {
            this.expandedViews.setTextViewText(R.id.detailView, getString(R.string.notification_recording_content_text));
            this.expandedViews.setViewVisibility(R.id.videoButton, View.VISIBLE);
            this.expandedViews.setViewVisibility(R.id.liveButton, View.VISIBLE);
            this.expandedViews.setViewVisibility(R.id.settingsButton, View.VISIBLE);
            this.expandedViews.setViewVisibility(R.id.galleryButton, View.VISIBLE);
            this.expandedViews.setViewVisibility(R.id.exitButton, View.VISIBLE);

            this.expandedViews.setViewVisibility(R.id.pauseButton, View.GONE);
            this.expandedViews.setViewVisibility(R.id.drawButton, View.GONE);
            this.expandedViews.setViewVisibility(R.id.resumeButton, View.GONE);
            this.expandedViews.setViewVisibility(R.id.stopButton, View.GONE);
        }

        if (this.compactViews != null) {
            this.compactViews.setViewVisibility(R.id.videoButton, View.VISIBLE);
            this.compactViews.setViewVisibility(R.id.liveButton, View.VISIBLE);
            this.compactViews.setViewVisibility(R.id.settingsButton, View.VISIBLE);
            this.compactViews.setViewVisibility(R.id.galleryButton, View.VISIBLE);
            this.compactViews.setViewVisibility(R.id.exitButton, View.VISIBLE);

            this.compactViews.setViewVisibility(R.id.pauseButton, View.GONE);
            this.compactViews.setViewVisibility(R.id.drawButton, View.GONE);
            this.compactViews.setViewVisibility(R.id.resumeButton, View.GONE);
            this.compactViews.setViewVisibility(R.id.stopButton, View.GONE);
        }

        if (notificationManager != null && notification != null) {
            notificationManager.notify(1, notification);
        }

        // Clearing the flag means a following EXIT will not send a stop, and SHOW_BUBBLE opens the
        // bubble menu again.
        recordingPaused = false;
    }
}
