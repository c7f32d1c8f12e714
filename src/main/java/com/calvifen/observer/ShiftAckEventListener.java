/*
 * Keeps a weakly referenced set of listeners for ShiftAckEvent objects and lets code post an
 * acknowledgement to all of them. Subclass constructors register automatically. post hands the
 * event to every listener still alive, in insertion order, and returns whether there was one.
 * unregister withdraws a listener and removes entries cleared by garbage collection.
 */
package com.calvifen.observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class ShiftAckEventListener implements IListener<com.velvono.xert.Receiver.AbsoluteShifter.ShiftAckEvent> {

    private static final List<WeakReference<ShiftAckEventListener>> listeners = new ArrayList<>();

    public ShiftAckEventListener() {
        register();
    }

    public void register() {
        synchronized(listeners) {
            for(WeakReference<ShiftAckEventListener> listenerRef : listeners) {
                ShiftAckEventListener listener = listenerRef.get();
                // An equal live entry already exists, so no second reference is added.
                if(listener != null && listener.equals(this)) {
                    return;
                }
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    /**
     * Calling this more than once is harmless. Later calls find no matching entry and only remove
     * cleared references.
     */
    public void unregister() {
        List<WeakReference<ShiftAckEventListener>> deleteList = new ArrayList<>();

        synchronized(listeners) {
            for(WeakReference<ShiftAckEventListener> listenerRef : listeners) {
                ShiftAckEventListener listener = listenerRef.get();
                if(listener == null || listener.equals(this)) {
                    deleteList.add(listenerRef);
                }
            }

            for(WeakReference<ShiftAckEventListener> listenerRef : deleteList) {
                listeners.remove(listenerRef);
            }
        }
    }

    public static boolean post(com.velvono.xert.Receiver.AbsoluteShifter.ShiftAckEvent object) {
        List<ShiftAckEventListener> validListeners = new ArrayList<>();

        synchronized(listeners) {
            for (WeakReference<ShiftAckEventListener> listenerRef : listeners) {
                ShiftAckEventListener listener = listenerRef.get();
                if (listener != null) {
                    // Holding each listener strongly in this local list prevents it from being
                    // collected between the check and its onEvent call.
                    validListeners.add(listener);
                }
            }

            if(validListeners.isEmpty()) return false;

            for(ShiftAckEventListener listener : validListeners) {
                listener.onEvent(object);
            }

            return true;
        }
    }
}
