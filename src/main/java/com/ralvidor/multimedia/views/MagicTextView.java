package com.ralvidor.multimedia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws an outline of the given width and colour around its text.
 */
public class MagicTextView extends TextView {
    private float strokeWidth;
    private int strokeColor;
    private boolean drawingStroke;

    public MagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStroke(float width, int color) {
        strokeWidth = width;
        strokeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeWidth > 0) {
            // The outline is the text drawn once more, stroked in the outline colour, under the
            // filled text. Switching colours here must not schedule another draw.
            int textColor = getCurrentTextColor();
            // setTextColor() calls invalidate(); this flag makes that call do nothing, so drawing
            // cannot loop.
            drawingStroke = true;
            setTextColor(strokeColor);
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeJoin(Paint.Join.ROUND);
            // A stroke is centred on the glyph edge, and the fill drawn next covers its inner
            // half, so doubling leaves the given width visible outside.
            getPaint().setStrokeWidth(strokeWidth * 2);
            super.onDraw(canvas);
            // The style goes back to fill before the second pass draws the text in its own colour
            // over the outline.
            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(textColor);
            drawingStroke = false;
        }
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        if (!drawingStroke) {
            super.invalidate();
        }
    }
}
