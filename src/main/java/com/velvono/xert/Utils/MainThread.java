/*
 * Posts a callback to the main looper, either at once or after a delay in milliseconds, so code on
 * any thread can hand work to the main thread. Each call creates a new Handler.
 */
package com.velvono.xert.Utils;

import android.os.Handler;
import android.os.Looper;

public class MainThread {
    public static void run(Runnable callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(callback);
    }

    public static void runAfterDelayInMillis(long millis,Runnable callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(callback,millis);
    }
}
