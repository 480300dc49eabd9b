/*
 * Records touches as paths and redraws them all: onTouchEvent appends a new Path on each press,
 * extends the newest one on each move and on the lift, then invalidates so that onDraw strokes
 * every path in order with one shared Paint.
 */
package com.ralvidor.multimedia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the strokes of the touches it receives: each press starts a new stroke that follows the
 * finger until it lifts. Strokes stay until the view goes away.
 */
public class FingerPaintView extends View {
    /**
     * Given in density-independent pixels; the constructor multiplies it by the display density,
     * so at density 2 the line is 8 px wide.
     */
    private static final float STROKE_WIDTH_DP = 4f;

    /**
     * Kept oldest first; only the last path is ever extended, and nothing here removes entries.
     */
    private final List<Path> strokes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FingerPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Path stroke = new Path();
                stroke.moveTo(x, y);
                strokes.add(stroke);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Guards against a move or lift with no recorded press, which would otherwise call
                // get(-1) and throw.
                if (!strokes.isEmpty()) {
                    strokes.get(strokes.size() - 1).lineTo(x, y);
                }
                break;
            default:
                // Any other action, such as a cancel or a second pointer, is not consumed and
                // causes no redraw.
                return false;
        }
        // Redraws after every consumed event so the stroke grows as the finger moves.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Path stroke : strokes) {
            canvas.drawPath(stroke, paint);
        }
    }
}
