/*
 * Wraps a VideoView, a position SeekBar, a frame strip and a two-thumb range bar around one shared
 * range, startPosition and endPosition in ms. The range bar reports fractions; these are scaled by
 * duration and clamped in setRange, which pushes the clamped fractions back to the bar and updates
 * the label. handleVideoPrepared must run once the player is prepared, through the prepare
 * listener, because duration stays 0 until then and the range stays empty. Playback is kept inside
 * the range by progressUpdate and the completion listener. trimVideo passes the range to
 * VideoCutter.trim on a new thread.
 */
package com.ralvidor.videotrimmer;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralvidor.videotrimmer.listener.OnPrepareVideoListener;
import com.ralvidor.videotrimmer.listener.OnTrimVideoListener;
import com.ralvidor.videotrimmer.util.VideoCutter;
import com.ralvidor.videotrimmer.view.RangeSeekBarView;
import com.ralvidor.videotrimmer.view.TimeLineView;

import java.io.File;
import java.util.Locale;

/**
 * A video preview over a timeline of its frames, with a start/end range that the user drags.
 * trimVideo() writes that range of the video to the destination file. Positions are in ms.
 */
public class VideoTrimmer extends FrameLayout {

    /** The shortest range, where the video is long enough. */
    private static final int MIN_RANGE = 1000;

    private final VideoView videoView;
    private final View playIcon;
    private final View timeInfo;
    private final TextView sizeText, selectionText, timeText;
    private final SeekBar positionBar;
    private final TimeLineView timeLineView;
    private final RangeSeekBarView rangeBar;

    private OnTrimVideoListener trimListener;
    private OnPrepareVideoListener prepareListener;
    private String sourcePath, destinationPath;
    /**
     * Held in ms; Integer.MAX_VALUE means no limit, which is why setRange adds it to the start as
     * a long.
     */
    private int maxDuration = Integer.MAX_VALUE;
    /**
     * duration is 0 until handleVideoPrepared; setRange keeps both positions within 0..duration.
     */
    private int duration, startPosition, endPosition;

