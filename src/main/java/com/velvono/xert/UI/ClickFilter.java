/*
 * Drops repeated taps: a click on the same view id within 500 ms of the last accepted click is
 * ignored; otherwise the action runs and that click becomes the new reference. UI.onClick sends
 * every tap through one shared, lazily created instance.
 */
package com.velvono.xert.UI;

import android.view.View;

public class ClickFilter {
    public static ClickFilter Instance = null;

    public static ClickFilter instance() {
        if (Instance==null) {
            Instance = new ClickFilter();
        }
        return Instance;
    }

    public int lastClickViewId;
    public long lastClickTime;

    public ClickFilter() {
        lastClickViewId = 0;
        lastClickTime = 0;
    }

    public void filterClick(View v,final Runnable action) {
        int viewId = v.getId();
        long now = System.currentTimeMillis();

        // For example, with taps on one view at 0 ms and 300 ms, the second is dropped. A dropped
        // tap does not reset the time, and a tap on another id always runs.
        if (viewId==lastClickViewId && (now-lastClickTime)<500)
            return;

        lastClickViewId = viewId;
        lastClickTime = System.currentTimeMillis();

        if (action!=null)
            action.run();
    }
}
