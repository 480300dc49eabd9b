package com.ralvidor.multimedia.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralvidor.multimedia.callback.MediaCallback;
import com.ralvidor.multimedia.service.DownloadService;

public class M3u8PageExtractor extends BaseWebExtractor {

    public M3u8PageExtractor(Activity activity, FrameLayout container, String url, MediaCallback callback) {
        super(activity, container, url, callback);
    }

    private void startDownload(String url) {
        done = true;
        Intent intent = new Intent(activity, DownloadService.class);
        intent.putExtra("url", url);

        activity.startService(intent);

        if (callback != null) {
            callback.onItemsLoaded(null);
        }
    }

    @JavascriptInterface
    @Override
    public void showHTML(String html) {
        // nothing to do
    }

    @Override
    protected void setupWebView() {
        super.setupWebView();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                try {
                    Uri uri = Uri.parse(url);
                    String file = uri.getPath();

                    if (!M3u8PageExtractor.this.done
                            && !TextUtils.isEmpty(file) && file.endsWith(".m3u8")) {
                        M3u8PageExtractor.this.done = true;
                        M3u8PageExtractor.this.activity.runOnUiThread(() -> stopAndDownload(url));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                M3u8PageExtractor.this.webView.loadUrl("javascript: (function() {\n" +
                        "    var html = document.getElementsByTagName(\"html\")[0].innerHTML;\n" +
                        "    window.HtmlViewer.showHTML(html);\n" +
                        "})()");
                M3u8PageExtractor.this.webView.getHandler().postDelayed(() -> scheduleHtmlRead(), 2000);
            }

            private void scheduleHtmlRead() {
                if (!M3u8PageExtractor.this.done) {
                    M3u8PageExtractor.this.webView.loadUrl("javascript: (function() {\n" +
                            "    var html = document.getElementsByTagName(\"html\")[0].innerHTML;\n" +
                            "    window.HtmlViewer.showHTML(html);\n" +
                            "})()");
                }
            }

            private void stopAndDownload(String url) {
                M3u8PageExtractor.this.webView.stopLoading();
                M3u8PageExtractor.this.webView.loadUrl("about:blank");
                M3u8PageExtractor.this.startDownload(url);
            }
        });
    }
}
