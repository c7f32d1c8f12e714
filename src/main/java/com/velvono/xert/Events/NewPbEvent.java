/*
 * ack() returns true once, then false until the shared static flag is reset.
 */
package com.velvono.xert.Events;

public class NewPbEvent {
    public static boolean ack = false;
    public boolean ack() {
        final boolean result = !ack;
        ack = true;
        return result;
    }
}
