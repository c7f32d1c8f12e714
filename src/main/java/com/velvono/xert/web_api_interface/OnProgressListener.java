package com.velvono.xert.web_api_interface;

/**
 * Told once how a finalize or an upload ended. total is the progress value that means done.
 */
public abstract class OnProgressListener {
    public final int total;

    public OnProgressListener() {
        this(100);
    }

    public OnProgressListener(int total) {
        this.total = total;
    }

    public abstract void onComplete();

    public abstract void onFail();
}
