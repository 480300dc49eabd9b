package com.ralvidor.multimedia.webview;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.ralvidor.multimedia.callback.MediaCallback;
import com.ralvidor.multimedia.model.MediaInfo;
import com.ralvidor.multimedia.model.MarkerPair;
import com.ralvidor.multimedia.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstagramExtractor extends BaseWebExtractor {

    public InstagramExtractor(Activity activity, FrameLayout container, String url, MediaCallback callback) {
        super(activity, container, url, callback);
    }

    @Override
    @JavascriptInterface
    public void showHTML(final String html) {

        if (done) {
            return;
        }

        if (config == null || config.instagram == null) {
            if (callback != null) {
                callback.onItemsLoaded(null);
            }
            return;
        }

        List<MediaInfo> items = new ArrayList<>();

        MarkerPair[] videoSources = config.instagram.video;
        if (videoSources != null) {
            for (MarkerPair source : videoSources) {
                String[] urls = StringUtils.splitBetween(html, source.start, source.end);
                if (urls != null && urls.length > 0) {
                    for (String url : urls) {
                        MediaInfo item = new MediaInfo();
                        item.filePath = url.replaceAll("", "&");
                        item.resolution = "";
                        items.add(item);
                    }
                }
            }
        }

        MarkerPair[] photoSources = config.instagram.photo;
        if (photoSources != null) {
            for (MarkerPair source : photoSources) {
                String[] urls = StringUtils.splitBetween(html, source.start, source.end);
                if (urls != null && urls.length > 0) {
                    for (String url : urls) {
                        try {
                            JSONArray videos = new JSONArray(url);
                            int count = videos.length();
                            MediaInfo best = null;

                            for (int i = 0; i < count; i++) {
                                JSONObject video = videos.getJSONObject(i);
                                String src = video.optString("src");
                                int width = video.optInt(StringUtils.decode(""));
                                int height = video.optInt(StringUtils.decode(""));
                                if (!TextUtils.isEmpty(src)) {
                                    MediaInfo item = new MediaInfo();
                                    item.filePath = src;
                                    item.resolution = width + "" + height;
                                    item.lSize = width * height;
                                    item.mimeType = StringUtils.decode("");

                                    if (best == null) {
                                        best = item;
                                    } else if (item.lSize > best.lSize) {
                                        best = item;
                                    }
                                }
                            }

                            if (best != null) {
                                items.add(best);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        if (items.size() > 0) {
            done = true;
            if (callback != null) {
                callback.onItemsLoaded(items);
            }
        } else if (!TextUtils.isEmpty(config.instagram.loginPage) &&
                html.toLowerCase().contains(config.instagram.loginPage.toLowerCase())) {
            done = true;
            if (callback != null) {
                callback.onShareLinks(config);
            }
        }
    }
}
