/*
 * Fans out LegacyHeartRateEvent objects to subclass instances that have registered themselves,
 * which happens automatically in the constructor. The static list stores weak references, so the
 * code that creates a listener must keep a strong reference to it for as long as it should receive
 * events. post, register and unregister all synchronize on that one list.
 */
package com.calvifen.observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class LegacyHeartRateEventListener implements IListener<com.velvono.xert.Receiver.XertMeasurement.LegacyHeartRateEvent> {

    /**
     * One list exists per listener class. Subclasses of the other listener classes in this package
     * are kept in their own separate lists.
     */
    private static final List<WeakReference<LegacyHeartRateEventListener>> listeners = new ArrayList<>();

    public LegacyHeartRateEventListener() {
        register();
    }

    public void register() {
        synchronized(listeners) {
            for(WeakReference<LegacyHeartRateEventListener> listenerRef : listeners) {
                LegacyHeartRateEventListener listener = listenerRef.get();
                // Any live entry that is equal to this instance counts as already registered, so
                // the instance is not added again.
                if(listener != null && listener.equals(this)) {
                    return;
                }
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    public void unregister() {
        List<WeakReference<LegacyHeartRateEventListener>> deleteList = new ArrayList<>();

        synchronized(listeners) {
            for(WeakReference<LegacyHeartRateEventListener> listenerRef : listeners) {
                LegacyHeartRateEventListener listener = listenerRef.get();
                if(listener == null || listener.equals(this)) {
                    deleteList.add(listenerRef);
                }
            }

            for(WeakReference<LegacyHeartRateEventListener> listenerRef : deleteList) {
                listeners.remove(listenerRef);
            }
        }
    }

    public static boolean post(com.velvono.xert.Receiver.XertMeasurement.LegacyHeartRateEvent object) {
        List<LegacyHeartRateEventListener> validListeners = new ArrayList<>();

        synchronized(listeners) {
            for (WeakReference<LegacyHeartRateEventListener> listenerRef : listeners) {
                LegacyHeartRateEventListener listener = listenerRef.get();
                if (listener != null) {
                    validListeners.add(listener);
                }
            }

            // For example, entries [A, cleared, B] give validListeners [A, B]. A and then B
            // receive the event, and post returns true.
            if(validListeners.isEmpty()) return false;

            for(LegacyHeartRateEventListener listener : validListeners) {
                listener.onEvent(object);
            }

            return true;
        }
    }
}
