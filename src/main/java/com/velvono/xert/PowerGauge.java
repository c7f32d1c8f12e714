/*
 * Draws a half-circle meter with coloured ranges on an inner arc, optional ranges on an outer arc,
 * triangular markers for the current value, a target and an mpa value, and a large central label
 * with an optional interval timer. A value is turned into an angle out of 180 degrees, running
 * from the left end over the top to the right end. The inner ranges and all three markers pass
 * that angle through LogarithmicScale.logify, which widens the low end of the scale, while outer
 * ranges stay linear. onDraw draws the arcs, the power marker, the label, then the target and mpa
 * markers, and skips the frame while transactionLock is held. Both range lists share the ranges
 * monitor between the adding methods and the drawing code.
 */
package com.velvono.xert;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.velvono.xert.UI.UI;
import com.velvono.xert.pro.R;
import com.joanzapata.iconify.Iconify;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A simple arc meter view.
 *
 */
public class PowerGauge extends View {


    /**
     * Builds the central label from speedForNumberDisplay and maxSpeed; while it is null,
     * drawNumber returns before drawing either the label or the timer.
     */
    public LabelConverter labelConverter;


    /**
     * Every value is divided by this to get its share of 180 degrees, so 50 of 100 gives 90
     * degrees before the logarithmic warp.
     */
    public double maxSpeed = 100.0d;

    /**
     * The speed value that is set via {@link #setSpeed(double)}.
     */
    public double speed = 0.0d;
    /**
     * A negative target, duration or mpa means the item is hidden: onDraw builds a marker only for
     * values of zero or more, and drawNumber draws the timer only when duration is above -1.
     */
    public double target = -1;
    public int duration = -1 ;
    public double mpa = -1;

    /**
     * The value that is shown as the number in the centre of the gauge.
     */
    public double speedForNumberDisplay = 0.0d;

    /**
     * Built once in init; drawNumber recolours txtPaintBig on each call to match the range that
     * holds the displayed value.
     */
    public Paint backgroundPaint, backgroundInnerPaint, txtPaint,
            maskPaint, ticksPaint, colorLinePaint, needlePaint, targetPaint, txtPaintBig, mpaPaint;
    public TextPaint txtPaintSmall;
    /**
     * Stays null until setDuration builds it, and drawNumber checks for that.
     */
    public StaticLayout durationLayout;
    /**
     * Pixel sizes that setLabelTextSize recomputes from the screen scale; heightOffset raises the
     * gauge centre in getOval and is added to the measured height.
     */
    public int arcStrokeWidth = 12;
    public int heightOffset = 8;
	public int defaultColor = Color.rgb(180, 180, 180);
    public double majorTickStep = 20;
    public int minorTicks = 1;
    /**
     * drawArc treats the first inner range as the start of the arc and the last as its end when
     * placing round caps, so ranges are expected in ascending order.
     */
    public final List<ColoredRange> ranges = new ArrayList<ColoredRange>();
    public final List<ColoredRange> outerRanges = new ArrayList<ColoredRange>();
	public float labelTextSize;
    public boolean showsIntervalTimer = true;

