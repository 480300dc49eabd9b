/*
 * Drives the app's recording flow end to end under Robolectric: notification controls, permission
 * and capture consent, the countdown, both recording engines, the livestream, overlay controls,
 * the screenshot and the result screen. Each test starts components directly with intents and then
 * reads what they started, broadcast or showed from the shadowed application, so the assertions
 * follow the chain of started services and activities instead of internal state. Recorder status
 * is read from the last broadcast sent. Some tests swap in the nested shadows: an encoder with a
 * width cap, a window manager that can refuse windows, and an image with padded rows. Waits
 * advance the main looper's fake clock, and add real sleeps where work runs on other threads.
 */
package com.ralvidor.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvidor.multimedia.activity.MainActivity;
import com.ralvidor.multimedia.activity.RequestPermissionActivity;
import com.ralvidor.multimedia.activity.ScreenCaptureImageActivity;
import com.ralvidor.multimedia.activity.ShowRecordedVideoActivity;
import com.ralvidor.multimedia.activity.VideoPlayerActivity;
import com.ralvidor.multimedia.receiver.ScreenReceiver;
import com.ralvidor.multimedia.service.BubbleMenuService;
import com.ralvidor.multimedia.service.DrawOverlayService;
import com.ralvidor.multimedia.service.InvisibleControlService;
import com.ralvidor.multimedia.service.LivestreamService;
import com.ralvidor.multimedia.service.NotificationControllerService;
import com.ralvidor.multimedia.service.PauseRecorderService;
import com.ralvidor.multimedia.service.RecordingDurationService;
import com.ralvidor.multimedia.service.SimpleScreenRecorderService;
import com.ralvidor.multimedia.service.StableScreenRecorderService;
import com.ralvidor.multimedia.service.TimerService;
import com.ralvidor.multimedia.util.ActivationUtils;
import com.ralvidor.multimedia.util.AppUtils;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.multimedia.util.PermissionUtils;
import com.ralvidor.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Started services, started activities, broadcasts, preferences and toasts all belong to the
 * Robolectric application, which is rebuilt for each test, so each test begins with empty queues
 * and default preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * Tests build full action and extra names by appending a suffix to this prefix, e.g. P +
     * "ACTION_STOP".
     */
    private static final String P = "com.codetho.screenrecorder.service.ScreenRecorderService.";

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Removes and returns the oldest service start the application recorded, or null when none is
     * left; each call consumes one start, so repeated calls read starts in the order they
     * happened.
     */
    private static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Same queue behaviour as nextService, for activity starts: the oldest is removed and
     * returned, null when empty.
     */
    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void notificationControlsShowFromTheStartAndStartARecording() {
        // Setting up the main screen must start the notification controls before anything else,
        // because the very first queued start is the one checked.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent show = nextService();
        assertEquals(NotificationControllerService.class.getName(), show.getComponent().getClassName());
        // The controls are built with the same intent the main screen sent, and starting them
        // posts the foreground notification read on the next line.
        NotificationControllerService controls = Robolectric.buildService(NotificationControllerService.class, show).create().startCommand(0, 1).get();
        Notification notification = shadowOf(controls).getLastForegroundNotification();

        // The Record button reaches the service, which asks for the recording permissions.
        View buttons = notification.bigContentView.apply(app(), new FrameLayout(app()));
        // The expanded remote views are inflated into real views so a button can be clicked; the
        // click fires the button's pending intent, which Robolectric records as a service start
        // instead of delivering it.
        buttons.findViewById(R.id.videoButton).performClick();
        Intent start = nextService();
        assertEquals("com.codetho.screenrecorder.action.START", start.getAction());
        // The START intent has to be handed to the controls by hand; they answer by opening the
        // permission screen, not by recording directly.
        controls.onStartCommand(start, 0, 2);
        assertEquals(RequestPermissionActivity.class.getName(), nextActivity().getComponent().getClassName());

        // While recording the controls switch to pause and stop; Stop reaches the default engine.
        app().sendBroadcast(new Intent(P + "ACTION_QUERY_STATUS_RESULT").putExtra(P + "EXTRA_QUERY_RESULT_RECORDING", 1));
        // Status 1 is broadcast as a recorder does while it records; idling the main looper lets
        // the controls' receiver run and update the notification before it is read again.
        ShadowLooper.idleMainLooper();
        // Inflated again, because the earlier views show the idle state and would still have the
        // Record button visible.
        buttons = notification.bigContentView.apply(app(), new FrameLayout(app()));
        assertEquals(View.VISIBLE, buttons.findViewById(R.id.pauseButton).getVisibility());
        assertEquals(View.GONE, buttons.findViewById(R.id.videoButton).getVisibility());
        assertEquals("Recording", ((TextView) buttons.findViewById(R.id.detailView)).getText().toString());
        buttons.findViewById(R.id.stopButton).performClick();
        // The stop click arrives as one more start of the controls, which forward ACTION_STOP;
        // with fresh preferences that goes to StableScreenRecorderService.
        controls.onStartCommand(nextService(), 0, 3);
        Intent stop = nextService();
        assertEquals(StableScreenRecorderService.class.getName(), stop.getComponent().getClassName());
        assertEquals(P + "ACTION_STOP", stop.getAction());
    }

    @Test
    public void exitWhileIdleStartsNoRecorder() {
        // Built without a start command, so the only command the controls see is EXIT while
        // nothing records: no recorder may start and the service must stop itself.
        NotificationControllerService controls = Robolectric.buildService(NotificationControllerService.class).create().get();
        controls.onStartCommand(new Intent("com.codetho.screenrecorder.action.EXIT"), 0, 1);
        assertNull(nextService());
        assertTrue(shadowOf(controls).isStoppedBySelf());
    }

    private ActivityController<RequestPermissionActivity> askPermissions(String url) {
        // Granting every runtime permission and the overlay permission up front lets the screen
        // skip its own requests and go straight to asking for capture consent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        Intent intent = new Intent(app(), RequestPermissionActivity.class);
        // The address, when given, travels as the "livestream" extra; null means a plain
        // recording.
        if (url != null) {
            intent.putExtra("livestream", url);
        }
        return Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup();
    }

    @Test
    public void consentStartsTheCountdownWithTheProjection() {
        RequestPermissionActivity activity = askPermissions("rtmp://127.0.0.1/live").get();
        // The consent request is the first activity started for a result; answering RESULT_OK with
        // "projection" 7 lets the test check that this int reaches the timer unchanged.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtra("projection", 7));

        // The countdown gets command 1 together with the result code, the projection value and the
        // stream address, and the permission screen closes once it has handed them on.
        Intent timer = nextService();
        assertEquals(TimerService.class.getName(), timer.getComponent().getClassName());
        assertEquals(1, timer.getIntExtra("command", 0));
        assertEquals(Activity.RESULT_OK, timer.getIntExtra(P + "EXTRA_RESULT_CODE", 0));
        assertEquals(7, timer.getIntExtra("projection", 0));
        assertEquals("rtmp://127.0.0.1/live", timer.getStringExtra("livestream"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageCheckReportsADenial() {
        // A plain activity with nothing granted, so the first check must report false; granting
        // both storage permissions flips it to true.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(PermissionUtils.checkStoragePermissions(activity));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(PermissionUtils.checkStoragePermissions(activity));
    }

    @Test
    public void refusedConsentStartsNothing() {
        RequestPermissionActivity activity = askPermissions(null).get();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled consent carries no data; no countdown or recorder may start and the screen
        // still closes.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertNull(nextService());
        assertTrue(activity.isFinishing());
    }

    private void livestreamFromMain(String url) {
        // viewType 2 makes the main screen open a dialog asking for a stream address; the text
        // goes into its contentView field and the positive button confirms it.
        Intent intent = new Intent(app(), MainActivity.class).putExtra("viewType", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.contentView)).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs work the confirmation posts, so the caller can read the started activity
        // right after.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void livestreamAsksTheUrlThenThePermissions() {
        livestreamFromMain("rtsp://127.0.0.1:8554/live");
        Intent request = nextActivity();
        assertEquals(RequestPermissionActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("rtsp://127.0.0.1:8554/live", request.getStringExtra("livestream"));

        // A blank address is refused: no permission screen is queued after it.
        livestreamFromMain(" ");
        assertNull(nextActivity());
    }

    @Test
    public void screenOffStopsTheServiceThatRecords() {
        ScreenReceiver receiver = new ScreenReceiver();
        // Indexed by the loop counter: i = 0 turns the engine preference on and gives
        // StableScreenRecorderService, i = 1 turns it off and gives SimpleScreenRecorderService, i
        // = 2 also sets the livestream flag, which wins over the engine and gives
        // LivestreamService.
        String[] expected = {StableScreenRecorderService.class.getName(), SimpleScreenRecorderService.class.getName(),
                LivestreamService.class.getName()};
        for (int i = 0; i < 3; i++) {
            PreferenceManager.getDefaultSharedPreferences(app()).edit()
                    .putBoolean(app().getString(R.string.pref_recording_engine), i == 0).commit();
            // The flag lives on the App singleton and is set on every round, so a value from an
            // earlier round cannot leak into the next.
            App.getInstance().setLivestreaming(i == 2);
            // Screen on must start nothing, which shows the stop is sent only on screen off.
            receiver.onReceive(app(), new Intent(Intent.ACTION_SCREEN_ON));
            assertNull(nextService());
            receiver.onReceive(app(), new Intent(Intent.ACTION_SCREEN_OFF));
            Intent stop = nextService();
            assertEquals(expected[i], stop.getComponent().getClassName());
            assertEquals(P + "ACTION_STOP", stop.getAction());
        }
    }

    @Test
    public void withoutCountdownTheStartGoesToTheChosenEngineOrTheLivestream() {
        // With the countdown off the timer forwards the start at once, and the engine preference
        // set to false selects SimpleScreenRecorderService.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.pref_enable_countdown_timer_start_recording), false)
                .putBoolean(app().getString(R.string.pref_recording_engine), false).commit();
        Intent timer = new Intent(app(), TimerService.class).putExtra("command", 1).putExtra(P + "EXTRA_RESULT_CODE", Activity.RESULT_OK);
        Robolectric.buildService(TimerService.class, timer).create().startCommand(0, 1);
        assertEquals(SimpleScreenRecorderService.class.getName(), nextService().getComponent().getClassName());
        // Reuses the same intent with a stream address added; the forwarded start must go to the
        // livestream service, carry the address as "url" and use ACTION_START.
        Robolectric.buildService(TimerService.class, timer.putExtra("livestream", "rtmp://127.0.0.1/live")).create().startCommand(0, 1);
        Intent live = nextService();
        assertEquals(LivestreamService.class.getName(), live.getComponent().getClassName());
        assertEquals("rtmp://127.0.0.1/live", live.getStringExtra("url"));
        assertEquals(P + "ACTION_START", live.getAction());
    }

    /** The system side of a granted projection: every call succeeds with its default. */
    public static IMediaProjection grantedProjection() {
        // Only methods returning boolean (answered true) or int (answered 0) get a value; every
        // other method, void ones included, gets null.
        return (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? (Object) 0 : null);
    }

    /** The consent's result as the system hands it on: a granted projection. */
    private static Intent consent() {
        // attachInterface makes queryLocalInterface on this binder return the proxy, so code
        // turning the binder back into an IMediaProjection gets the proxy itself with no
        // cross-process call.
        Binder binder = new Binder();
        binder.attachInterface(grantedProjection(), "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // This is the extra MediaProjectionManager.getMediaProjection reads the projection binder
        // from, so a recorder or capture screen given this intent can build a projection.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** A recorder's start with the consent granted, as the countdown hands it on. */
    private static Intent grantedStart() {
        // Merges the consent's extras into a start with RESULT_OK, the form a recorder receives
        // once the countdown has run.
        return new Intent(P + "ACTION_START").putExtra(P + "EXTRA_RESULT_CODE", Activity.RESULT_OK).putExtras(consent());
    }

    /**
     * Reads the status from the last broadcast the application sent, or 0 when nothing was sent or
     * the extra is absent; in these tests 1 goes with recording, 2 with not recording and 3 with
     * paused, as the status-query test shows.
     */
    private static int lastStatus() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.isEmpty() ? 0 : sent.get(sent.size() - 1).getIntExtra(P + "EXTRA_QUERY_RESULT_RECORDING", 0);
    }

    @Test
    public void recordsWithTheDefaultEngineAfterTheCountdownAndShowsTheResult() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.pref_countdown_timer_value), "1").commit();
        Intent timer = new Intent(app(), TimerService.class).putExtra("command", 1)
                .putExtra(P + "EXTRA_RESULT_CODE", Activity.RESULT_OK).putExtras(consent());
        Robolectric.buildService(TimerService.class, timer).create().startCommand(0, 1);
        Intent start = null;
        // The countdown runs partly off the main thread, so each round sleeps 50 ms of real time
        // and then advances the main looper 100 ms of fake time, for at most 100 rounds (about 5
        // s). Starts of other services are dropped, so only the recorder's start ends the loop; if
        // it never comes, start stays null and the getAction call below fails.
        for (int i = 0; i < 100 && start == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            start = nextService();
            if (start != null && !start.getComponent().getClassName().equals(StableScreenRecorderService.class.getName())) {
                start = null;
            }
        }
        assertEquals(P + "ACTION_START", start.getAction());

        // The recorder runs with the forwarded start itself, so the consent extras reach it
        // exactly as the countdown sent them.
        ServiceController<StableScreenRecorderService> recorder = Robolectric.buildService(StableScreenRecorderService.class, start).create().startCommand(0, 1);
        assertEquals(1, lastStatus());
        // Clears the starts queued while recording began, so the next start read is one caused by
        // the stop.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        recorder.get().onStartCommand(new Intent(P + "ACTION_STOP"), 0, 2);
        assertEquals(2, lastStatus());
        // After stopping, the recorder brings back the bubble menu and opens the result screen
        // with the path of an .mp4 file, then stops itself.
        assertEquals(BubbleMenuService.class.getName(), nextService().getComponent().getClassName());
        Intent result = nextActivity();
        assertEquals(ShowRecordedVideoActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getStringExtra("videoPath").endsWith(".mp4"));
        assertTrue(shadowOf(recorder.get()).isStoppedBySelf());
    }

    @Test
    public void aStartThatFailsEverywhereIsNotReportedAsRecording() {
        // No consent extras, so no projection can be built and the start fails: the recorder
        // reports 2, not 1, and stops itself.
        Intent start = new Intent(P + "ACTION_START").putExtra(P + "EXTRA_RESULT_CODE", Activity.RESULT_OK);
        ServiceController<StableScreenRecorderService> recorder = Robolectric.buildService(StableScreenRecorderService.class, start).create().startCommand(0, 1);
        assertEquals(2, lastStatus());
        assertTrue(shadowOf(recorder.get()).isStoppedBySelf());
        // A stop arriving after such a failed start must not open a result screen, since nothing
        // was recorded.
        recorder.get().onStartCommand(new Intent(P + "ACTION_STOP"), 0, 2);
        assertNull(nextActivity());
    }

    @Test
    public void aStatusQueryAnswersWhatTheRecorderDoes() {
        Intent query = new Intent(P + "ACTION_QUERY_STATUS");
        StableScreenRecorderService recorder = Robolectric.buildService(StableScreenRecorderService.class).create().get();
        // A query before any start answers 2; after a granted start it answers 1, and after
        // ACTION_PAUSE it answers 3.
        recorder.onStartCommand(query, 0, 1);
        assertEquals(2, lastStatus());
        recorder.onStartCommand(grantedStart(), 0, 2);
        recorder.onStartCommand(query, 0, 3);
        assertEquals(1, lastStatus());
        recorder.onStartCommand(new Intent(P + "ACTION_PAUSE"), 0, 4);
        recorder.onStartCommand(query, 0, 5);
        assertEquals(3, lastStatus());
    }

    /** The device's encoder: it takes at most 360 pixels wide and refuses larger sizes. */
    @Implements(MediaRecorder.class)
    public static class ShadowSmallEncoder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            // The width set on the recorder is checked before preparing: 480 throws, while 360 or
            // less reaches the normal prepare.
            if (getVideoWidth() > 360) {
                throw new IllegalStateException("size not supported");
            }
            super.prepare();
        }
    }

    @Test
    @Config(shadows = ShadowSmallEncoder.class)
    public void aResolutionTheDeviceRefusesFallsBackToASmallerOne() {
        Intent start = grantedStart();
        // With this encoder the recorder must still reach status 1, which requires stepping down
        // to a size the encoder accepts.
        ServiceController<StableScreenRecorderService> recorder = Robolectric.buildService(StableScreenRecorderService.class, start).create().startCommand(0, 1);
        assertEquals(1, lastStatus());
        // Reads the private field mediaRecorder by reflection, so renaming that field breaks this
        // test.
        MediaRecorder mediaRecorder = ReflectionHelpers.getField(recorder.get(), "mediaRecorder");
        assertEquals(360, ((ShadowMediaRecorder) Shadow.extract(mediaRecorder)).getVideoWidth());
        recorder.get().onStartCommand(new Intent(P + "ACTION_STOP"), 0, 2);
        // The size that worked is written back to the resolution preference as "480x360", so later
        // recordings start from it.
        assertEquals("480x360", PreferenceManager.getDefaultSharedPreferences(app()).getString(app().getString(R.string.pref_resolution), null));
    }

    private static ServiceController<LivestreamService> stream(String url) {
        // A granted start with the stream address in "url", the form the countdown forwards for a
        // livestream.
        Intent start = grantedStart().putExtra("url", url);
        return Robolectric.buildService(LivestreamService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void livestreamsToAnIngestThatAcceptsAndTheControlsRouteToIt() throws Exception {
        // Port 0 lets the system choose a free port; the socket only accepts TCP and speaks no
        // streaming protocol, so this checks that the service connects, not that it streams.
        try (ServerSocket ingest = new ServerSocket(0)) {
            ServiceController<LivestreamService> live = stream("rtmp://127.0.0.1:" + ingest.getLocalPort() + "/live");
            // accept waits at most 5 s and throws SocketTimeoutException if the service never
            // connects, failing the test instead of hanging it; a connection made before accept is
            // called waits in the backlog.
            ingest.setSoTimeout(5000);
            try (Socket connection = ingest.accept()) {
                assertTrue(App.getInstance().isLivestreaming());
                assertEquals(1, lastStatus());
                NotificationControllerService controls = Robolectric.buildService(NotificationControllerService.class).create().get();
                shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
                // While the app is livestreaming, STOP through the controls is routed to
                // LivestreamService instead of a recording engine.
                controls.onStartCommand(new Intent("com.codetho.screenrecorder.action.STOP"), 0, 1);
                Intent stop = nextService();
                assertEquals(LivestreamService.class.getName(), stop.getComponent().getClassName());
                // The routed stop is delivered by hand; it must clear the livestream flag,
                // broadcast 2 and bring back the bubble menu.
                live.get().onStartCommand(stop, 0, 2);
                assertEquals(false, App.getInstance().isLivestreaming());
                assertEquals(2, lastStatus());
                assertEquals(BubbleMenuService.class.getName(), nextService().getComponent().getClassName());
            }
        }
    }

    @Test
    public void livestreamToARefusingIngestShowsTheFailureAndStops() throws Exception {
        int port;
        // Binds a free port and closes it at once, so nothing listens there and the connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        ServiceController<LivestreamService> live = stream("rtsp://127.0.0.1:" + port + "/live");
        // Waits up to 100 rounds of 50 ms for the failure toast; idling each round runs what the
        // streaming thread posts to the main thread.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(app().getString(R.string.repair_status_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(false, App.getInstance().isLivestreaming());
        assertTrue(shadowOf(live.get()).isStoppedBySelf());
    }

    @Test
    public void drawOnScreenFromTheNotificationOnlyWhenActivated() {
        NotificationControllerService controls = Robolectric.buildService(NotificationControllerService.class).create().get();
        // DRAW without activation starts nothing; after a licence made for this device's id is
        // saved, the same command starts the drawing overlay.
        controls.onStartCommand(new Intent("com.codetho.screenrecorder.action.DRAW"), 0, 1);
        assertNull(nextService());
        ActivationUtils.saveLicense(app(), HelpTest.licence(AppUtils.getDeviceId(app())));
        controls.onStartCommand(new Intent("com.codetho.screenrecorder.action.DRAW"), 0, 2);
        assertEquals(DrawOverlayService.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void advancedEngineStartsTheChosenControlsAndStopsAtTheTimeLimit() {
        // Selects the second engine with audio off, turns on the stop button, the time display and
        // the magic button, and sets a time limit of "2".
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.pref_recording_engine), false)
                .putBoolean(app().getString(R.string.pref_audio_record_enable), false)
                .putBoolean(app().getString(R.string.pref_use_button_stop), true)
                .putBoolean(app().getString(R.string.pref_show_time_recording), true)
                .putBoolean(app().getString(R.string.pref_use_magic_button), true)
                .putBoolean(app().getString(R.string.pref_time_limit_enable), true)
                .putString(app().getString(R.string.pref_timelimit), "2").commit();
        // Registers a fake AVC encoder with 1024-byte input and output buffers that copies each
        // input buffer to the output, so the engine can create and run a video encoder.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        Intent start = grantedStart();
        ServiceController<SimpleScreenRecorderService> recorder = Robolectric.buildService(SimpleScreenRecorderService.class, start).create().startCommand(0, 1);
        assertEquals(1, lastStatus());
        List<String> started = new ArrayList<>();
        // Drains every queued start; containsAll is used because the recorder may start other
        // services as well, in any order.
        for (Intent service = nextService(); service != null; service = nextService()) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.containsAll(List.of(NotificationControllerService.class.getName(), PauseRecorderService.class.getName(),
                RecordingDurationService.class.getName(), InvisibleControlService.class.getName())));

        // A recording stopped by hand and started again gets a time limit of its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        recorder.get().onStartCommand(new Intent(P + "ACTION_STOP"), 0, 2);
        assertEquals(ShowRecordedVideoActivity.class.getName(), nextActivity().getComponent().getClassName());
        // After the restart, one second of fake time must leave it recording; a timer left from
        // the first start, two seconds old by then, would already have ended it.
        recorder.get().onStartCommand(grantedStart(), 0, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, lastStatus());

        // One more second reaches the new start's limit of 2: status 2, a result screen, and the
        // service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, lastStatus());
        assertEquals(ShowRecordedVideoActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(shadowOf(recorder.get()).isStoppedBySelf());
    }

    /** A device without the overlay permission: adding a window is refused while refused is set. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class ShadowRefusingWindowManager extends ShadowWindowManagerImpl {
        /**
         * Static, so a test can flip it without holding the shadow instance; it is read on each
         * addView call.
         */
        static boolean refused;

        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            if (refused) {
                // BadTokenException is what WindowManager.addView throws when a window is refused.
                throw new WindowManager.BadTokenException("permission denied for window type");
            }
            super.addView(view, params);
        }
    }

    @Test
    @Config(shadows = ShadowRefusingWindowManager.class)
    public void anOverlayThatCannotBeShownLeavesNoServiceStuck() {
        // Both the countdown and the drawing overlay need a window; with windows refused each must
        // stop itself instead of staying alive.
        ShadowRefusingWindowManager.refused = true;
        Intent timer = new Intent(app(), TimerService.class).putExtra("command", 1).putExtra(P + "EXTRA_RESULT_CODE", Activity.RESULT_OK);
        assertTrue(shadowOf(Robolectric.buildService(TimerService.class, timer).create().startCommand(0, 1).get()).isStoppedBySelf());
        assertTrue(shadowOf(Robolectric.buildService(DrawOverlayService.class, new Intent()).create().startCommand(0, 1).get()).isStoppedBySelf());

        // The bubble menu is built at the next start once windows may be added.
        ServiceController<BubbleMenuService> bubble = Robolectric.buildService(BubbleMenuService.class, new Intent()).create().startCommand(0, 1);
        // Windows are allowed again between the bubble's first start and its second, so the second
        // start must build the menu, which shows as two windows.
        ShadowRefusingWindowManager.refused = false;
        bubble.startCommand(0, 2);
        assertEquals(2, windows().size());
    }

    /** The app's overlay windows. */
    private static List<View> windows() {
        // All views added through the window manager, in the order they were added.
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The bubble menu's item that shows text, among the overlay windows. */
    private static View bubbleItem(int textId) {
        // Menu items are windows whose first child is a TextView showing the wanted text; the
        // window, not the text view, is returned because it is what takes the click.
        for (View window : windows()) {
            View item = window instanceof FrameLayout ? ((FrameLayout) window).getChildAt(0) : null;
            if (item instanceof TextView && ((TextView) item).getText().toString().equals(app().getString(textId))) {
                return window;
            }
        }
        // Failing with the text named makes it clear which menu item never appeared.
        throw new AssertionError("no bubble item " + app().getString(textId));
    }

    @Test
    public void bubbleMenuOpensSettingsAndRecords() {
        BubbleMenuService bubble = Robolectric.buildService(BubbleMenuService.class).create().startCommand(0, 1).get();
        // Idling runs posted work that adds the bubble's windows before they are searched.
        ShadowLooper.idleMainLooper();
        View anchor = null;
        // The window holding btn_general is the bubble; the last match is kept, and if none is
        // found anchor stays null and getParent fails.
        for (View window : windows()) {
            if (window.findViewById(R.id.btn_general) != null) {
                anchor = window.findViewById(R.id.btn_general);
            }
        }
        View button = (View) anchor.getParent();
        long now = SystemClock.uptimeMillis();
        // A tap on the button's parent opens the menu, whose items are looked up afterwards as
        // separate windows.
        tap(button, now);
        ShadowLooper.idleMainLooper();

        bubbleItem(R.string.bubble_settings).performClick();
        Intent settings = nextActivity();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(3, settings.getIntExtra("fragmentType", 0));
        // Tapped again a second after the first tap, then Record is chosen, which must lead to the
        // permission screen.
        tap(button, now + 1000);
        ShadowLooper.idleMainLooper();
        bubbleItem(R.string.bubble_record).performClick();
        assertEquals(RequestPermissionActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void shakeStopsTheRecording() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.pref_stop_on_shake), true).commit();
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Intent start = grantedStart();
        ServiceController<StableScreenRecorderService> recorder = Robolectric.buildService(StableScreenRecorderService.class, start).create().startCommand(0, 1);
        assertEquals(1, lastStatus());
        // Seven readings (i = 0 to 6) of 20 on each axis, about 34.6 in magnitude, are sent with
        // timestamps 50,000,000 ns apart, from 0 to 300 ms; after them the recording must have
        // stopped.
        for (int i = 0; i <= 6; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {20, 20, 20}).setTimestamp(i * 50_000_000L).build());
        }
        assertEquals(2, lastStatus());
        assertEquals(ShowRecordedVideoActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The ended service no longer listens to the sensor.
        recorder.destroy();
        // Destroying the service must leave the sensor manager with no listeners.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    private static ShowRecordedVideoActivity result(String path) {
        // Each call opens a new result screen for the given path, because some buttons close the
        // screen they are on.
        Intent intent = new Intent(app(), ShowRecordedVideoActivity.class).putExtra("videoPath", path);
        return Robolectric.buildActivity(ShowRecordedVideoActivity.class, intent).setup().get();
    }

    @Test
    public void resultScreenWatchesEditsAndDeletesTheRecording() throws Exception {
        // The record file's folder is created and an empty file made, so the screen has a real
        // file to play, edit and delete.
        File video = MediaFiles.createRecordFile();
        video.getParentFile().mkdirs();
        assertTrue(video.createNewFile());

        ShowRecordedVideoActivity screen = result(video.getPath());
        screen.findViewById(R.id.btn_watch_video).performClick();
        // Watching opens the player with the same path and closes the result screen.
        Intent watch = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(video.getPath(), watch.getStringExtra("videoPath"));
        assertTrue(screen.isFinishing());

        screen = result(video.getPath());
        screen.findViewById(R.id.btn_edit_recordedvideo).performClick();
        // Editing passes the path on as "filePath".
        assertEquals(video.getPath(), shadowOf(screen).getNextStartedActivity().getStringExtra("filePath"));

        screen = result(video.getPath());
        screen.findViewById(R.id.btn_delete_recordedvideo).performClick();
        // Deleting removes the file and closes the screen.
        assertTrue(!video.exists() && screen.isFinishing());

        // An empty path closes the screen at once.
        assertTrue(result("").isFinishing());
    }

    /**
     * A down at the given time and an up 50 ms later at the same point (10, 10), one complete tap.
     */
    private static void tap(View view, long at) {
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void floatingAndMagicButtonsPauseOnTapAndStopOnDoubleTap() {
        for (Class<? extends Service> control : List.of(PauseRecorderService.class, InvisibleControlService.class)) {
            // Each control is started with command 1, and its button is taken as the newest window
            // added.
            Robolectric.buildService(control, new Intent().putExtra("command", 1)).create().startCommand(0, 1);
            View button = windows().get(windows().size() - 1);
            long now = SystemClock.uptimeMillis();
            tap(button, now);
            // A single tap sends ACTION_PAUSE to the recorder.
            assertEquals(P + "ACTION_PAUSE", nextService().getAction());
            // Two taps 150 ms apart, a second after the first tap, make a double tap; the drain
            // below accepts any number of intents, because the first of the pair may also count as
            // a tap, and requires only that each goes to StableScreenRecorderService and that a
            // stop is among them.
            tap(button, now + 1000);
            tap(button, now + 1150);
            List<String> actions = new ArrayList<>();
            for (Intent sent = nextService(); sent != null; sent = nextService()) {
                assertEquals(StableScreenRecorderService.class.getName(), sent.getComponent().getClassName());
                actions.add(sent.getAction());
            }
            assertTrue(control.getSimpleName(), actions.contains(P + "ACTION_STOP"));
        }
    }

    /** The device's frame: Robolectric's images have no pixel planes; this one hands a grey screen whose rows carry 8 pixels of padding. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowPaddedImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        Image image;

        @Implementation
        protected Image.Plane[] nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
            // Four bytes per pixel plus 8 pixels of padding: for a width of 1080 the row stride is
            // 4352 bytes, of which 32 are padding, so readers must step rows by the stride and not
            // by width times 4.
            int rowStride = (getWidth() + 8) * 4;
            ByteBuffer pixels = ByteBuffer.allocateDirect(rowStride * getHeight());
            // Every byte is set to 0x80, then the buffer is rewound so reading starts at position
            // 0.
            while (pixels.hasRemaining()) {
                pixels.put((byte) 0x80);
            }
            pixels.rewind();
            // SurfacePlane is built by reflection from the image, the row stride, a pixel stride
            // of 4 and the buffer; the array is created with that class as its type.
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Image.Plane[] planes = (Image.Plane[]) Array.newInstance(plane, 1);
            planes[0] = (Image.Plane) ReflectionHelpers.callConstructor(plane, ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, rowStride), ClassParameter.from(int.class, 4), ClassParameter.from(ByteBuffer.class, pixels));
            return planes;
        }
    }

    @Test
    @Config(shadows = {ShadowPaddedImage.class, EditVideoTest.ShadowFileImageDecoder.class})
    public void screenshotSavesOnePngOfTheScreenThenTheBubbleReturns() throws Exception {
        ActivityController<ScreenCaptureImageActivity> capture = Robolectric.buildActivity(ScreenCaptureImageActivity.class).setup();
        // The capture screen asks for consent on setup; it is answered with a granted projection.
        Intent ask = shadowOf(capture.get()).getNextStartedActivityForResult().intent;
        shadowOf(capture.get()).receiveResult(ask, Activity.RESULT_OK, consent());
        ImageReader reader = ReflectionHelpers.getField(capture.get(), "imageReader");
        // Locking and posting an empty canvas on the reader's surface queues one frame, which
        // reaches the activity when the main looper idles.
        reader.getSurface().unlockCanvasAndPost(reader.getSurface().lockCanvas(null));
        ShadowLooper.idleMainLooper();

        // Finds the saved .png files; bytes 1 to 3 of a PNG are "PNG", and the big-endian int at
        // offset 16 is the IHDR width, which must equal the display width, so the row padding was
        // left out of the image.
        File[] shots = MediaFiles.getOutputDirectory().listFiles((dir, name) -> name.endsWith(".png"));
        byte[] png = Files.readAllBytes(shots[0].toPath());
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        assertEquals(capture.get().getWindowManager().getDefaultDisplay().getWidth(), ByteBuffer.wrap(png, 16, 4).getInt());
        // The capture view is still shown; one second later the bubble menu is started again.
        assertEquals(View.VISIBLE, capture.get().findViewById(R.id.frame_container).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BubbleMenuService.class.getName(), nextService().getComponent().getClassName());

        // The consent is kept: a second screenshot asks no more.
        ActivityController<ScreenCaptureImageActivity> again = Robolectric.buildActivity(ScreenCaptureImageActivity.class).setup();
        // With the consent kept, a second capture screen starts no consent request.
        assertNull(shadowOf(again.get()).getNextStartedActivityForResult());

        // A screenshot that cannot be written says so and closes.
        File folder = MediaFiles.getOutputDirectory();
        // The shot is deleted first so the folder is empty and delete succeeds; a plain file then
        // takes the folder's path, so writing the next screenshot fails.
        shots[0].delete();
        assertTrue(folder.delete() && folder.createNewFile());
        reader = ReflectionHelpers.getField(again.get(), "imageReader");
        reader.getSurface().unlockCanvasAndPost(reader.getSurface().lockCanvas(null));
        ShadowLooper.idleMainLooper();
        // The failure is shown as the capture-failed toast and the screen closes.
        assertEquals(app().getString(R.string.capture_image_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(again.get().isFinishing());
    }
}
