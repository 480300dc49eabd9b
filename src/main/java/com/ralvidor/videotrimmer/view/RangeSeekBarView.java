/*
 * Shades the video outside the range, draws a thumb bar at each edge, and turns touches into a
 * proposed range for the listener. A touch does not change start and end here; only setRange does,
 * as when VideoTrimmer's setRange sets its clamped result back.
 */
package com.ralvidor.videotrimmer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two thumbs over the timeline. The range is a pair of fractions of the video (0 to 1); the thumb
 * nearest to a touch follows it, and the listener decides the range that is set back.
 */
public class RangeSeekBarView extends View {

    public interface OnRangeChangeListener {
        void onRangeChanged(float start, float end);
    }

    /**
     * In raw pixels, not scaled by density; both thumbs are drawn inside the range.
     */
    private static final int THUMB_WIDTH = 12;

    private float start = 0, end = 1;
    private boolean movingStart;
    private OnRangeChangeListener listener;
    private final Paint shade = new Paint();
    private final Paint thumb = new Paint();

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade.setColor(0xAA000000);
        thumb.setColor(0xFFFFB300);
    }

    public void setRange(float start, float end) {
        this.start = start;
        this.end = end;
        invalidate();
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), height = getHeight();
        float left = start * width, right = end * width;
        canvas.drawRect(0, 0, left, height, shade);
        canvas.drawRect(right, 0, width, height, shade);
        canvas.drawRect(left, 0, left + THUMB_WIDTH, height, thumb);
        canvas.drawRect(right - THUMB_WIDTH, 0, right, height, thumb);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a width the fraction would divide by zero, and without a listener nothing would
        // apply the change.
        if (getWidth() == 0 || listener == null) {
            return false;
        }
        // The touch as a fraction of the width, clamped so that dragging past either edge pins the
        // thumb there.
        float x = Math.max(0, Math.min(1, event.getX() / getWidth()));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Picked once per gesture, on the press. With start 0.2, end 0.6 and a touch at 0.45,
            // the distances are 0.25 and 0.15, so the end thumb moves; a tie also moves the end.
            movingStart = Math.abs(x - start) < Math.abs(x - end);
        }
        // The other thumb keeps its value; ordering and limits are left to the listener.
        listener.onRangeChanged(movingStart ? x : start, movingStart ? end : x);
        return true;
    }
}
