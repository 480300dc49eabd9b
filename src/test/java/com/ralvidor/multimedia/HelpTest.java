/*
 * Opens MainActivity on the screen chosen by extra fragmentType 5 and checks two things there.
 * Tapping the first question of the expanded FAQ group starts HelpDetailActivity with that FAQ.
 * The ad layout holds a view only until a licence for this device is saved. licence() builds the
 * stored licence string and is shared with LanguagesTest.
 */
package com.ralvidor.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralvidor.multimedia.activity.HelpDetailActivity;
import com.ralvidor.multimedia.activity.MainActivity;
import com.ralvidor.multimedia.license.LicenseInfo;
import com.ralvidor.multimedia.parcelable.FAQ;
import com.ralvidor.multimedia.util.ActivationUtils;
import com.ralvidor.multimedia.util.AppUtils;
import com.ralvidor.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * setup() runs the activity through create, start and resume, so its views exist when this
     * returns.
     */
    private MainActivity startHelp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fragmentType", 5);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void faqEntryOpensItsDetail() {
        MainActivity main = startHelp();
        ExpandableListView list = main.findViewById(R.id.expLv);
        // A list makes its child views only when laid out; without measure and layout,
        // getChildAt(1) would be null. A height of 2000 pixels leaves room for the group row and
        // its questions.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // Group 0 is expanded: row 1 is its first question.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpDetailActivity.class.getName(), started.getComponent().getClassName());
        FAQ faq = started.getParcelableExtra("faq");
        // The expected question is item 0 of faq_recording, the array the test expects under group
        // 0.
        assertEquals(main.getResources().getStringArray(R.array.faq_recording)[0], faq.question);

        // Building the detail screen from the captured intent gives it the same faq extra that
        // main sent.
        HelpDetailActivity detail = Robolectric.buildActivity(HelpDetailActivity.class, started).setup().get();
        assertEquals(faq.question, ((TextView) detail.findViewById(R.id.question)).getText().toString());
        assertEquals(main.getString(R.string.help_center), detail.getSupportActionBar().getTitle());
    }

    /** A stored licence as the server sends it, issued to deviceId. */
    public static String licence(String deviceId) {
        // Every field is set, and toString() gives the text that saveLicense stores. The device id
        // decides which device the licence counts for, as LanguagesTest checks with another id.
        LicenseInfo licence = new LicenseInfo();
        licence.setRecordId("1");
        licence.setProductKey("KEY");
        licence.setPackageName("com.ralvidor.video");
        licence.setPurchasedDate("2026-01-01");
        licence.setActivatedDate("2026-01-02");
        licence.setDeviceInfo("test");
        licence.setBuyerName("tester");
        licence.setPurchased(true);
        licence.setActivated(true);
        licence.setDeviceId(deviceId);
        return licence.toString();
    }

    @Test
    public void adsOnlyWhileNotActivated() {
        ViewGroup ads = startHelp().findViewById(R.id.adsLayout);
        // Idling runs work posted to the main thread before the ad layout's children are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ads.getChildCount());

        // A licence carrying this device's own id turns activation on, so a freshly built screen
        // adds no ad view.
        ActivationUtils.saveLicense(RuntimeEnvironment.getApplication(),
                licence(AppUtils.getDeviceId(RuntimeEnvironment.getApplication())));
        ads = startHelp().findViewById(R.id.adsLayout);
        ShadowLooper.idleMainLooper();
        assertEquals(0, ads.getChildCount());
    }
}
