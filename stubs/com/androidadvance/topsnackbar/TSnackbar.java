// Stand-in for TSnackbar (com.androidadvance.topsnackbar, not on Maven Central): a message bar at
// the top of a parent of the given view (the first CoordinatorLayout or the content view up the
// tree, else the outermost FrameLayout), with an action, until dismissed or its time is up.
package com.androidadvance.topsnackbar;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class TSnackbar {

    public static final int LENGTH_LONG = 0;
    private static final long LONG_MS = 2750;

    private final ViewGroup parent;
    private final LinearLayout bar;
    private final long durationMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeUp = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private TSnackbar(ViewGroup parent, CharSequence text, long durationMs) {
        this.parent = parent;
        this.durationMs = durationMs;
        int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
        bar = new LinearLayout(parent.getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(0xff323232);
        bar.setPadding(pad, pad, pad, pad);
        TextView message = new TextView(parent.getContext());
        message.setTextColor(Color.WHITE);
        message.setText(text);
        bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    // A duration other than LENGTH_LONG is taken as milliseconds.
    public static TSnackbar make(View view, CharSequence text, int duration) {
        ViewGroup fallback = null;
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v instanceof CoordinatorLayout) {
                return new TSnackbar((ViewGroup) v, text, duration == LENGTH_LONG ? LONG_MS : duration);
            }
            if (v instanceof FrameLayout) {
                fallback = (ViewGroup) v;
                if (v.getId() == android.R.id.content) break;
            }
        }
        if (fallback == null) throw new IllegalArgumentException("No suitable parent found for the snackbar");
        return new TSnackbar(fallback, text, duration == LENGTH_LONG ? LONG_MS : duration);
    }

    // A click runs the listener and dismisses the bar.
    public TSnackbar setAction(CharSequence text, final View.OnClickListener listener) {
        TextView action = new TextView(bar.getContext());
        action.setText(text);
        action.setTextColor(0xff80cbc4);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        bar.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public void show() {
        if (bar.getParent() == null) {
            // Added last so it is drawn over the parent's other children, at the top by default.
            parent.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        handler.removeCallbacks(timeUp);
        handler.postDelayed(timeUp, durationMs);
    }

    public void dismiss() {
        handler.removeCallbacks(timeUp);
        if (bar.getParent() == parent) parent.removeView(bar);
    }
}
