/*
 * Delivers parser left-leg power data events to all listeners still reachable in a static list of
 * weak references. Subclasses join on construction, supply onEvent and leave via unregister. post
 * returns whether any live listener was called. All operations lock the same list.
 */
package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Left Power Data Event Listener
 */
@Deprecated
public abstract class LeftPowerDataEventListener implements IListener<Parser.LeftPowerDataEvent> {
    public static final List<WeakReference<LeftPowerDataEventListener>> listeners =
            new ArrayList<>();

    /**
     * The instance registers itself before the subclass constructor body runs.
     */
    public LeftPowerDataEventListener() {
        register();
    }

    @Override
    public void register() {
        synchronized (listeners) {
            for (final WeakReference<LeftPowerDataEventListener> reference : listeners) {
                final LeftPowerDataEventListener listener = reference.get();
                if (listener != null && listener.equals(this))
                    return;
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {
        final List<WeakReference<LeftPowerDataEventListener>> remove = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<LeftPowerDataEventListener> reference : listeners) {
                final LeftPowerDataEventListener listener = reference.get();
                // Example: entries [cleared, this] become empty, because the collected entry and
                // this instance's entry are both removed.
                if (listener == null || listener.equals(this))
                    remove.add(reference);
            }

            for (final WeakReference<LeftPowerDataEventListener> remove_ref : remove)
                listeners.remove(remove_ref);
        }
    }

    public static boolean post(Parser.LeftPowerDataEvent data) {
        final List<LeftPowerDataEventListener> alive = new ArrayList<>();

        synchronized (listeners) {
            // Cleared entries are skipped but left in place; only unregister removes them.
            for (final WeakReference<LeftPowerDataEventListener> reference : listeners) {
                final LeftPowerDataEventListener listener = reference.get();
                if (listener != null)
                    alive.add(listener);
            }
            if(!alive.isEmpty()) {
                for (final LeftPowerDataEventListener listener : alive)
                    listener.onEvent(data);
                // An exception from onEvent propagates out of post, so later listeners miss that
                // event.
                return true;
            }
        }
        return false;
    }
}
