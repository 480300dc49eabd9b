/*
 * Each test writes mp4 files into the record folder with ffmpeg, registers their facts through
 * probeFolder, then builds MainActivity and lays out the video RecyclerView at 480x2000 so its
 * rows exist as child views. The tests then act through row buttons, the "more" popup, dialogs,
 * activity results and App's video listeners, and check the rows, the files on disk and the
 * started intents. probeFolder must run after the files are in place and before the screen scans
 * them, or the retriever knows nothing about them. ffmpeg and ffprobe must be on the PATH, since
 * both are started as processes.
 */
package com.ralvidor.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.ralvidor.multimedia.activity.EditVideoActivity;
import com.ralvidor.multimedia.activity.MainActivity;
import com.ralvidor.multimedia.activity.VideoPlayerActivity;
import com.ralvidor.multimedia.callback.VideoListener;
import com.ralvidor.multimedia.fragment.BaseFragment;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.video.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The videos screen (MainActivity's default) on short mp4 files made with ffmpeg. Robolectric's
 * MediaMetadataRetriever knows only what it is told: {@link #probeFolder()} tells it what ffprobe
 * reads from each file in the record folder, as a device's decoder would.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    private File folder;
    private MainActivity main;

    @Before
    public void setUp() {
        // Paused AsyncTasks run on the calling thread, so a scan finishes before the next test
        // line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FileProviderReset.reset();
        // The folder the screen scans; every video helper writes here.
        folder = MediaFiles.getRecordFolder();
    }

    /** An mp4 of the given length and size in the record folder, modified secondsAgo. */
    private File video(String name, double seconds, String size, int secondsAgo) throws Exception {
        File file = new File(folder, name);
        // lavfi's testsrc makes a synthetic clip at 10 frames per second; yuv420p keeps it
        // playable as ordinary mp4 video.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=" + size + ":rate=10:duration=" + seconds, "-pix_fmt", "yuv420p",
                file.getPath()).inheritIO().start();
        // A non-zero exit means ffmpeg failed, and the test stops here.
        assertEquals(0, ffmpeg.waitFor());
        // The age sets list order: with 2000 seconds ago the time is now minus 2,000,000 ms. The
        // long literal keeps the product from overflowing int for large ages.
        file.setLastModified(System.currentTimeMillis() - secondsAgo * 1000L);
        return file;
    }

    private static void probeFolder() throws Exception {
        for (File file : MediaFiles.getRecordFolder().listFiles()) {
            Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=width,height:format=duration", "-of", "default=nw=1",
                    file.getPath()).start();
            String out = new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Files ffprobe cannot read, or that have no video stream, make the retriever throw
            // for that path, as a bad file would on a device.
            if (ffprobe.waitFor() != 0 || !out.contains("width=")) {
                ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()),
                        new IllegalArgumentException("not a video"));
                continue;
            }
            for (String line : out.split("\n")) {
                String[] kv = line.split("=");
                // default=nw=1 prints bare key=value lines; width and height map to their keys,
                // and any other line is taken as the duration.
                int key = kv[0].equals("width") ? MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
                        : kv[0].equals("height") ? MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
                        : MediaMetadataRetriever.METADATA_KEY_DURATION;
                String value = key == MediaMetadataRetriever.METADATA_KEY_DURATION
                        ? String.valueOf(Math.round(Double.parseDouble(kv[1]) * 1000)) : kv[1];
                ShadowMediaMetadataRetriever.addMetadata(file.getPath(), key, value);
            }
        }
    }

    private RecyclerView start() throws Exception {
        // Metadata is registered before the activity exists, so its first scan already finds it.
        probeFolder();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return list();
    }

    private RecyclerView list() {
        // Runs queued main-thread work, then measures and lays out at a fixed size, because
        // without layout the RecyclerView creates no child rows.
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String text(RecyclerView list, int row, int id) {
        // Reads a text from the row-th child, which is the row-th visible row, not an adapter
        // position.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Taps "more" on the row, then the popup's item with this title. */
    private void moreAction(RecyclerView list, int row, int title) {
        // Every popup item whose title matches is clicked, and the popup must have closed
        // afterwards.
        list.getChildAt(row).findViewById(R.id.btn_more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup tracks = popup.getContentView().findViewById(R.id.tracks);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            TextView itemTitle = tracks.getChildAt(i).findViewById(R.id.tv_title);
            if (itemTitle.getText().toString().equals(main.getString(title))) {
                tracks.getChildAt(i).performClick();
            }
        }
        assertFalse(popup.isShowing());
    }

    private static AlertDialog confirm() {
        // Presses the positive button of the newest dialog and lets its posted work run.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void listsTheGoodVideosNewestFirstWithTheirFacts() throws Exception {
        // old is 2000 s old and newer 1000 s, so newer must come first.
        File old = video("old.mp4", 2, "320x240", 2000);
        File newer = video("newer.mp4", 65, "160x120", 1000);
        File empty = new File(folder, "empty.mp4");
        empty.createNewFile();
        File notVideo = new File(folder, "notes.mp4");
        Files.write(notVideo.toPath(), "not a video".getBytes(StandardCharsets.UTF_8));

        RecyclerView list = start();

        // Only the two real videos get rows; the empty file and the text file are deleted by the
        // scan.
        assertEquals(2, list.getChildCount());
        assertEquals("newer", text(list, 0, R.id.file_path));
        assertEquals("160x120", text(list, 0, R.id.tv_resolution));
        // 65 seconds shows as 01:05.
        assertEquals("01:05", text(list, 0, R.id.tv_duration));
        assertEquals(MediaFiles.formatFileSize(newer.length()), text(list, 0, R.id.tv_size));
        assertEquals("old", text(list, 1, R.id.file_path));
        assertEquals("320x240", text(list, 1, R.id.tv_resolution));
        assertEquals("00:02", text(list, 1, R.id.tv_duration));
        assertTrue(old.exists());
        assertFalse(empty.exists());
        assertFalse(notVideo.exists());
        assertEquals(View.GONE, main.findViewById(R.id.emptyMsg).getVisibility());
    }

    @Test
    public void scanDeletesClipsUnderASecondAndSkipsWorkFiles() throws Exception {
        // A 0.5 s clip is deleted, while files named with _output or _tmp stay on disk but get no
        // row.
        File shortClip = video("short.mp4", 0.5, "160x120", 10);
        File output = video("clip_output.mp4", 2, "160x120", 10);
        File tmp = video("clip_tmp.mp4", 2, "160x120", 10);

        RecyclerView list = start();

        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyMsg).getVisibility());
        assertFalse(shortClip.exists());
        assertTrue(output.exists());
        assertTrue(tmp.exists());
    }

    @Test
    public void renameRenamesTheFile() throws Exception {
        File clip = video("clip.mp4", 2, "160x120", 10);
        RecyclerView list = start();

        moreAction(list, 0, R.string.context_menu_item_rename);
        EditText input = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.contentView);
        // The rename box starts with the whole file name, while the row shows it without ".mp4".
        assertEquals("clip.mp4", input.getText().toString());
        input.setText("holiday.mp4");
        confirm();

        assertFalse(clip.exists());
        assertTrue(new File(folder, "holiday.mp4").exists());
        assertEquals("holiday", text(list(), 0, R.id.file_path));
    }

    @Test
    public void deleteAsksThenDeletesTheFile() throws Exception {
        File keep = video("keep.mp4", 2, "160x120", 20);
        File clip = video("clip.mp4", 2, "160x120", 10);
        RecyclerView list = start();

        moreAction(list, 0, R.string.context_menu_item_delete);
        // Choosing delete only asks; the file remains until the dialog is confirmed.
        assertTrue(clip.exists());
        confirm();

        assertFalse(clip.exists());
        assertTrue(keep.exists());
        list = list();
        assertEquals(1, list.getChildCount());
        assertEquals("keep", text(list, 0, R.id.file_path));
    }

    @Test
    public void shareSendsTheFile() throws Exception {
        File clip = video("clip.mp4", 2, "160x120", 10);
        RecyclerView list = start();

        moreAction(list, 0, R.string.context_menu_item_share);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is the Uri MediaFiles builds for this file.
        assertEquals(MediaFiles.getShareUri(main, clip), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void rowPlaysAndEditButtonEditsTheFile() throws Exception {
        File clip = video("clip.mp4", 2, "160x120", 10);
        RecyclerView list = start();

        list.getChildAt(0).findViewById(R.id.videoLayout).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        VideoView videoView = player.findViewById(R.id.videoView);
        // Tapping the row plays the file: the player's VideoView gets its absolute path.
        assertEquals(clip.getAbsolutePath(), shadowOf(videoView).getVideoPath());

        // The edit button starts the editor with the same path in the filePath extra.
        list.getChildAt(0).findViewById(R.id.btn_manage_video).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), edit.getStringExtra("filePath"));
    }

    @Test
    public void galleryImportAddsTheCopyOnTop() throws Exception {
        video("older.mp4", 2, "160x120", 1000);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.mp4");
        // The picked clip is moved out of the record folder, so only the import can put it back.
        Files.move(video("picked.mp4", 3, "320x240", 10).toPath(), picked.toPath());
        RecyclerView list = start();

        shadowOf(main).clickMenuItem(R.id.action_add);
        // Item 0 of the add dialog is the gallery, which asks for any video through
        // ACTION_OPEN_DOCUMENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The import writes a copy into the record folder, so the folder is probed again before
        // the list is read.
        probeFolder();
        list = list();

        assertEquals(2, list.getChildCount());
        assertEquals("320x240", text(list, 0, R.id.tv_resolution));
        assertEquals("00:03", text(list, 0, R.id.tv_duration));
        assertEquals("older", text(list, 1, R.id.file_path));
        assertEquals(2, folder.listFiles().length);
    }

    /** DownloadService hands a finished download to App's video listeners. */
    @Test
    public void downloadedVideoComesOnTop() throws Exception {
        video("older.mp4", 2, "160x120", 1000);
        start();
        // Created after the screen is up and aged 0, then probed before the listeners are told.
        File downloaded = video("downloaded.mp4", 3, "320x240", 0);
        probeFolder();

        // Calls every registered listener, as a finished download does.
        for (VideoListener listener : App.getInstance().getVideoListeners()) {
            listener.onVideoAdded(downloaded.getAbsolutePath());
        }
        RecyclerView list = list();

        assertEquals(2, list.getChildCount());
        assertEquals("downloaded", text(list, 0, R.id.file_path));
        assertEquals("320x240", text(list, 0, R.id.tv_resolution));
        assertEquals("00:03", text(list, 0, R.id.tv_duration));
    }

    /** With an ad loaded, an ad row leads each five videos, and the oldest of 11 still gets a row. */
    @Test
    public void adRowsLeaveEveryVideoARow() throws Exception {
        // v0 is 100 s old and copy vi is 100 - i seconds old, so v10 is newest and v0 oldest.
        File oldest = video("v0.mp4", 2, "160x120", 100);
        for (int i = 1; i < 11; i++) {
            File copy = new File(folder, "v" + i + ".mp4");
            Files.copy(oldest.toPath(), copy.toPath());
            copy.setLastModified(System.currentTimeMillis() - (100 - i) * 1000L);
        }
        RecyclerView list = start();
        // An ad is added after the list is built, and notifyDataSetChanged makes the adapter count
        // it.
        main.getNativeAds().add(new UnifiedNativeAd() {
            @Override
            public String getHeadline() {
                return "ad";
            }
        });
        list.getAdapter().notifyDataSetChanged();

        // 11 videos in groups of 5, 5 and 1 get one ad row each: 11 + 3 = 14.
        assertEquals(14, list.getAdapter().getItemCount());
        list.scrollToPosition(13);
        // The last row is created only after scrolling there and laying out again.
        list = list();
        View last = list.findViewHolderForAdapterPosition(13).itemView;
        assertEquals("v0", ((TextView) last.findViewById(R.id.file_path)).getText().toString());
    }

    /** The screen's view is rebuilt, then the screen is left: the videos come back, a late title does nothing. */
    @Test
    public void rebuiltViewShowsTheVideosAndALeftScreenTakesNoTitle() throws Exception {
        video("clip.mp4", 2, "160x120", 10);
        start();
        BaseFragment screen = (BaseFragment) main.getFragmentManager().findFragmentById(R.id.container);
        // Detaching and attaching with commitNow destroys and rebuilds the fragment's view at
        // once.
        main.getFragmentManager().beginTransaction().detach(screen).commitNow();
        main.getFragmentManager().beginTransaction().attach(screen).commitNow();
        RecyclerView list = list();
        assertEquals(1, list.getChildCount());
        assertEquals("clip", text(list, 0, R.id.file_path));

        main.showScreen(MainActivity.SCREEN_IMAGES);
        ShadowLooper.idleMainLooper();
        CharSequence title = main.getTitle();
        // A title set by the videos screen after another screen is shown leaves the activity title
        // unchanged.
        screen.setTitleRes(R.string.tablayout_videos);
        assertEquals(title, main.getTitle());
    }
}
