/*
 * Robolectric tests of how ScreenRecorder reports its outcome to its listener. Each test builds a
 * recorder through recorder(), which registers a shadow AVC encoder and logs listener calls into
 * events. The test then runs the recorder thread, idles the main looper and checks that exactly
 * one expected event arrived.
 */
package com.ralvidor.multimedia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Looper;

import com.ralvidor.multimedia.RecordingTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit 4 makes a new instance of the test class for each test, so every test starts with an
     * empty list; a second or different callback makes the assertEquals fail.
     */
    private final List<String> events = new ArrayList<>();

    private ScreenRecorder recorder(String path) {
        // Registers a shadow H.264 encoder with 1024-byte input and output buffers whose codec
        // copies each input buffer to the output, so the recorder can find and run an encoder
        // under Robolectric.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        ScreenRecorder recorder = new ScreenRecorder(720, 1280, 320, 4_000_000, 30,
                new MediaProjection(context, RecordingTest.grantedProjection()), path);
        recorder.setContext(context);
        recorder.setListener(new ScreenRecorder.Listener() {
            @Override
            public void onError(Throwable e) {
                events.add("error");
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }
        });
        return recorder;
    }

    @Test
    public void stopEndsTheRecordingWithComplete() throws Exception {
        ScreenRecorder recorder = recorder(new File(context.getCacheDir(), "rec.mp4").getPath());
        recorder.start();
        // Gives the recorder thread time to start; isAlive then shows it has not ended on its own
        // before stopRecording is called.
        Thread.sleep(100);
        assertTrue(recorder.isAlive());
        recorder.stopRecording();
        // Runs the tasks queued on the paused main looper, so listener calls posted there land in
        // events before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("complete"), events);
    }

    @Test
    public void failedStartReportsError() throws Exception {
        // The parent directories under the cache do not exist, so the output file cannot be
        // created and the run is expected to end with onError alone.
        ScreenRecorder recorder = recorder(new File(context.getCacheDir(), "no/such/dir/rec.mp4").getPath());
        recorder.start();
        // Waits at most 5 seconds for the thread to end; the event list, not join, decides the
        // outcome.
        recorder.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error"), events);
    }
}
