package com.ralvidor.multimedia.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.ralvidor.multimedia.fragment.FaqFragment;
import com.ralvidor.multimedia.fragment.GifListFragment;
import com.ralvidor.multimedia.fragment.LanguagesFragment;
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

    private static final int[][] SCREEN_BUTTONS = {
            {SCREEN_HELP, R.id.btn_screen_help},
            {SCREEN_LANGUAGES, R.id.btn_screen_languages},
            {SCREEN_IMAGES, R.id.btn_screen_images},
    };

    @Override
    protected int getAdLayoutId() {
        return R.id.adsLayout;
    }

    @Override
    public void onAdLoaded2() {
    }

    @Override
    public void onAdClosed2() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        for (final int[] screen : SCREEN_BUTTONS) {
            findViewById(screen[1]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showScreen(screen[0]);
                }
            });
        }
        loadAdView();
        if (savedInstanceState == null) {
            showScreen(getIntent().getIntExtra("fragmentType", SCREEN_VIDEOS));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra("fragmentType")) {
            showScreen(intent.getIntExtra("fragmentType", SCREEN_VIDEOS));
        }
    }

    /** Back first clears the images screen's selection, if there is one. */
    @Override
    public void onBackPressed() {
        Fragment screen = getFragmentManager().findFragmentById(R.id.container);
        if (!(screen instanceof GifListFragment && ((GifListFragment) screen).clearSelection())) {
            super.onBackPressed();
        }
    }

    public void showScreen(int fragmentType) {
        getFragmentManager().beginTransaction()
                .replace(R.id.container, createScreen(fragmentType))
                .commit();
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
            default:
                return new FaqFragment();
        }
    }
}
