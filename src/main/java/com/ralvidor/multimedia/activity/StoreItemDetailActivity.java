/*
 * Store detail screen that lists the pro features and offers one purchase. The OK button builds a
 * fixed InAppPurchase and passes it to onStoreItemSelected, inherited from BaseStoreActivity,
 * while Cancel just closes the screen. The feature list is filled from a ProInfo array through
 * ProInfoAdapter and scrolls to its last row one second after creation.
 */
package com.ralvidor.multimedia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.ralvidor.multimedia.adapter.ProInfoAdapter;
import com.ralvidor.multimedia.model.InAppPurchase;
import com.ralvidor.multimedia.model.ProInfo;
import com.ralvidor.video.R;

public class StoreItemDetailActivity extends BaseStoreActivity {

    @Override
    protected int getAdLayoutId() {
        // Returns 0 as the ad layout id, and both ad callbacks below are empty, so this screen
        // does no ad handling of its own.
        return 0;
    }

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onAdClosed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_item_store);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The support action bar can be null, so the up arrow and the title are set only when one
        // exists.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.iab_activity_title);
        }

        this.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The billing id and the price are fixed here; what is done with the product is
                // decided by onStoreItemSelected in the base class.
                InAppPurchase product = new InAppPurchase();
                product.setBillingId("123screenrecorder");
                product.setPrice(1.5f);
                onStoreItemSelected(product);
            }
        });

        ListView listView = this.findViewById(R.id.listView);
        // Sixteen rows in display order. The three entries with five arguments also carry a
        // tutorial message string and a tutorial link string, and the rest pass only a name and
        // two flags.
        ProInfo[] data = new ProInfo[] {  // pro key features
            new ProInfo(getString(R.string.feature_name_no_time_limit), true, true),
            new ProInfo(getString(R.string.feature_name_no_watermark), true, true),
            new ProInfo(getString(R.string.feature_name_pause_resume), true, true),
            new ProInfo(getString(R.string.subtitle), true, true),
            new ProInfo(getString(R.string.feature_name_audio_recording), true, true),
            new ProInfo(getString(R.string.feature_name_replace_audio), true, true),
            new ProInfo(getString(R.string.feature_name_show_logo), true, true),
            new ProInfo(getString(R.string.feature_name_show_touches), true, true),
            new ProInfo(getString(R.string.feature_name_countdown), true, true),
            new ProInfo(getString(R.string.feature_name_no_ads), false, true),
            new ProInfo(getString(R.string.feature_name_extract_frame), true, true),

            new ProInfo(getString(R.string.feature_name_gif), false, true,
                    getString(R.string.dialog_tutorial_msg_gif_converter), getString(R.string.tut_link_gif_convert)),
            new ProInfo(getString(R.string.feature_name_trim_cut), true, true),
            new ProInfo(getString(R.string.feature_name_draw_on_screen), false, true,
                    getString(R.string.dialog_tutorial_msg_draw_on_screen), getString(R.string.tut_link_draw_on_screen)),
            new ProInfo(getString(R.string.feature_name_facecam), true, true),
            new ProInfo(getString(R.string.feature_name_magic_button), false, true,
                    getString(R.string.dialog_tutorial_msg_magic), getString(R.string.tut_link_magic_button))
        };
        // The adapter receives the same array that the scroll below indexes, so data.length is
        // also the adapter's row count.
        ProInfoAdapter adapter = new ProInfoAdapter(this,data);
        listView.setAdapter(adapter);
        // After a one-second delay the list scrolls smoothly to index data.length - 1, which is 15
        // for these sixteen features.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(data.length - 1);
            }
        }, 1000);

    }

}
