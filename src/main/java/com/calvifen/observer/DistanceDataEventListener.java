/*
 * Fans out parser distance data events to subscribers kept in a static list of weak references.
 * Subclasses register when constructed and implement onEvent. unregister removes an instance plus
 * any collected entries, and the static post delivers one event to each live entry. Every path
 * locks the shared list.
 */
package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Distance Data Event Listener
 */
@Deprecated
public abstract class DistanceDataEventListener implements IListener<Parser.DistanceDataEvent> {
    /**
     * Weak entries: the list alone does not keep a listener alive, so an unreferenced listener is
     * eventually skipped by post.
     */
    public static final List<WeakReference<DistanceDataEventListener>> listeners =
            new ArrayList<>();

    public DistanceDataEventListener() {
        register();
    }

    @Override
    public void register() {
        synchronized (listeners) {
            for (final WeakReference<DistanceDataEventListener> reference : listeners) {
                final DistanceDataEventListener listener = reference.get();
                // Equality decides duplicates, so registering the same instance twice leaves one
                // entry.
                if (listener != null && listener.equals(this))
                    return;
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {
        final List<WeakReference<DistanceDataEventListener>> remove = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<DistanceDataEventListener> reference : listeners) {
                final DistanceDataEventListener listener = reference.get();
                if (listener == null || listener.equals(this))
                    remove.add(reference);
            }

            for (final WeakReference<DistanceDataEventListener> remove_ref : remove)
                listeners.remove(remove_ref);
        }
    }

    public static boolean post(Parser.DistanceDataEvent data) {
        final List<DistanceDataEventListener> alive = new ArrayList<>();

        synchronized (listeners) {
            // Live listeners are copied into alive so that onEvent may change the list without
            // upsetting this loop.
            for (final WeakReference<DistanceDataEventListener> reference : listeners) {
                final DistanceDataEventListener listener = reference.get();
                if (listener != null)
                    alive.add(listener);
            }
            if(!alive.isEmpty()) {
                for (final DistanceDataEventListener listener : alive)
                    listener.onEvent(data);
                return true;
            }
        }
        // Reached when no live listener existed, so false tells the caller the event went nowhere.
        return false;
    }
}
