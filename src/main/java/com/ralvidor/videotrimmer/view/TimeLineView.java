/*
 * Builds a strip of square thumbnails across the video. setVideo, or a later width change, starts
 * createTimeLine, which grabs evenly spaced frames on a new thread with MediaMetadataRetriever.
 * The finished list is posted back to the UI thread for onDraw. thumbnails is replaced whole,
 * never modified, so onDraw draws either the old list or the new one.
 */
package com.ralvidor.videotrimmer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of video frames, one square of the view's height each, grabbed off the UI thread once
 * the view knows its size.
 */
public class TimeLineView extends View {

    /**
     * Brackets the making of the frames; onPostExecute comes from the background thread.
     */
    public interface OnCreateTimeLineListener {
        void onPreExecute();

        void onPostExecute();
    }

    private String videoPath;
    private OnCreateTimeLineListener listener;
    /**
     * Reassigned only on the UI thread, through post.
     */
    private List<Bitmap> thumbnails = new ArrayList<>();

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideo(String path) {
        videoPath = path;
        // Before layout the width is 0; onSizeChanged starts the build once the size is known.
        if (getWidth() > 0) {
            createTimeLine(getWidth(), getHeight());
        }
    }

    public void setOnCreateTimeLineListener(OnCreateTimeLineListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A change in height alone keeps the old frames.
        if (w != oldw && videoPath != null) {
            createTimeLine(w, h);
        }
    }

    private void createTimeLine(final int width, final int height) {
        // The height is the side of each square and the divisor below, so zero would divide by
        // zero.
        if (height <= 0) {
            return;
        }
        if (listener != null) {
            listener.onPreExecute();
        }
        // Copied so that a later setVideo does not change the file this build reads.
        final String path = videoPath;
        new Thread(() -> {
            List<Bitmap> frames = new ArrayList<>();
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
                long durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
                // The ceiling of width / height, so the strip covers the view: width 1000 and
                // height 120 give 9 frames, and the last one is cut at the edge.
                int count = (width + height - 1) / height;
                for (int i = 0; i < count; i++) {
                    // Frame i is taken at durationUs * i / count, snapped to the nearest key
                    // frame; 9 frames of a 90 s video fall at 0, 10, … 80 s.
                    Bitmap frame = retriever.getFrameAtTime(durationUs * i / count, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame != null) {
                        // Squashed to height x height without keeping the aspect ratio.
                        frames.add(Bitmap.createScaledBitmap(frame, height, height, false));
                    }
                }
                retriever.release();
            } catch (Exception e) {
                // On failure, the frames gathered so far are still posted.
                e.printStackTrace();
            }
            post(() -> {
                thumbnails = frames;
                invalidate();
            });
            // Runs on the worker thread, possibly before the new frames are drawn.
            if (listener != null) {
                listener.onPostExecute();
            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int x = 0;
        for (Bitmap bitmap : thumbnails) {
            // Laid edge to edge from the left, each as wide as the view is high.
            canvas.drawBitmap(bitmap, x, 0, null);
            x += bitmap.getWidth();
        }
    }
}
