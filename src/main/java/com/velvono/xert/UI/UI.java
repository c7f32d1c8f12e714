/*
 * Shared view helpers. onClick routes every tap through the shared ClickFilter, and setVisibility
 * also attaches a tap action when it shows a view. Two methods apply the slide animations used
 * when screens open and close, and isTinyScreen checks the display of the activity stored in
 * currentActivity.
 */
package com.velvono.xert.UI;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import com.velvono.xert.pro.R;

public class UI {
    /**
     * Callers must set this for isTinyScreen to measure anything; while it is null, that check
     * reports false.
     */
    public static Activity currentActivity = null;

    /**
     * A null view is ignored, so callers can pass findViewById results for views a layout may not
     * have.
     */
    public static void onClick(View v,final Runnable r) {
        if (v==null)
            return;

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickFilter.instance().filterClick(v,r);
            }
        });
    }

    public static void setVisibility(View v,boolean visible) {
        setVisibility(v,visible,null);
    }

    public static void setVisibility(View v,boolean visible,Runnable onClick) {
        if (v==null)
            return;

        // Hidden views use GONE and take no layout space. The click action is attached only when
        // showing, and hiding does not remove a handler set earlier.
        if (!visible)
            v.setVisibility(View.GONE);
        else {
            v.setVisibility(View.VISIBLE);

            if (onClick!=null)
                UI.onClick(v,onClick);
        }
    }

    public static void doPushTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_out_left);
    }

    public static void doPopTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_slide_out_right);
    }

    /**
     * Counts as tiny when the height is at most 640 pixels or the width is at most 480. For
     * example, 720x640 is tiny but 720x1280 is not.
     */
    public static boolean isTinyScreen() {
        if (currentActivity==null) {
            return false;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        if (height<=640 || width<=480) {
            return true;
        }

        return false;
    }
}
