/*
 * An IconButton whose text size is always scaled through Util.constScaleText. It reads
 * extraPaddingScale, extraFont and square from the app attribute namespace, and it measures either
 * as a fixed square or with its height stretched by extraPaddingScale.
 */
package com.velvono.xert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.widget.IconButton;

public class ConstantScaleButton extends IconButton
{
	public float textScale;
	public float extraPaddingScale = 1;
	public boolean extraFont = true;
	public boolean square = false;

	public ConstantScaleButton (Context context, AttributeSet attrs)
	{
		super (context, attrs);
		init (attrs, 0);
	}
	
	public final void init (AttributeSet attrs, int defStyle)
	{

		// Captures the inflated text size before it is rescaled. The square size in onMeasure is
		// based on this raw value.
		textScale = getTextSize ();
		
		setTextSize (textScale);
		extraPaddingScale = attrs.getAttributeFloatValue ("http://schemas.android.com/apk/res-auto", "extraPaddingScale", 1);
		extraFont = attrs.getAttributeBooleanValue ("http://schemas.android.com/apk/res-auto", "extraFont", true);
		square = attrs.getAttributeBooleanValue ("http://schemas.android.com/apk/res-auto", "square", false);
		// Applies the Roboto typeface unless extraFont is set to false. Iconify icons are added
		// either way.
		if (extraFont)
			Util.robotoTypeface (this);	
		Iconify.addIcons (this);

	}

	@Override
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		if (square) {
			// A square button ignores the parent's specs. For example, textScale 40 with scale 1
			// gives an exact 320 by 320.
			int size = (int) (8 * extraPaddingScale * textScale);
			super.onMeasure (MeasureSpec.makeMeasureSpec (size, View.MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec (size, View.MeasureSpec.EXACTLY));
		}
		else
		{
			super.onMeasure (widthMeasureSpec, heightMeasureSpec);
			int finalWidth = getMeasuredWidth ();
			// For example, a measured height of 100 with scale 1.5 becomes 150.
			// resolveSizeAndState still respects the parent's limits.
			int finalHeight = (int) (getMeasuredHeight () * extraPaddingScale);
			setMeasuredDimension (resolveSizeAndState (finalWidth, widthMeasureSpec, 0), resolveSizeAndState (finalHeight, heightMeasureSpec, 0));
		}
	}

 	@Override
	public void setTextSize (float size)
	{
		// Every call is routed through here, including the one in init.
		Util.constScaleText (this, size);	
	}
}
