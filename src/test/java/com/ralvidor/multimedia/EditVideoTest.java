/*
 * Exercises EditVideoActivity's tools on small MP4 resources. Each test opens a tool from the
 * bottom menu and drives it through Robolectric shadows. It then waits for a result toast and
 * reads the newest file in the record folder with mp4parser. setUp has to run first: it copies the
 * 2 s clip into the app's files dir, registers its duration and size with the shadow retriever and
 * player, and starts the activity on that path. waitFor alternates main-looper idles with real
 * sleeps so background MP4 work can finish; track and lengthMs pick a track by handler ("vide",
 * "soun", "sbtl") and turn its duration into ms. The frame and GIF tools also need a TextureView
 * surface, which surface() supplies.
 */
package com.ralvidor.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.ralvidor.multimedia.activity.EditVideoActivity;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.video.R;
import com.ralvidor.videotrimmer.VideoTrimmer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The editor's tools on small ffmpeg-made clips (src/test/resources/video): the MP4 work runs for
 * real; Robolectric's player, retriever and views stand in for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class EditVideoTest {

    private File clip;
    private EditVideoActivity activity;

    @Before
    public void setUp() throws Exception {
        FileProviderReset.reset();
        // Files.copy without options fails if the target exists, so each resource name can be
        // copied only once per test.
        clip = copy("clip2s.mp4");
        // The shadows answer only for registered paths: 2000 ms and 64 by 64 for the retriever,
        // and 2000 ms with no preparation delay for the player.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The activity edits the file named by the filePath extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditVideoActivity.class).putExtra("filePath", clip.getPath());
        activity = Robolectric.buildActivity(EditVideoActivity.class, intent).setup().get();
    }

    private static File copy(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // Resources come from the /video/ folder on the test classpath.
        try (InputStream in = EditVideoTest.class.getResourceAsStream("/video/" + name)) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /** Runs the main looper, letting background work go on, until done or 20 s have passed. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of an idle followed by a 20 ms sleep, about 20 s; the final
        // assertion fails the test if done never holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private void waitForToast(int textId) throws InterruptedException {
        // Waits for any toast at all, then requires the latest one to read the given string.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(textId), ShadowToast.getTextOfLatestToast());
    }

    /** Opens a tool from the bottom menu and returns its fragment. */
    private Fragment open(int menuId) {
        activity.findViewById(menuId).performClick();
        // Idling runs the fragment transaction the click started.
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The trimmer of the tool on view, with the video prepared. */
    private VideoTrimmer preparedTrimmer(Fragment tool) {
        VideoView video = tool.getView().findViewById(R.id.video_loader);
        // Gives the VideoView a 2000 ms duration and fires its prepared listener with no player,
        // as the tool would hear on preparation.
        shadowOf(video).setDuration(2000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        return tool.getView().findViewById(R.id.timeLine);
    }

    private static File newestRecord() {
        File newest = null;
        for (File file : MediaFiles.getRecordFolder().listFiles()) {
            // >= lets a later-listed file win a tie in modification time; listFiles gives no set
            // order.
            if (newest == null || file.lastModified() >= newest.lastModified()) {
                newest = file;
            }
        }
        return newest;
    }

    private static Track track(File file, String handler) throws Exception {
        Movie movie = MovieCreator.build(file.getPath());
        for (Track track : movie.getTracks()) {
            if (handler.equals(track.getHandler())) {
                return track;
            }
        }
        throw new AssertionError("no " + handler + " track in " + file);
    }

    private static long lengthMs(File file, String handler) throws Exception {
        Track track = track(file, handler);
        // Track duration is counted in timescale units: e.g. 24000 at a timescale of 12000 gives
        // 24000 * 1000 / 12000 = 2000 ms.
        return track.getDuration() * 1000 / track.getTrackMetaData().getTimescale();
    }

    @Test
    public void trimKeepsTheChosenRange() throws Exception {
        VideoTrimmer trimmer = preparedTrimmer(open(R.id.layout_menu_trim));
        // Keeps 1000–2000 ms of the 2000 ms clip, checked to within 50 ms; R.id.action_trim is the
        // menu action each tool in these tests runs.
        trimmer.setRange(1000, 2000);
        shadowOf(activity).clickMenuItem(R.id.action_trim);

        waitForToast(R.string.repair_status_success);
        assertEquals(1000, lengthMs(newestRecord(), "vide"), 50);
    }

    @Test
    public void trimmerRangeStaysInsideTheVideoAndTheMaxDuration() {
        VideoTrimmer trimmer = activity.findViewById(R.id.timeLine);
        // The max duration is given in seconds here: 1 caps the range at 1000 ms.
        trimmer.setMaxDuration(1);
        preparedTrimmer(activity.getFragmentManager().findFragmentById(R.id.frame_container));
        // The range starts as the whole video, up to the max duration.
        assertEquals(0, trimmer.getStartPosition());
        assertEquals(1000, trimmer.getEndPosition());
        // Past the end: the start keeps the shortest range (1 s) before the end.
        trimmer.setRange(1900, 5000);
        assertEquals(1000, trimmer.getStartPosition());
        assertEquals(2000, trimmer.getEndPosition());
        // An end before the start becomes the shortest range after it.
        trimmer.setRange(500, 100);
        assertEquals(500, trimmer.getStartPosition());
        assertEquals(1500, trimmer.getEndPosition());
        // Longer than the max duration: the end moves in.
        trimmer.setRange(0, 1800);
        assertEquals(1000, trimmer.getEndPosition());
    }

    @Test
    public void cutMiddleDropsTheChosenRange() throws Exception {
        VideoTrimmer trimmer = preparedTrimmer(open(R.id.layout_menu_delete));
        // Cutting out 600–1600 of 2000 ms leaves 2000 - 1000 = 1000 ms.
        trimmer.setRange(600, 1600);
        shadowOf(activity).clickMenuItem(R.id.action_trim);

        waitForToast(R.string.repair_status_success);
        assertEquals(1000, lengthMs(newestRecord(), "vide"), 50);
    }

    /** Picks file as the result of the picker the tool at menuId starts. */
    private void pick(int menuId, File file) {
        activity.findViewById(menuId).performClick();
        // Takes the picker the click started and answers it with RESULT_OK and the file's Uri as
        // data.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void mergeAppendsTheSecondVideo() throws Exception {
        pick(R.id.layout_menu_merge, copy("clip1s.mp4"));

        waitForToast(R.string.repair_status_success);
        // The 2000 ms clip plus the 1000 ms clip.
        assertEquals(3000, lengthMs(newestRecord(), "vide"), 50);
    }

    @Test
    public void aFileThatIsNoVideoFails() throws Exception {
        // Text under an .mp4 name, so the merge must report failure.
        File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.mp4");
        Files.write(text.toPath(), "no video here".getBytes(StandardCharsets.UTF_8));
        pick(R.id.layout_menu_merge, text);

        waitForToast(R.string.repair_status_failed);
    }

    @Test
    public void replaceAudioTakesTheOtherFilesSound() throws Exception {
        File tone = copy("tone1s.m4a");
        pick(R.id.layout_menu_replace_audio, tone);

        waitForToast(R.string.repair_status_success);
        File result = newestRecord();
        // The video keeps its 2000 ms, and equal sound sample counts show the audio came from the
        // tone.
        assertEquals(2000, lengthMs(result, "vide"), 50);
        assertEquals(track(tone, "soun").getSamples().size(), track(result, "soun").getSamples().size());
    }

    @Test
    public void subtitlesAddATextTrackWithTheCues() throws Exception {
        Fragment tool = open(R.id.layout_menu_addtext);
        VideoView video = tool.getView().findViewById(R.id.video_view);
        // Seeking to 500 sets where the cue starts; tapping the surface opens the subtitle dialog.
        video.seekTo(500);
        tool.getView().findViewById(R.id.layout_surface_view).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.subtitle_text)).setText("Hello");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's result reach the tool before saving.
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(R.id.action_save);

        waitForToast(R.string.repair_status_success);
        Track text = track(newestRecord(), "sbtl");
        String cues = "";
        for (Sample sample : text.getSamples()) {
            // Every text sample is decoded and the results joined, so the cue is found whichever
            // sample holds it.
            ByteBuffer bytes = sample.asByteBuffer();
            cues += StandardCharsets.UTF_8.decode(bytes);
        }
        assertTrue(cues, cues.contains("Hello"));
        // The cue starts at the paused position and shows for the dialog's 3 s.
        assertEquals(500, text.getSampleDurations()[0] * 1000 / text.getTrackMetaData().getTimescale());
        assertEquals(3000, text.getSampleDurations()[1] * 1000 / text.getTrackMetaData().getTimescale());
    }

    @Test
    public void subtitleSeekBarFollowsTheVideoAfterTheViewIsBuiltAgain() throws Exception {
        Fragment tool = open(R.id.layout_menu_addtext);
        // Detaching and attaching rebuild the fragment's view, so the lookups below reach the new
        // views.
        activity.getFragmentManager().beginTransaction().detach(tool).commitNow();
        activity.getFragmentManager().beginTransaction().attach(tool).commitNow();
        VideoView video = tool.getView().findViewById(R.id.video_view);
        MediaPlayer player = new MediaPlayer();
        // prepare succeeds on this shadow player because setUp registered media info for the clip
        // path.
        player.setDataSource(clip.getPath());
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        video.seekTo(500);

        SeekBar seekBar = tool.getView().findViewById(R.id.seekbar);
        // The seek bar has to reach the 500 ms position within waitFor's time.
        waitFor(() -> seekBar.getProgress() == 500);
    }

    /** Lays the tool out and gives its TextureView a surface, as the device does. */
    private TextureView surface(Fragment tool) {
        // A 100 ms idle lets the tool finish laying out; the TextureView is the first child of the
        // tool's own frame_container.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ViewGroup container = tool.getView().findViewById(R.id.frame_container);
        TextureView view = (TextureView) container.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // Fires the listener with a 64 by 64 size, the clip's own, as a device would once the
        // surface exists.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 64, 64);
        return view;
    }

    /** Robolectric's image decoder reads no file descriptor on SDK 35; this one reads it as a stream. */
    @Implements(ImageDecoder.class)
    public static class ShadowFileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                              ImageDecoder.Source source) throws IOException {
            // Wraps the descriptor in a stream and hands it to the stream-based nCreate with an
            // 8192-byte buffer.
            return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, source);
        }
    }

    @Test
    @Config(shadows = ShadowFileImageDecoder.class)
    public void frameCaptureWritesAPngAndShowsIt() throws Exception {
        Fragment tool = open(R.id.layout_menu_extract_frame);
        // A tap before the video has a surface saves nothing.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        shadowOf(activity).clickMenuItem(R.id.action_trim);
        surface(tool);
        shadowOf(activity).clickMenuItem(R.id.action_trim);

        RecyclerView strip = tool.getView().findViewById(R.id.my_recycler_view);
        waitFor(() -> strip.getAdapter().getItemCount() == 1);
        // One frame in the strip and one .png in the DCIM video dir show that the tap before the
        // surface saved nothing.
        File[] frames = MediaFiles.getDcimVideoDir().listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, frames.length);
        byte[] png = Files.readAllBytes(frames[0].toPath());
        // Bytes 1 to 3 of the PNG signature spell PNG.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void gifToolWritesAnAnimatedGif() throws Exception {
        Fragment tool = open(R.id.layout_menu_gif);
        surface(tool);
        shadowOf(activity).clickMenuItem(R.id.action_trim);

        // A frame every 1000 / 3 ms (the default 3 fps) while the 2 s clip plays, and one where
        // playback stops.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
            Thread.sleep(200);
        }
        waitForToast(R.string.notification_open_gif_title);
        File[] gifs = MediaFiles.getDcimVideoDir().listFiles((dir, name) -> name.endsWith(".gif"));
        byte[] gif = Files.readAllBytes(gifs[0].toPath());
        // A GIF starts with GIF89a and ends with the 0x3B trailer.
        assertEquals("GIF89a", new String(gif, 0, 6, StandardCharsets.US_ASCII));
        assertEquals(0x3B, gif[gif.length - 1]);
        int frames = 0;
        // Each 0x21 0xF9 pair begins a graphic control extension, and one is written per frame.
        for (int i = 0; i + 1 < gif.length; i++) {
            if (gif[i] == 0x21 && gif[i + 1] == (byte) 0xF9) {
                frames++;
            }
        }
        // Frames at 0, 333, 667, 1000, 1333 and 1667 ms make 6, and the one at stop makes 7.
        assertEquals(7, frames);
    }
}
