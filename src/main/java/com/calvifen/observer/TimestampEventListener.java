/*
 * Maintains listeners for TimestampEvent objects: a static list of weak references that subclass
 * instances join on construction and leave through unregister or garbage collection. post gathers
 * the live instances and calls onEvent on each in the order they were added. It returns true only
 * if at least one was called. All list access is synchronized on the list.
 */
package com.calvifen.observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class TimestampEventListener implements IListener<com.velvono.xert.Receiver.XertMeasurement.TimestampEvent> {

    /**
     * The list is kept weak so that registering never by itself keeps a listener alive.
     */
    private static final List<WeakReference<TimestampEventListener>> listeners = new ArrayList<>();

    public TimestampEventListener() {
        register();
    }

    public void register() {
        synchronized(listeners) {
            for(WeakReference<TimestampEventListener> listenerRef : listeners) {
                TimestampEventListener listener = listenerRef.get();
                if(listener != null && listener.equals(this)) {
                    return;
                }
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    public void unregister() {
        List<WeakReference<TimestampEventListener>> deleteList = new ArrayList<>();

        synchronized(listeners) {
            for(WeakReference<TimestampEventListener> listenerRef : listeners) {
                TimestampEventListener listener = listenerRef.get();
                // Both conditions lead to removal, so a single pass drops this instance and any
                // collected listeners.
                if(listener == null || listener.equals(this)) {
                    deleteList.add(listenerRef);
                }
            }

            for(WeakReference<TimestampEventListener> listenerRef : deleteList) {
                listeners.remove(listenerRef);
            }
        }
    }

    public static boolean post(com.velvono.xert.Receiver.XertMeasurement.TimestampEvent object) {
        List<TimestampEventListener> validListeners = new ArrayList<>();

        synchronized(listeners) {
            for (WeakReference<TimestampEventListener> listenerRef : listeners) {
                TimestampEventListener listener = listenerRef.get();
                if (listener != null) {
                    validListeners.add(listener);
                }
            }

            // Returns before dispatch when the snapshot is empty. Otherwise the return value says
            // that at least one listener was invoked, not that the event was handled.
            if(validListeners.isEmpty()) return false;

            for(TimestampEventListener listener : validListeners) {
                listener.onEvent(object);
            }

            return true;
        }
    }
}
