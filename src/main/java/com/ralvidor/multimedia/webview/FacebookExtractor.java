package com.ralvidor.multimedia.webview;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.ralvidor.multimedia.callback.MediaCallback;
import com.ralvidor.multimedia.model.MediaInfo;
import com.ralvidor.multimedia.model.VideoStreams;
import com.ralvidor.multimedia.util.NetworkUtils;
import com.ralvidor.multimedia.util.StringUtils;
import com.ralvidor.multimedia.util.VideoUrlParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FacebookExtractor extends BaseWebExtractor {

    public FacebookExtractor(Activity activity, FrameLayout container, String url, MediaCallback callback) {
        super(activity, container, url, callback);
    }

    private void resolveFacebookUrl() {

        url = NetworkUtils.getRedirectLocation(url);
        activity.runOnUiThread(() -> loadUrlOrFetch());
    }

    private void fetchPostPage() {
        String html = "";
        try {
            String source = url;
            String searchText = StringUtils.decode("");
            String replacementText = StringUtils.decode("");

            if (url.contains(searchText)) {
                source = url.replace(searchText, replacementText);
            }

            html = NetworkUtils.followRedirects(source);

            if (html.contains(replacementText)) {
                html = html.replace(replacementText, searchText);
            }

            url = html;
            loadConfig();
        } catch (IOException e) {
            e.printStackTrace();
        }
        activity.runOnUiThread(() -> loadCurrentUrl());
    }

    private void loadCurrentUrl() {
        webView.loadUrl(url);
    }

    private void loadUrlOrFetch() {
        if (!TextUtils.isEmpty(url)) {
            done = false;

            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if (!TextUtils.isEmpty(path) && path.contains("/posts/")) {
                new Thread(() -> fetchPostPage()).start();
            } else {
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public void start() {
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("https://fb.")) {
                new Thread(() -> resolveFacebookUrl()).start();
            } else {
                loadUrlOrFetch();
            }
        }
    }

    @Override
    @JavascriptInterface
    public void showHTML(final String html) {
        if (done) {
            return;
        }

        if (config == null || config.facebook == null) {
            if (callback != null) {
                callback.onItemsLoaded(null);
            }
            return;
        }

        List<MediaInfo> items = new ArrayList<>();

        Uri uri = Uri.parse(url);
        String path = uri.getPath();

        if (path != null && path.startsWith("/story")) {
            items.addAll(VideoUrlParser.parseVideoUrls(html, config.facebook.notLogin));

            if (items.isEmpty()) {
                items.addAll(VideoUrlParser.parseVideoUrls(html, config.facebook.login));
            }

            if (items.size() > 0) {
                done = true;
            }
        } else {
            String[] urls = null;
            VideoStreams streams = config.facebook.notLogin;
            if (streams != null) {
                urls = VideoUrlParser.extractStreamUrls(html, streams);
            }

            if (urls == null || (TextUtils.isEmpty(urls[0])
                    && TextUtils.isEmpty(urls[1])
                    && TextUtils.isEmpty(urls[2]))) {
                urls = VideoUrlParser.extractStreamUrls(html, config.facebook.login);
            }

            if (urls != null) {
                if (!TextUtils.isEmpty(urls[0])
                        || !TextUtils.isEmpty(urls[1])
                        || !TextUtils.isEmpty(urls[2])) {
                    done = true;
                }

                if (!TextUtils.isEmpty(urls[0])) {
                    MediaInfo info = new MediaInfo();
                    info.filePath = urls[0];
                    info.resolution = "";
                    info.mimeType = "video/mp4";

                    items.add(info);
                }

                if (!TextUtils.isEmpty(urls[1])) {
                    MediaInfo info = new MediaInfo();
                    info.filePath = urls[1];
                    info.resolution = "";
                    info.mimeType = "video/mp4";

                    items.add(info);
                }
            }

            if (urls != null && !TextUtils.isEmpty(urls[2])) {
                try {
                    items.addAll(parseXmlSources(urls[2]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (callback != null) {

            if (items.isEmpty() && !TextUtils.isEmpty(config.facebook.loginPage) &&
                    html.toLowerCase().contains(config.facebook.loginPage.toLowerCase())) {
                done = true;
                if (callback != null) {
                    callback.onShareLinks(config);
                }
                return;
            }

            if (done || items.size() > 0) {
                callback.onItemsLoaded(items);
            }
        }
    }

    private List<MediaInfo> parseXmlSources(String manifest) throws IOException, ParserConfigurationException, SAXException {
        String xml = manifest.replaceAll("&", "&#38;");
        List<MediaInfo> list = new ArrayList<>();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // page content is untrusted: refuse DOCTYPE declarations and their entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        DocumentBuilder builder = factory.newDocumentBuilder();

        Document doc = builder.parse(new InputSource(new StringReader(xml)));
        NodeList nodeList = doc.getElementsByTagName(StringUtils.decode(""));
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                String mimeType = element.getAttribute(StringUtils.decode(""));
                String label = element.getAttribute(StringUtils.decode(""));
                NodeList n = element.getElementsByTagName(StringUtils.decode(""));
                if (n.getLength() > 0) {
                    String file = n.item(0).getTextContent();
                    MediaInfo item = new MediaInfo();
                    item.mimeType = mimeType;
                    item.resolution = label;
                    item.filePath = file;

                    if (!TextUtils.isEmpty(item.filePath)) {
                        item.filePath = item.filePath.trim();
                        list.add(item);
                    }
                }
            }
        }

        Collections.sort(list, (o1, o2) -> {
            try {
                String n1 = o1.resolution;
                String n2 = o2.resolution;
                if (!TextUtils.isEmpty(n1) && !TextUtils.isEmpty(n2)) {
                    return Integer.parseInt(n1.substring(0, n1.length() - 1).trim())
                            - Integer.parseInt(n2.substring(0, n2.length() - 1).trim());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return 0;
        });

        return list;
    }

}
