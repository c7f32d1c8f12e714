/*
 * Draws a span of text with its own typeface, color and relative size in place of the surrounding
 * style. getSize measures on a scratch copy of the incoming paint, returns the ink-bounds width
 * and rewrites the font metrics to follow those bounds. draw applies the same changes to the real
 * paint and paints the text. Both share the static TEXT_BOUNDS rectangle, whose contents hold only
 * until the next measurement.
 */
package com.velvono.xert.Receiver;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;

public class MyTypefaceSpan extends ReplacementSpan {

    public static final Rect TEXT_BOUNDS = new Rect();
    public static final Paint LOCAL_PAINT = new Paint();
    public final Typeface type;
    public final int color;
    public final float relativeSize;

    public MyTypefaceSpan(final Typeface type, int color, float size) {
        this.type = type;
        this.color = color;
        this.relativeSize = size;
    }

    public MyTypefaceSpan(final Typeface type, int color) {
        this(type, color, 1f);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                final Paint.FontMetricsInt fm) {
       
        // Copying into LOCAL_PAINT first keeps the caller's paint unchanged by the size and
        // typeface changes while measuring.
        LOCAL_PAINT.set(paint);
        applyCustomTypeFace(LOCAL_PAINT, type);
        LOCAL_PAINT.getTextBounds(text.toString(), start, end, TEXT_BOUNDS);
        if (fm != null) {
            // descent is one seventh of the glyph height, the rest sits above the baseline
            fm.descent = (int) (TEXT_BOUNDS.height() * (1f / 7f));
                // Example: bounds 70 px tall give descent 10, top = ascent = -60 and bottom 10.
                fm.top = fm.ascent = -(TEXT_BOUNDS.height() - fm.descent);
                fm.bottom = fm.descent;
        }
        return TEXT_BOUNDS.width();
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        applyCustomTypeFace(paint, type);

        String mytext = text.toString().substring(start, end);

        paint.getTextBounds(text.toString(), start, end, TEXT_BOUNDS);
        paint.setColor(color);
        canvas.save();
        // Subtracting TEXT_BOUNDS.left puts the glyphs' left edge at x, matching the ink width
        // that getSize reported.
        canvas.drawText(mytext, x - TEXT_BOUNDS.left, y, paint);
        canvas.restore();
    }
    public final void applyCustomTypeFace(Paint paint, Typeface tf) {
        paint.setFakeBoldText(false);
        paint.setTextSkewX(0);
        paint.setTypeface(tf);
        // Multiplies the paint's current size, so 40 px with relativeSize 0.5 becomes 20. Calling
        // it again on the same paint scales again.
        paint.setTextSize(paint.getTextSize()*relativeSize);
    }
}
