/*
 * Dispatches cadence data events from the parser to every live subscriber held in a static list of
 * weak references. Subclasses join by being constructed and leave through unregister. While
 * reachable, they receive each event passed to the static post. All list access synchronizes on
 * the list.
 */
package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Cadence Data Event Listener
 */
@Deprecated
public abstract class CadenceDataEventListener implements IListener<Parser.CadenceDataEvent> {
    public static final List<WeakReference<CadenceDataEventListener>> listeners =
            new ArrayList<>();

    public CadenceDataEventListener() {
        register();
    }

    @Override
    public void register() {
        synchronized (listeners) {
            for (final WeakReference<CadenceDataEventListener> reference : listeners) {
                final CadenceDataEventListener listener = reference.get();
                if (listener != null && listener.equals(this))
                    return;
            }

            // Only reached when no live entry equals this instance, so repeated register calls on
            // one instance add nothing.
            listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {
        final List<WeakReference<CadenceDataEventListener>> remove = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<CadenceDataEventListener> reference : listeners) {
                final CadenceDataEventListener listener = reference.get();
                if (listener == null || listener.equals(this))
                    remove.add(reference);
            }

            // Reference does not override equals, so remove drops exactly the entry found above.
            for (final WeakReference<CadenceDataEventListener> remove_ref : remove)
                listeners.remove(remove_ref);
        }
    }

    public static boolean post(Parser.CadenceDataEvent data) {
        final List<CadenceDataEventListener> alive = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<CadenceDataEventListener> reference : listeners) {
                final CadenceDataEventListener listener = reference.get();
                if (listener != null)
                    alive.add(listener);
            }
            // Looping over the alive copy lets onEvent call register or unregister without
            // disturbing this iteration; the lock is reentrant, so such calls from the same thread
            // do not block.
            if(!alive.isEmpty()) {
                for (final CadenceDataEventListener listener : alive)
                    listener.onEvent(data);
                return true;
            }
        }
        return false;
    }
}
