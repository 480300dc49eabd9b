package com.ralvidor.multimedia.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.ralvidor.multimedia.App;
import com.ralvidor.multimedia.callback.MediaCallback;
import com.ralvidor.multimedia.model.SocialLinks;

/**
 * Common functionalities of video downloading page
 */
abstract class BaseWebExtractor {

    protected WebView webView;
    private final Handler mainHandler;
    protected String url;
    protected SocialLinks config;
    protected MediaCallback callback;
    protected Activity activity;
    protected FrameLayout container;
    protected boolean done = false;

    protected BaseWebExtractor(Activity activity, FrameLayout container, String url, MediaCallback callback) {
        this.container = container;
        this.activity = activity;
        this.url = url;
        this.callback = callback;
        mainHandler = new Handler(activity.getMainLooper());
        loadConfig();
        setupWebView();
    }

    protected void loadConfig() {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }

            Uri uri = Uri.parse(url);
            String path = uri.getPath();

            if (TextUtils.isEmpty(path)) {
                return;
            }

            if (path.endsWith("/")) {  // 去掉链接结尾的/
                path = path.substring(0, path.length() - 1);
            }
            String postId = "";
            String videoId = "";
            if (path.contains("/videos/")) {
                String[] tmp = path.split("/");
                videoId = tmp.length > 0 ? tmp[tmp.length - 1] : "";
            } else if (path.contains("/watch")) {
                videoId = uri.getQueryParameter("v");
            } else if (path.contains("/posts/")) {
                String[] tmp = path.split("/");
                postId = tmp.length > 0 ? tmp[tmp.length - 1] : "";
            }

            String configString = App.getInstance().getSocialConfig();
            if (TextUtils.isEmpty(configString)) {
                return;
            }

            if (!TextUtils.isEmpty(videoId)) {
                configString = configString.replaceAll("#video_id", videoId);
            }
            if (!TextUtils.isEmpty(postId)) {
                configString = configString.replaceAll("#post_id", postId);
            }
            Gson gson = new Gson();
            config = gson.fromJson(configString, SocialLinks.class);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected boolean skipUserAgent() {
        return false;
    }

    @JavascriptInterface
    public void showHTML(final String html) {
    }

    public void start() {
        if (!TextUtils.isEmpty(url)) {
            done = false;
            webView.loadUrl(url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView() {
        webView = new WebView(container.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);

        if (!skipUserAgent()) {
            webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.90 Safari/537.36");
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    if (!done) {
                        activity.runOnUiThread(() -> injectHtmlReader());
                    }
                }
            }

            private void injectHtmlReader() {
                webView.loadUrl("javascript: (function() {\n" +
                        "    var html = document.getElementsByTagName(\"html\")[0].innerHTML;\n" +
                        "    window.HtmlViewer.showHTML(html);\n" +
                        "})()");
            }
        });

        webView.addJavascriptInterface(this, "HtmlViewer");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                injectHtmlReader();
                mainHandler.postDelayed(() -> scheduleHtmlRead(), 2000L);
            }

            private void scheduleHtmlRead() {
                if (!done) {
                    activity.runOnUiThread(() -> injectHtmlReader());
                }
            }

            private void injectHtmlReader() {
                webView.loadUrl("javascript: (function() {\n" +
                        "    var html = document.getElementsByTagName(\"html\")[0].innerHTML;\n" +
                        "    window.HtmlViewer.showHTML(html);\n" +
                        "})()");
            }
        });

        container.removeAllViews();
        container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