    /** While playing: follows the position, and stops at the end of the range. */
    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            int position = videoView.getCurrentPosition();
            showPosition(position);
            // Reaching the end of the range pauses and rewinds to its start, so the next play
            // begins there.
            if (position >= endPosition) {
                pause();
                videoView.seekTo(startPosition);
            } else if (videoView.isPlaying()) {
                // Polls every 100 ms only while playing; after a pause, the next run sees
                // isPlaying false and the loop ends.
                postDelayed(this, 100);
            }
        }
    };

    public VideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_time_line, this, true);
        videoView = findViewById(R.id.video_loader);
        playIcon = findViewById(R.id.icon_video_play);
        timeInfo = findViewById(R.id.timeText);
        sizeText = findViewById(R.id.textSize);
        selectionText = findViewById(R.id.textTimeSelection);
        timeText = findViewById(R.id.textTime);
        positionBar = findViewById(R.id.handlerTop);
        timeLineView = findViewById(R.id.timeLineView);
        rangeBar = findViewById(R.id.timeLineBar);

        videoView.setOnPreparedListener(mp -> {
            if (prepareListener != null) {
                prepareListener.onVideoPrepared();
            }
        });
        videoView.setOnCompletionListener(mp -> {
            pause();
            videoView.seekTo(startPosition);
        });
        findViewById(R.id.layout_surface_view).setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                pause();
            } else {
                play();
            }
        });
        positionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // showPosition calls setProgress, which also fires this listener with fromUser
                // false; only user drags may seek.
                if (fromUser) {
                    videoView.seekTo(progress);
                    showPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The bar gives fractions from 0 to 1: 0.25 of a 60000 ms video becomes 15000. setRange
        // clamps the result and sets it back on the bar.
        rangeBar.setOnRangeChangeListener((start, end) -> setRange((int) (start * duration), (int) (end * duration)));
    }

    /** The longest range, in whole seconds. */
    public void setMaxDuration(int seconds) {
        // Converted to ms to match the positions; it applies from the next setRange call.
        maxDuration = seconds * 1000;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        trimListener = listener;
    }

    public void setOnPrepareVideoListener(OnPrepareVideoListener listener) {
        prepareListener = listener;
    }

    /** The file that trimVideo() writes. */
    public void setDestinationPath(String file) {
        destinationPath = file;
    }

    public void setVideoPath(String path) {
        sourcePath = path;
        videoView.setVideoPath(path);
        sizeText.setText(Formatter.formatShortFileSize(getContext(), new File(path).length()));
        timeLineView.setVideo(path);
    }

    public void setVideoInformationVisibility(boolean visible) {
        timeInfo.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setCreateTimeLineListener(TimeLineView.OnCreateTimeLineListener listener) {
        timeLineView.setOnCreateTimeLineListener(listener);
    }

    /** Takes the prepared video's length; the range starts as the whole video, up to the max. */
    public void handleVideoPrepared() {
        // getDuration can be negative when the length is unknown; clamping to 0 then leaves an
        // empty range.
        duration = Math.max(0, videoView.getDuration());
        positionBar.setMax(duration);
        setRange(0, duration);
        showPosition(0);
    }

    /**
     * Sets the range inside the video. It is at least MIN_RANGE long (the whole video if that is
     * shorter) and at most the max duration; where they clash, the start stays and the end moves.
     */
    public void setRange(int start, int end) {
        // Example with duration 10000 and max 3000: setRange(9800, 9900) gives start 9000, leaving
        // room for 1000, and end 10000. setRange(2000, 8000) gives start 2000 and end 5000, cut to
        // the max. A 600 ms video always gets 0 to 600.
        int minRange = Math.min(MIN_RANGE, duration);
        startPosition = Math.max(0, Math.min(start, duration - minRange));
        endPosition = Math.min(duration, Math.max(end, startPosition + minRange));
        endPosition = (int) Math.min(endPosition, (long) startPosition + maxDuration);
        // Skips the division before a video is prepared, when duration is 0.
        if (duration > 0) {
            rangeBar.setRange(startPosition / (float) duration, endPosition / (float) duration);
        }
        selectionText.setText(formatTime(startPosition) + " - " + formatTime(endPosition));
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    /**
     * Writes the range to the destination on a background thread. Without a range (the video is
     * not prepared) the trim is cancelled.
     */
    public void trimVideo() {
        pause();
        // The range is empty only while duration is 0. trimListener has no null check, so it must
        // be set before trimming.
        if (endPosition <= startPosition) {
            trimListener.onTrimCancelled();
            return;
        }
        trimListener.onTrimStarted();
        // The values are copied on the calling thread, so range changes during a trim do not reach
        // the worker.
        final int start = startPosition, end = endPosition;
        new Thread(() -> {
            try {
                VideoCutter.trim(new File(sourcePath), new File(destinationPath), start, end);
                // This callback and onError run on the worker thread, not the UI thread.
                trimListener.onTrimFinished(destinationPath);
            } catch (Exception e) {
                e.printStackTrace();
                trimListener.onError(e.getMessage());
            }
        }).start();
    }

    private void play() {
        int position = videoView.getCurrentPosition();
        // Playing from outside the range, or from its end, restarts at the range start.
        if (position < startPosition || position >= endPosition) {
            videoView.seekTo(startPosition);
        }
        videoView.start();
        playIcon.setVisibility(GONE);
        post(progressUpdate);
    }

    private void pause() {
        videoView.pause();
        playIcon.setVisibility(VISIBLE);
    }

    private void showPosition(int position) {
        positionBar.setProgress(position);
        timeText.setText(formatTime(position));
    }

    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        // Minutes, seconds and tenths: for 75250 ms, 75 s gives 01:15, and 250 / 100 gives .2.
        return String.format(Locale.US, "%02d:%02d.%d", seconds / 60, seconds % 60, ms % 1000 / 100);
    }
}
