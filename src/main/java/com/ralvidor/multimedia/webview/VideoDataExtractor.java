package com.ralvidor.multimedia.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.ralvidor.multimedia.App;
import com.ralvidor.multimedia.callback.MediaCallback;
import com.ralvidor.multimedia.service.DownloadService;
import com.ralvidor.multimedia.util.DownloadHelper;
import com.ralvidor.multimedia.util.DownloadHelper.DownloadCallback;
import com.ralvidor.video.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class VideoDataExtractor extends BaseWebExtractor {

    public VideoDataExtractor(Activity activity, FrameLayout container, String url, MediaCallback callback) {
        super(activity, container, url, callback);
    }

    @Override
    protected boolean skipUserAgent() {  // 不使用用户代理字符串
        return true;
    }

    @Override
    @JavascriptInterface
    public void showHTML(final String html) {

        if (done) {
            return;
        }


        String data = "";

        for (Element script : Jsoup.parse(html).select("script")) {
            String content = script.data();
            if (content.contains("videoData")) {
                int p = content.lastIndexOf("urls");
                // A script with no urls, or with an empty urls array, is passed over so the others
                // are still checked.
                if (p < 0) {
                    continue;
                }
                data = content.substring(p);
                p = data.indexOf("[");
                data = data.substring(p + 1);
                p = data.indexOf("]");
                data = data.substring(0, p);
                if (data.length() < 2) {
                    data = "";
                    continue;
                }
                data = data.substring(1, data.length() - 1);
                break;
            }
        }

        if (TextUtils.isEmpty(data)) {
            return;
        }

        done = true;

        String cookie = CookieManager.getInstance().getCookie(url);

        String videoName = System.currentTimeMillis() + ".mp4";

        Map<String, String> header = new HashMap<>();

        header.put("cookie", cookie);
        header.put("referer", url);

        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinished(Uri result, int status) {

                ArrayList<Uri> list = new ArrayList<>();
                list.add(result);

                Intent intent = new Intent(App.getInstance(), DownloadService.class);
                intent.putExtra("fileName", videoName);
                intent.putParcelableArrayListExtra("uriList", list);

                activity.startService(intent);

                if (VideoDataExtractor.this.callback != null) {
                    VideoDataExtractor.this.callback.onItemsLoaded(null);
                }
            }
        };

        DownloadHelper helper = new DownloadHelper(activity, data, header, videoName, activity.getString(R.string.downloading), videoName, callback);
        helper.startDownload();
    }
}
