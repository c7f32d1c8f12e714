/*
 * Publishes IncrementalShiftCommand objects to instances of its subclasses, which join a shared
 * static list of weak references when constructed. post walks the list, skips referents that have
 * been garbage-collected, and hands the command to the rest through onEvent. unregister removes
 * the caller's own entry. Every operation on the list runs while holding the list's monitor.
 */
package com.calvifen.observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class IncrementalShiftCommandListener implements IListener<com.velvono.xert.Receiver.AbsoluteShifter.IncrementalShiftCommand> {

    private static final List<WeakReference<IncrementalShiftCommandListener>> listeners = new ArrayList<>();

    public IncrementalShiftCommandListener() {
        register();
    }

    public void register() {
        synchronized(listeners) {
            for(WeakReference<IncrementalShiftCommandListener> listenerRef : listeners) {
                IncrementalShiftCommandListener listener = listenerRef.get();
                if(listener != null && listener.equals(this)) {
                    return;
                }
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    /**
     * Also cleans up. Any entry whose referent has been collected is removed together with this
     * instance's entry, and this method is the only place the list shrinks.
     */
    public void unregister() {
        List<WeakReference<IncrementalShiftCommandListener>> deleteList = new ArrayList<>();

        synchronized(listeners) {
            for(WeakReference<IncrementalShiftCommandListener> listenerRef : listeners) {
                IncrementalShiftCommandListener listener = listenerRef.get();
                if(listener == null || listener.equals(this)) {
                    deleteList.add(listenerRef);
                }
            }

            for(WeakReference<IncrementalShiftCommandListener> listenerRef : deleteList) {
                listeners.remove(listenerRef);
            }
        }
    }

    public static boolean post(com.velvono.xert.Receiver.AbsoluteShifter.IncrementalShiftCommand object) {
        // Collecting strong references first keeps each listener reachable until dispatch ends.
        // Looping over this copy lets an onEvent callback on the same thread call register or
        // unregister, since the monitor is reentrant, without changing the list being iterated.
        List<IncrementalShiftCommandListener> validListeners = new ArrayList<>();

        synchronized(listeners) {
            for (WeakReference<IncrementalShiftCommandListener> listenerRef : listeners) {
                IncrementalShiftCommandListener listener = listenerRef.get();
                if (listener != null) {
                    validListeners.add(listener);
                }
            }

            if(validListeners.isEmpty()) return false;

            for(IncrementalShiftCommandListener listener : validListeners) {
                listener.onEvent(object);
            }

            return true;
        }
    }
}
