/*
 * Broadcasts control events from the FTDI receiver's trainer link to listeners kept in a static
 * list of weak references. Constructing a subclass registers it, unregister removes it and
 * collected entries, and post hands one event to each listener still reachable, under the list's
 * lock.
 */
package com.calvifen.observer;

import com.velvono.xert.Receiver.FtdiReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Computrainer Control Event Listener
 */
@Deprecated
public abstract class ComputrainerControlEventListener implements IListener<FtdiReceiver.ComputrainerControlEvent> {
    /**
     * Shared by all instances and guarded by locking on the list itself; weak entries let
     * listeners be collected even while listed.
     */
    public static final List<WeakReference<ComputrainerControlEventListener>> listeners =
            new ArrayList<>();

    public ComputrainerControlEventListener() {
        register();
    }

    @Override
    public void register() {
        synchronized (listeners) {
            for (final WeakReference<ComputrainerControlEventListener> reference : listeners) {
                final ComputrainerControlEventListener listener = reference.get();
                if (listener != null && listener.equals(this))
                    return;
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {
        final List<WeakReference<ComputrainerControlEventListener>> remove = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<ComputrainerControlEventListener> reference : listeners) {
                final ComputrainerControlEventListener listener = reference.get();
                // Example: entries [this, cleared, other] become [other]; this instance and the
                // collected entry both go, and the live unrelated one stays.
                if (listener == null || listener.equals(this))
                    remove.add(reference);
            }

            for (final WeakReference<ComputrainerControlEventListener> remove_ref : remove)
                listeners.remove(remove_ref);
        }
    }

    public static boolean post(FtdiReceiver.ComputrainerControlEvent data) {
        final List<ComputrainerControlEventListener> alive = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<ComputrainerControlEventListener> reference : listeners) {
                final ComputrainerControlEventListener listener = reference.get();
                if (listener != null)
                    alive.add(listener);
            }
            if(!alive.isEmpty()) {
                // An exception thrown by one onEvent propagates out of post, and listeners later
                // in the snapshot do not receive that event.
                for (final ComputrainerControlEventListener listener : alive)
                    listener.onEvent(data);
                return true;
            }
        }
        return false;
    }
}
