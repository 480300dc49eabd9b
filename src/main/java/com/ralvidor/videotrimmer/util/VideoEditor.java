package com.ralvidor.videotrimmer.util;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins MP4 videos on isoparser, without re-encoding; the videos need the same encoding.
 */
public class VideoEditor {

    /** Writes first followed by second to output: their picture tracks joined, and their sound tracks. */
    public static File mergeVideos(File first, File second, File output) throws IOException {
        // Both files must hold a picture track, or read() throws.
        Movie[] movies = {VideoCutter.read(first, "vide"), VideoCutter.read(second, "vide")};
        Movie result = new Movie();
        // Picture comes first, then sound. For each kind, the tracks of the first file, then the
        // second, are appended into one track. A kind that neither file has is left out.
        for (String handler : new String[]{"vide", "soun"}) {
            List<Track> parts = new ArrayList<>();
            for (Movie movie : movies) {
                for (Track track : movie.getTracks()) {
                    if (handler.equals(track.getHandler())) {
                        parts.add(track);
                    }
                }
            }
            if (!parts.isEmpty()) {
                // If only one file has sound, the sound track is that file's alone.
                result.addTrack(new AppendTrack(parts.toArray(new Track[0])));
            }
        }
        return VideoCutter.write(result, output);
    }
}
