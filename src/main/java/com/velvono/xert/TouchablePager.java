/*
 * A ViewPager that reports every dispatched touch to its own listener and can turn off swiping
 * between pages through setPagingEnabled.
 */
package com.velvono.xert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class TouchablePager extends ViewPager {

    public View.OnTouchListener mOnTouchListener;
    public boolean isPagingEnabled = true;

    public TouchablePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mOnTouchListener != null) {
            mOnTouchListener.onTouch(this, event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off, the pager never intercepts, so child views still receive touches, and
        // the listener in dispatchTouchEvent is still called.
        return this.isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        mOnTouchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.isPagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }
}
