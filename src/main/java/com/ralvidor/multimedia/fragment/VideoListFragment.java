/*
 * Scans the record folder on a background task, deleting files that are empty, shorter than one
 * second or unreadable, and fills a recycler view with the rest. The static tasks hold the
 * fragment only through a WeakReference and check isActive before touching its views. A tap on an
 * item stores a pending play or edit and first tries an interstitial; restorePendingAction or a
 * direct launch then finishes it. The loading flag drives the progress menu item, and dataLoaded
 * stops the delayed fallback scan once any scan has started.
 */
package com.ralvidor.multimedia.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvidor.multimedia.App;
import com.ralvidor.multimedia.activity.EditVideoActivity;
import com.ralvidor.multimedia.activity.MainActivity;
import com.ralvidor.multimedia.activity.VideoPlayerActivity;
import com.ralvidor.multimedia.activity.VideoViewActivity;
import com.ralvidor.multimedia.adapter.VideoAdapter;
import com.ralvidor.multimedia.callback.NewVideoCallback;
import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.multimedia.model.MediaInfo;
import com.ralvidor.multimedia.popup.ActionItem;
import com.ralvidor.multimedia.popup.QuickActionPopup;
import com.ralvidor.multimedia.util.Dialogs;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.multimedia.util.AppUtils;
import com.ralvidor.multimedia.util.TimeFormatter;
import com.ralvidor.video.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the videos in the record folder, newest first. Imports come in through the listener
 * methods, and onNewVideo(filepath) puts a single file at the top of the list without rescanning the
 * folder.
 */
public class VideoListFragment extends BaseFragment implements Dialogs.ImportSourceListener, NewVideoCallback {

    private static final String TAG = VideoListFragment.class.getSimpleName();
    private VideoAdapter adapter;
    private EditText renameInput;
    private Dialog renameDialog;
    private Dialog deleteDialog;
    private Dialog addDialog;
    /**
     * Each scan refills this list in place and insertVideo prepends to it, so the list object
     * given to VideoAdapter stays the one the fragment edits.
     */
    private List<MediaInfo> videos = new ArrayList<>();

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private QuickActionPopup actionMenu;
    /**
     * Set by onMoreClick and read only when a delete, rename or share is confirmed, so a reused
     * dialog acts on whichever video is selected at that moment.
     */
    private MediaInfo selectedVideo;
    /**
     * Starts true so the progress item is visible when the menu is first inflated, before any scan
     * has finished.
     */
    private boolean loading = true;

    private MenuItem showProgressItem;
    /**
     * Set as soon as a scan starts; loadVideosDelayed skips its scan once this is true.
     */
    private boolean dataLoaded = false;

    /**
     * The two codes serve both as request codes for startActivityForResult and as values of
     * pendingAction; -1 means no action is pending.
     */
    private static final int ACTION_PLAY = 1000;
    private static final int ACTION_EDIT = 999;
    private int pendingAction = -1;
    private String pendingFilePath;

