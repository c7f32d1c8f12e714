/*
 * Delivers trainer data from the FTDI receiver to all registered listeners still alive, using a
 * static, weakly referenced list. A subclass joins on construction, leaves through unregister, and
 * gets every object handed to the static post. Locking on the list keeps the three methods from
 * interleaving.
 */
package com.calvifen.observer;

import com.velvono.xert.Receiver.FtdiReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Computrainer Listener
 */
@Deprecated
public abstract class ComputrainerListener implements IListener<FtdiReceiver.Computrainer> {
    public static final List<WeakReference<ComputrainerListener>> listeners =
            new ArrayList<>();

    public ComputrainerListener() {
        register();
    }

    @Override
    public void register() {
        synchronized (listeners) {
            // Lookup is linear over all entries, including cleared ones, which register never
            // removes.
            for (final WeakReference<ComputrainerListener> reference : listeners) {
                final ComputrainerListener listener = reference.get();
                if (listener != null && listener.equals(this))
                    return;
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {
        final List<WeakReference<ComputrainerListener>> remove = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<ComputrainerListener> reference : listeners) {
                final ComputrainerListener listener = reference.get();
                // Collected entries are swept out here together with this instance's own entry.
                if (listener == null || listener.equals(this))
                    remove.add(reference);
            }

            for (final WeakReference<ComputrainerListener> remove_ref : remove)
                listeners.remove(remove_ref);
        }
    }

    public static boolean post(FtdiReceiver.Computrainer data) {
        final List<ComputrainerListener> alive = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<ComputrainerListener> reference : listeners) {
                final ComputrainerListener listener = reference.get();
                if (listener != null)
                    alive.add(listener);
            }
            // Example: with entries [A, cleared], post calls A.onEvent and returns true; with only
            // the cleared entry it calls nothing and returns false.
            if(!alive.isEmpty()) {
                for (final ComputrainerListener listener : alive)
                    listener.onEvent(data);
                return true;
            }
        }
        return false;
    }
}
