/*
 * Notifies subclass instances of each ScanRequestEvent handed to post. Subscribers are held in a
 * static list of weak references that they join from the constructor. post snapshots live
 * subscribers and calls onEvent on each in order, returning false if there were none. unregister
 * removes the calling instance and clears dead references.
 */
package com.calvifen.observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class ScanRequestEventListener implements IListener<com.velvono.xert.Receiver.Receiver.ScanRequestEvent> {

    /**
     * A weak reference is cleared once its listener is collected. post skips such entries, but
     * only unregister takes them out of the list.
     */
    private static final List<WeakReference<ScanRequestEventListener>> listeners = new ArrayList<>();

    public ScanRequestEventListener() {
        register();
    }

    public void register() {
        synchronized(listeners) {
            for(WeakReference<ScanRequestEventListener> listenerRef : listeners) {
                ScanRequestEventListener listener = listenerRef.get();
                // Equality rather than identity decides duplicates, so two distinct instances that
                // compare equal share one entry.
                if(listener != null && listener.equals(this)) {
                    return;
                }
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    public void unregister() {
        List<WeakReference<ScanRequestEventListener>> deleteList = new ArrayList<>();

        synchronized(listeners) {
            for(WeakReference<ScanRequestEventListener> listenerRef : listeners) {
                ScanRequestEventListener listener = listenerRef.get();
                if(listener == null || listener.equals(this)) {
                    deleteList.add(listenerRef);
                }
            }

            for(WeakReference<ScanRequestEventListener> listenerRef : deleteList) {
                listeners.remove(listenerRef);
            }
        }
    }

    public static boolean post(com.velvono.xert.Receiver.Receiver.ScanRequestEvent object) {
        List<ScanRequestEventListener> validListeners = new ArrayList<>();

        synchronized(listeners) {
            for (WeakReference<ScanRequestEventListener> listenerRef : listeners) {
                ScanRequestEventListener listener = listenerRef.get();
                if (listener != null) {
                    validListeners.add(listener);
                }
            }

            if(validListeners.isEmpty()) return false;

            // If onEvent throws, the remaining listeners are skipped, the lock is released, and
            // the exception propagates out of post.
            for(ScanRequestEventListener listener : validListeners) {
                listener.onEvent(object);
            }

            return true;
        }
    }
}
