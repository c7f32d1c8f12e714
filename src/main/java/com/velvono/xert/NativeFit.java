/*
 * Loads the native "xert" library when the class is first used and declares two native processing
 * entry points.
 */
package com.velvono.xert;

import java.nio.ByteBuffer;

public abstract class NativeFit {
    static {
        System.loadLibrary("xert");
    }

    public static native void process(String filename, long time, ByteBuffer it, ByteBuffer ia, int num_points);
    public static native void process_v10(String filename, long time, ByteBuffer buf);
}
