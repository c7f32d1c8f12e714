/*
 * Broadcasts PowerGaugeCell objects to every reachable instance of its subclasses. A new instance
 * is listed through register in its constructor and stays listed until unregister is called or it
 * is garbage-collected. post returns whether anyone received the object. Listing is weak, so the
 * creator must keep the instance referenced to keep it subscribed.
 */
package com.calvifen.observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class PowerGaugeCellListener implements IListener<com.velvono.xert.PowerGaugeCell> {

    private static final List<WeakReference<PowerGaugeCellListener>> listeners = new ArrayList<>();

    public PowerGaugeCellListener() {
        register();
    }

    /**
     * Registering an instance twice leaves a single entry, because the loop returns on the first
     * equal live listener.
     */
    public void register() {
        synchronized(listeners) {
            for(WeakReference<PowerGaugeCellListener> listenerRef : listeners) {
                PowerGaugeCellListener listener = listenerRef.get();
                if(listener != null && listener.equals(this)) {
                    return;
                }
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    /**
     * Building the removal list outside the iteration prevents ConcurrentModificationException.
     * The lock is held across both loops, so no other thread sees a partly cleaned list.
     */
    public void unregister() {
        List<WeakReference<PowerGaugeCellListener>> deleteList = new ArrayList<>();

        synchronized(listeners) {
            for(WeakReference<PowerGaugeCellListener> listenerRef : listeners) {
                PowerGaugeCellListener listener = listenerRef.get();
                if(listener == null || listener.equals(this)) {
                    deleteList.add(listenerRef);
                }
            }

            for(WeakReference<PowerGaugeCellListener> listenerRef : deleteList) {
                listeners.remove(listenerRef);
            }
        }
    }

    public static boolean post(com.velvono.xert.PowerGaugeCell object) {
        List<PowerGaugeCellListener> validListeners = new ArrayList<>();

        synchronized(listeners) {
            for (WeakReference<PowerGaugeCellListener> listenerRef : listeners) {
                PowerGaugeCellListener listener = listenerRef.get();
                if (listener != null) {
                    validListeners.add(listener);
                }
            }

            // For example, with two entries both cleared, this returns false and no onEvent runs.
            if(validListeners.isEmpty()) return false;

            for(PowerGaugeCellListener listener : validListeners) {
                listener.onEvent(object);
            }

            return true;
        }
    }
}
