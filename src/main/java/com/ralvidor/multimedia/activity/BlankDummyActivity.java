/*
 * Shows an empty layout and closes itself about 200 ms later, playing the same enter and exit
 * animation pair both when it opens and when it finishes.
 */
package com.ralvidor.multimedia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.ralvidor.video.R;

public class BlankDummyActivity extends Activity {


    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish() so the transition applies to this closing activity.
        overridePendingTransition(R.anim.animation_localization_activity_transition_in, R.anim.animation_localization_activity_transition_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.animation_localization_activity_transition_in, R.anim.animation_localization_activity_transition_out);
        setContentView(R.layout.activity_blank_dummy);
        finishDelayed();
    }


    private void finishDelayed() {
        // Created in onCreate, the Handler is bound to the main looper, so finish runs on the UI
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 200);
    }

}
