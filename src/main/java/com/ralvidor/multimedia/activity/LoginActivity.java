/*
 * Hosts a WebView on the page named by the url extra and closes with RESULT_OK once a finished
 * page load finds the login cookie. The result is set to RESULT_CANCELED before anything loads, so
 * leaving by back or the up arrow reports a cancel. The cookie check is done by
 * VideoViewActivity's static helpers, picked by appType.
 */
package com.ralvidor.multimedia.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvidor.multimedia.binding.ActivityLoginBinding;
import com.ralvidor.video.R;

/**
 * Shows the site's page for "url" so the user can log in. It returns RESULT_OK once the site's
 * login cookie is set (c_user for Facebook, appType 4; ds_user_id otherwise), as VideoViewActivity's
 * checks find it, and RESULT_CANCELED on back.
 */
public class LoginActivity extends BaseFragmentActivity {

    ActivityLoginBinding binding;
    String url;
    int appType;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.login);
        }
        url = getIntent().getStringExtra("url");
        // A missing appType extra counts as 4, so the Facebook cookie check is the default.
        appType = getIntent().getIntExtra("appType", 4);
        // Set up front so that every exit other than a found cookie, including up, which only
        // finishes, returns a cancel.
        setResult(RESULT_CANCELED);
        CookieManager.getInstance().setAcceptCookie(true);
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.getSettings().setDomStorageEnabled(true);
        binding.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                binding.progressBar.setProgress(newProgress);
                // The bar hides only at exactly 100; any lower value shows it again, for example
                // when a new page starts loading.
                binding.progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        binding.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                // Both the finished page's address and the starting url are checked, so a login
                // that ends on another page is still caught.
                if (hasLoginCookie(pageUrl) || hasLoginCookie(url)) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        // With no url or an empty one, nothing loads and the screen stays blank until the user
        // leaves, which returns a cancel.
        if (!TextUtils.isEmpty(url)) {
            binding.webView.loadUrl(url);
        }
    }

    /**
     * appType 4 picks the Facebook check; any other value picks the Instagram check.
     */
    boolean hasLoginCookie(String page) {
        return appType == 4 ? VideoViewActivity.hasFacebookLogin(page) : VideoViewActivity.hasInstagramLogin(page);
    }
}
