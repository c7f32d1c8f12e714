/*
 * A disabled seek bar that shows how far the current cadence is from an optimal cadence. An
 * optimal-cadence listener stores both values, prints the cadence in a circular bubble and calls
 * setProgressToOptimalCadence. That method moves the bubble away from the midpoint mid by the
 * signed square of the gap. Large moves animate frame by frame through postOnAnimation, with
 * animLock allowing one animation at a time; small moves jump straight to the target. The text
 * colour goes to the centre, mid or edge colour by distance from mid. onLayout rebuilds the
 * matching gradient for the bar and outline. The listener is unregistered on detach.
 */
package com.velvono.xert;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.velvono.xert.Fatigue.RealmCadenceOptimizer;
import com.velvono.xert.UI.UI;
import com.velvono.xert.pro.R;
import com.calvifen.observer.IListener;
import com.calvifen.observer.OptimalCadenceEventListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class BubbleSeekbarView extends AppCompatSeekBar
{
	public TextPaint mTextPaint;
	public Paint mBarPaint;
	public Paint mBubblePaint;
	public Paint mOutlinePaint;
	public float mTextHeight;
	public float mTextBaseline;
	public float mBarHeight;
    /**
     * Progress value that means no gap between cadence and optimal cadence. The maximum is twice
     * this, so progress runs from 0 to 900.
     */
    public int mid = 450;
    /**
     * Read by the running animation on every frame, so a new event during an animation changes
     * where that animation ends.
     */
    public int progressTarget = 0;
	
	public int centreColor;
	public int midColor;
	public int edgeColor;
	public IListener<RealmCadenceOptimizer.OptimalCadenceEvent> mOptimalCadenceListener;
    /**
     * True from the moment an animation runnable is posted until it reaches its target. While it
     * is true, events only update progressTarget.
     */
    public final AtomicBoolean animLock = new AtomicBoolean(false);
    
    public BubbleSeekbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init(attrs, 0);
    }
    
    @Override
    public void onDetachedFromWindow ()
    {
    	super.onDetachedFromWindow ();
    	// The listener is null when the view was built in edit mode.
    	if (mOptimalCadenceListener != null)
    	    mOptimalCadenceListener.unregister();
    }
 
    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // On tiny screens the superclass size is kept. Otherwise the height is 2.5 text heights
        // plus vertical padding.
        if (UI.isTinyScreen())
        	return;
        setMeasuredDimension(
        		resolveSizeAndState(getMeasuredWidth(), widthMeasureSpec, 0),
                resolveSizeAndState((int)(mTextHeight*2.5 + getPaddingTop() + getPaddingBottom()), heightMeasureSpec, 0));
    }
    
    public final void init(AttributeSet attrs, int defStyle) {
        setEnabled(false);
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        Util.robotoTypeface(mTextPaint, getContext());
        // Needs mTextPaint to exist already, because it scales that paint and derives mTextHeight
        // and mBarHeight from it.
        setTextSize(35.0f);
        mTextPaint.setColor(0xFFFFFFFF);

        mBubblePaint = new Paint();
        mBubblePaint.setColor(Color.BLACK);
        mBubblePaint.setStyle(Paint.Style.FILL);
        
        centreColor = Util.resolveColor(getContext(), R.color.flatGreen);
        midColor = Util.resolveColor(getContext(), R.color.flatYellow);
        edgeColor = Util.resolveColor(getContext(), R.color.flatRed);
        
        mOutlinePaint = new Paint();
        mOutlinePaint.setColor(Color.WHITE);
        mOutlinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mOutlinePaint.setStrokeWidth(3f*Util.getConstScale(getContext()));
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        
        mBarPaint = new Paint();
        mBarPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mBarPaint.setStrokeWidth(0f);
        mBarPaint.setStyle(Paint.Style.FILL);
        
        mTextPaint.measureText(txt);
        
        // init defaults:
        setMax(mid*2);
        setProgress(mid);
        // Returns before creating the listener, so layout previews never register it.
        if (isInEditMode())
        	return;
        
        this.mOptimalCadenceListener = new OptimalCadenceEventListener()
        {
			@Override
			public void onEvent(RealmCadenceOptimizer.OptimalCadenceEvent event)
			{
				optimalCadence = event.get_optimal_cadence();
				cadence = event.get_cadence();
				set((int)cadence);
				setProgressToOptimalCadence();
			}
		};
    }

	public double cadence = 0;
	public double optimalCadence = 0;

	public final int cap(int p)
	{
		int max = getMax ();
		if (p>max)
			p = max;
		if (p<0)
			p=0;
		return p;
	}

	public final void setProgressToOptimalCadence ()
	{
		// For example, cadence 95 against optimal 90 gives 450 + 5*5 = 475, and cadence 80 gives
		// 450 - 100 = 350. A gap of 22 or more squares past 450 and is capped at 0 or 900.
		progressTarget = cap((int)(mid + Math.abs(cadence-optimalCadence)*(cadence-optimalCadence)));
		
		if(!animLock.get()) {
			// animated scrolling for larger changes
			if (Math.abs (progressTarget-getProgress ())>3){
				animLock.set (true);
				
				postOnAnimation (new Runnable ()
				{
					// The start time and progress are captured when the runnable is created. From
					// then on the runnable steps its own copy of progress rather than re-reading
					// the bar.
					long millis = System.currentTimeMillis();
					int progress = getProgress();							 
					@Override
					public void run ()
					{
						long t = System.currentTimeMillis ();
						long dt = t-millis;
						// Moves the remaining distance times elapsed ms / 1000, e.g. 100 away
						// after 16 ms steps 1. When integer division gives 0, one unit is stepped.
						int rpm_delta = (int)dt*(progressTarget-progress)/1000;
						if (rpm_delta == 0)
							rpm_delta = Integer.signum(progressTarget-progress);
                        millis = t;
						// Each step is clamped so progress never passes the target.
						if (progressTarget>progress && rpm_delta>0)
                        	progress = Math.min (progressTarget, progress+rpm_delta);
						else
						if (progressTarget<progress && rpm_delta<0)
                            progress = Math.max(progressTarget, progress+rpm_delta);
						else
                            progress += rpm_delta;
						setProgress (cap(progress));
						mTextPaint.setColor (getColor (Math.abs ((getProgress () - mid) / (float) mid)));
						// Keeps re-posting until it is within 1 of the target. It then snaps to
						// the target and releases animLock so later events can start a new
						// animation.
						if (Math.abs (progressTarget - getProgress()) > 1)
							postOnAnimation(this);
						else {
							setProgress(progressTarget);
							animLock.set(false);
						}
					invalidate();}
				});
			}
				else
	            // otherwise jump directly
			{
					setProgress (progressTarget);
					mTextPaint.setColor (getColor (Math.abs ((getProgress () - mid) / (float) mid)));
					postInvalidateOnAnimation ();
			}
		} 	
	}

	/**
	 * zonePercent is the distance from mid as a fraction of mid, from 0 at the centre to 1 at
	 * either end. For example, progress 800 gives 350/450, about 0.78, which selects the edge
	 * colour.
	 */
	public final int getColor(float zonePercent)
	{
		if (zonePercent < 1.0f / 3.0f)
			return centreColor;
		if (zonePercent > 2.0f / 3.0f)
			return edgeColor;
		return midColor;
	}
    
	public void setTextSize(float size)
	{
		Context context = getContext();
		Resources r;
		if (context == null)
			r = Resources.getSystem();
		else
			r = context.getResources();
		
		Util.constScaleText (getContext (), mTextPaint, size);
		Rect bounds = new Rect ();
		// The height of the digit "0" sizes the bubble, the bar and the text centring.
		mTextPaint.getTextBounds ("0",0,1,bounds);
		mTextHeight = bounds.height();		
		mTextBaseline = bounds.exactCenterY();

        if (isInEditMode())
			mTextHeight*=0.75;
        
        // Half the bar's thickness, because the bar extends this far above and below its centre
        // line.
        mBarHeight = mTextHeight/3;
        
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		mTextPaint.setColor(getColor (Math.abs(((getProgress()-mid)/(float)mid))));
		
		int paddingLeft = getPaddingLeft ();
		int paddingTop = getPaddingTop ();
		int paddingRight = getPaddingRight ();
		int paddingBottom = getPaddingBottom ();

		int contentWidth = getWidth() - paddingLeft - paddingRight;
		int contentHeight = getHeight() - paddingTop - paddingBottom;		
		
		// The integer division happens before the float conversion. For example, progress 450 of
		// 900 on a width of 600 lands at 300 plus the left padding.
		float progressX = (getProgress ()*contentWidth / getMax ()) + paddingLeft;
		
		// The bar is centred at seven-twelfths of the content height.
		float barY = paddingTop + (contentHeight*7)/12;
		barRect.set(paddingLeft, barY-mBarHeight, paddingLeft+contentWidth, barY+mBarHeight);
		canvas.drawRoundRect(barRect, 8, 8, mBarPaint);
	
		// Drawn in order fill, text, outline, so the outline ring sits on top of the digits.
		canvas.drawCircle(progressX, barY, (float) (mTextHeight*0.9), mBubblePaint);
		// exactCenterY of the glyph bounds is negative above the baseline. Subtracting it lowers
		// the baseline so the digits are centred on barY.
		float yBase3 = barY-mTextBaseline;
		canvas.drawText(txt, progressX, yBase3, mTextPaint);
		canvas.drawCircle(progressX, barY, (float) (mTextHeight*0.9), mOutlinePaint);
	}
	
	public RectF barRect = new RectF ();

	public String txt = "0";
	
	/**
	 * Only stores the text. The listener calls setProgressToOptimalCadence right after, which
	 * triggers the redraw.
	 */
	public void set(int value) {
		txt = ""+value;
        mTextPaint.measureText(txt);
	}

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        int paddingLeft = getPaddingLeft ();
		int paddingTop = getPaddingTop ();
		int paddingRight = getPaddingRight ();
		int paddingBottom = getPaddingBottom ();

		int contentWidth = getWidth() - paddingLeft - paddingRight;
		int contentHeight = getHeight() - paddingTop - paddingBottom;
		
		float midY = paddingTop + contentHeight/2;
		
		// With null positions the five colours are spread evenly, from edge to centre and back to
		// edge, matching the zones getColor picks. It is rebuilt on each layout because it depends
		// on the content width.
		Shader gradient = new LinearGradient(paddingLeft, midY, paddingLeft+contentWidth, midY, new int[]{edgeColor, midColor,centreColor,midColor,edgeColor}, null, Shader.TileMode.CLAMP);
		mOutlinePaint.setShader(gradient);
        mBarPaint.setShader(gradient);
    }
	
}
