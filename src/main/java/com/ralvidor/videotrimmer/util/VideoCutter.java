package com.ralvidor.videotrimmer.util;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.authoring.tracks.MP3TrackImpl;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.ESDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.ObjectDescriptorFactory;
import com.googlecode.mp4parser.srt.SrtParser;
import com.ralvidor.multimedia.util.MediaFiles;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * MP4 editing on isoparser: samples are copied, not re-encoded, so a cut starts at the key frame
 * at or before the asked time. Positions are in ms.
 */
public class VideoCutter {

    /** Writes the part of src from startMs to endMs to dst. */
    public static File trim(File src, File dst, long startMs, long endMs) throws IOException {
        return keep(src, dst, startMs, endMs);
    }

    /** Writes src without the part from startMs to endMs: what is before and after it, joined. */
    public static File cutMiddle(File src, File dst, long startMs, long endMs) throws IOException {
        // Integer.MAX_VALUE lies past any track, so the second part runs to the end. Its start
        // moves back to a key frame, so some of the cut part may stay.
        return keep(src, dst, 0, startMs, endMs, Integer.MAX_VALUE);
    }

    /** The video's picture with the sound of audio (an MP3, or an MP4/3GP's sound), cut to the video's length. */
    public static File replaceAudio(File video, File audio, File output) throws IOException {
        Movie movie = read(video, "vide");
        List<Track> tracks = new ArrayList<>();
        long videoMs = 0;
        for (Track track : movie.getTracks()) {
            if ("vide".equals(track.getHandler())) {
                tracks.add(whole(track));
                // Track durations are in timescale ticks: 270000 ticks at 90000 per second is 3000
                // ms. Multiplying first keeps the ms.
                videoMs = Math.max(videoMs, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
            }
        }
        Track sound = audio.getName().toLowerCase(Locale.US).endsWith(".mp3")
                ? mp3Track(audio)
                : firstTrack(read(audio, "soun"), "soun");
        // Sound that is shorter than the picture is kept whole, since sampleAt() then returns the
        // sample count.
        tracks.add(new CroppedTrack(sound, 0, sampleAt(sound, videoMs)));
        movie.setTracks(tracks);
        return write(movie, output);
    }

    /** An MP3 file's frames, after its ID3v2 tag if it has one ("ID3", version, flags, size in 4 x 7 bits). */
    private static Track mp3Track(File audio) throws IOException {
        DataSource source = new FileDataSourceImpl(audio);
        ByteBuffer header = ByteBuffer.allocate(10);
        source.read(header);
        long start = 0;
        if (header.get(0) == 'I' && header.get(1) == 'D' && header.get(2) == '3') {
            // Each size byte holds 7 bits, and the size leaves out the 10-byte header: size bytes
            // 00 00 02 01 give 257, so the frames start at 267.
            start = 10 + ((header.get(6) & 0x7f) << 21 | (header.get(7) & 0x7f) << 14
                    | (header.get(8) & 0x7f) << 7 | (header.get(9) & 0x7f));
        }
        source.position(start);
        MP3TrackImpl track = new MP3TrackImpl(source);
        // isoparser keeps the MP3 decoder config only as data, which its esds box does not write.
        ESDescriptorBox esds = track.getSampleDescriptionBox().getSampleEntry().getBoxes(ESDescriptorBox.class).get(0);
        // The data is rewound so the descriptor is parsed from its first byte.
        esds.setEsDescriptor((ESDescriptor) ObjectDescriptorFactory.createFrom(-1, (ByteBuffer) esds.getData().rewind()));
        return track;
    }

    /** The track as it is, without the edit list of its file, which does not fit a new movie. */
    private static Track whole(Track track) {
        return new CroppedTrack(track, 0, track.getSamples().size());
    }

    /** A new record file: the video with a text track of the SRT file's cues. */
    public static File addSubtitles(File video, File srtFile) throws IOException {
        Movie movie = read(video, "vide");
        TextTrackImpl subtitles;
        try (InputStream in = new FileInputStream(srtFile)) {
            subtitles = SrtParser.parse(in);
        }
        // The text track is tagged with the device's language as a three-letter code.
        subtitles.getTrackMetaData().setLanguage(Locale.getDefault().getISO3Language());
        List<Track> tracks = new ArrayList<>();
        for (Track track : movie.getTracks()) {
            tracks.add(whole(track));
        }
        tracks.add(subtitles);
        movie.setTracks(tracks);
        // The output file comes from MediaFiles.createRecordFile(); this method takes no
        // destination.
        return write(movie, MediaFiles.createRecordFile());
    }

    /** Keeps the [from, to) pairs of bounds in every track; each from moves back to a key frame. */
    private static File keep(File src, File dst, long... bounds) throws IOException {
        Movie movie = read(src, "vide");
        List<Track> tracks = movie.getTracks();
        // Every track's key frames can pull a from back, so all tracks start at the earliest of
        // them and stay in step. The bounds array is changed in place.
        for (int i = 0; i < bounds.length; i += 2) {
            for (Track track : tracks) {
                bounds[i] = Math.min(bounds[i], syncTimeBefore(track, bounds[i]));
            }
        }
        List<Track> kept = new ArrayList<>();
        for (Track track : tracks) {
            List<Track> parts = new ArrayList<>();
            for (int i = 0; i < bounds.length; i += 2) {
                // Sample indices for CroppedTrack, which keeps from and leaves out to.
                long from = sampleAt(track, bounds[i]), to = sampleAt(track, bounds[i + 1]);
                // An empty part, such as one that starts past this track's end, is dropped, and a
                // track with no parts is left out.
                if (to > from) {
                    parts.add(new CroppedTrack(track, from, to));
                }
            }
            if (parts.size() == 1) {
                kept.add(parts.get(0));
            } else if (parts.size() > 1) {
                kept.add(new AppendTrack(parts.toArray(new Track[0])));
            }
        }
        if (kept.isEmpty()) {
            // Reached when every track is empty, as when the range starts past the end.
            throw new IOException("Nothing is left of " + src);
        }
        movie.setTracks(kept);
        return write(movie, dst);
    }

    /** The index of the first sample that starts at or after ms; the sample count past the end. */
    static long sampleAt(Track track, long ms) {
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        long ticks = 0;
        int i = 0;
        // ticks/timescale is compared with ms/1000 by cross-multiplying, so no division rounds. At
        // timescale 90000 with samples of 3000 ticks, 100 ms gives index 3, the sample that starts
        // at exactly 100 ms.
        while (i < durations.length && ticks * 1000 < ms * timescale) {
            ticks += durations[i++];
        }
        return i;
    }

    /** The time of the last key frame at or before ms; ms itself for a track of key frames only. */
    private static long syncTimeBefore(Track track, long ms) {
        long[] syncSamples = track.getSyncSamples();
        if (syncSamples == null || syncSamples.length == 0) {
            return ms;
        }
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        long ticks = 0, syncTicks = 0;
        int sync = 0;
        // Only samples that start at or before ms are looked at. Sync sample numbers count from 1
        // and are walked in ascending order.
        for (int i = 0; i < durations.length && ticks * 1000 <= ms * timescale; i++) {
            if (sync < syncSamples.length && syncSamples[sync] == i + 1) {
                syncTicks = ticks;
                sync++;
            }
            ticks += durations[i];
        }
        // Rounded down to whole ms: 3003 ticks at 30000 per second gives 100 ms.
        return syncTicks * 1000 / timescale;
    }

    /**
     * The movie in file; it must hold a track of handler ("vide", "soun"). The file must start as
     * an MP4 does: isoparser does not return from some other files.
     */
    static Movie read(File file, String handler) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] type = new byte[4];
            // Skips the 4-byte box size; the next 4 bytes are the box type. A file shorter than 8
            // bytes throws EOFException, an IOException.
            in.readInt();
            in.readFully(type);
            if (!"ftyp".equals(new String(type, StandardCharsets.US_ASCII))) {
                throw new IOException(file + " is not an MP4 file");
            }
        }
        Movie movie = MovieCreator.build(file.getAbsolutePath());
        // Called only for its exception when no track of the handler exists.
        firstTrack(movie, handler);
        return movie;
    }

    private static Track firstTrack(Movie movie, String handler) throws IOException {
        for (Track track : movie.getTracks()) {
            if (handler.equals(track.getHandler())) {
                return track;
            }
        }
        throw new IOException("No " + handler + " track");
    }

    static File write(Movie movie, File output) throws IOException {
        Container container = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(output)) {
            container.writeContainer(out.getChannel());
        }
        return output;
    }
}
