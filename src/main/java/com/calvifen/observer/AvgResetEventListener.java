/*
 * Keeps one shared registry of listeners for average-reset measurement events and passes each
 * posted event to every listener still alive. A subclass registers itself when constructed and
 * supplies onEvent. unregister drops it, and the static post delivers to a snapshot of the live
 * entries. Every access locks the same list.
 */
package com.calvifen.observer;

import com.velvono.xert.Receiver.Measurement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Average Reset Event Listener
 */
@Deprecated
public abstract class AvgResetEventListener implements IListener<Measurement.Basic.AvgResetEvent> {
    /**
     * Entries are weak, so the list never keeps a listener reachable; whoever creates one must
     * hold it strongly, or it stops receiving events once collected.
     */
    public static final List<WeakReference<AvgResetEventListener>> listeners =
            new ArrayList<>();

    public AvgResetEventListener() {
        register();
    }

    @Override
    public void register() {
        synchronized (listeners) {
            for (final WeakReference<AvgResetEventListener> reference : listeners) {
                final AvgResetEventListener listener = reference.get();
                // Repeated register calls on the same instance add nothing; cleared entries are
                // skipped here, not removed.
                if (listener != null && listener.equals(this))
                    return;
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {
        final List<WeakReference<AvgResetEventListener>> remove = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<AvgResetEventListener> reference : listeners) {
                final AvgResetEventListener listener = reference.get();
                if (listener == null || listener.equals(this))
                    remove.add(reference);
            }

            for (final WeakReference<AvgResetEventListener> remove_ref : remove)
                listeners.remove(remove_ref);
        }
    }

    public static boolean post(Measurement.Basic.AvgResetEvent data) {
        final List<AvgResetEventListener> alive = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<AvgResetEventListener> reference : listeners) {
                final AvgResetEventListener listener = reference.get();
                if (listener != null)
                    alive.add(listener);
            }
            if(!alive.isEmpty()) {
                for (final AvgResetEventListener listener : alive)
                    listener.onEvent(data);
                return true;
            }
        }
        return false;
    }
}
