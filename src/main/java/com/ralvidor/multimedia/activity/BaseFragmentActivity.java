package com.ralvidor.multimedia.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Base of the app's screens. Each screen sets its own Toolbar as the support action bar; its up
 * arrow closes the screen. The language chosen on the Languages screen is applied before a screen
 * inflates.
 */
public class BaseFragmentActivity extends AppCompatActivity {

    /** Default SharedPreferences key of the chosen language code; without it the device's language holds. */
    public static final String PREF_LANGUAGE = "language";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, so the locale is in place before the screen inflates and
        // reads its strings.
        applyLanguage(this);
        super.onCreate(savedInstanceState);
    }

    /** Sets the chosen language, if any, as the locale of this screen's and the app's resources. */
    private static void applyLanguage(Context context) {
        String code = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LANGUAGE, null);
        if (code == null) {
            return;
        }
        // The application's resources are changed too, so strings fetched through App.getContext()
        // come in the same language as the screen.
        for (Resources res : new Resources[]{context.getResources(), context.getApplicationContext().getResources()}) {
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(new Locale(code));
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
