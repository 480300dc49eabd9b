/*
 * Shows one help question and its answer, passed as a FAQ parcelable under the "faq" extra and
 * rendered from HTML. They appear beneath a toolbar with an up arrow, with an optional banner
 * placed in adsLayout.
 */
package com.ralvidor.multimedia.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.ralvidor.multimedia.parcelable.FAQ;
import com.ralvidor.video.R;

public class HelpDetailActivity extends AdFragmentActivity {

    /**
     * Android N and later use the flag overload in compact mode, which separates block elements by
     * single line breaks. Older releases have only the one-argument fromHtml.
     */
    public static void setHtmlText(TextView textView, String text) {
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);
        } else {
            spanned = Html.fromHtml(text);
        }
        textView.setText(spanned);
    }


    /**
     * This screen needs no action on the ad callbacks.
     */
    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    protected int getAdLayoutId() {
        return R.id.adsLayout;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Runs after setContentView so loadAdView can find adsLayout.
        loadAdView();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.help_center);
        }

        final FAQ faq = getIntent().getParcelableExtra("faq");

        // Without the extra, both text views keep their layout defaults.
        if (faq != null) {
            final TextView question = findViewById(R.id.question);
            setHtmlText(question, faq.question);
            final TextView answer = findViewById(R.id.answer);
            setHtmlText(answer, faq.answer);
        }
    }
}
