/*
 * Sends GenericActionEvent objects to all live instances of its subclasses through a static list
 * of weak references. Each instance adds itself from the constructor. post takes a snapshot of the
 * live entries and calls onEvent on each one, and unregister takes an instance out. Dead entries
 * are skipped during delivery and are removed only when unregister runs.
 */
package com.calvifen.observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class GenericActionEventListener implements IListener<com.velvono.xert.MainService.GenericActionEvent> {

    private static final List<WeakReference<GenericActionEventListener>> listeners = new ArrayList<>();

    public GenericActionEventListener() {
        register();
    }

    /**
     * A second call for an instance already present returns without adding a duplicate, so calling
     * this after the constructor is harmless.
     */
    public void register() {
        synchronized(listeners) {
            for(WeakReference<GenericActionEventListener> listenerRef : listeners) {
                GenericActionEventListener listener = listenerRef.get();
                if(listener != null && listener.equals(this)) {
                    return;
                }
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    public void unregister() {
        List<WeakReference<GenericActionEventListener>> deleteList = new ArrayList<>();

        synchronized(listeners) {
            for(WeakReference<GenericActionEventListener> listenerRef : listeners) {
                GenericActionEventListener listener = listenerRef.get();
                if(listener == null || listener.equals(this)) {
                    deleteList.add(listenerRef);
                }
            }

            for(WeakReference<GenericActionEventListener> listenerRef : deleteList) {
                listeners.remove(listenerRef);
            }
        }
    }

    /**
     * Returns false when no live listener exists, for example when all three stored references
     * have been cleared. Returns true after calling each live one, even if a listener ignores the
     * event.
     */
    public static boolean post(com.velvono.xert.MainService.GenericActionEvent object) {
        List<GenericActionEventListener> validListeners = new ArrayList<>();

        synchronized(listeners) {
            for (WeakReference<GenericActionEventListener> listenerRef : listeners) {
                GenericActionEventListener listener = listenerRef.get();
                if (listener != null) {
                    validListeners.add(listener);
                }
            }

            if(validListeners.isEmpty()) return false;

            for(GenericActionEventListener listener : validListeners) {
                // An exception thrown here leaves the loop, so later listeners miss the event and
                // the exception reaches the caller of post.
                listener.onEvent(object);
            }

            return true;
        }
    }
}
