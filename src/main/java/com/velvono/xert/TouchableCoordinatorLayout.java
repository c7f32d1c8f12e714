/*
 * A CoordinatorLayout that passes every dispatched touch event to its own listener. While locked,
 * it swallows events so that neither the layout nor its children handle them.
 */
package com.velvono.xert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class TouchableCoordinatorLayout extends CoordinatorLayout {

        public View.OnTouchListener mOnTouchListener;

        public boolean locked = false;
        public TouchableCoordinatorLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        @Override
        public void setOnTouchListener(View.OnTouchListener listener) {
            // Stored here instead of on the View, so the listener sees each event at dispatch,
            // even ones children consume; its return value is ignored.
            mOnTouchListener = listener;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            if (mOnTouchListener != null) {
                mOnTouchListener.onTouch(this, event);
            }
            if(locked) {
                return true;
            }
            return super.dispatchTouchEvent(event);
        }
}
