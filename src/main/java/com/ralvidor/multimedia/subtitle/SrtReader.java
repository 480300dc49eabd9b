package com.ralvidor.multimedia.subtitle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads an SRT file: cues of a number line, a "HH:mm:ss,SSS --> HH:mm:ss,SSS" line and text
 * lines, each cue ended by a blank line or the end of the file.
 */
public class SrtReader {

    /**
     * @throws InvalidSRTException where the file does not have that form
     * @throws SRTReaderException where the file cannot be read
     */
    public static SrtCueSet readCues(File file) {
        // Read as UTF-8 whatever the platform default is.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            SrtCueSet cues = new SrtCueSet();
            String line;
            while ((line = reader.readLine()) != null) {
                // A byte order mark would make the first number line fail to parse, so it is
                // stripped.
                line = line.replace("\ufeff", "").trim();
                // Blank lines between cues, and any extra ones, are skipped.
                if (line.isEmpty()) {
                    continue;
                }
                int number;
                try {
                    number = Integer.parseInt(line);
                } catch (NumberFormatException e) {
                    throw new InvalidSRTException("Expected a cue number. Got " + line);
                }
                String times = reader.readLine();
                // A missing times line gives no parts, so a file that ends after a number fails
                // the check below. A second arrow on the line also fails it.
                String[] parts = times == null ? new String[0] : times.split("-->");
                if (parts.length != 2) {
                    throw new InvalidSRTException("Expected the times of cue " + number + ". Got " + times);
                }
                Date start, end;
                try {
                    start = SrtTimeParser.parse(parts[0].trim());
                    end = SrtTimeParser.parse(parts[1].trim());
                } catch (ParseException e) {
                    throw new InvalidSRTException("Invalid times of cue " + number + ": " + times);
                }
                List<String> text = new ArrayList<>();
                // Text runs to the first blank line or the end of the file. The blank line is
                // consumed here, so the outer loop resumes at the next number. Text lines are kept
                // untrimmed.
                while ((line = reader.readLine()) != null && !line.trim().isEmpty()) {
                    text.add(line);
                }
                // Cue numbers are kept as read, and nothing here checks their order or that they
                // are unique.
                cues.add(new SrtCue(number, start, end, text));
            }
            return cues;
        } catch (IOException e) {
            // Read failures, including a missing file, surface as SRTReaderException.
            throw new SRTReaderException(e);
        }
    }
}
