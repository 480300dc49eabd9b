package com.ralvidor.multimedia.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens. Each screen sets its own Toolbar as the support action bar; its up
 * arrow closes the screen.
 */
public class BaseFragmentActivity extends AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
