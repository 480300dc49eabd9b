/*
 * Takes a link, either passed in by the launching intent or pasted by the user, runs the page
 * extractor chosen by appType on it, and turns the media it finds into downloads. onCreate reads
 * appType and url from the intent and wires the URL field, the clear button and the paste button.
 * For a plain link (type 0) whose platform is recognised, parsing starts at once. startParsing
 * hands off to one parse method per type; each shows a checking dialog with a timeout, starts an
 * extractor inside binding.container, and posts the MediaCallback results back through
 * runOnUiThread. A single result downloads directly, while several open a resolution dialog that
 * is cached in linkMap by URL. Login state comes from WebView cookies, and LoginActivity returns
 * with request code 100 to retry the parse.
 */
package com.ralvidor.multimedia.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.ralvidor.multimedia.App;
import com.ralvidor.multimedia.binding.ActivityViewBinding;
import com.ralvidor.multimedia.callback.MediaCallback;
import com.ralvidor.multimedia.model.MediaInfo;
import com.ralvidor.multimedia.model.SocialLinks;
import com.ralvidor.multimedia.util.DownloadHelper;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.multimedia.util.AppUtils;
import com.ralvidor.multimedia.util.Dialogs;
import com.ralvidor.multimedia.util.StringUtils;
import com.ralvidor.multimedia.webview.FacebookExtractor;
import com.ralvidor.multimedia.webview.InstagramExtractor;
import com.ralvidor.multimedia.webview.M3u8PageExtractor;
import com.ralvidor.multimedia.webview.M3u8WebExtractor;
import com.ralvidor.multimedia.webview.VideoDataExtractor;
import com.ralvidor.multimedia.service.DownloadService;
import com.ralvidor.video.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoViewActivity extends AdFragmentActivity {

    /**
     * Finishing here completes the back press that onBackPressed held back while the interstitial
     * was showing.
     */
    @Override
    public void onAdClosed() {
        finish();
    }

    /**
     * Id of the container in this layout that is reserved for the ad view.
     */
    @Override
    protected int getAdLayoutId() {
        return R.id.adLayout;
    }

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onBackPressed() {
        // When an interstitial is shown, the back press is consumed. onAdClosed then finishes the
        // activity once the ad is dismissed.
        if (isAdLoaded() && showInterstitial())
            return;
        super.onBackPressed();
    }

    // 3 = Tiktok, 4 = Facebook, 5 = Instagram, 6 = Twitter, 7 = Dailymotion, 0 = plain link
    int appType = 4;
    ActivityViewBinding binding;
    /**
     * Holds only the most recent checking dialog; showCheckingDialog overwrites it, and both
     * dismiss methods read it.
     */
    Dialog progressDialog;
    /**
     * URL from the launching intent. It is shown in the field and used for platform detection when
     * appType is 0.
     */
    String initialUrl;
    /**
     * Maps a trimmed URL to the resolution dialog built for it, so startParsing can reopen that
     * dialog instead of parsing again. Entries are only ever added in this class.
     */
    HashMap<String, Dialog> linkMap = new HashMap<>();
    /**
     * Created with the looper of the thread that builds the activity, the main thread. It runs the
     * 15 s dismiss timeout.
     */
    Handler handler = new Handler();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 matches openLoginScreen. Only a successful login triggers a new parse
        // of whatever URL is in the field at that moment.
        if (requestCode == 100 && resultCode == RESULT_OK)
            startParsing();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityViewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setTitle(getString(R.string.import_video));
        }
        loadAdView();
        // Cookies are enabled and syncing starts before any extractor or login page runs, because
        // every has*Login check reads the shared CookieManager.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieSyncManager.getInstance().startSync();
        // This always overwrites the field initializer. If the extra is missing, appType becomes
        // 3.
        appType = getIntent().getIntExtra("appType", 3);
        initialUrl = getIntent().getStringExtra("url");
        // The text is set before the watcher is added, so this initial value does not toggle the
        // clear button. The button keeps its layout visibility.
        binding.urlView.setText(initialUrl);
        binding.urlView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Visibility changes only when it differs. Typing a first character shows the
                // button; deleting down to whitespace hides it, because the text is trimmed first.
                if (!TextUtils.isEmpty(binding.urlView.getText().toString().trim()) && binding.clearButton.getVisibility() != View.VISIBLE) {
                    binding.clearButton.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(binding.urlView.getText().toString().trim()) && binding.clearButton.getVisibility() != View.GONE) {
                    binding.clearButton.setVisibility(View.GONE);
                }
            }

        });
        binding.clearButton.setOnClickListener(v -> {
            binding.urlView.setText("");
            binding.clearButton.setVisibility(View.GONE);
        });
        // detectPlatform returns -1 for an unrecognised link, which leaves appType at 0. Otherwise
        // appType switches and parsing starts before updateGuideView runs at the end of onCreate.
        if (appType == 0 && !TextUtils.isEmpty(initialUrl)) {
            int type = AppUtils.detectPlatform(initialUrl);
            if (type != -1) {
                appType = type;
                startParsing();
            }
        }
        // The clipboard is read only when the field is empty. autoFillFromClipboard may change
        // appType before startParsing dispatches on it.
        binding.pasteButton.setOnClickListener(v -> {
            if (TextUtils.isEmpty(binding.urlView.getText().toString().trim())) {
                autoFillFromClipboard();
            }
            startParsing();
        });
        // Called last, so the guide reflects any appType change made by auto-detection above.
        updateGuideView();
    }

    /**
     * Passes the current URL and appType. The result arrives in onActivityResult under request
     * code 100.
     */
    void openLoginScreen(String link) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("url", link);
        intent.putExtra("appType", appType);
        startActivityForResult(intent, 100);
    }

    /**
     * Removes every cookie in the WebView store, not only those of the link's site. This makes all
     * four login checks false afterwards.
     */
    void logoutSession(String link) {
        CookieManager.getInstance().removeAllCookie();
        binding.nameView.setText(R.string.login);
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * The how-to section and the login text are reset before branching, so each call redraws
     * everything for the current appType. Type 5 overrides the login text, and type 0 hides the
     * how-to section. For any other value the logo and guide images stay as they were. Both the
     * logo and the name act as the login or logout toggle.
     */
    void updateGuideView() {
        View.OnClickListener guideClickListener = v -> onActionClicked(v);
        binding.howToLayout.setVisibility(View.VISIBLE);
        binding.logoView.setOnClickListener(guideClickListener);
        binding.nameView.setOnClickListener(guideClickListener);
        binding.guideLogin.setText(R.string.guide_require_login_msg);
        if (appType == 3) {
            binding.logoView.setImageResource(R.drawable.tiktok_logo);
            binding.guideLayout.guideText.setText(getString(R.string.open_copy_link, "Tiktok"));
            binding.guideLayout.guideImage.setImageResource(R.drawable.guide_tiktok);
        } else if (appType == 4) {
            binding.logoView.setImageResource(R.drawable.fb);
            binding.guideLayout.guideText.setText(getString(R.string.open_copy_link, "Facebook"));
            binding.guideLayout.guideImage.setImageResource(R.drawable.guide_facebook);
        } else if (appType == 5) {
            binding.logoView.setImageResource(R.drawable.insta_logo);
            binding.guideLayout.guideText.setText(getString(R.string.open_copy_link, "Instagram"));
            binding.guideLayout.guideImage.setImageResource(R.drawable.guide_instagram);
            binding.guideLogin.setText(R.string.guide_require_login_instagram_msg);
        } else if (appType == 6) {
            binding.logoView.setImageResource(R.drawable.ic_twitter);
            binding.guideLayout.guideText.setText(getString(R.string.open_copy_link, "Twitter"));
            binding.guideLayout.guideImage.setImageResource(R.drawable.guide_twitter);
        } else if (appType == 7) {
            binding.logoView.setImageResource(R.drawable.dailymotion);
            binding.guideLayout.guideText.setText(getString(R.string.open_copy_link, getString(R.string.dailymotion_website)));
            binding.guideLayout.guideImage.setImageResource(R.drawable.guide_dailymotion);
        } else if (appType == 0) {
            binding.logoView.setImageResource(R.drawable.ic_link);
            binding.nameView.setText(R.string.paste_url);
            binding.howToLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clipboard text fills the field even when no platform is recognised. appType and the guide
     * change only when detectPlatform returns something other than -1.
     */
    void autoFillFromClipboard() {
        String text = AppUtils.getClipboardText(this);
        if (!TextUtils.isEmpty(text)) {
            binding.urlView.setText(text);
            int platformType = AppUtils.detectPlatform(text);
            if (platformType != -1) {
                appType = platformType;
                updateGuideView();
            }

        }
    }


    /**
     * An empty field does nothing. A cached dialog for the exact trimmed URL is shown again
     * instead of fetching a second time. Types 0 and unknown values dispatch to nothing.
     */
    void startParsing() {
        String url = binding.urlView.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Dialog linkedDialog = linkMap.get(url);
        if (linkedDialog != null) {
            linkedDialog.show();
            return;
        }
        if (appType == 4) {
            // The cleaned URL is written back into the field. parseFacebookUrl reads it from
            // there, so the cleaned form is also the linkMap key.
            binding.urlView.setText(StringUtils.cleanUrl(url));
            parseFacebookUrl();
        } else if (appType == 5) {
            parseInstagramUrl();
        } else if (appType == 6) {
            parseTwitterUrl();
        } else if (appType == 7) {
            parseDailymotionUrl();
        } else if (appType == 3) {
            parseTiktokUrl();
        }

    }

    static boolean hasFacebookLogin(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (TextUtils.isEmpty(cookies)) {
            if (url.startsWith("https://fb."))
                cookies = CookieManager.getInstance().getCookie("https://facebook.com");
        }
        if (!TextUtils.isEmpty(cookies)) {
            String[] cookieList = cookies.split(";");
            for (String c : cookieList) {
                if (c.contains("c_user")) {
                    String[] nameValue = c.split("=");
                    if (nameValue.length > 1)
                        return !TextUtils.isEmpty(nameValue[1].trim());
                }
            }
        }
        return false;
    }

    /**
     * Same scan as hasFacebookLogin, but it looks for an entry containing ds_user_id and has no
     * fallback host. An entry such as "ds_user_id=" has no value piece after the split, so the
     * loop moves on.
     */
    static boolean hasInstagramLogin(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(cookies)) {
            String[] cookieList = cookies.split(";");
            for (String c : cookieList) {
                if (c.contains("ds_user_id")) {
                    String[] nameValue = c.split("=");
                    if (nameValue.length > 1)
                        return !TextUtils.isEmpty(nameValue[1].trim());
                }
            }

        }
        return false;
    }

    /**
     * Scans the URL's cookies for an entry containing ds_user_id, as hasInstagramLogin does.
     */
    boolean hasTwitterLogin(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(cookies)) {
            String[] cookieList = cookies.split(";");
            for (String c : cookieList) {
                if (c.contains("ds_user_id")) {
                    String[] nameValue = c.split("=");
                    if (nameValue.length > 1)
                        return !TextUtils.isEmpty(nameValue[1].trim());
                }
            }

        }
        return false;
    }

    /**
     * Scans the URL's cookies for an entry containing ds_user_id, as hasInstagramLogin does.
     */
    boolean hasTiktokLogin(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(cookies)) {
            String[] cookieList = cookies.split(";");
            for (String c : cookieList) {
                if (c.contains("ds_user_id")) {
                    String[] nameValue = c.split("=");
                    if (nameValue.length > 1)
                        return !TextUtils.isEmpty(nameValue[1].trim());
                }
            }

        }
        return false;
    }

    private void onActionClicked(View v) {
        String url = binding.urlView.getText().toString().trim();
        // A true result from any of the four checks against the field's URL counts as logged in.
        // In that case the click logs out by clearing all cookies; otherwise it opens the login
        // screen.
        boolean logged = hasInstagramLogin(url) || hasFacebookLogin(url) || hasTiktokLogin(url) || hasTwitterLogin(url);
        if (logged) {
            logoutSession(url);
        } else {
            openLoginScreen(url);
        }
    }

    private void onLoginRequired(SocialLinks links, String url) {
        // Extractors report through the callback, so the prompt is posted to the UI thread before
        // any dialog is touched.
        runOnUiThread(() -> {
            showLoginPrompt(url);
        });
    }

    private void showLoginPrompt(String url) {
        // The checking dialog is closed first so that the confirm prompt is not left underneath
        // it. Cancel does nothing, and confirm opens LoginActivity for the same URL.
        dismissProgress();
        Dialogs.showConfirmDialogByResId(this, R.string.app_name_title, R.string.login_requirement_msg, new Dialogs.ConfirmListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                openLoginScreen(url);
            }
        });
    }

    private void showCheckingDialog() {
        // The dialog can be closed with back but not by touching outside it. If show throws, the
        // error is printed and progressDialog keeps its previous value.
        try {
            progressDialog = ProgressDialog.show(this, getString(R.string.app_name_title), getString(R.string.checking_url));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // The dialog is force-dismissed after 15000 ms (15 s) whether or not the extractor has
            // reported back. This callback is not cancelled when a result arrives first, only when
            // a new parse replaces it with its own.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                dismissProgressTimeout();
            }, 15000);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no dialog is showing, so calling it after the timeout has fired, or twice,
     * has no effect.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same check as dismissProgress. This is the path taken by the delayed handler callback.
     */
    private void dismissProgressTimeout() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is shown after the extractor is built but before start, so the timeout is running
     * before any result can arrive. This callback reads nothing from the files list; it only
     * closes the dialog and shows a toast. An empty onShareLinks means this type never asks for a
     * login.
     */
    private void parseTiktokUrl() {
        String url = binding.urlView.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        VideoDataExtractor extractor = new VideoDataExtractor(this, binding.container, url, new MediaCallback() {
            @Override
            public void onShareLinks(SocialLinks links) {

            }

            @Override
            public void onItemsLoaded(List<MediaInfo> files) {
                runOnUiThread(() -> {
                    dismissProgress();
                    Toast.makeText(getApplicationContext(), getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                });
            }
        });
        showCheckingDialog();
        extractor.start();
    }

    /**
     * Same flow as parseTiktokUrl, but with M3u8PageExtractor. The result only closes the dialog
     * and shows the downloading toast.
     */
    private void parseTwitterUrl() {
        String url = binding.urlView.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        M3u8PageExtractor extractor = new M3u8PageExtractor(this, binding.container, url, new MediaCallback() {
            @Override
            public void onShareLinks(SocialLinks links) {

            }

            @Override
            public void onItemsLoaded(List<MediaInfo> files) {
                runOnUiThread(() -> {
                    dismissProgress();
                    Toast.makeText(getApplicationContext(), getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                });
            }
        });
        showCheckingDialog();
        extractor.start();
    }

    /**
     * Same flow as parseTiktokUrl, but with M3u8WebExtractor. The result only closes the dialog
     * and shows the downloading toast.
     */
    private void parseDailymotionUrl() {
        String url = binding.urlView.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        M3u8WebExtractor extractor = new M3u8WebExtractor(this, binding.container, url, new MediaCallback() {
            @Override
            public void onShareLinks(SocialLinks links) {

            }

            @Override
            public void onItemsLoaded(List<MediaInfo> files) {
                runOnUiThread(() -> {
                    dismissProgress();
                    Toast.makeText(getApplicationContext(), getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                });
            }
        });
        showCheckingDialog();
        extractor.start();
    }

    private void parseInstagramUrl() {
        String url = binding.urlView.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The name label is set from the current cookie state before extraction starts, so the
        // toggle reads logout or login to match.
        if (hasInstagramLogin(url)) {
            binding.nameView.setText(R.string.logout);
        } else {
            binding.nameView.setText(R.string.login);
        }
        InstagramExtractor extractor = new InstagramExtractor(this, binding.container, url, new MediaCallback() {

            @Override
            public void onShareLinks(SocialLinks links) {
                // For this extractor, onShareLinks is treated as a sign that a login is needed.
                onLoginRequired(links, url);
            }

            @Override
            public void onItemsLoaded(List<MediaInfo> files) {
                // The captured url becomes the linkMap key when several items come back.
                handleParsedLinks(url, files);
            }
        });
        showCheckingDialog();
        extractor.start();

    }

    private void parseFacebookUrl() {
        String url = binding.urlView.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The name label is set from the current cookie state before extraction starts, so the
        // toggle reads logout or login to match.
        if (hasFacebookLogin(url)) {
            binding.nameView.setText(R.string.logout);
        } else {
            binding.nameView.setText(R.string.login);
        }
        FacebookExtractor extractor = new FacebookExtractor(this, binding.container, url, new MediaCallback() {

            @Override
            public void onShareLinks(SocialLinks links) {
                // For this extractor, onShareLinks is treated as a sign that a login is needed.
                VideoViewActivity.this.onLoginRequired(links, url);
            }

            @Override
            public void onItemsLoaded(List<MediaInfo> files) {
                handleParsedLinks(url, files);
            }
        });
        showCheckingDialog();
        extractor.start();
    }

    private void handleParsedLinks(String url, List<MediaInfo> list) {
        // Extractor callbacks are posted to the UI thread because this path touches dialogs and
        // views.
        runOnUiThread(() -> {
            onMediaListReady(list, url);
        });
    }

    private void onMediaListReady(List<MediaInfo> list, String link) {
        // The dialog is closed even when the result is null or empty. In that case nothing else
        // happens and no message is shown.
        dismissProgress();
        if (list == null || list.size() <= 0) {
            return;
        }
        // A single item is downloaded at once and is not cached, so parsing the same URL again
        // fetches it again. Since this code already runs on the UI thread, the runOnUiThread call
        // runs its toast immediately.
        if (list.size() == 1) {
            runOnUiThread(() -> {
                showDownloadToast();
            });
            downloadMediaItem(list.get(0));
        } else {
            // With two or more items the user picks one. The dialog is stored under the link, so a
            // later startParsing with the same URL reopens it.
            Dialog dialog = Dialogs.showResolutionDialog(this, list, item -> {
                onQualitySelected(list, item);
            });
            linkMap.put(link, dialog);
        }
    }


    /**
     * Called from the resolution dialog. For example, resolution "hd720" with mime type
     * "video/mp4", in a list that also holds an audio item, goes to downloadSeparateStreams.
     * Resolution "720p" downloads on its own.
     */
    private void onQualitySelected(List<MediaInfo> list, MediaInfo selected) {
        runOnUiThread(() -> {
            showDownloadToastOnUi();
        });
        // A chosen item is downloaded on its own unless its resolution starts with "sd" or "hd"
        // and its mime type mentions neither audio nor image; such a video is paired with the
        // list's audio item when it has one. A null resolution also means a single download.
        if (selected.resolution == null || !(selected.resolution.startsWith("sd") || selected.resolution.startsWith("hd")) || selected.mimeType != null && selected.mimeType.contains("audio") || selected.mimeType != null && selected.mimeType.contains("image")) {
            downloadMediaItem(selected);
        } else {
            // sd/hd video streams are fetched together with the audio stream from the list
            String videoUrl = selected.filePath;
            String audioUrl = "";
            // The loop does not break, so the last audio item in the list is the one paired with
            // the chosen video. If the list has no audio item, the video is downloaded on its own.
            for (MediaInfo item : list) {
                if (item.mimeType != null && item.mimeType.contains("audio")) {
                    audioUrl = item.filePath;
                }
            }
            // If an audio URL is found but the chosen video's filePath is empty, neither branch
            // runs and nothing is downloaded, although the toast was already shown.
            if (!TextUtils.isEmpty(audioUrl) && !TextUtils.isEmpty(videoUrl)) {
                downloadSeparateStreams(audioUrl, videoUrl);
            } else if (TextUtils.isEmpty(audioUrl)) {
                downloadMediaItem(selected);
            }
        }
    }

    private void showDownloadToast() {
        Toast.makeText(getApplicationContext(), getString(R.string.downloading), Toast.LENGTH_SHORT).show();
    }


    private void showDownloadToastOnUi() {
        Toast.makeText(getApplicationContext(), getString(R.string.downloading), Toast.LENGTH_SHORT).show();
    }


    private void downloadMediaItem(MediaInfo media) {
        // Image items get a fresh timestamp name ending in .jpg. Every other item, audio included,
        // gets the .mp4 name.
        String mp4FileName = MediaFiles.createTimestampName() + ".mp4";
        String fileName = media.mimeType != null && media.mimeType.contains("image") ? MediaFiles.createTimestampName() + ".jpg" : mp4FileName;
        DownloadHelper.DownloadCallback callback = new DownloadHelper.DownloadCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinished(Uri uri, int statusCode) {
                // The single uri is put in a list so DownloadService receives the same uriList
                // extra as the paired audio and video path.
                List<Uri> uriList = new ArrayList<>();
                uriList.add(uri);
                Intent intent = new Intent(App.getContext(), DownloadService.class);
                intent.putExtra("fileName", fileName);
                intent.putExtra("mimeType", media.mimeType);
                intent.putParcelableArrayListExtra("uriList", (ArrayList<Uri>) uriList);
                startService(intent);
            }
        };
        DownloadHelper download = new DownloadHelper(this, media.filePath, fileName, getString(R.string.downloading), fileName, callback);
        download.startDownload();
    }

    private void downloadSeparateStreams(String audioUrl, String videoUrl) {
        // Both files share one timestamp base. For base X, an audio URL with extension m4a and a
        // video URL with none give "X-00.m4a" and "X.mp4"; a missing extension defaults to mp4.
        String originalFileName = MediaFiles.createTimestampName();
        String audioExt = MediaFiles.getExtensionFromString(audioUrl);
        if (TextUtils.isEmpty(audioExt)) {
            audioExt = "mp4";
        }
        String videoExt = MediaFiles.getExtensionFromString(videoUrl);
        if (TextUtils.isEmpty(videoExt)) {
            videoExt = "mp4";
        }
        String audioFileName = originalFileName + "-00." + audioExt;
        String videoFileName = originalFileName + "." + videoExt;

        // The audio stream is downloaded first, then the video stream; both uris go to the service together
        DownloadHelper.DownloadCallback audioCallback = new DownloadHelper.DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinished(Uri audioFileUri, int statusCode) {
                // The video download starts only after the audio download reports finished, so the
                // two transfers run one after the other.
                DownloadHelper.DownloadCallback videoCallback = new DownloadHelper.DownloadCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinished(Uri videoFileUri, int videoStatus) {
                        // The order is fixed: the audio uri comes first and the video uri second.
                        // The service gets the base name without an extension and no mimeType
                        // extra.
                        List<Uri> uriList = new ArrayList<>();
                        uriList.add(audioFileUri);
                        uriList.add(videoFileUri);
                        Intent intent = new Intent(App.getContext(), DownloadService.class);
                        intent.putExtra("fileName", originalFileName);
                        intent.putParcelableArrayListExtra("uriList", (ArrayList<Uri>) uriList);
                        startService(intent);
                    }
                };
                DownloadHelper download = new DownloadHelper(VideoViewActivity.this, videoUrl, originalFileName, getString(R.string.downloading), videoFileName, videoCallback);
                download.startDownload();
            }
        };
        // Only the audio download is started here. The video download is chained from its
        // callback.
        DownloadHelper download = new DownloadHelper(VideoViewActivity.this, audioUrl, originalFileName, getString(R.string.downloading), audioFileName, audioCallback);
        download.startDownload();
    }

}
