/*
 * End-to-end Robolectric tests for bringing web media into the record folder, where a loopback
 * HttpServer serves whatever bytes a test puts in files by path. A typical run goes: open starts
 * VideoViewActivity with an appType and url and clicks paste. browse then feeds the page to the
 * script bridge, completeDownloads fetches the pending requests and broadcasts completion,
 * runService runs the started DownloadService, and nextVideo takes the saved path the App callback
 * queued. The order matters because each helper reads state the previous step left in
 * Robolectric's shadows: the last loaded URL, the queued download requests, the next started
 * service. Other tests turn HLS playlists into MP4, merge audio and video with ffmpeg, pick from a
 * quality dialog and handle login pages and bad input.
 */
package com.ralvidor.multimedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvidor.multimedia.activity.LoginActivity;
import com.ralvidor.multimedia.activity.VideoViewActivity;
import com.ralvidor.multimedia.service.DownloadService;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.video.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Import from the web: pages and media come from a server on loopback; the test plays the browser and DownloadManager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Bodies to serve, keyed by request path without query; a ConcurrentHashMap because the
     * server's thread reads it while the test thread writes.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Paths the App callback reports; a blocking queue so nextVideo can wait for one from
     * whichever thread reports it.
     */
    private final BlockingQueue<String> videos = new LinkedBlockingQueue<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below; backlog 0
        // takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath drops the query string, so a request for '/hls/v.m3u8?sec=abc' is served the
            // '/hls/v.m3u8' entry.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404 with length -1, which in HttpServer means no body; known ones
            // get 200 and their exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // A HEAD request receives the headers and length only.
            if (body != null && !"HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each path passed to this callback is queued in videos for nextVideo to take.
        App.getInstance().addCallback(videos::add);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Runs the activity through create, start and resume with the appType and url extras, then
     * clicks paste, which is what makes it act on the url; tests then look for a WebView in the
     * container or for a dialog.
     */
    private VideoViewActivity open(int appType, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class)
                .putExtra("appType", appType).putExtra("url", url);
        VideoViewActivity activity = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
        activity.findViewById(R.id.tv_paste).performClick();
        return activity;
    }

    private WebView webView(Activity activity) {
        // The WebView, when one is started, is the container's first child; an empty container
        // means none was.
        return (WebView) ((FrameLayout) activity.findViewById(R.id.container)).getChildAt(0);
    }

    /** As the browser would: loads the page the WebView was sent to and hands its HTML to the extractor's script bridge. */
    private void browse(Activity activity) throws Exception {
        WebView webView = webView(activity);
        String html;
        // Reads the page over a real connection to the loopback server, as UTF-8.
        try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Object bridge = shadowOf(webView).getJavascriptInterface("HtmlViewer");
        // Called by reflection because only the registered object, not its type, is at hand;
        // idling afterwards runs what the bridge posted to the main looper.
        bridge.getClass().getMethod("showHTML", String.class).invoke(bridge, html);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the platform's DownloadManager would: fetches each queued request into its destination and broadcasts completion. */
    private void completeDownloads() throws Exception {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        ArrayList<Long> queued = new ArrayList<>();
        // Ids are gathered first and handled only after the cursor closes, and rows an earlier
        // call already marked successful are skipped, so each request is fetched once.
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                    queued.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                }
            }
        }
        for (long id : queued) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.write(new File(request.getDestination().getPath()).toPath(), in.readAllBytes());
            }
            // Marked successful before the broadcast, so a receiver that queries the download sees
            // it finished; the idle after each broadcast lets that receiver run before the next
            // id.
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the DownloadService job that was started last. */
    private Intent runService() {
        // Takes the next intent from Robolectric's record of started services and checks that it
        // targets DownloadService before starting that service with flags 0 and start id 1; the
        // intent is returned so callers can read its extras.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    /** Idles the main looper until a toast follows the first {@code shown} ones, and gives its text. */
    private String nextToast(int shown) throws InterruptedException {
        // Sixty seconds of wall clock. Each pass moves the main looper's clock 100 ms and sleeps
        // 100 ms so background threads can post. Callers pass the count already shown, e.g. 0 for
        // a test's first toast and 1 for its second.
        long end = System.currentTimeMillis() + 60000;
        while (ShadowToast.shownToastCount() == shown && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue("no toast", ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private String nextVideo() throws InterruptedException {
        // poll gives null after 60 s, which fails the assertion.
        String path = videos.poll(60, TimeUnit.SECONDS);
        assertNotNull("no video announced", path);
        return path;
    }

    private void assertSaved(String path, byte[] expected) throws Exception {
        // The parent must be the record folder itself, not a subfolder, and the bytes must match
        // exactly.
        assertEquals(MediaFiles.getRecordFolder(), new File(path).getParentFile());
        assertArrayEquals(expected, Files.readAllBytes(new File(path).toPath()));
    }

    private static void ffmpeg(String... args) throws Exception {
        // -v error keeps ffmpeg quiet except for errors, and -y overwrites outputs; the ffmpeg
        // executable must be on the PATH, and any non-zero exit code fails the test.
        ArrayList<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, checking each view before its children, and returns the first match or
        // null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void tiktokVideoDataIsDownloadedIntoTheRecordFolder() throws Exception {
        files.put("/media/t.mp4", "tiktok video".getBytes());
        // Scripts that mention videoData with no urls, or with an empty urls array, come first and are passed over.
        files.put("/@user/video/1", ("<html><body><script>var videoData;</script><script>{\"videoData\":{\"urls\":[]}}</script>"
                + "<script>window.__INIT__={\"videoData\":{\"playAddr\":{\"urls\":[\"" + base + "/media/t.mp4\"]}}}</script></body></html>").getBytes());
        // With appType 3 the test expects the extractor to pass over those scripts and queue the
        // listed address; the bytes then reach the record folder through DownloadManager and the
        // service.
        VideoViewActivity activity = open(3, base + "/@user/video/1");
        browse(activity);
        completeDownloads();
        runService();
        assertSaved(nextVideo(), "tiktok video".getBytes());
    }

    @Test
    public void tiktokAddressThatCannotBeDownloadedEndsInFailure() throws Exception {
        files.put("/@user/video/2", "<html><body><script>{\"videoData\":{\"playAddr\":{\"urls\":[\"ftp://127.0.0.1/t.mp4\"]}}}</script></body></html>".getBytes());
        VideoViewActivity activity = open(3, base + "/@user/video/2");
        // The dialog shown on opening, captured before browse so it can be checked afterwards.
        Dialog checking = ShadowDialog.getLatestDialog();
        browse(activity);
        // DownloadManager takes no ftp address: the extractor hears back at once and the service is told of the failure.
        assertFalse(checking.isShowing());
        // Toast count before the service runs, so nextToast waits for a new one.
        int shown = ShadowToast.shownToastCount();
        runService();
        assertEquals(activity.getString(R.string.download_failed), nextToast(shown));
        assertTrue(videos.isEmpty());
    }

    private void playlistBecomesMp4(int appType, String ignored, String taken) throws Exception {
        // ffmpeg makes a one-second 64 by 64 test pattern at 10 fps with a sine tone, encoded as
        // H.264 and AAC and cut into an HLS playlist that lists every segment (-hls_list_size 0).
        File dir = Files.createTempDirectory("hls").toFile();
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=10", "-f", "lavfi", "-i", "sine=duration=1",
                "-c:v", "libx264", "-c:a", "aac", "-f", "hls", "-hls_list_size", "0", new File(dir, "v.m3u8").getPath());
        for (File file : dir.listFiles()) {
            // The playlist and its segments are served under /hls/ by file name.
            files.put("/hls/" + file.getName(), Files.readAllBytes(file.toPath()));
        }
        VideoViewActivity activity = open(appType, base + "/page/1");
        WebView webView = webView(activity);
        // The page itself is never served; resource loads go straight to the WebViewClient, and
        // the ignored address must start no service.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, base + ignored);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        shadowOf(webView).getWebViewClient().onLoadResource(webView, base + taken);
        // The taken address reaches the service unchanged as its url extra, and the result must be
        // a non-empty .mp4.
        assertEquals(base + taken, runService().getStringExtra("url"));
        File mp4 = new File(nextVideo());
        assertTrue(mp4.getName().endsWith(".mp4") && mp4.length() > 0);
    }

    @Test
    public void twitterPlaylistIsTurnedIntoMp4() throws Exception {
        // For appType 6 a script resource is passed over and the .m3u8 playlist is taken.
        playlistBecomesMp4(6, "/hls/player.js", "/hls/v.m3u8");
    }

    @Test
    public void dailymotionPlaylistWithSecIsTurnedIntoMp4() throws Exception {
        // For appType 7 a bare playlist is passed over and only one with a sec query is taken; the
        // server ignores the query, so both name the same bytes.
        playlistBecomesMp4(7, "/hls/v.m3u8", "/hls/v.m3u8?sec=abc");
    }

    @Test
    public void facebookSdHdChoiceDownloadsThePick() throws Exception {
        files.put("/media/sd.mp4", "sd".getBytes());
        files.put("/media/hd.mp4", "hd".getBytes());
        // The page offers an SD and an HD address for the same video id.
        files.put("/watch/videos/123/", ("<html><script>{\"video_id\":\"123\",\"playable_url\":\"" + base + "/media/sd.mp4\","
                + "\"playable_url_quality_hd\":\"" + base + "/media/hd.mp4\"}</script></html>").getBytes());
        // What the share sheet copies: the link inside a sentence.
        VideoViewActivity activity = open(4, "Look at this " + base + "/watch/videos/123/ !");
        // Only the address is loaded, without the words around it.
        assertEquals(base + "/watch/videos/123/", shadowOf(webView(activity)).getLastLoadedUrl());
        browse(activity);
        // The second row is the HD choice, as the saved bytes show.
        pickSecondOfTwo();

        completeDownloads();
        runService();
        assertSaved(nextVideo(), "hd".getBytes());
    }

    /** Taps the second row of the quality choice dialog, which lists two. */
    private void pickSecondOfTwo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without a measure and layout pass the RecyclerView has no child rows to click; exactly
        // 480 wide and at most 800 high gives it room for both.
        RecyclerView list = find(dialog.getWindow().getDecorView(), RecyclerView.class);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        // The click closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void facebookStoryVariantWithoutAudioIsDownloadedAlone() throws Exception {
        files.put("/media/hd.mp4", "hd".getBytes());
        // Only the HD file is served, so the SD address would get 404; the server keys on the
        // path, so the query in the opened url does not matter when the page is fetched.
        files.put("/story.php", ("<html><script>{\"playable_url\":\"" + base + "/media/sd.mp4\","
                + "\"playable_url_quality_hd\":\"" + base + "/media/hd.mp4\"}</script></html>").getBytes());
        VideoViewActivity activity = open(4, base + "/story.php?story_fbid=1&id=2");
        browse(activity);
        pickSecondOfTwo();
        // After the pick exactly one request is queued.
        assertEquals(1, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        completeDownloads();
        runService();
        assertSaved(nextVideo(), "hd".getBytes());
    }

    @Test
    public void instagramItemsOnThePageAreDownloaded() throws Exception {
        files.put("/media/p.jpg", "photo".getBytes());
        // The appType 5 page lists one display resource with its width, and is_video is false.
        files.put("/p/abc/", ("<html><script>{\"display_resources\":[{\"src\":\"" + base + "/media/p.jpg\",\"config_width\":640}],\"is_video\":false}</script></html>").getBytes());
        VideoViewActivity activity = open(5, base + "/p/abc/");
        browse(activity);
        completeDownloads();
        runService();
        // The hidden mime type literal leaves the item typed as neither image nor audio: it is saved as a video.
        assertSaved(nextVideo(), "photo".getBytes());
    }

    @Test
    public void mergeMuxesVideoWithAudioAndKeepsDownloadsWhenItFails() throws Exception {
        // Both sources go in the app's external Download files dir: a one-second AAC tone and a
        // one-second H.264 test pattern with no audio.
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("Download");
        File audio = new File(dir, "a.mp4");
        File video = new File(dir, "v.mp4");
        ffmpeg("-f", "lavfi", "-i", "sine=duration=1", "-c:a", "aac", audio.getPath());
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=10", "-c:v", "libx264", video.getPath());

        // No audio stream in the first source: ffmpeg fails, nothing is announced, the downloads stay.
        String failed = RuntimeEnvironment.getApplication().getString(R.string.download_failed);
        // startMerge takes the audio source first, then the video.
        startMerge(video, video);
        assertEquals(failed, nextToast(0));
        assertTrue(videos.isEmpty());
        assertTrue(video.exists());
        // A source that cannot be read fails the same way.
        startMerge(new File(dir, "missing.mp4"), video);
        assertEquals(failed, nextToast(1));
        assertTrue(videos.isEmpty());
        assertTrue(video.exists());

        startMerge(audio, video);
        File merged = new File(nextVideo());
        assertTrue(merged.length() > 0);
        // The downloads are removed just after the merged file is announced.
        for (long until = System.currentTimeMillis() + 10000; (audio.exists() || video.exists()) && System.currentTimeMillis() < until; ) {
            Thread.sleep(50);
        }
        assertFalse(audio.exists() || video.exists());
    }

    private void startMerge(File audio, File video) {
        // The audio Uri goes first in uriList; with fileName 'merge' and two Uris the service
        // merges rather than downloads, as the test above expects, and runService finds this
        // intent as the next started service.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(audio), Uri.fromFile(video)));
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
                .putExtra("fileName", "merge").putParcelableArrayListExtra("uriList", uris));
        runService();
    }

    @Test
    public void plainLinkIsTakenForTwitterOnlyOnTheWholeShortHost() {
        // With appType 0, a host that only holds the short host's letters inside a longer name (as
        // in 'chat.com') starts no WebView, while the bare short host loads as given.
        VideoViewActivity activity = open(0, "https://www.forumchat.com/thread/1");
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.container)).getChildCount());
        assertEquals("https://t.co/abc", shadowOf(webView(open(0, "https://t.co/abc"))).getLastLoadedUrl());
    }

    @Test
    public void emptyUrlStartsNothing() {
        // An empty url starts no WebView and no checking dialog.
        VideoViewActivity activity = open(3, "");
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.container)).getChildCount());
        assertNull(ShadowDialog.getLatestDialog());
        // The clear button shows while the field holds text, however many keys are typed.
        EditText field = activity.findViewById(R.id.urlView);
        field.setText("h");
        field.append("t");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clearButton).getVisibility());
        activity.findViewById(R.id.clearButton).performClick();
        assertEquals("", field.getText().toString());
    }

    @Test
    public void pageWithoutMarkersFindsNothing() throws Exception {
        files.put("/watch/videos/9/", "<html><body>nothing here</body></html>".getBytes());
        VideoViewActivity activity = open(4, base + "/watch/videos/9/");
        // No new dialog appears after browse; delayed work within fifteen seconds of looper time
        // closes the checking dialog, and no download is queued.
        Dialog checking = ShadowDialog.getLatestDialog();
        browse(activity);
        assertEquals(checking, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(checking.isShowing());
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void loginPageAsksForLoginAndTheLoginCookieEndsIt() throws Exception {
        // A page holding a form with id loginForm counts as a login page.
        files.put("/p/private/", "<html><form id=\"loginForm\"></form></html>".getBytes());
        VideoViewActivity activity = open(5, base + "/p/private/");
        browse(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog starts LoginActivity with the same appType.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(5, login.getIntExtra("appType", 0));

        // Pressing back on the login page gives RESULT_CANCELED.
        ActivityController<LoginActivity> back = Robolectric.buildActivity(LoginActivity.class, login).setup();
        back.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back.get()).getResultCode());

        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        WebView webView = page.findViewById(R.id.webView);
        // A fresh login activity opens the original page; once a cookie is set for the server's
        // origin, the page-finished callback ends it with RESULT_OK.
        assertEquals(base + "/p/private/", shadowOf(webView).getLastLoadedUrl());
        CookieManager.getInstance().setCookie(base, "ds_user_id=42");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, base + "/p/private/");
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }
}
