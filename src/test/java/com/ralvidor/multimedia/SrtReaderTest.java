/*
 * Tests SRT reading through WebVttReader.toLines, always passing null as its second argument. Each
 * case writes its text to a temporary UTF-8 file, then checks the cue times in milliseconds and
 * the joined text, or the exception that is thrown.
 */
package com.ralvidor.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;
import com.ralvidor.multimedia.subtitle.InvalidSRTException;
import com.ralvidor.multimedia.subtitle.SRTReaderException;
import com.ralvidor.multimedia.subtitle.WebVttReader;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** SRT files read through WebVttReader.toLines, which SrtReader serves. */
public class SrtReaderTest {

    /**
     * Temporary file deleted when the JVM exits, so each case gets its own file.
     */
    private static File srt(String text) throws Exception {
        File file = File.createTempFile("cues", ".srt");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void readsNumberedCues() throws Exception {
        List<TextTrackImpl.Line> lines = WebVttReader.toLines(srt(
                "1\n00:00:01,500 --> 00:01:02,000\nHello\nworld\n\n2\n00:01:03,000 --> 00:01:04,250\nBye"), null);
        assertEquals(2, lines.size());
        // 00:00:01,500 is 1 s plus 500 ms, giving 1500; 00:01:02,000 is 62 s, giving 62000.
        assertEquals(1500, lines.get(0).getFrom());
        assertEquals(62000, lines.get(0).getTo());
        // The two text lines of one cue are joined with a single space.
        assertEquals("Hello world", lines.get(0).getText());
        assertEquals(64250, lines.get(1).getTo());
        // Hours count too: 13 × 3,600,000 ms = 46,800,000, well beyond what minutes alone reach.
        assertEquals(46800000, WebVttReader.toLines(srt("1\n13:00:00,000 --> 13:00:01,000\nLate"), null).get(0).getFrom());
    }

    @Test
    public void formatErrors() throws Exception {
        File noNumber = srt("00:00:01,000 --> 00:00:02,000\nHello\n");
        // A cue with no number line before its times is rejected.
        assertThrows(InvalidSRTException.class, () -> WebVttReader.toLines(noNumber, null));
        File noTimes = srt("1\nHello\n");
        assertThrows(InvalidSRTException.class, () -> WebVttReader.toLines(noTimes, null));
        File badTime = srt("1\n00:00:01 --> 00:00:02,000\nHello\n");
        // A time without its ",mmm" part is rejected, not read as whole seconds.
        assertThrows(InvalidSRTException.class, () -> WebVttReader.toLines(badTime, null));
        File cutShort = srt("1\n");
        // A number line with nothing after it is rejected as incomplete.
        assertThrows(InvalidSRTException.class, () -> WebVttReader.toLines(cutShort, null));
        // A missing file raises the reader exception, not the format one.
        assertThrows(SRTReaderException.class, () -> WebVttReader.toLines(new File("/no/such.srt"), null));
    }
}
