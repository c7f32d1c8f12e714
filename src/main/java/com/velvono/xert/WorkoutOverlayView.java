package com.velvono.xert;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.velvono.xert.pro.R;
import com.jjoe64.graphview.GraphView;

public class WorkoutOverlayView extends View {
    public String mLabelText;
    public int mLabelColor = Color.WHITE;
    public Paint mLinePaint;
    public Paint mArrowPaint;
    public Paint mFtpPaint;
    public TextPaint mTextPaint;
    public float mTextWidth;
    public float mTextHeight;

    public WorkoutOverlayView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        mLabelText = "TP";
        init( attrs, 0 );
    }

    public int paddingLeft = 0;
    public int paddingTop = 0;
    public float xLine = 0;
    public float yLine = 0;
    public float arrowSize = 10;
    public Path mPath = new Path();
    public float xText = 0;
    public boolean positionText = false;
    public GraphView graphView = null;
    public final void init( AttributeSet attrs, int defStyle ) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.WorkoutOverlayView, defStyle, 0 );

        a.recycle();

        // Set up a default TextPaint object
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        mFtpPaint = new Paint();
        mFtpPaint.setFlags( Paint.ANTI_ALIAS_FLAG );

        mLinePaint = new Paint();

        mArrowPaint = new Paint();
        mArrowPaint.setFlags( Paint.ANTI_ALIAS_FLAG );

        // Update TextPaint and text measurements from attributes
        invalidateTextPaintAndMeasurements();
    }

    public final void invalidateTextPaintAndMeasurements() {
        Util.constScaleText( getContext(), mTextPaint, 12 );
        Util.robotoTypeface( mTextPaint, getContext() );
        mTextPaint.setColor( Util.resolveColor( getContext(), R.color.flatOrange ) );
        mTextWidth = mTextPaint.measureText(mLabelText);

        mLinePaint.setColor( 0xffff0000 );
        mLinePaint.setStrokeWidth( 0 );

        mArrowPaint.setColor( 0xffff0000 );

        mFtpPaint.setColor( Util.resolveColor( getContext(), R.color.flatOrange ) );
        mFtpPaint.setStrokeWidth( 0 );

        mTextHeight = mTextPaint.getFontMetrics().top;
    }

    @Override
    public void onDraw( Canvas canvas ) {
        drawFtp( canvas );
        if( progressX >= 0 && progressX <= 1) {
            canvas.drawLine( xLine, paddingTop, xLine, paddingTop + contentHeight, mLinePaint );
            if( progressY >= 0 && progressY <= 1 ) {
                mPath.reset();
                mPath.moveTo( xLine, yLine );
                mPath.rLineTo( arrowSize * 2, arrowSize );
                mPath.rLineTo( 0, -2 * arrowSize );
                mPath.close();
                canvas.drawPath( mPath, mArrowPaint );
            }
        }
    }

    public final void drawFtp( Canvas canvas ) {
        canvas.drawLine( paddingLeft, yFtp, paddingLeft + contentWidth,
                yFtp, mFtpPaint );
        if( positionText && progressX > 0.75 ) {
            xText = paddingLeft;
            positionText = false;
        } else if( !positionText && progressX < 0.25 ) {
            xText = paddingLeft + contentWidth - mTextWidth;
            positionText = true;
        }
        canvas.drawText(mLabelText, xText, yFtp - mTextHeight, mTextPaint);
    }

    @Override
    public void onLayout( boolean changed, int left, int top, int right, int bottom ) {
        super.onLayout( changed, left, top, right, bottom );
        refreshGraph();
    }

    public void refreshGraph() {
        if( graphView != null )
            attachGraph( graphView );
    }

    public int contentHeight;
    public int contentWidth;
    public void attachGraph( GraphView graph ) {
        graphView = graph;
        if( graph != null ) {
            paddingLeft = graph.getGraphContentLeft();
            paddingTop = graph.getGraphContentTop();
            contentWidth = graph.getGraphContentWidth();
            contentHeight = graph.getGraphContentHeight();
            arrowSize = contentHeight / 20;
            xLine = paddingLeft + progressX * contentWidth;
            yLine = paddingTop + (1 - progressY) * contentHeight;
            yFtp = paddingTop + (1 - progressFtp) * contentHeight;
            xText = paddingLeft + contentWidth - mTextWidth;
            positionText = true;
        }
    }

    /**
     * Gets the label colour.
     *
     * @return The label colour.
     */
    public int getLabelColor() {
        return mLabelColor;
    }

    /**
     * Sets the label colour and refreshes the text paint and measurements.
     *
     * @param labelColor The label colour to use.
     */
    public void setLabelColor( int labelColor ) {
        mLabelColor = labelColor;
        invalidateTextPaintAndMeasurements();
        mTextPaint.setColor( mLabelColor );
        invalidate();
    }

    public float progressX = 0;
    public float progressY = 0;
    public float progressFtp = 0;
    public float yFtp = 0;
    public void setProgress( float x, float y ) {
        progressX = x;
        progressY = y;
        xLine = paddingLeft + progressX * contentWidth;
        yLine = paddingTop + (1 - progressY) * contentHeight;
        invalidate();
    }

    public void setFtpProgress( float y ) {
        progressFtp = y;
        yFtp = paddingTop + (1 - progressFtp) * contentHeight;
        invalidate();
    }
}
