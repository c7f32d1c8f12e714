/*
 * Tracks listeners for beeper audio events in a static list of weak references and delivers each
 * posted beep to those not yet garbage-collected. Construction registers a subclass instance,
 * unregister removes it, and post walks the list under its lock, calling onEvent on the survivors.
 */
package com.calvifen.observer;

import com.velvono.xert.Receiver.AudioReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Beeper Event Listener
 */
@Deprecated
public abstract class BeepEventListener implements IListener<AudioReceiver.BeepEvent> {
    public static final List<WeakReference<BeepEventListener>> listeners =
            new ArrayList<>();

    /**
     * Registration happens here, before the subclass constructor body runs, so an instance is
     * listed as soon as it exists.
     */
    public BeepEventListener() {
        register();
    }

    @Override
    public void register() {
        synchronized (listeners) {
            for (final WeakReference<BeepEventListener> reference : listeners) {
                final BeepEventListener listener = reference.get();
                if (listener != null && listener.equals(this))
                    return;
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {
        // Matches are gathered first and removed afterwards, because removing from an ArrayList
        // inside its own for-each loop throws ConcurrentModificationException.
        final List<WeakReference<BeepEventListener>> remove = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<BeepEventListener> reference : listeners) {
                final BeepEventListener listener = reference.get();
                if (listener == null || listener.equals(this))
                    remove.add(reference);
            }

            for (final WeakReference<BeepEventListener> remove_ref : remove)
                listeners.remove(remove_ref);
        }
    }

    public static boolean post(AudioReceiver.BeepEvent data) {
        final List<BeepEventListener> alive = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<BeepEventListener> reference : listeners) {
                final BeepEventListener listener = reference.get();
                if (listener != null)
                    alive.add(listener);
            }
            if(!alive.isEmpty()) {
                for (final BeepEventListener listener : alive)
                    listener.onEvent(data);
                // True means at least one live listener was found and called; an empty list, or
                // one holding only cleared references, yields false.
                return true;
            }
        }
        return false;
    }
}
