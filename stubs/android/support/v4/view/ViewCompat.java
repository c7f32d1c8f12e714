// Stand-in for the old support library's ViewCompat, which iconify 2.2.2's IconTextView and
// IconButton call; only those two members, passed on to the framework's View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void postOnAnimation(View view, Runnable action) {
        view.postOnAnimation(action);
    }

    public static boolean isAttachedToWindow(View view) {
        return view.isAttachedToWindow();
    }
}
