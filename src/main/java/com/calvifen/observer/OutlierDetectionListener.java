/*
 * Routes OutlierDetection objects to every live subclass instance. Construction calls register,
 * which adds a weak reference unless an equal live listener is already listed. post snapshots the
 * reachable listeners and calls onEvent on each. unregister drops the caller's own entry along
 * with any cleared ones. No strong reference is held between posts.
 */
package com.calvifen.observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class OutlierDetectionListener implements IListener<com.velvono.xert.Receiver.XertMeasurement.OutlierDetection> {

    private static final List<WeakReference<OutlierDetectionListener>> listeners = new ArrayList<>();

    public OutlierDetectionListener() {
        register();
    }

    /**
     * Searches the whole list each time, so registering costs time linear in the number of stored
     * entries, dead ones included.
     */
    public void register() {
        synchronized(listeners) {
            for(WeakReference<OutlierDetectionListener> listenerRef : listeners) {
                OutlierDetectionListener listener = listenerRef.get();
                if(listener != null && listener.equals(this)) {
                    return;
                }
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    public void unregister() {
        List<WeakReference<OutlierDetectionListener>> deleteList = new ArrayList<>();

        synchronized(listeners) {
            for(WeakReference<OutlierDetectionListener> listenerRef : listeners) {
                OutlierDetectionListener listener = listenerRef.get();
                // A null referent means the listener was garbage-collected, so its reference is
                // removed here as well.
                if(listener == null || listener.equals(this)) {
                    deleteList.add(listenerRef);
                }
            }

            for(WeakReference<OutlierDetectionListener> listenerRef : deleteList) {
                listeners.remove(listenerRef);
            }
        }
    }

    public static boolean post(com.velvono.xert.Receiver.XertMeasurement.OutlierDetection object) {
        List<OutlierDetectionListener> validListeners = new ArrayList<>();

        synchronized(listeners) {
            for (WeakReference<OutlierDetectionListener> listenerRef : listeners) {
                OutlierDetectionListener listener = listenerRef.get();
                if (listener != null) {
                    validListeners.add(listener);
                }
            }

            // Returns false only when every stored reference has been cleared or the list is
            // empty.
            if(validListeners.isEmpty()) return false;

            for(OutlierDetectionListener listener : validListeners) {
                listener.onEvent(object);
            }

            return true;
        }
    }
}