    /**
     * Rescans the whole folder: collect and sort the files in the background, publish each valid
     * entry, then swap the results into videos on the UI thread.
     */
    private static void loadVideos(final WeakReference<VideoListFragment> fragmentWf) {
        VideoListFragment videoListFragment = fragmentWf.get();
        if (videoListFragment != null) {
            // Set before the task runs, so a delayed fallback scheduled earlier will not start a
            // second scan.
            videoListFragment.dataLoaded = true;
        }
        Logger.logError(TAG, "asyncLoadData");
        new AsyncTask<Void, MediaInfo, Void>() {
            List<MediaInfo> found = new ArrayList<>();

            @Override
            protected Void doInBackground(Void[] params) {
                List<File> files = new ArrayList<>();
                File folder = MediaFiles.getRecordFolder();
                // listFiles returns null when the folder is missing or cannot be read, and the
                // null check turns that into an empty scan.
                File[] children = folder.listFiles();
                if (children != null && children.length > 0) {
                    // Walking the array backwards has no effect on the final order, because the
                    // list is sorted afterwards.
                    for (int i = children.length - 1; i >= 0; i--) {
                        File child = children[i];
                        // Zero-length files are removed from disk here and never reach the list.
                        if (child.length() < 1) {
                            child.delete();
                        } else {
                            String filename = child.getName();
                            // skip intermediate output and temporary files
                            if (!filename.endsWith("_output.mp4") && !filename.contains("_tmp")) {
                                files.add(child);
                            }
                        }
                    }
                }
                // Sorts newest first: for files modified at 5 and 9, the comparator returns 1 for
                // (5, 9), so the file at 9 comes first. Equal times return 0.
                Collections.sort(files,
                        (file1, file2) -> {
                            if (file2.lastModified() > file1.lastModified()) {
                                return 1;
                            } else {
                                return file2.lastModified() == file1.lastModified() ? 0 : -1;
                            }
                        });

                if (files.size() > 0) {
                    int size = files.size();
                    // One retriever is reused for every file and released once after the loop.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    for (int i = 0; i < size; i++) {
                        File file = files.get(i);
                        try {
                            MediaInfo video = new MediaInfo();
                            video.filePath = file.getAbsolutePath();
                            video.size = MediaFiles.formatFileSize(file.length());

                            retriever.setDataSource(video.filePath);
                            video.duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            // The duration comes back in milliseconds as text. For example,
                            // "65000" becomes lDuration 65000 and is shown as formatSeconds(65).
                            // If parsing fails, the raw string is kept.
                            if (video.duration != null) {
                                try {
                                    video.lDuration = Long.parseLong(video.duration);
                                    video.duration = TimeFormatter.formatSeconds((int) (video.lDuration / 1000));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Files under one second are deleted. When no duration was extracted,
                            // lDuration keeps the value it had before, and that value decides
                            // whether the file is deleted.
                            if (video.lDuration < 1000) {
                                file.delete();
                            } else {
                                // Builds the resolution as width "x" height, for example
                                // "1920x1080".
                                video.resolution = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                                        + "x" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                // publishProgress hands each entry to onProgressUpdate on the UI
                                // thread, so the found list is only changed there.
                                publishProgress(video);
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            // Any exception while reading a file's metadata deletes that file from
                            // disk.
                            file.delete();
                        }
                    }
                    MediaFiles.release(retriever);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The fragment may have been collected or detached while the scan ran; in that
                // case the results are dropped.
                final VideoListFragment videoListFragment = fragmentWf.get();
                if (videoListFragment != null && videoListFragment.isActive()) {
                    videoListFragment.loading = false;
                    MainActivity activity = (MainActivity) videoListFragment.getActivity();
                    // clear followed by addAll keeps the same list instance, so the existing
                    // adapter only needs notifyDataSetChanged.
                    videoListFragment.videos.clear();
                    videoListFragment.videos.addAll(found);
                    // The adapter and its listener are built on the first finished scan only.
                    // Later scans reuse them, and onCreateView reattaches them to a rebuilt view.
                    if (videoListFragment.adapter == null) {
                        videoListFragment.adapter = new VideoAdapter(videoListFragment,
                                videoListFragment.videos, activity.getNativeAds());
                        videoListFragment.adapter.setListener(new VideoAdapter.VideoActionListener() {
                            @Override
                            public void onManageClick(MediaInfo video) {
                                videoListFragment.pendingAction = ACTION_EDIT;
                                videoListFragment.pendingFilePath = video.filePath;

                                // The intent is launched directly only if no ad is loaded or the
                                // interstitial fails to show. Otherwise the stored pendingAction
                                // and pendingFilePath are left for restorePendingAction.
                                if (!activity.isAdLoaded() || !activity.showInterstitial()) {
                                    Intent intent = new Intent(activity, EditVideoActivity.class);
                                    intent.putExtra("filePath", video.filePath);
                                    videoListFragment.startActivityForResult(intent, ACTION_EDIT);
                                }
                            }

                            @Override
                            public void onMoreClick(View v, MediaInfo video) {
                                videoListFragment.selectedVideo = video;
                                // Shows the quick-action popup anchored at the centre of the
                                // tapped view.
                                videoListFragment.actionMenu.showAt(v, v.getWidth() / 2, v.getHeight() / 2);
                            }

                            @Override
                            public void onItemClick(MediaInfo video) {
                                videoListFragment.pendingAction = ACTION_PLAY;
                                videoListFragment.pendingFilePath = video.filePath;

                                // Same ad gate as edit, but playback is started with ACTION_PLAY,
                                // and onActivityResult does not rescan for that code.
                                if (!activity.isAdLoaded() || !activity.showInterstitial()) {
                                    Intent intent = new Intent(activity, VideoPlayerActivity.class);
                                    intent.putExtra("videoPath", video.filePath);
                                    videoListFragment.startActivityForResult(intent, ACTION_PLAY);
                                }
                            }
                        });

                        videoListFragment.recyclerView.setAdapter(videoListFragment.adapter);
                    } else {
                        videoListFragment.adapter.notifyDataSetChanged();
                    }

                    // The progress item is null until onCreateOptionsMenu runs, so it is guarded
                    // here.
                    if (videoListFragment.showProgressItem != null) {
                        videoListFragment.showProgressItem.setVisible(false);
                    }
                    // The empty message shows only when the scan found nothing, and the list hides
                    // it again once entries exist.
                    videoListFragment.emptyView.setVisibility(videoListFragment.videos.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            protected void onProgressUpdate(MediaInfo... values) {
                super.onProgressUpdate(values);
                // Each call carries exactly one entry, published in sorted order, so found stays
                // newest first.
                found.add(values[0]);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                VideoListFragment fragment = fragmentWf.get();
                // The loading flag is set only if the menu item already exists. Otherwise it keeps
                // its current value, which starts as true.
                if (fragment != null && fragment.isActive() && fragment.showProgressItem != null) {
                    fragment.loading = true;
                    fragment.showProgressItem.setVisible(true);
                }
            }
        }.execute();
    }

    /**
     * Builds the popup once per view creation. Item ids 1, 2 and 3 are what onActionMenuItemClick
     * switches on; the order of addAction only sets the display order.
     */
    private void initActionMenu() {
        final ActionItem deleteItem = new ActionItem(1,
                activity.getString(R.string.context_menu_item_delete));
        final ActionItem renameItem = new ActionItem(2,
                activity.getString(R.string.context_menu_item_rename));
        final ActionItem shareItem = new ActionItem(3,
                activity.getString(R.string.context_menu_item_share));

        actionMenu = new QuickActionPopup(activity, 1);
        actionMenu.setBackgroundColor(Color.parseColor("#333333"));
        actionMenu.addAction(renameItem);
        actionMenu.addAction(deleteItem);
        actionMenu.addAction(shareItem);
        actionMenu.setOnItemClickListener((source, pos, actionId)
                -> VideoListFragment.this.onActionMenuItemClick(source, pos, actionId));
        actionMenu.setDismissCallback(() -> {
        });
    }

    /**
     * Copies a picked or recorded video into a new record file in the background, then triggers a
     * full rescan if the copy returned a path.
     */
    private static void importVideo(final WeakReference<VideoListFragment> fragmentWf,
                                    final Uri uri) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                VideoListFragment fragment = fragmentWf.get();
                if (fragment != null && fragment.isActive()) {
                    if (fragment.showProgressItem != null) {
                        // loading is cleared only together with hiding an existing progress item.
                        // If no menu exists yet, loading stays as it was.
                        fragment.loading = false;
                        fragment.showProgressItem.setVisible(false);
                    }

                    // A null result means createRecordFile or the copy threw; no rescan runs then.
                    if (!TextUtils.isEmpty(s)) {
                        loadVideos(fragmentWf);
                    }
                }
            }

            @Override
            protected String doInBackground(Void[] params) {
                try {
                    File file = MediaFiles.createRecordFile();
                    String filePath = file.getAbsolutePath();
                    MediaFiles.copyUriToFile(uri, filePath);

                    return filePath;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returned after any exception, so onPostExecute skips the reload.
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                final VideoListFragment fragment = fragmentWf.get();
                if (fragment != null && fragment.isActive() && fragment.showProgressItem != null) {
                    fragment.loading = true;
                    fragment.showProgressItem.setVisible(true);
                }
            }
        }.execute();
    }

    private void onActionMenuItemClick(QuickActionPopup source, int pos, int actionId) {
        actionMenu.getAction(pos);
        actionMenu.dismiss();
        // Each case returns on its own, so there is no fall-through between the actions.
        switch (actionId) {
            case 1: {// delete
                if (deleteDialog == null) {
                    // The delete dialog is created once and reused. onConfirm deletes the file on
                    // disk, removes the entry from videos and refreshes the adapter.
                    deleteDialog = Dialogs.showConfirmDialog(activity,
                            getString(R.string.app_name_title),
                            getString(R.string.message_warning_delete_one_video),
                            new Dialogs.ConfirmListener() {
                                @Override
                                public void onCancel() {
                                    // empty
                                }

                                @Override
                                public void onConfirm() {
                                    if (selectedVideo != null) {
                                        new File(selectedVideo.filePath).delete();
                                        videos.remove(selectedVideo);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                } else if (!deleteDialog.isShowing()) {
                    deleteDialog.show();
                }
            }
            return;
            case 2: {// rename
                // The rename dialog and its input view are looked up once. The text is reset to
                // the selected file's current name on every open.
                if (renameDialog == null) {
                    renameDialog = Dialogs.showDefaultInputDialog(activity,
                            getString(R.string.context_menu_item_rename), "", new Dialogs.InputListener() {
                                @Override
                                public void onCancel() {
                                    // empty
                                }

                                @Override
                                public void onConfirm(String inputText) {
                                    if (selectedVideo != null) {
                                        File file = new File(selectedVideo.filePath);
                                        // The new name is used as given, inside the same parent
                                        // folder. filePath and the list change only if renameTo
                                        // returns true.
                                        File newFile = new File(file.getParentFile(), inputText);
                                        if (file.renameTo(newFile)) {
                                            selectedVideo.filePath = newFile.getAbsolutePath();
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            });
                    renameInput = renameDialog.findViewById(R.id.contentView);
                }
                if (selectedVideo != null) {
                    renameInput.setText(new File(selectedVideo.filePath).getName());
                }
                try {
                    renameDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
            case 3:// share
                if (selectedVideo != null) {
                    try {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                MediaFiles.getShareUri(getActivity(), new File(selectedVideo.filePath)));
                        shareIntent.setType("*/*");
                        startActivity(Intent.createChooser(shareIntent, ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
        }
    }

    private void loadVideosDelayed() {
        // This is a fallback scan that runs only if no scan has started since the fragment was
        // created.
        if (!dataLoaded) loadVideos(new WeakReference<>(this));
    }

    private void insertVideo(String filepath) {
        MediaInfo video = MediaFiles.readVideoInfo(filepath);
        // Index 0 keeps the list newest first without a rescan. The adapter is refreshed only
        // while attached, but the entry is added either way.
        videos.add(0, video);

        if (isActive() && adapter != null) adapter.notifyDataSetChanged();
    }

    public void reloadVideos() {
        // A detached fragment skips the scan, which leaves dataLoaded false so the delayed
        // fallback can still load.
        if (!isActive()) return;

        loadVideos(new WeakReference<>(this));
    }

    /**
     * Runs the action recorded before an ad. pendingAction is cleared first, so repeated calls
     * launch nothing. Edit uses a result so that returning rescans the folder; play does not.
     */
    public void restorePendingAction() {
        if (pendingAction == ACTION_PLAY) {
            pendingAction = -1;
            Intent intent = new Intent(this.getActivity(), VideoPlayerActivity.class);
            intent.putExtra("videoPath", pendingFilePath);
            startActivity(intent);
        } else if (pendingAction == ACTION_EDIT) {
            pendingAction = -1;
            Intent intent = new Intent(this.getActivity(), EditVideoActivity.class);
            intent.putExtra("filePath", pendingFilePath);
            startActivityForResult(intent, ACTION_EDIT);
        }
    }

    //*** Implement Dialogs.ImportSourceListener ***//
    @Override
    public void onGallery() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Browses external video media when storage is mounted and internal media otherwise. The
        // result comes back under request code 119.
        Uri uri = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.INTERNAL_CONTENT_URI;
        intent.setDataAndType(uri, "video/*");
        startActivityForResult(intent, 119);
    }

    @Override
    public void onCamera() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Recording starts only if some activity can handle the capture intent; otherwise nothing
        // happens. The result comes back under 113.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null)
            startActivityForResult(intent, 113);
    }

    @Override
    public void onTiktok() {
        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
        // Each web source opens VideoViewActivity with its own appType. The shared request code
        // 1001 is not handled in onActivityResult here.
        intent.putExtra("appType", 3);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onTwitter() {
        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
        intent.putExtra("appType", 6);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onNewVideo(String filepath) {
        if (isActive()) {
            // Callers may be on any thread, so the insert is posted to the UI thread, where videos
            // and the adapter are changed.
            getActivity().runOnUiThread(() -> insertVideo(filepath));
        }
    }

    @Override
    public void onFacebook() {
        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
        intent.putExtra("appType", 4);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onInstagram() {
        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
        intent.putExtra("appType", 5);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onDailymotion() {
        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
        intent.putExtra("appType", 7);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onPaste() {
        // Passes the clipboard text as the url, with appType 0.
        String url = AppUtils.getClipboardText(getActivity());
        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
        intent.putExtra("appType", 0);
        intent.putExtra("url", url);
        startActivityForResult(intent, 1001);
    }
    //*** End of implement Dialogs.ImportSourceListener ***//

    //*** Override Fragment ***//
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Returning from the editor rescans whatever the result code is, because the editor may
        // have added or changed files.
        if (requestCode == ACTION_EDIT) {
            loadVideos(new WeakReference<>(this));
        }
        Uri uri;
        if (requestCode == 113) {
            // Both camera (113) and gallery (119) results are imported the same way when a URI is
            // returned.
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                uri = resultData.getData();
                if (uri != null) {
                    importVideo(new WeakReference<>(this), uri);
                }
            }
        } else if (requestCode == 119) {
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                uri = resultData.getData();
                if (uri != null) {
                    importVideo(new WeakReference<>(this), uri);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTitleRes does nothing here if the fragment is not yet active.
        setTitleRes(R.string.tablayout_videos);
        setHasOptionsMenu(true);

        // Restore the pending action and its file.
        if (savedInstanceState != null) {
            // Without these keys getInt returns 0, which matches neither action, so nothing would
            // be restored.
            pendingAction = savedInstanceState.getInt("mCurrentAction");
            pendingFilePath = savedInstanceState.getString("mFilePath");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.list_video, menu);
        // The item's visibility is synced to loading, so a menu inflated during or after a scan
        // shows the right state.
        showProgressItem = menu.findItem(R.id.action_show_progress);
        showProgressItem.setVisible(loading);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_video_list, container, false);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = rootView.findViewById(R.id.my_recycler_view);
        emptyView = rootView.findViewById(R.id.emptyMsg);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // A rebuilt view gets the adapter of the earlier scans; later scans only refresh it.
        if (adapter != null) recyclerView.setAdapter(adapter);

        TextView tvVideoFolder = rootView.findViewById(R.id.videoFolder);
        tvVideoFolder.setText("/" + Environment.DIRECTORY_MOVIES + "/Video1080");

        // Starts a scan immediately if attached. The 7000 ms post below runs a scan only if none
        // has started by then.
        reloadVideos();
        initActionMenu();

        new Handler().postDelayed(() -> VideoListFragment.this.loadVideosDelayed(),
                7000);
        // Registration here is undone in onDestroyView, so callbacks reach the fragment only while
        // it has a view.
        App.getInstance().addCallback(VideoListFragment.this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        App.getInstance().removeCallback(VideoListFragment.this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // The import dialog is built once with this fragment as its listener, then reshown on
            // later taps.
            if (addDialog == null)
                addDialog = Dialogs.showImportVideoDialog(getActivity(), this);
            else addDialog.show();
        }
        // Returns true for every item, including ones that are not handled.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the pending action and its file.
        outState.putInt("mCurrentAction", pendingAction);
        outState.putString("mFilePath", pendingFilePath);
    }
    //*** End Override ***//
}
