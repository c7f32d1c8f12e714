/*
 * Holds the subscribers for MainService objects: a static list of weak references that each
 * subclass instance joins when it is constructed. post delivers the object to every subscriber
 * still reachable, in the order they registered. unregister detaches one subscriber and drops
 * entries the garbage collector has cleared.
 */
package com.calvifen.observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class MainServiceListener implements IListener<com.velvono.xert.MainService> {

    /**
     * All reads and writes happen inside synchronized(listeners) blocks on this same object.
     */
    private static final List<WeakReference<MainServiceListener>> listeners = new ArrayList<>();

    public MainServiceListener() {
        register();
    }

    public void register() {
        synchronized(listeners) {
            for(WeakReference<MainServiceListener> listenerRef : listeners) {
                MainServiceListener listener = listenerRef.get();
                // Comparison is by equals, which is identity unless a subclass overrides it.
                if(listener != null && listener.equals(this)) {
                    return;
                }
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    public void unregister() {
        List<WeakReference<MainServiceListener>> deleteList = new ArrayList<>();

        synchronized(listeners) {
            for(WeakReference<MainServiceListener> listenerRef : listeners) {
                MainServiceListener listener = listenerRef.get();
                if(listener == null || listener.equals(this)) {
                    deleteList.add(listenerRef);
                }
            }

            for(WeakReference<MainServiceListener> listenerRef : deleteList) {
                listeners.remove(listenerRef);
            }
        }
    }

    public static boolean post(com.velvono.xert.MainService object) {
        List<MainServiceListener> validListeners = new ArrayList<>();

        synchronized(listeners) {
            for (WeakReference<MainServiceListener> listenerRef : listeners) {
                MainServiceListener listener = listenerRef.get();
                if (listener != null) {
                    validListeners.add(listener);
                }
            }

            if(validListeners.isEmpty()) return false;

            // Each onEvent call runs while the list's lock is held, so a slow listener delays
            // every other thread that posts, registers or unregisters on this class.
            for(MainServiceListener listener : validListeners) {
                listener.onEvent(object);
            }

            return true;
        }
    }
}