    /**
     * init runs here, so the paints exist before any setter such as setDuration or
     * setLabelTextSize uses them.
     */
    public PowerGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }


    public void setShowsIntervalTimer(boolean showsIntervalTimer) {
        this.showsIntervalTimer = showsIntervalTimer;
    }


    /**
     * Getter for maxSpeed.
     *
     * @return the maxSpeed
     */
    public double getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * @param maxSpeed the maxSpeed to set
     */
    public void setMaxSpeed(double maxSpeed) {
        // A non-positive maximum is ignored, which keeps the divisions by maxSpeed in onDraw and
        // drawArc away from zero. Ranges already added keep the end cap worked out from the old
        // maximum.
        if (maxSpeed <= 0) {
            return;
        }
        this.maxSpeed = maxSpeed;
    }

    /**
     * Getter for speed.
     */
    public double getSpeed() {
        return speed;
    }

    /**
     * @param speed the speed to set
     */
    public void setSpeed(double speed) {
        // Negative speeds are dropped and larger ones clamped, so the needle never passes the
        // right end. No redraw is requested here, so the needle moves at the next redraw.
        if (speed < 0) {
            return;
        }
        if (speed > maxSpeed) {
            speed = maxSpeed;
        }
		this.speed = speed;
    }


    /**
     * @param speed the value to show as the number
     */
    public void setSpeedDisplay(double speed) {
        // Not clamped or checked, so the label can show a value that the needle does not, such as
        // one above maxSpeed.
        this.speedForNumberDisplay = speed;
    }


    /**
     * Sets the interval duration in milliseconds and rebuilds the timer layout.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        // Integer division truncates the milliseconds, so 90500 becomes 90 seconds.
        String text = Util.formatTime(duration/1000);
        // Iconify replaces the braced token with a white timer glyph placed in front of the time
        // text.
        CharSequence s = Iconify.compute(getContext(), "{md-timer #ffffff} " + text);

        // The layout is given 1.5 times the measured text width, leaving room beyond the text
        // itself on the centred line.
        double d = txtPaintSmall.measureText(s.toString()) * 1.5d;

        durationLayout = new StaticLayout(s, txtPaintSmall, (int)d, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0F, false);
    }


	public void setTarget(double target) {
		if (target < 0) {
			// Dropping the arrow stops onDraw drawing it; onDraw builds a new one at the current
			// measured width once the target is zero or more again.
			targetArrow = null;
		}
		// Not clamped, so a target above maxSpeed gives an angle over 180 before the warp.
		this.target = target;
        postInvalidate();
    }


    public void setTargetMpa(double mpa) {
		this.mpa = mpa;
		if (mpa < 0) {
			mpaArrow = null;
		}
        postInvalidate();
    }


    /**
     * Unlike setSpeed, a negative value throws, and the view is invalidated at once, which on
     * Android has to happen on the UI thread.
     */
    private void setSpeedInternal(double newSpeed) {
        if (newSpeed < 0) {
            throw new IllegalArgumentException(
                    "Non-positive value specified as a speed.");
        }
        if (newSpeed > maxSpeed) {
            newSpeed = maxSpeed;
        }
		this.speed = newSpeed;
        invalidate();
    }

	/**
     * Default color used for ticks and text.
     */
    public int getDefaultColor() {
        return defaultColor;
    }

    /**
     * @param defaultColor the new defaultColor
     */
    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
    }

    /**
     * Getter for majorTickStep.
     * @return the majorTickStep
     */
    public double getMajorTickStep() {
        return majorTickStep;
    }

    /**
     * @param majorTickStep the majorTickStep to set
     */
    public void setMajorTickStep(double majorTickStep) {
        // A zero or negative step throws rather than being ignored as in setMaxSpeed.
        if (majorTickStep <= 0) {
            throw new IllegalArgumentException(
                    "Non-positive value specified as a major tick step.");
        }
        this.majorTickStep = majorTickStep;
    }

    /**
     * Getter for minorTicks.
     * @return the minorTicks
     */
    public int getMinorTicks() {
        return minorTicks;
    }

    /**
     * @param minorTicks the minorTicks to set
     */
    public void setMinorTicks(int minorTicks) {
        this.minorTicks = minorTicks;
    }

    /**
     * Getter for labelConverter.
     * @return the labelConverter
     */
    public LabelConverter getLabelConverter() {
        return labelConverter;
    }

    /**
     * @param labelConverter the labelConverter to set
     */
    public void setLabelConverter(LabelConverter labelConverter) {
        this.labelConverter = labelConverter;
    }

    /**
     * Removes all range settings.
     */
    public void clearColoredRanges() {
        // Both lists are cleared under one lock, so drawArc never sees one of them emptied and the
        // other still full. No redraw is requested.
        synchronized (ranges) {
            ranges.clear();
            outerRanges.clear();
        }
    }

    /**
     * Adds a 'highlighted' range to the gauge, with the given color.
     *
     * @param begin the start of the range
     * @param end the end of the range, must be bigger than begin
     * @param color the color
     */
    public void addColoredRange(double begin, double end, int color, boolean beginRounded, boolean endRounded, boolean fillTop, boolean fillBottom) {
        // Empty or reversed ranges are dropped, and a negative begin is raised to zero.
        if (begin >= end) {
            return;
        }
        if (begin < 0) {
            begin = 0;
        }
        // The end is capped at maxSpeed times 37/36, which is 185 degrees on the linear scale;
        // drawArc then clamps the warped end to 177. With maxSpeed 360 the cap is 370.
        if (end > (maxSpeed *  (37.0d/36.0D))) {
            end = maxSpeed * (37.0d/36.0D);
        }
        synchronized (ranges) {
            ranges.add(new ColoredRange(color, begin, end, beginRounded, endRounded, fillTop, fillBottom));
        }
    }

    /**
     * There is no upper cap here, because drawArc scales outer ranges by the end of the last outer
     * range and not by maxSpeed.
     */
    public void addOuterRange(double begin, double end, int color) {
        if (begin >= end) {
            return;
        }
        if (begin < 0) {
            begin = 0;
        }
        synchronized (ranges) {
            outerRanges.add(new ColoredRange(color, begin, end, false, false, false, false));
        }
    }

    /**
     * Getter for the label text size.
     * @return the label text size
     */
    public float getLabelTextSize() {
        return labelTextSize;
    }

    /**
     * Set the label text size.
     *
     * @param textSize
     */
    public synchronized void setLabelTextSize(float textSize) {
        // The null check covers calls made before the paints exist. The big and small text get 3
        // and 0.8 times the size, replacing the 6 and 3 times set in init, when labelTextSize was
        // still zero.
        labelTextSize = textSize;
        if (txtPaint != null) {
            Util.constScaleText(getContext(),txtPaint,textSize);
            Util.constScaleText(getContext(),txtPaintBig,textSize * 3);
            Util.constScaleText(getContext(),txtPaintSmall,textSize * .8f);
            float scale = Util.getConstScale(getContext());
            // Rounded to the nearest pixel: a scale of 2 gives a stroke of 24 and an offset of 16.
            arcStrokeWidth = (int)(12 * scale + 0.5f);
            heightOffset = (int)(8 * scale + 0.5f);
        }
    }

    /**
     * Set from startTransaction until commit, and also for the length of each onDraw; any frame
     * that finds it set draws nothing.
     */
    public final AtomicBoolean transactionLock = new AtomicBoolean(false);

    /**
     *
     * @returns true if view transaction was started successfully, false if it could not acquire the lock
     */
    public boolean startTransaction() {
        // Returns false when another transaction or a draw in progress holds the lock; the monitor
        // also keeps this step from overlapping commit.
        synchronized (transactionLock) {
            if (transactionLock.compareAndSet(false, true)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Releases the lock whoever set it and asks for no redraw, so changes made during the
     * transaction show at the next redraw.
     */
    public void commit() {
        synchronized (transactionLock) {
            if (transactionLock.get()) {
                transactionLock.set(false);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // When the lock is held the whole frame is skipped, and no redraw is scheduled from here.
        if (!transactionLock.compareAndSet(false, true)) {
            return;
        }
        // Order sets the layering: arcs first, then the power marker, the label, and the target
        // and mpa markers on top.
        this.drawArc(canvas);


        // Built once, at the measured width of the first draw, so later size changes keep its
        // triangle size.
        if (powerArrow == null) {
            powerArrow = new Arrow(needlePaint, getMeasuredWidth());
        }
        // The angle passed is linear; Arrow.draw applies the logarithmic warp itself.
        powerArrow.draw(getOval(canvas, 1f), (float) (getSpeed() / getMaxSpeed() * 180.0d),
                canvas);

        this.drawNumber(canvas);
        if (targetArrow == null && target >= 0) {
            // Target and mpa markers are given half the width, so their triangles are half the
            // size of the power marker.
            targetArrow = new Arrow(targetPaint,getMeasuredWidth() / 2);
        }
        if (targetArrow != null)
            targetArrow.draw(getOval(canvas,1f), (float)(((180) * ((target) / getMaxSpeed()))), canvas);
        if (mpaArrow == null && mpa >= 0) {
            mpaArrow = new Arrow(mpaPaint,getMeasuredWidth() / 2);
        }
        if (mpaArrow != null)
            mpaArrow.draw(getOval(canvas,1f), (float)(((180) * ((mpa) / getMaxSpeed()))), canvas);
        transactionLock.set(false);
    }


    @Override
    public void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {

        // Small screens keep the standard measuring and skip the half-circle sizing below.
        if (UI.isTinyScreen()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }


        int width  = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Width is capped at twice the height so the half circle fits; a spec of 800 by 300 gives
        // a width of 600 and a measured size of 600 by 308 with heightOffset 8.
        if (width/2 > height) {
            width = height * 2;
        }

        setMeasuredDimension(width, width / 2 + heightOffset);
    }


    public interface LabelConverter {
        String getLabelFor(double progress, double maxProgress);
    }

    public final synchronized void drawNumber(Canvas canvas) {
        if (labelConverter == null) {
            return;
        }
        RectF innerOval = getOval(canvas,1f);
        float xPos = innerOval.centerX();
        // The baseline is raised by a twentieth of the full oval width above the centre, and the
        // centred text alignment of txtPaintBig places it across the middle.
        float yPos = (innerOval.centerY() - innerOval.width()/20);

        synchronized (this.ranges) {
            // The first range in list order whose bounds include the value, both ends inclusive,
            // sets the colour; if none match, the default is used; with an empty list the colour
            // from the previous draw is kept.
            for (ColoredRange range : this.ranges) {

                if (range.begin <= speedForNumberDisplay && speedForNumberDisplay <= range.end) {
                    txtPaintBig.setColor(range.color);
                    break;
                } else
                    txtPaintBig.setColor(defaultColor);
            }
        }
        canvas.drawText(labelConverter.getLabelFor(speedForNumberDisplay, maxSpeed),
                xPos, yPos, txtPaintBig);
        if (showsIntervalTimer) {
            if (duration > -1) {
                if (durationLayout != null) {
                    canvas.save();

                    // Centres the timer box on the oval centre, just under the label's baseline.
                    canvas.translate(xPos - durationLayout.getWidth() / 2.0f, innerOval.centerY() - durationLayout.getHeight() / 2.0f);
                    durationLayout.draw(canvas);
                    canvas.restore();
                }
            }
        }

    }

    public Arrow powerArrow = null;
    public Arrow targetArrow = null;
    public Arrow mpaArrow = null;


    /**
     * A triangular marker drawn just outside the inner arc at a given angle; it keeps the last
     * rect and angle so that draw(Canvas) can draw it again.
     */
    public static class Arrow {

        public float radius;
        public float logAngle;
        public float txtX;
        public float txtY;
        public float arrowWidth;
        public float arrowHeight;
        public Paint red;
        public RectF rect;
        public float angle = 0.0F;
        public Path path = new Path();
        public Matrix mMatrix = new Matrix();
        // Rotation offset of the arrow shape; when non-zero the path is transformed by mMatrix
        public float arrowAngleOffset = 0;


        public Arrow(Paint paint, float gaugeWidth) {
            // The paint is copied, so the fill style and shadow do not change the shared needle,
            // target or mpa paint.
            red = new Paint(paint);
            this.red.setStyle(Paint.Style.FILL);
            red.setShadowLayer(10, 0, 0, Color.BLACK);
            // A width of 600 gives a triangle 60 long with a base reaching 15 either side of the
            // centre line.
            arrowWidth = gaugeWidth / 10;
            arrowHeight = arrowWidth / 4;
        }

        public final synchronized void draw(RectF rect, float angle, Canvas canvas) {
            this.rect = new RectF(rect);
            this.angle = angle;
            this.draw(canvas);
        }

        public final synchronized void draw(Canvas canvas) {

            // 0.3 of the full oval width is the radius of the inner arc (getOval at scale 0.6),
            // and 10 more pixels put the tip just outside it; a width of 600 gives 190.
            radius = rect.width() * .6f * 0.5f + 10;

            // Warps the linear angle; 90 of 180 becomes about 131.8 degrees.
            logAngle = (float) (0 + LogarithmicScale.logify(angle, 180));

            canvas.save();
            // Rotating by 180 plus the angle about the centre points the x axis left at 0, up at
            // 90 and right at 180, matching the 180-plus-angle arcs in drawArc.
            canvas.rotate(180 + logAngle, rect.centerX(),
                    rect.centerY());

            txtX = rect.centerX() + radius;
            txtY = rect.centerY();

            // Turning about the tip point makes local +y face the centre, so the path below has
            // its tip at the radius and its base facing inward.
            canvas.rotate(90, txtX, txtY);

            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(0, 0);
            path.lineTo(-arrowHeight, arrowWidth);
            path.lineTo(+arrowHeight, arrowWidth);
            path.close();


            if (arrowAngleOffset != 0) {
                path.transform(mMatrix);
            }
            // The path is built around the origin and then moved to the tip point in the rotated
            // canvas.
            path.offset(txtX, txtY);


            canvas.drawPath(path, red);
            // Undoes both rotations so that later drawing uses the unrotated canvas.
            canvas.restore();


        }
    }

    /**
     * Draws the arc.
     *
     * @param canvas the canvas to paint on
     */
    public final void drawArc(Canvas canvas) {

        RectF oval = this.getOval(canvas, 1f);
        RectF innerOval;

        // inner arc for the coloured ranges
        innerOval = this.getOval(canvas, .6f);

        // outer arc for the outer ranges
        RectF outerOval = this.getOval(canvas, .8f);

        // Resets the shared paint that each range below recolours and re-strokes.
        colorLinePaint.setColor(defaultColor);
        colorLinePaint.setStrokeWidth(arcStrokeWidth);

        synchronized (this.ranges) {
            // Outer angles are scaled by the end of the last outer range, so that range should
            // hold the highest end. With a last end of 200, the range 50 to 100 spans 45 to 90
            // degrees, drawn from 225 with a sweep of 45.
            if (outerRanges.size() > 0) {
                double maxspeed = outerRanges.get(outerRanges.size() - 1).end;
                for (int i = this.outerRanges.size() - 1; i >= 0; i--) {

                    ColoredRange range = outerRanges.get(i);
                    colorLinePaint.setColor(range.getColor());
                    colorLinePaint.setStrokeWidth(arcStrokeWidth + 1);

                    colorLinePaint.setStrokeCap(Paint.Cap.ROUND);
                    float startAngle = (float) ((range.getBegin() / maxspeed) * 180.0d);
                    float endAngle = (float) ((range.getEnd() / maxspeed) * 180.0d);
                    // Linear angles are clamped to 3 to 177 degrees, keeping the round caps inside
                    // the half circle.
                    startAngle = Math.max(3f, startAngle);
                    startAngle =  Math.min(177f, startAngle);
                    endAngle = Math.max(3f, endAngle);
                    endAngle =  Math.min(177f, endAngle);
                    canvas.drawArc(outerOval, 180f + startAngle , endAngle - startAngle, false, colorLinePaint);
                }
            }


            // Ranges are drawn from last to first, so lower ranges paint over the ends of higher
            // ones.
            for (int i = this.ranges.size() - 1; i >= 0; i--) {

                ColoredRange range = ranges.get(i);
                colorLinePaint.setColor(range.getColor());
                colorLinePaint.setStrokeWidth(arcStrokeWidth + 1);
                // round caps at both ends of the whole arc
                if (i == 0) {
                    colorLinePaint.setStrokeCap(Paint.Cap.ROUND);
                    // A 0.1-degree arc at 183, the clamped start, shows almost only its round cap;
                    // the bodies use butt caps, so joins between ranges stay flat.
                    canvas.drawArc(innerOval, 183.0f, 0.1f, false, colorLinePaint);
                    colorLinePaint.setStrokeCap(Paint.Cap.BUTT);
                }
                if (i == ranges.size() - 1) {
                    colorLinePaint.setStrokeCap(Paint.Cap.ROUND);
                    canvas.drawArc(innerOval, 357.0f, 0.1f, false, colorLinePaint);
                    colorLinePaint.setStrokeCap(Paint.Cap.BUTT);
                }
                double startAngle = (float) (((range.getBegin()) / maxSpeed) * 180.0d);
                // With maxSpeed 100 and a range of 0 to 50: the start is 0, which warps to 0 and
                // is raised to 3, giving arcStart 183; the end is 90 degrees, which warps to about
                // 131.8, so the sweep is about 128.8.
                float arcStart = (float) (Math.min(177d, Math.max(3d, LogarithmicScale.logify(startAngle, 180d))) + 180d);
                double endAngle = ((range.getEnd()) / maxSpeed) * 180.0d;
                float sweep = (float) (Math.max(3d, Math.min(177d, LogarithmicScale.logify(endAngle, 180d)))
                        - (arcStart - 180d));
                canvas.drawArc(innerOval, arcStart,
                        sweep,
                        false, colorLinePaint);

            }

        }
    }

    /**
     * Returns a square whose side is the smaller of the width and twice the height, times scale;
     * every scale shares the same centre, so the inner, outer and full ovals are concentric.
     */
    public final RectF getOval(Canvas canvas, float scale) {

        int width = (getWidth() - getPaddingLeft() - getPaddingRight());
        // Doubled because only the upper half of the circle is inside the view. For 600 by 308
        // with no padding the side is 600 and the offset is (616-600)/2-8 = 0, so the centre is at
        // (300, 300).
        int height = (getHeight() - getPaddingTop() - getPaddingBottom()) * 2;

        RectF oval;
        if (height >= width) {
            oval = new RectF(0, 0, width * scale, width * scale);
        } else {
            oval = new RectF(0, 0, height * scale, height * scale);
        }

        // Center the rect in the canvas
        final float diffx = (width - oval.width()) / 2 + getPaddingLeft();
        final float diffy = (height - oval.height()) / 2 + getPaddingTop() - heightOffset;
        // Positioned in the view's own coordinates.
        oval.offset(diffx, diffy);
        return oval;
    }

    public final void init(AttributeSet attrs) {

        // The marker paints use setShadowLayer, and drawing in a software layer lets those shadows
        // show on shapes.
        if (Build.VERSION.SDK_INT >= 11 && !isInEditMode()) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        this.setDrawingCacheEnabled(true);


        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.rgb(127, 127, 127));

        backgroundInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundInnerPaint.setStyle(Paint.Style.FILL);
        backgroundInnerPaint.setColor(Color.rgb(150, 150, 150));

        txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        txtPaint.setColor(Color.WHITE);
        // labelTextSize is still zero here; the sizes that are used come from the setLabelTextSize
        // call at the end of init.
        txtPaint.setTextSize(labelTextSize);
        txtPaint.setTextAlign(Paint.Align.CENTER);
        this.txtPaint.setLinearText(true);
        this.txtPaint.setShadowLayer(4, 2, 2, Color.BLACK);
        Util.robotoTypeface(txtPaint,getContext());

        this.txtPaintBig = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.txtPaintBig.setColor(Color.WHITE);
        this.txtPaintBig.setTextSize(labelTextSize * 6);
        this.txtPaintBig.setTextAlign(Paint.Align.CENTER);
        this.txtPaintBig.setLinearText(true);
        Util.robotoTypeface(txtPaintBig,getContext());

        this.txtPaintSmall = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.txtPaintSmall.setColor(Util.resolveColor(getContext(), R.color.flatBlue));
        this.txtPaintSmall.setTextSize(labelTextSize * 3);
        this.txtPaintSmall.setLinearText(true);
        Util.robotoTypeface(txtPaintSmall,getContext());


        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setDither(true);


        ticksPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ticksPaint.setStrokeWidth(3);
        ticksPaint.setStyle(Paint.Style.STROKE);
        ticksPaint.setColor(defaultColor);

        colorLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        colorLinePaint.setStyle(Paint.Style.STROKE);
        colorLinePaint.setStrokeWidth(5);
        colorLinePaint.setColor(defaultColor);


        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setStrokeWidth(0);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setColor(Color.argb(200, 255, 255, 255));


        targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        targetPaint.setStrokeWidth(0);
        targetPaint.setStyle(Paint.Style.STROKE);
        targetPaint.setColor(Color.argb(200, 243, 156, 18));


        mpaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mpaPaint.setStrokeWidth(0);
        mpaPaint.setStyle(Paint.Style.STROKE);
        mpaPaint.setColor(Util.resolveColor(getContext(), R.color.flatBlue));


        // Defaults to 20 pixels when no attribute set is given; getDimension converts the
        // attribute's units to pixels.
        float textSize = 20;
        if (attrs != null) {
            int[] attrsArray = new int[]{
                    android.R.attr.textSize
            };
            TypedArray a = getContext().obtainStyledAttributes(attrs, attrsArray);
            textSize = a.getDimension(0, 20);
            a.recycle();
        }
        // Must run after the paints are created, because it rescales them.
        setLabelTextSize(textSize);
    }


    /**
     * Only the colour, begin and end are stored; the four flag parameters are not kept.
     */
    public static class ColoredRange {
        public int color;
        public double begin;
        public double end;

        public ColoredRange(int color, double begin, double end, boolean roundTop, boolean roundBottom, boolean fillTop, boolean fillBottom) {
            this.color = color;
            this.begin = begin;
            this.end = end;
        }

        /**
         * Getter for color.
         *
         * @return the color
         */
        public int getColor() {
            return color;
        }

        /**
         * Getter for begin.
         *
         * @return the begin
         */
        public double getBegin() {
            return begin;
        }

        /**
         * Getter for end.
         *
         * @return the end
         */
        public double getEnd() {
            return end;
        }

    }

    /**
     * Its fields are static and public, so changing steepness or offset reshapes the needle and
     * inner arc of every gauge.
     */
    public static class LogarithmicScale {

        //Steepness of logarithmic scale
        public static double steepness = 8;

        //Shifts y value up so logarithmic zero is equivalent to normal scale zero.
        public static double offset = 1;

        /**
         * Finds the y value of a logarithmic scale with gradient determined by steepness
         */
        public static double logTransform(double x) {
            return Math.log(offset + steepness * x);
        }

        /**
         * Finds the y value of a logarithmic scale which starts at 0,0 and ends at 1,1 with gradient
         * determined by steepness
         */
        public static double normalizedLog(double x) {
            // Maps 0 to 0 and 1 to 1; with steepness 8 and offset 1 this is ln(1+8x)/ln 9, so 0.5
            // gives ln 5/ln 9, about 0.732.
            return (logTransform(x) - logTransform(0)) / (logTransform(1) - logTransform(0));
        }

        public static double logify(double x, double max) {
            // Scales the curve to the range 0 to max: 90 of 180 gives 180 × 0.732, about 131.8.
            return max * normalizedLog(x / max);
        }
    }
}
