package com.calvifen.observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers TargetPowerHistogram objects to subclass instances that are still referenced somewhere.
 * Each instance places a weak reference to itself in a shared static list during construction,
 * skipping the add if an equal live instance is already there. post reads that list under its lock
 * and calls onEvent on each live listener. unregister deletes the caller's entry and any collected
 * ones.
 */
public abstract class TargetPowerHistogramListener implements IListener<com.velvono.xert.Receiver.AntParser.FitnessEquipment.TargetPowerHistogram> {

    private static final List<WeakReference<TargetPowerHistogramListener>> listeners = new ArrayList<>();

    /**
     * Every subclass constructor passes through here, so there is no way to create an instance
     * that is not registered.
     */
    public TargetPowerHistogramListener() {
        register();
    }

    public void register() {
        synchronized(listeners) {
            for(WeakReference<TargetPowerHistogramListener> listenerRef : listeners) {
                TargetPowerHistogramListener listener = listenerRef.get();
                if(listener != null && listener.equals(this)) {
                    return;
                }
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    public void unregister() {
        List<WeakReference<TargetPowerHistogramListener>> deleteList = new ArrayList<>();

        synchronized(listeners) {
            for(WeakReference<TargetPowerHistogramListener> listenerRef : listeners) {
                TargetPowerHistogramListener listener = listenerRef.get();
                if(listener == null || listener.equals(this)) {
                    deleteList.add(listenerRef);
                }
            }

            // Each reference in deleteList came from the list during this locked pass, so every
            // removal succeeds.
            for(WeakReference<TargetPowerHistogramListener> listenerRef : deleteList) {
                listeners.remove(listenerRef);
            }
        }
    }

    public static boolean post(com.velvono.xert.Receiver.AntParser.FitnessEquipment.TargetPowerHistogram object) {
        List<TargetPowerHistogramListener> validListeners = new ArrayList<>();

        synchronized(listeners) {
            for (WeakReference<TargetPowerHistogramListener> listenerRef : listeners) {
                TargetPowerHistogramListener listener = listenerRef.get();
                if (listener != null) {
                    validListeners.add(listener);
                }
            }

            // Example: entries [cleared] give an empty snapshot, so post returns false and does
            // not prune the dead entry.
            if(validListeners.isEmpty()) return false;

            for(TargetPowerHistogramListener listener : validListeners) {
                listener.onEvent(object);
            }

            return true;
        }
    }
}
