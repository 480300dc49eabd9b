package com.ralvidor.multimedia.subtitle;

import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class WebVttReader {

    public static interface CueListener {
        void onCue(TextTrackImpl.Line line);
    }

    public static List<TextTrackImpl.Line> toLines(File srt, CueListener listener) {
        SrtCueSet cues = SrtReader.readCues(srt);
        Iterator<SrtCue> it = cues.iterator();
        List<TextTrackImpl.Line> lines = new ArrayList<TextTrackImpl.Line>();
        while (it.hasNext()) {
            SrtCue cue = it.next();
            StringBuilder sb = new StringBuilder();
            if (cue.text != null && cue.text.size() > 0 &&
                    cue.startTime != null && cue.endTime != null) {
                for (String s : cue.text) {
                    sb.append(s);
                    sb.append(" ");
                }
                long startTime = 0;
                long endTime = 0;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(cue.startTime);
                startTime = calendar.get(Calendar.MILLISECOND);
                startTime += calendar.get(Calendar.SECOND) * 1000;
                startTime += calendar.get(Calendar.MINUTE) * 60 * 1000;
                startTime += calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;

                calendar.setTime(cue.endTime);
                endTime = calendar.get(Calendar.MILLISECOND);
                endTime += calendar.get(Calendar.SECOND) * 1000;
                endTime += calendar.get(Calendar.MINUTE) * 60 * 1000;
                endTime += calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;

                TextTrackImpl.Line line = new TextTrackImpl.Line(startTime, endTime, sb.toString().trim());
                lines.add(line);
                if (listener != null)
                    listener.onCue(line);
            }
        }
        return lines;
    }

    private static final Pattern headerPattern = Pattern.compile("^\ufeff?WEBVTT((\\u0020|\\u0009).*)?$");
    private static final Pattern metadataPattern = Pattern.compile("\\S*[:=]\\S*");
    private static final Pattern nonCueLinePattern = Pattern.compile("^(?!.*(-->)).*$");
    private static final Pattern timingPattern = Pattern.compile("(\\d+:)?[0-5]\\d:[0-5]\\d\\.\\d{3}");
    private static final Pattern tagPattern = Pattern.compile("\\S*:\\S*");

    private static long parseTimestamp(String timestamp) throws NumberFormatException {
        if (!timestamp.matches("(\\d+:)?[0-5]\\d:[0-5]\\d\\.\\d{3}"))
            throw new NumberFormatException("has invalid format");
        String[] numbers = timestamp.split("\\.", 2);
        long value = 0;
        String[] parts = numbers[0].split(":");
        for (int i = 0, k = parts.length; i < k; ++i)
            value = value * 60 + Long.parseLong(parts[i]);
        value = value * 1000 + Long.parseLong(numbers[1]);
        return value;
    }

    @SneakyThrows
    public static List<TextTrackImpl.Line> readVtt(InputStream vtt, CueListener listener
                                                  ) {
        BufferedReader webvttData = new BufferedReader(new InputStreamReader(vtt, "UTF-8"));
        List<TextTrackImpl.Line> vttLines = new ArrayList<TextTrackImpl.Line>();

        // file should start with "webvtt" in the first line
        String line = webvttData.readLine();
        if (line == null || !headerPattern.matcher(line).matches())
            throw new IOException("Expected WEBVTT. Got " + line);

        // the header is followed by webvtt metadata lines, if any, and then an empty line
        while (true) {
            line = webvttData.readLine();
            if (line == null)
                throw new IOException("Expected an empty line after webvtt header");
            if (line.isEmpty())
                break;
            if (!metadataPattern.matcher(line).find())
                throw new IOException("Expected WebVTT metadata header. Got " + line);
        }

        // now the data
        while (line != null) {
            // skip blank lines until the next cue
            while ((line = webvttData.readLine()) != null) {
                if (!"".equals(line.trim()))
                    break;
                else
                    line = null;
            }
            if (line == null)
                break;

            if (nonCueLinePattern.matcher(line).find()) {
                // this line holds no timing (e.g. a cue identifier); the timing is on the next line
                line = webvttData.readLine();
            }

            // line should now be a line with timing
            Matcher m = timingPattern.matcher(line);
            if (m.find()) {
                String timingString = m.group();
                long startTime = parseTimestamp(timingString);
                if (m.find()) {
                    timingString = m.group();
                    long endTime = parseTimestamp(timingString);
                    // check if the line contains optional text alignment info
                    line = line.substring(line.indexOf(timingString) + timingString.length());

                    m = tagPattern.matcher(line);
                    while (m.find()) {
                        // cue settings are read but not applied
                        m.group();
                    }

                    // read text of the current cue
                    StringBuilder sb = new StringBuilder();
                    while ((line = webvttData.readLine()) != null && !line.isEmpty()) {
                        if (sb.length() > 0)
                            sb.append("\n");
                        sb.append(line.trim());
                    }
                    TextTrackImpl.Line ttLine = new TextTrackImpl.Line(startTime, endTime, sb.toString());
                    vttLines.add(ttLine);
                    if (listener != null)
                        listener.onCue(ttLine);
                } else
                    throw new IOException("Expected cue end time: " + line);
            } else
                throw new IOException("Expected cue start time: " + line);
        }

        return vttLines;
    }

}
