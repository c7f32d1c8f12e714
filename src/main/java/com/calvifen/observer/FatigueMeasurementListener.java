/*
 * Keeps a process-wide registry of FatigueMeasurement listeners and passes each posted measurement
 * to every live one. Constructing a subclass instance registers it. post delivers to the
 * registered set in registration order, and unregister takes an instance out. The list holds weak
 * references, so a listener that nothing else references drops out after garbage collection even
 * if it is never unregistered.
 */
package com.calvifen.observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class FatigueMeasurementListener implements IListener<com.velvono.xert.Fatigue.FatigueMeasurement> {

    /**
     * Shared by every subclass instance and guarded by synchronizing on the list itself. Cleared
     * references stay here until some unregister call prunes them.
     */
    private static final List<WeakReference<FatigueMeasurementListener>> listeners = new ArrayList<>();

    public FatigueMeasurementListener() {
        register();
    }

    public void register() {
        synchronized(listeners) {
            for(WeakReference<FatigueMeasurementListener> listenerRef : listeners) {
                FatigueMeasurementListener listener = listenerRef.get();
                // Matching uses equals, so a subclass that overrides it decides what counts as
                // already registered.
                if(listener != null && listener.equals(this)) {
                    return;
                }
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    public void unregister() {
        List<WeakReference<FatigueMeasurementListener>> deleteList = new ArrayList<>();

        synchronized(listeners) {
            for(WeakReference<FatigueMeasurementListener> listenerRef : listeners) {
                FatigueMeasurementListener listener = listenerRef.get();
                if(listener == null || listener.equals(this)) {
                    // Entries are collected and removed after the loop, because removing from an
                    // ArrayList inside its for-each loop throws ConcurrentModificationException.
                    deleteList.add(listenerRef);
                }
            }

            for(WeakReference<FatigueMeasurementListener> listenerRef : deleteList) {
                listeners.remove(listenerRef);
            }
        }
    }

    public static boolean post(com.velvono.xert.Fatigue.FatigueMeasurement object) {
        List<FatigueMeasurementListener> validListeners = new ArrayList<>();

        synchronized(listeners) {
            for (WeakReference<FatigueMeasurementListener> listenerRef : listeners) {
                FatigueMeasurementListener listener = listenerRef.get();
                if (listener != null) {
                    validListeners.add(listener);
                }
            }

            if(validListeners.isEmpty()) return false;

            for(FatigueMeasurementListener listener : validListeners) {
                listener.onEvent(object);
            }

            return true;
        }
    }
}
