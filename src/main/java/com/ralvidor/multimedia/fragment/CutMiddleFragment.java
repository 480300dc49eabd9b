package com.ralvidor.multimedia.fragment;

import android.view.MenuItem;

import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.video.R;
import com.ralvidor.videotrimmer.VideoTrimmer;
import com.ralvidor.videotrimmer.util.VideoCutter;

import java.io.File;

/**
 * The trim screen the other way round: the range chosen on the timeline is cut out, and what is
 * before and after it is joined into a new record file.
 */
public class CutMiddleFragment extends TrimVideoFragment {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_trim) {
            VideoTrimmer trimmer = getTrimmer();
            final File source = new File(getArguments().getString("filePath"));
            // Positions are read on the UI thread before the worker starts, so moving the timeline
            // afterwards does not change this cut.
            final int start = trimmer.getStartPosition(), end = trimmer.getEndPosition();
            onTrimStarted();
            // The cut runs off the UI thread, and onTrimFinished and onError are called from this
            // worker thread.
            new Thread(() -> {
                try {
                    onTrimFinished(VideoCutter.cutMiddle(source, MediaFiles.createRecordFile(), start, end).getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(e.getMessage());
                }
            }).start();
        }
        // Every menu item is reported as handled, not only the trim action.
        return true;
    }
}
