/*
 * Turns start intents into background media jobs, each tracked by a notification keyed by a Uri. A
 * url extra starts an FFmpeg stream copy into a new record file; otherwise a uriList of one item
 * is copied as an image or video, and a list of two is merged, taking video from the second Uri
 * and audio from the first. Jobs run on FFmpeg's async executor or a new thread, and each result
 * is posted to the main-thread handler, where finishDownload cancels the job's notification, shows
 * a toast and stops the service once notificationIds is empty. notificationIds,
 * notificationCounter and lastStartId are used only on the main thread, and one shared
 * notificationBuilder serves every notification.
 */
package com.ralvidor.multimedia.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.ralvidor.multimedia.App;
import com.ralvidor.multimedia.callback.ImageListener;
import com.ralvidor.multimedia.callback.VideoListener;
import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.video.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DownloadService extends Service {

    NotificationManager notificationManager;
    Handler handler;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Maps each job's key Uri to its notification id: the parsed url for downloads, the only Uri
     * for single saves, the second Uri for merges. An entry is removed when its job finishes; a
     * later job with the same Uri replaces the earlier entry.
     */
    HashMap<Uri, Integer> notificationIds = new HashMap<>();
    /**
     * Incremented before each use, so the first id is 1.
     */
    int notificationCounter = 0;
    /** The latest start id; the service stops with it once no job is left in notificationIds. */
    int lastStartId;

    private void startDownload(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // The output file is created before FFmpeg runs, and its name becomes the notification
        // title.
        final File recordFile = MediaFiles.createRecordFile();
        notificationBuilder.setContentTitle(recordFile.getName());
        notificationBuilder.setContentText(getString(R.string.downloading));

        // Indeterminate bar: only the bytes written so far are reported later, never a total.
        notificationBuilder.setProgress(0, 0, true);
        Uri uri = Uri.parse(url);
        // Pre-increment, as in onStartCommand, so each job gets an id of its own.
        int notificationId = ++notificationCounter;
        notificationIds.put(uri, notificationId);
        notificationManager.notify(notificationId, notificationBuilder.build());

        // Config holds a single statistics callback; this one directs progress to this job's
        // notification until onFfmpegFinished clears it.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(final Statistics statistics) {
                postProgress(notificationId, statistics);
            }
        });

        // -c copy remuxes without re-encoding, and the aac_adtstoasc bitstream filter converts
        // ADTS AAC audio into the form MP4 containers expect.
        String[] command = new String[]{
                "-i", url, "-c", "copy", "-bsf:a", "aac_adtstoasc", recordFile.getAbsolutePath()
        };
        // Runs on an FFmpeg background thread; the callback receives the return code rc.
        FFmpeg.executeAsync(command, new ExecuteCallback() {
            @Override
            public void apply(final long jobId, final int rc) {
                onFfmpegFinished(recordFile, uri, jobId, rc);
            }
        });
    }

    /**
     * Statistics arrive on an FFmpeg thread, so the update is moved to the main thread, where
     * notificationBuilder is otherwise used.
     */
    private void postProgress(final int notificationId, final Statistics statistics) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateProgress(statistics, notificationId);
            }
        });
    }

    /**
     * Runs on the FFmpeg callback thread. rc 0 is success and announces the file to every
     * VideoListener; 255 is treated as cancellation; any other value also counts as failure and
     * prints the last command output. Only the notification bookkeeping is posted to the main
     * thread.
     */
    private void onFfmpegFinished(final File recordFile, final Uri uri, final long jobId, final int rc) {
        Config.enableStatisticsCallback(null);
        boolean error = false;
        if (rc == 0) {
            Logger.logError("mobile-ffmpeg", "Command execution completed successfully.");
            for (VideoListener callback : App.getInstance().getVideoListeners()) {
                callback.onVideoAdded(recordFile.getAbsolutePath());
            }
        } else if (rc == 255) {
            Logger.logError("mobile-ffmpeg", "Command execution cancelled by user.");
            error = true;
        } else {
            Logger.logError("mobile-ffmpeg", String.format(Locale.US, "Command execution failed with rc=%d and the output below.", rc));
            Config.printLastCommandOutput(Log.INFO);
            error = true;
        }

        final boolean finalError = error;
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishDownload(uri, finalError);
            }
        });
    }

    /**
     * Runs on a worker thread and blocks on FFmpeg.execute. Both Uris are first copied into
     * app-specific files because the command takes file paths. A missing extension defaults to
     * mp4, and a record extension other than mp4 switches the output to a timestamped .mkv in the
     * record folder; for example, a webm record gives an .mkv output.
     */
    private void mergeAndSave(final Uri videoUri, final Uri recordUri) {
        boolean error = false;
        try {
            String videoExt = MediaFiles.getFileExtension(videoUri);
            if (TextUtils.isEmpty(videoExt)) {
                videoExt = "mp4";
            }
            String recordExt = MediaFiles.getFileExtension(recordUri);
            if (TextUtils.isEmpty(recordExt)) {
                recordExt = "mp4";
            }

            // "-00" keeps the two copies apart when both get the same millisecond and extension.
            final File videoFile = new File(getExternalFilesDir(null), System.currentTimeMillis() + "-00." + videoExt);
            final File recordFile = new File(getExternalFilesDir(null), System.currentTimeMillis() + "." + recordExt);
            File outFile = MediaFiles.createRecordFile();
            if (!"mp4".equalsIgnoreCase(recordExt)) {
                File folder = MediaFiles.getRecordFolder();
                String name = MediaFiles.createTimestampName() + ".mkv";
                outFile = new File(folder, name);
            }

            MediaFiles.copyUriToFile(videoUri, videoFile.getAbsolutePath());
            MediaFiles.copyUriToFile(recordUri, recordFile.getAbsolutePath());

            // Copies streams without re-encoding: video from input 0, the record copy, and audio
            // from input 1, the video copy.
            String[] command = new String[]{
                    "-i", recordFile.getAbsolutePath(),
                    "-i", videoFile.getAbsolutePath(),
                    "-c", "copy", "-map", "0:v:0", "-map", "1:a:0",
                    outFile.getAbsolutePath()
            };

            // First execute an FFmpeg command; the method will block until the execution is completed
            int rc = FFmpeg.execute(command);

            if (rc == 0) {
                Logger.logError("mobile-ffmpeg", "Command execution completed successfully.");
            } else if (rc == 255) {
                Logger.logError("mobile-ffmpeg", "Command execution cancelled by user.");
                error = true;
            } else {
                Logger.logError("mobile-ffmpeg", String.format("Command execution failed with rc=%d and the output below.", rc));
                Config.printLastCommandOutput(Log.INFO);
                error = true;
            }

            // Deletes the temporary copies. Only a merged file is announced, and only then are the
            // original files behind both Uris dropped, when they resolve to a file.
            videoFile.delete();
            recordFile.delete();

            if (rc == 0) {
                for (VideoListener callback : App.getInstance().getVideoListeners()) {
                    callback.onVideoAdded(outFile.getAbsolutePath());
                }

                File file = MediaFiles.getFileFromUri(this, videoUri);
                if (file != null) {
                    file.delete();
                }

                file = MediaFiles.getFileFromUri(this, recordUri);
                if (file != null) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        }

        // Keyed on recordUri, the Uri onStartCommand stored for a merge.
        final boolean finalError = error;
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishDownload(recordUri, finalError);
            }
        });
    }

    private void updateProgress(Statistics statistics, int notificationId) {
        try {
            // Only the formatted byte count is shown, since the bar stays indeterminate; a failure
            // here is swallowed and leaves the job running.
            String status = MediaFiles.formatFileSize(statistics.getSize());
            notificationBuilder.setContentText(status);
            notificationManager.notify(notificationId, notificationBuilder.build());
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread. A Uri missing from the map skips the cancel. stopSelf(lastStartId)
     * stops the service only if no newer start command has arrived, so a job being set up by a
     * later start keeps it alive.
     */
    private void finishDownload(Uri uri, boolean error) {

        Integer notificationId = notificationIds.remove(uri);
        if (notificationId != null) {
            notificationManager.cancel(notificationId);
        }
        if (notificationIds.isEmpty()) {
            stopSelf(lastStartId);
        }

        int textId = error ? R.string.download_failed : R.string.download_completely;
        Toast.makeText(getApplicationContext(), getString(textId), Toast.LENGTH_SHORT).show();
    }

    private void saveImage(Uri uri) {
        boolean error = false;
        try {
            File file;
            File folder = MediaFiles.getDcimVideoDir();
            // The copy is named by the current millisecond in the DCIM video folder, as in
            // <millis>.jpg.
            String filename = folder.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
            MediaFiles.copyUriToFile(uri, filename);

            // Listeners are told before the source is deleted and before the media scan runs.
            for (ImageListener callback : App.getInstance().getImageListeners()) {
                callback.onImageAdded(filename);
            }

            file = MediaFiles.getFileFromUri(this, uri);
            // The source is deleted only when it resolves to a file with a different path from the
            // copy, so a Uri that already points at the target keeps its file.
            if (file != null && !file.getAbsolutePath().equalsIgnoreCase(filename)) {
                file.delete();
            }

            MediaFiles.scanMediaFile(this, filename);
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        }

        final boolean finalError = error;
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishDownload(uri, finalError);
            }
        });
    }

    private void saveVideo(Uri uri) {
        boolean error = false;
        try {
            File file;
            // The copy goes to a new record file, the same kind of target a url download uses.
            file = MediaFiles.createRecordFile();
            String filename = file.getAbsolutePath();
            MediaFiles.copyUriToFile(uri, filename);

            for (VideoListener callback : App.getInstance().getVideoListeners()) {
                callback.onVideoAdded(filename);
            }

            file = MediaFiles.getFileFromUri(this, uri);
            // As for images, the source is deleted only when it resolves to a file at a different
            // path from the copy.
            if (file != null && !file.getAbsolutePath().equalsIgnoreCase(filename)) {
                file.delete();
            }

            MediaFiles.scanMediaFile(this, filename);
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        }
        final boolean finalError = error;
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishDownload(uri, finalError);
            }
        });
    }

    private void startMerge(final Uri videoUri, final Uri recordUri) {
        // Each call starts its own thread, so several jobs can run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mergeAndSave(videoUri, recordUri);
            }
        }).start();
    }

    private void startSaveImage(final Uri uri) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                saveImage(uri);
            }
        }).start();
    }

    private void startSaveVideo(final Uri uri) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                saveVideo(uri);
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Main-looper handler that every job posts its progress and results to.
        handler = new Handler(getMainLooper());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(this, "download_service");
        notificationBuilder.setContentTitle(getString(R.string.app_name_title));
        notificationBuilder.setContentText(getString(R.string.processing));

        notificationBuilder.setProgress(0, 0, true);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);

        // Notification channels are required from API 26; IMPORTANCE_LOW keeps the progress
        // notification from making sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("download_service", "Download Video", NotificationManager.IMPORTANCE_LOW);
            notificationBuilder.setChannelId("download_service");
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stored before any work so finishDownload stops with the newest start id.
        lastStartId = startId;
        if (intent != null) {
            // A non-empty url takes precedence over uriList.
            String url = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                startDownload(url);
            } else {
                ArrayList<Uri> uriList = intent.getParcelableArrayListExtra("uriList");
                String videoFilename = intent.getStringExtra("fileName");

                String mimeType = intent.getStringExtra("mimeType");
                // One notification per start; a single Uri keys it by that Uri, a pair by the
                // second Uri, and lists of any other size start no job.
                if (uriList != null) {
                    notificationBuilder.setContentTitle(videoFilename);
                    notificationCounter += 1;
                    notificationManager.notify(notificationCounter, notificationBuilder.build());
                    if (uriList.size() == 1) {
                        notificationIds.put(uriList.get(0), notificationCounter);
                        // Only a mimeType containing "image" takes the image path; null or
                        // anything else is saved as video.
                        if (mimeType != null && mimeType.contains("image")) {
                            startSaveImage(uriList.get(0));
                        } else {
                            startSaveVideo(uriList.get(0));
                        }
                    } else if (uriList.size() == 2) {
                        notificationIds.put(uriList.get(1), notificationCounter);
                        startMerge(uriList.get(0), uriList.get(1));
                    }
                }
            }
        }
        // Uses Service's default restart mode; a restart with a null intent starts no job.
        return super.onStartCommand(intent, flags, startId);
    }
}
