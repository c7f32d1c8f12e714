/*
 * Lets subclass instances receive LegacyShiftEvent objects passed to the static post method.
 * Instances add themselves to a shared list of weak references when constructed and leave it
 * through unregister or by being garbage-collected. Delivery runs while holding the list's lock,
 * so register and unregister calls from other threads wait until every onEvent has returned.
 */
package com.calvifen.observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class LegacyShiftEventListener implements IListener<com.velvono.xert.Receiver.XertMeasurement.LegacyShiftEvent> {

    private static final List<WeakReference<LegacyShiftEventListener>> listeners = new ArrayList<>();

    /**
     * Runs before the subclass constructor body, so the instance is already in the list while its
     * subclass fields are still being initialized.
     */
    public LegacyShiftEventListener() {
        register();
    }

    public void register() {
        synchronized(listeners) {
            for(WeakReference<LegacyShiftEventListener> listenerRef : listeners) {
                LegacyShiftEventListener listener = listenerRef.get();
                if(listener != null && listener.equals(this)) {
                    return;
                }
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    /**
     * Removes this instance's entry and every cleared reference in one pass. Calling it on an
     * instance that is not registered only does the cleanup.
     */
    public void unregister() {
        List<WeakReference<LegacyShiftEventListener>> deleteList = new ArrayList<>();

        synchronized(listeners) {
            for(WeakReference<LegacyShiftEventListener> listenerRef : listeners) {
                LegacyShiftEventListener listener = listenerRef.get();
                if(listener == null || listener.equals(this)) {
                    deleteList.add(listenerRef);
                }
            }

            for(WeakReference<LegacyShiftEventListener> listenerRef : deleteList) {
                listeners.remove(listenerRef);
            }
        }
    }

    public static boolean post(com.velvono.xert.Receiver.XertMeasurement.LegacyShiftEvent object) {
        List<LegacyShiftEventListener> validListeners = new ArrayList<>();

        synchronized(listeners) {
            for (WeakReference<LegacyShiftEventListener> listenerRef : listeners) {
                LegacyShiftEventListener listener = listenerRef.get();
                if (listener != null) {
                    validListeners.add(listener);
                }
            }

            // With no live listener, nothing is called and false tells the caller the event went
            // unheard.
            if(validListeners.isEmpty()) return false;

            for(LegacyShiftEventListener listener : validListeners)  {
                listener.onEvent(object);
            }

            return true;
        }
    }
}
