/*
 * Finds the activity the manifest marks as launcher, starts it, and prints its title, its screen
 * buttons and the class of the view in its container. It asserts the videos title, at least one
 * button, a laid-out screen, and a title change after the settings button is tapped.
 */
package com.ralvidor.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's start: resolves the LAUNCHER activity from the manifest, starts it and prints what it
 * shows. `mvn -q test -Dtest=LaunchTest` is the README's way to start the app here.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherActivityStartsAndShowsItsScreens() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Null unless the manifest declares a LAUNCHER activity for the package.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // The first resolved activity's class name is loaded and must name an Activity subclass,
        // or asSubclass throws.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // Cast to AppCompatActivity because the title is read from its support action bar.
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Started " + launcher.getSimpleName() + ": " + activity.getSupportActionBar().getTitle());
        ViewGroup buttons = activity.findViewById(com.ralvidor.video.R.id.screenButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            System.out.println("  [" + ((Button) buttons.getChildAt(i)).getText() + "]");
        }
        // The container's first child is the view of the screen being shown.
        View screen = ((ViewGroup) activity.findViewById(com.ralvidor.video.R.id.container)).getChildAt(0);
        System.out.println("  showing " + screen.getClass().getSimpleName());
        assertEquals(app.getString(com.ralvidor.video.R.string.tablayout_videos), activity.getSupportActionBar().getTitle());
        assertTrue(buttons.getChildCount() > 0);
        // A positive height shows that setup() laid the screen out.
        assertTrue(screen.getHeight() > 0);

        activity.findViewById(com.ralvidor.video.R.id.btn_screen_settings).performClick();
        assertEquals(app.getString(com.ralvidor.video.R.string.screen_settings), activity.getSupportActionBar().getTitle());
    }
}
