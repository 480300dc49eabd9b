package com.ralvidor.multimedia.util;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.quabetor.library.icons.ImageUtils;
import com.ralvidor.multimedia.App;
import com.ralvidor.multimedia.model.MediaInfo;
import com.ralvidor.multimedia.parcelable.Subtitle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Where the app keeps its files (recordings, images, screenshots), and the file and Uri helpers
 * around them.
 */
public class MediaFiles {

    /**
     * The Movies, DCIM and Pictures folders all use this name.
     */
    private static final String FOLDER_NAME = "Video1080";

    /** The recordings: Movies/Video1080 (the folder the videos screen names), created if missing. */
    public static File getRecordFolder() {
        return folder(Environment.DIRECTORY_MOVIES);
    }

    /** GIFs, frames and downloaded photos: DCIM/Video1080, created if missing. */
    public static File getDcimVideoDir() {
        return folder(Environment.DIRECTORY_DCIM);
    }

    /** Screenshots: Pictures/Video1080, created if missing. */
    public static File getOutputDirectory() {
        return folder(Environment.DIRECTORY_PICTURES);
    }

    private static File folder(String type) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(type), FOLDER_NAME);
        // The result of mkdirs is ignored, so the folder comes back even if it could not be
        // created.
        folder.mkdirs();
        return folder;
    }

    public static String createTimestampName() {
        // Milliseconds keep names made in the same second apart. Locale.US keeps the digits ASCII
        // in every locale.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /** A new, not yet written .mp4 in the record folder. */
    public static File createRecordFile() {
        // Only the path is made; the file itself is not created here.
        return new File(getRecordFolder(), createTimestampName() + ".mp4");
    }

    /** Lets the media store know the file; a null path (a failed job) is ignored. */
    public static void scanMediaFile(Context context, String path) {
        if (path != null) {
            // A null MIME type lets the scanner go by the extension; there is no completion
            // callback.
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    /**
     * The subtitles as an SRT file in the cache, for the caller to delete. No blank line follows
     * the last cue, so a blank last text (the padding one) still reads as that cue's text.
     */
    public static File writeSrtFile(List<Subtitle> subtitles) throws IOException {
        // createTempFile picks a unique name, so two exports never share a file.
        File file = File.createTempFile("subtitles", ".srt", App.getContext().getCacheDir());
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            for (int i = 0; i < subtitles.size(); i++) {
                Subtitle subtitle = subtitles.get(i);
                // Cues are numbered from 1, and a blank line goes before every cue but the first:
                // cue 2 writes "\n2\n<from> --> <to>\n<text>\n".
                out.write((i > 0 ? "\n" : "") + (i + 1) + "\n" + TimeFormatter.formatTimestamp(subtitle.getFrom())
                        + " --> " + TimeFormatter.formatTimestamp(subtitle.getTo()) + "\n" + subtitle.getText() + "\n");
            }
        }
        return file;
    }

    public static Uri getShareUri(Context context, File file) {
        // getUriForFile throws IllegalArgumentException when no provider has this authority or the
        // file lies outside its paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    public static void copyUriToFile(Uri uri, String path) throws IOException {
        ImageUtils.copyUriToFile(App.getContext(), uri, path);
    }

    /** The file behind uri, or null when the Uri names no file of its own. */
    public static File getFileFromUri(Context context, Uri uri) {
        // A file Uri carries the path itself, so nothing is queried.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return new File(cursor.getString(0));
            }
        } catch (Exception ex) {
            // Documents and other providers have no file column.
        }
        return null;
    }

    /**
     * A path that can be read for uri: its own file where it has one, else a copy in the app's
     * cache named as the provider names it; null when it cannot be read.
     */
    public static String resolveFilePath(Context context, Uri uri) {
        File file = getFileFromUri(context, uri);
        if (file != null) {
            return file.getAbsolutePath();
        }
        // If the provider gives no display name, the timestamp name is used, and it has no
        // extension.
        String name = createTimestampName();
        // Unlike getFileFromUri, a failure of this query is not caught and reaches the caller.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0);
            }
        }
        File copy = new File(context.getCacheDir(), name);
        try {
            copyUriToFile(uri, copy.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return copy.getAbsolutePath();
    }

    /** The extension of the Uri's name, else the one its MIME type has; "" when neither tells. */
    public static String getFileExtension(Uri uri) {
        String ext = getExtensionFromString(uri.toString());
        if (ext.isEmpty()) {
            String type = App.getContext().getContentResolver().getType(uri);
            // getType and getExtensionFromMimeType may each return null; either way the result
            // ends as "".
            ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        }
        return ext == null ? "" : ext;
    }

    /** The extension of the last path segment of a URL or path, without query; "" if none. */
    public static String getExtensionFromString(String url) {
        // Cuts at the first ? or #, then looks only at the last segment: "a.b/clip.MP4?x=1.jpg"
        // gives "mp4", and "a.b/clip" gives "".
        String path = url.split("[?#]")[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String formatFileSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until below it, stopping at TB: 1536 gives "1.5 KB", while 1000 stays
        // "1000 B". Locale.US keeps the decimal point a dot.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? size + " B" : String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** Releases a retriever; a failure to release is only logged. */
    public static void release(MediaMetadataRetriever retriever) {
        // Catching here keeps a failed release in a finally from hiding the exception already
        // thrown.
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The video list's facts about one file: size, duration and resolution, as far as they read. */
    public static MediaInfo readVideoInfo(String path) {
        MediaInfo video = new MediaInfo();
        video.filePath = path;
        // A missing file has length 0, so its size reads "0 B".
        video.size = formatFileSize(new File(path).length());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // A failure leaves the fields read so far; path and size are always set.
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                // The duration is in milliseconds and truncated to whole seconds: 125900 gives
                // 125.
                video.lDuration = Long.parseLong(duration);
                video.duration = TimeFormatter.formatSeconds((int) (video.lDuration / 1000));
            }
            video.resolution = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    + "x" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release(retriever);
        }
        return video;
    }
}
