/*
 * Robolectric tests that drive MainActivity's settings screen through its preference rows and
 * check what each choice does: stored defaults, overlay services started with the new values, the
 * store opened while unactivated, a system setting written, and the face-camera overlay.
 * openSettings must run before pref or tap, because it builds the activity, opens the settings
 * fragment and fills main and settings. It also empties the started-service queue, so nextService
 * sees only starts caused by the settings. Overlay services are then built from captured intents
 * and checked through the last view added to the shadowed window manager.
 */
package com.ralvidor.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.ralvidor.multimedia.activity.MainActivity;
import com.ralvidor.multimedia.activity.StoreItemDetailActivity;
import com.ralvidor.multimedia.service.ShowCameraService;
import com.ralvidor.multimedia.service.ShowLogoService;
import com.ralvidor.multimedia.service.ShowWatermarkService;
import com.ralvidor.multimedia.util.ActivationUtils;
import com.ralvidor.multimedia.util.AppUtils;
import com.ralvidor.multimedia.views.MagicTextView;
import com.ralvidor.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Filled by openSettings; null in a test until it is called.
     */
    private MainActivity main;
    private PreferenceFragment settings;

    /**
     * The Robolectric application, the context behind every helper below.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The default preferences store the settings screen writes, read here to check stored values.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The overlay window that was added last. */
    private static View lastWindow() {
        java.util.List<View> views = windows().getViews();
        // Views are listed in the order they were added, so the last index is the newest overlay;
        // with no overlay added this index is -1 and get throws.
        return views.get(views.size() - 1);
    }

    private static ShadowWindowManagerImpl windows() {
        // The window manager's shadow is cast to the Impl shadow because only that type exposes
        // getViews.
        return (ShadowWindowManagerImpl) shadowOf((WindowManager) app().getSystemService(Context.WINDOW_SERVICE));
    }

    /**
     * With activated true, a licence for this device id is saved before the activity is built, so
     * the screen starts in the activated state.
     */
    private void openSettings(boolean activated) {
        if (activated) {
            ActivationUtils.saveLicense(app(), HelpTest.licence(AppUtils.getDeviceId(app())));
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Services the activity started while launching are dropped here, otherwise nextService
        // would return them ahead of the ones a setting starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        main.findViewById(R.id.btn_screen_settings).performClick();
        // The button click only queues the fragment transaction; without running it now,
        // findFragmentById would return null.
        main.getFragmentManager().executePendingTransactions();
        settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Looks the preference up by its key string; returns null when the screen has no such key.
     */
    private Preference pref(int key) {
        return settings.findPreference(app().getString(key));
    }

    /** A tap on the preference's row, as the list hands it on. */
    private void tap(int key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        // Rows are compared by identity with the preference object, and the matching position is
        // passed to onItemClick with null parent and view, the same route a list tap takes.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == pref(key)) {
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        // Fails the test when no row in the root adapter holds the preference.
        throw new AssertionError("no row for " + app().getString(key));
    }

    private Intent nextService() {
        // Pops the oldest queued service start; null once the queue is empty, which the store test
        // relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void screenHoldsEverySetting() {
        openSettings(false);
        int[] keys = {R.string.pref_show_touches, R.string.pref_time_limit_enable, R.string.pref_timelimit,
                R.string.pref_recording_engine, R.string.pref_resolution_type, R.string.pref_enable_watermark,
                R.string.pref_watermark_text, R.string.pref_watermark_font, R.string.pref_watermark_text_color,
                R.string.pref_watermark_bg_color, R.string.pref_watermark_text_size, R.string.pref_enable_logo,
                R.string.pref_logo_image_path, R.string.pref_logo_size, R.string.pref_show_facecam,
                R.string.pref_use_magic_button, R.string.pref_external_sd_card, R.string.pref_stop_on_screen_off,
                R.string.pref_stop_on_shake, R.string.pref_orientation, R.string.pref_frame_rate, R.string.pref_bitrate,
                R.string.pref_audio_record_enable, R.string.pref_enable_fix_gs, R.string.pref_use_button_stop,
                R.string.pref_show_time_recording, R.string.pref_enable_countdown_timer_start_recording,
                R.string.pref_countdown_timer_value};
        for (int key : keys) {
            // The key string is the failure message, so a missing row names its key.
            assertNotNull(app().getString(key), pref(key));
        }
        // Opening the screen stores the defaults the readers use.
        assertEquals("20", prefs().getString(app().getString(R.string.pref_watermark_text_size), null));
        assertEquals(20, prefs().getInt(app().getString(R.string.pref_logo_size), 0));
        assertEquals("3", prefs().getString(app().getString(R.string.pref_countdown_timer_value), null));
    }

    @Test
    public void watermarkStartsStyledAndRestyles() {
        openSettings(true);
        tap(R.string.pref_enable_watermark);
        // This first start intent is kept so the service can be built from it after the style
        // changes.
        Intent started = nextService();
        assertEquals(ShowWatermarkService.class.getName(), started.getComponent().getClassName());
        tap(R.string.pref_watermark_text_color);
        // Picks the third colour row; the later check expects Color.RED from this pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The font list offers StyledFont names; a pick goes through the listener, then is stored.
        ListPreference font = (ListPreference) pref(R.string.pref_watermark_font);
        assertEquals("sans-serif-BOLD", font.getEntryValues()[3]);
        // The listener is called by hand and the value set afterwards, mirroring a real pick,
        // which runs the listener before storing.
        font.getOnPreferenceChangeListener().onPreferenceChange(font, "sans-serif-BOLD");
        font.setValue("sans-serif-BOLD");
        prefs().edit().putString(app().getString(R.string.pref_watermark_text_size), "31").commit();
        // The next queued start carries watermark_changed; one more start is discarded so later
        // nextService calls reach newer intents.
        assertTrue(nextService().getBooleanExtra("watermark_changed", false));
        nextService();

        // create then startCommand with flags 0 and start id 1, as a first delivery.
        ServiceController<ShowWatermarkService> service = Robolectric.buildService(ShowWatermarkService.class, started).create().startCommand(0, 1);
        MagicTextView text = lastWindow().findViewById(R.id.textView);
        assertEquals("NEW TEXT", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertEquals("sans-serif-BOLD", prefs().getString(app().getString(R.string.pref_watermark_font), null));
        assertEquals(Typeface.BOLD, text.getTypeface().getStyle());
        // getTextSize is in pixels, so dividing by scaledDensity gives sp: with scaledDensity 1.5
        // a 31 sp size is 46.5 px, and 46.5 / 1.5 = 31.
        assertEquals(31f, text.getTextSize() / app().getResources().getDisplayMetrics().scaledDensity, 0.01f);

        pref(R.string.pref_watermark_text).getOnPreferenceChangeListener().onPreferenceChange(pref(R.string.pref_watermark_text), "Mine");
        prefs().edit().putString(app().getString(R.string.pref_watermark_text), "Mine").commit();
        // The queued intent is redelivered to the same running service with start id 2, and the
        // TextView held from before is checked, so the text changes in place.
        service.withIntent(nextService()).startCommand(0, 2);
        assertEquals("Mine", text.getText().toString());
    }

    @Test
    public void proSwitchesOpenTheStoreWhileNotActivated() {
        // Without activation the watermark switch opens the store, leaves the preference false and
        // starts no service.
        openSettings(false);
        tap(R.string.pref_enable_watermark);
        assertEquals(StoreItemDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(false, prefs().getBoolean(app().getString(R.string.pref_enable_watermark), false));
        assertEquals(null, nextService());
    }

    @Test
    public void logoShowsPickedImageScaledBySize() throws Exception {
        // A 400x300 PNG in the cache folder, later picked as the logo.
        File image = new File(app().getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        openSettings(true);
        tap(R.string.pref_enable_logo);
        nextService();
        tap(R.string.pref_logo_size);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) shadowOf(dialog).getView()).setProgress(49);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work the positive button posted before the stored size is read.
        ShadowLooper.idleMainLooper();
        assertEquals(50, prefs().getInt(app().getString(R.string.pref_logo_size), 0));
        // Drops the start queued by the size change, so the next start read comes from the image
        // pick.
        nextService();
        tap(R.string.pref_logo_image_path);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Feeds the pick result back as a file Uri, as a gallery would.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Intent started = nextService();
        assertTrue(started.getBooleanExtra("logoChanged", false));

        Robolectric.buildService(ShowLogoService.class, started).create().startCommand(0, 1);
        ImageView logo = lastWindow().findViewById(R.id.logoView);
        Bitmap shown = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        assertEquals(150, shown.getHeight());
    }

    @Test
    public void showTouchesWritesTheSystemSetting() throws Exception {
        openSettings(false);
        tap(R.string.pref_show_touches);
        // This switch needs no activation, and a tap writes 1 to the system show_touches value.
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), "show_touches"));
    }

    @Test
    public void encoderDialogSwitchesTheEngine() {
        openSettings(false);
        Preference engine = pref(R.string.pref_recording_engine);
        // Before any choice the summary shows the default mode.
        assertEquals(app().getString(R.string.recording_mode_default), engine.getSummary());
        tap(R.string.pref_recording_engine);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Row 1 is the advanced engine, stored as false under the engine key, and the summary
        // follows.
        assertEquals(false, prefs().getBoolean(app().getString(R.string.pref_recording_engine), true));
        assertEquals(app().getString(R.string.recording_mode_advanced), engine.getSummary());
    }

    @Test
    public void faceCameraShowsFrontCameraAndCloses() {
        // Camera 0 faces back and camera 1 front, so opening id 1 shows the service chose the
        // front camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ServiceController<ShowCameraService> camera = Robolectric.buildService(ShowCameraService.class).create().startCommand(0, 1);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, windows().getViews().size());

        View overlay = windows().getViews().get(0);
        overlay.findViewById(R.id.closeView).performClick();
        // The close button makes the service stop itself; destroy then removes its single overlay
        // window.
        assertTrue(shadowOf(camera.get()).isStoppedBySelf());
        camera.destroy();
        assertTrue(windows().getViews().isEmpty());
    }
}
