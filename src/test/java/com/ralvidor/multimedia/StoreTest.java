package com.ralvidor.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.ralvidor.multimedia.activity.MainActivity;
import com.ralvidor.multimedia.activity.StoreItemDetailActivity;
import com.ralvidor.multimedia.util.ActivationUtils;
import com.ralvidor.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void proStoreListsFeaturesAndPurchaseStaysUnpaid() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showProDialog();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreItemDetailActivity.class.getName(), started.getComponent().getClassName());

        StoreItemDetailActivity store = Robolectric.buildActivity(StoreItemDetailActivity.class, started).setup().get();
        ListView list = store.findViewById(R.id.listView);
        assertEquals(16, list.getAdapter().getCount());
        // Row 11, the GIF converter, carries a tutorial.
        list.getAdapter().getView(11, null, list).performClick();
        String tutorial = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(tutorial.contains(store.getString(R.string.tut_link_gif_convert)));

        store.findViewById(R.id.okButton).performClick();
        assertEquals(store.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(ActivationUtils.isActivated(store));
    }
}
