/*
 * Hosts a VideoTrimmer view for one video and relays its results to the menu and the user.
 * onCreate reads the video's length; onCreateView configures the trimmer with that length, the
 * source path, a new destination file and this fragment as trim and prepare listener; the trim
 * menu action starts trimming. Trimmer callbacks hop to the UI thread, where an isActive check
 * guards a progress menu item shown when trimming starts and hidden on preparation, timeline
 * layout, success or failure; success also scans the output file.
 */
package com.ralvidor.multimedia.fragment;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.video.R;
import com.ralvidor.videotrimmer.VideoTrimmer;
import com.ralvidor.videotrimmer.listener.OnPrepareVideoListener;
import com.ralvidor.videotrimmer.listener.OnTrimVideoListener;
import com.ralvidor.videotrimmer.view.TimeLineView;

public class TrimVideoFragment extends BaseFragment implements OnTrimVideoListener, OnPrepareVideoListener {

    /**
     * Null until onCreateOptionsMenu runs, hence the null checks before each use.
     */
    private MenuItem progressMenuItem;
    private MenuItem trimMenuItem;

    private String videoPath;
    /**
     * Milliseconds read from metadata; stays 0 if the path is missing or reading fails.
     */
    private long durationMs;

    public VideoTrimmer getTrimmer() {
        return trimmer;
    }

    private VideoTrimmer trimmer;

    private void showProgressMenuItem() {
        if (!isActive()) {
            return;
        }
        if (progressMenuItem != null) {
            progressMenuItem.setVisible(true);
        }
    }

    private void hideProgressMenuItem() {
        if (!isActive()) {
            return;
        }
        if (progressMenuItem != null) {
            progressMenuItem.setVisible(false);
        }
    }

    @Override
    public void onTrimStarted() {
        // Posted to the UI thread since menu items may only be changed there.
        activity.runOnUiThread(() -> showProgressMenuItem());
    }

    @Override
    public void onTrimCancelled() {
    }

    @Override
    public void onTrimFinished(final String path) {
        activity.runOnUiThread(() -> onTrimSucceeded(path));
    }

    private void onTrimSucceeded(final String path) {
        if (!isActive()) {
            return;
        }
        MediaFiles.scanMediaFile(getActivity(), path);
        if (progressMenuItem != null) {
            progressMenuItem.setVisible(false);
        }
        Toast.makeText(activity.getApplicationContext(), getString(R.string.repair_status_success), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(final String message) {
        activity.runOnUiThread(() -> onTrimFailed(message));
    }

    private void onTrimFailed(String error) {
        if (!isActive()) {
            return;
        }
        if (progressMenuItem != null) {
            progressMenuItem.setVisible(false);
        }
        Toast.makeText(activity, getString(R.string.repair_status_failed) + ", Error: " + error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onVideoPrepared() {
        // Only hiding the menu item is posted; handleVideoPrepared runs on whichever thread called
        // this method.
        activity.runOnUiThread(() -> hideProgressMenuItem());
        trimmer.handleVideoPrepared();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        this.videoPath = getArguments().getString("filePath");
        if (videoPath != null && videoPath.length() > 0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                // The duration metadata is a string of milliseconds; a missing or unparsable value
                // lands in the catch and leaves durationMs at 0.
                durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Released in finally so the retriever is freed on both the success and failure
                // paths.
                MediaFiles.release(retriever);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.trim_video, menu);
        progressMenuItem = menu.findItem(R.id.action_show_progress);
        trimMenuItem = menu.findItem(R.id.action_trim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        // Set up the TimeLine view for trimming and trimmer parameters
        trimmer = view.findViewById(R.id.timeLine);
        // Converted to whole seconds plus one; e.g. 65400 ms gives 66, and an unread duration
        // gives 1.
        trimmer.setMaxDuration((int) (durationMs / 1000) + 1);
        trimmer.setOnTrimVideoListener(this);
        trimmer.setOnPrepareVideoListener(this);
        // Each view gets a new output file from MediaFiles.
        trimmer.setDestinationPath(MediaFiles.createRecordFile().getAbsolutePath());
        trimmer.setVideoPath(videoPath);
        trimmer.setVideoInformationVisibility(true);

        trimmer.setCreateTimeLineListener(new TimeLineView.OnCreateTimeLineListener() {

            @Override
            public void onPreExecute() {
                // do nothing
            }

            @Override
            public void onPostExecute() {
                activity.runOnUiThread(() -> onLayoutCompleted());
            }

            private void onLayoutCompleted() {
                if (!isActive()) {
                    return;
                }
                if (progressMenuItem != null) {
                    progressMenuItem.setVisible(false);
                }
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_trim) {
            // Consumes every item; only the trim action does anything.
            trimmer.trimVideo();
        }
        return true;
    }

    /**
     * Protected so a subclass can supply a different layout, which must still contain the timeLine
     * view.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_trim_video;
    }

}
