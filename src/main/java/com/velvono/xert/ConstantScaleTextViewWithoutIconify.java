/*
 * A plain AppCompatTextView version of the constant-scale text view, with no Iconify icon support.
 * It scales text through Util.constScaleText, chooses a typeface from extraFont, and stretches its
 * measured height by extraPaddingScale.
 */
package com.velvono.xert;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ConstantScaleTextViewWithoutIconify extends AppCompatTextView
{
	public float extraPaddingScale = 1;
	public boolean extraFont = true;

	public ConstantScaleTextViewWithoutIconify (Context context, AttributeSet attrs)
	{
		super (context, attrs);
		init (attrs, 0);
	}
	
	public final void init (AttributeSet attrs, int defStyle)
	{
		// Rescales before the attrs check, so a view built without attributes is still scaled.
		setTextSize (getTextSize ());
		// Without attributes, extraPaddingScale stays 1 and neither typeface helper is called.
		if (attrs == null)
			return;
		extraPaddingScale = attrs.getAttributeFloatValue ("http://schemas.android.com/apk/res-auto", "extraPaddingScale", 1);
		extraFont = attrs.getAttributeBooleanValue ("http://schemas.android.com/apk/res-auto", "extraFont", true);
		int outlineColor = attrs.getAttributeIntValue ("http://schemas.android.com/apk/res-auto", "outlineColor", 0);

		if (extraFont)
			Util.robotoTypeface (this);
		else
			Util.defaultTypeface (this);	
			
	}

	@Override
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		int finalWidth = getMeasuredWidth ();
		// For example, a height of 40 with scale 1.25 becomes 50, limited by the parent spec.
		int finalHeight = (int) (getMeasuredHeight () * extraPaddingScale);
		setMeasuredDimension (resolveSizeAndState (finalWidth, widthMeasureSpec, 0), resolveSizeAndState (finalHeight, heightMeasureSpec, 0));
	}

 	@Override
	public void setTextSize (float size)
	{
		Util.constScaleText (this, size);	
	}

 	/**
 	 * Only applies the colour when it differs from the current one.
 	 */
 	@Override
 	public void setTextColor (int color)
 	{
 		if (color == getCurrentTextColor ())
 			return;
		super.setTextColor(color);
 	}
}
