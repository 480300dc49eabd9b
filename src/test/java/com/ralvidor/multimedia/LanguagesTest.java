/*
 * Opens MainActivity with fragmentType 4, the screen with the language list and the licence key
 * field. It talks to a LicenceServer started on the port of api_base_url, so activation requests
 * from the app reach it. The server is made once in the first @Before, shared by every test and
 * stopped after the class. activate() types a key, taps the button and polls until a new toast
 * appears; the tests compare that toast with the expected string.
 */
package com.ralvidor.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvidor.multimedia.activity.BlankDummyActivity;
import com.ralvidor.multimedia.activity.MainActivity;
import com.ralvidor.multimedia.util.ActivationUtils;
import com.ralvidor.multimedia.util.NetworkUtils;
import com.ralvidor.video.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import licenceserver.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {

    private static LicenceServer server;
    /**
     * Kept so a test can fetch the activity again after the screen rebuilds itself.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @AfterClass
    public static void stopLicenceServer() {
        server.stop();
    }

    @Before
    public void startLanguages() throws Exception {
        if (server == null) {
            // Only the port of the base URL is used, because the server listens there.
            server = new LicenceServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fragmentType", 4);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
    }

    /** Sends key from the screen and waits for the reply, which runs on a pool thread. */
    private String activate(String key) throws InterruptedException {
        ((EditText) main.findViewById(R.id.keyView)).setText(key);
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.activateButton).performClick();
        // Up to 600 rounds of 50 ms, about 30 seconds. Each round idles the main looper so that a
        // reply posted from the pool thread can show its toast.
        for (int i = 0; i < 600 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // If no new toast came in time, this returns what was shown before, and the caller's check
        // fails.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listsLanguagesAndMailsTranslators() {
        ListView list = main.findViewById(R.id.listview_languages);
        // One row per entry of the languages array.
        assertEquals(main.getResources().obtainTypedArray(R.array.languages).length(), list.getAdapter().getCount());

        main.findViewById(R.id.btn_translate).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The translate button writes to translation_email through an ACTION_SENDTO mailto intent.
        assertEquals("mailto:" + main.getString(R.string.translation_email), mail.getDataString());
    }

    private static String locale(MainActivity activity) {
        // The language code of the configuration's locale, for example fr or en.
        return activity.getResources().getConfiguration().locale.getLanguage();
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void choosingALanguageAppliesItFromEachStart() {
        // fr-rFR starts the device in French. The test expects row 0 to switch to English, restart
        // through BlankDummyActivity and rebuild main, with row 0 marked activated.
        assertEquals("fr", locale(main));
        ((ListView) main.findViewById(R.id.listview_languages)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(BlankDummyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        MainActivity rebuilt = controller.get();
        assertNotSame(main, rebuilt);
        assertEquals("en", locale(rebuilt));
        assertEquals(rebuilt.getString(R.string.screen_languages), rebuilt.getSupportActionBar().getTitle());
        ListView list = rebuilt.findViewById(R.id.listview_languages);
        assertTrue(list.getAdapter().getView(0, null, list).isActivated());

        // A new start, with the device still in French.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        // A brand-new activity on a French device still comes up in English, so the choice is
        // stored and applied at each start.
        assertEquals("en", locale(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void keyIsRefusedByTheLicenceServer() throws Exception {
        // The server answers key_not_found only to a signed GET that carries every parameter.
        assertEquals(main.getString(R.string.invalid_key), activate(" abc-123 "));
        // The refused key leaves activation off.
        assertFalse(ActivationUtils.isActivated(main));
    }

    @Test
    public void withoutNetworkTheKeyIsNotSent() throws Exception {
        // With no active network, the app is expected to show no_network_connection rather than
        // contact the server.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(main.getString(R.string.no_network_connection), activate("abc-123"));
    }

    @Test
    public void serverRefusalsShowTheirReason() throws Exception {
        server.useOnAnotherDevice("USED-KEY");
        // USED-KEY is registered as in use on another device; lower-case input is expected to
        // match it.
        assertEquals(main.getString(R.string.used_key), activate("used-key"));
        // Any other refusal shows the server's own message.
        assertEquals("Missing product_key", activate(""));
    }

    @Test
    public void licenceOfAnotherDeviceDoesNotActivate() {
        // A licence whose device id differs from this device's is saved but does not count.
        // HelpTest saves one with the right id, and activation follows.
        ActivationUtils.saveLicense(main, HelpTest.licence("another-device"));
        assertFalse(ActivationUtils.isActivated(main));
    }
}
