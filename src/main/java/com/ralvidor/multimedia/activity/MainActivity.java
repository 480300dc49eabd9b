package com.ralvidor.multimedia.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralvidor.multimedia.fragment.FaqFragment;
import com.ralvidor.multimedia.fragment.GifListFragment;
import com.ralvidor.multimedia.fragment.LanguagesFragment;
import com.ralvidor.multimedia.fragment.MultimediaSettingsFragment;
import com.ralvidor.multimedia.fragment.VideoListFragment;
import com.ralvidor.multimedia.service.NotificationControllerService;
import com.ralvidor.multimedia.util.Dialogs;
import com.ralvidor.video.R;

/**
 * The start screen. It shows one screen at a time, picked by the int extra "fragmentType" that
 * the services send, or by the row of buttons.
 */
public class MainActivity extends AdFragmentActivity {

    public static final int SCREEN_VIDEOS = 1;
    public static final int SCREEN_IMAGES = 2;
    public static final int SCREEN_SETTINGS = 3;
    public static final int SCREEN_LANGUAGES = 4;
    public static final int SCREEN_HELP = 5;

    /**
     * Each pair maps a screen number to its button. showTitle takes the title from the button's
     * text, so a screen without a row here gets no title.
     */
    private static final int[][] SCREEN_BUTTONS = {
            {SCREEN_VIDEOS, R.id.btn_screen_videos},
            {SCREEN_IMAGES, R.id.btn_screen_images},
            {SCREEN_SETTINGS, R.id.btn_screen_settings},
            {SCREEN_LANGUAGES, R.id.btn_screen_languages},
            {SCREEN_HELP, R.id.btn_screen_help},
    };

    /** The screen on view. */
    private int fragmentType;

    @Override
    protected int getAdLayoutId() {
        return R.id.adsLayout;
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdClosed() {
        // The videos screen opens the player or editor it held back for the interstitial.
        Fragment screen = getFragmentManager().findFragmentById(R.id.container);
        // Only the videos screen holds back an action; on other screens closing the ad does
        // nothing.
        if (screen instanceof VideoListFragment) {
            ((VideoListFragment) screen).restorePendingAction();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        // screen is final, so each click listener keeps its own pair.
        for (final int[] screen : SCREEN_BUTTONS) {
            findViewById(screen[1]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showScreen(screen[0]);
                }
            });
        }
        loadAdView();
        // The notification's controls show from the start, before any recording.
        startService(new Intent(this, NotificationControllerService.class).setAction("com.codetho.screenrecorder.action.SHOW"));
        // Only on a fresh start. On a rebuild the FragmentManager restores the screen itself, and
        // showing it again would replace it and ask for the stream URL a second time.
        if (savedInstanceState == null) {
            showScreen(getIntent().getIntExtra("fragmentType", SCREEN_VIDEOS));
            askStreamUrl(getIntent());
        } else {
            // Rebuilt (e.g. in a new language): the screen comes back by itself, its title does not.
            showTitle(savedInstanceState.getInt("fragmentType"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the title after a rebuild.
        outState.putInt("fragmentType", fragmentType);
    }

    /** With "viewType" 2 (livestream) it asks the stream URL, then the recording permissions. */
    private void askStreamUrl(Intent intent) {
        if (intent.getIntExtra("viewType", 0) != 2) {
            return;
        }
        Dialogs.showDefaultInputDialog(this, getString(R.string.livestream_url), "", new Dialogs.InputListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String url) {
                if (!TextUtils.isEmpty(url.trim())) {
                    startActivity(new Intent(MainActivity.this, RequestPermissionActivity.class).putExtra("livestream", url.trim()));
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() current for any later reads.
        setIntent(intent);
        // Only an intent that names a screen switches it; askStreamUrl still runs for every new
        // intent.
        if (intent.hasExtra("fragmentType")) {
            showScreen(intent.getIntExtra("fragmentType", SCREEN_VIDEOS));
        }
        askStreamUrl(intent);
    }

    /** Back first clears the images screen's selection, if there is one. */
    @Override
    public void onBackPressed() {
        Fragment screen = getFragmentManager().findFragmentById(R.id.container);
        // clearSelection returning true means back was used to clear the selection; otherwise back
        // acts as usual.
        if (!(screen instanceof GifListFragment && ((GifListFragment) screen).clearSelection())) {
            super.onBackPressed();
        }
    }

    public void showScreen(int fragmentType) {
        getFragmentManager().beginTransaction()
                .replace(R.id.container, createScreen(fragmentType))
                .commit();
        // commit() is asynchronous, so the title can change before the new fragment is in the
        // container.
        showTitle(fragmentType);
    }

    /** The action bar names the screen on view by the text of its button. */
    private void showTitle(int fragmentType) {
        this.fragmentType = fragmentType;
        for (int[] screen : SCREEN_BUTTONS) {
            if (screen[0] == fragmentType) {
                // fragmentType is stored even when no button matches, and the old title then
                // stays.
                setTitle(((TextView) findViewById(screen[1])).getText());
            }
        }
    }

    /** The Pro store, for switches that only Pro has. */
    public void showProDialog() {
        startActivity(new Intent(this, StoreItemDetailActivity.class));
    }

    private Fragment createScreen(int fragmentType) {
        switch (fragmentType) {
            case SCREEN_IMAGES:
                return new GifListFragment();
            case SCREEN_LANGUAGES:
                return new LanguagesFragment();
            case SCREEN_SETTINGS:
                return new MultimediaSettingsFragment();
            case SCREEN_HELP:
                return new FaqFragment();
            case SCREEN_VIDEOS:
            default:
                // Any unknown number, 0 included, shows videos. Example: fragmentType 9 shows the
                // videos screen, but showTitle finds no button for 9, so the title is not updated.
                return new VideoListFragment();
        }
    }
}
