/*
 * Broadcasts left-pedal power balance data events from the parser to listeners held weakly in a
 * static list. Constructing a subclass registers it, and unregister removes it plus any collected
 * entries. The static post snapshots live listeners and calls onEvent on each. Access to the list
 * is always synchronized on the list itself.
 */
package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Left Power Balance Data Event Listener
 */
@Deprecated
public abstract class LeftPowerBalanceDataEventListener implements IListener<Parser.LeftPowerBalanceDataEvent> {
    /**
     * Weak entries let a listener be collected while still listed; post then skips it, and a later
     * unregister prunes it.
     */
    public static final List<WeakReference<LeftPowerBalanceDataEventListener>> listeners =
            new ArrayList<>();

    public LeftPowerBalanceDataEventListener() {
        register();
    }

    @Override
    public void register() {
        synchronized (listeners) {
            for (final WeakReference<LeftPowerBalanceDataEventListener> reference : listeners) {
                final LeftPowerBalanceDataEventListener listener = reference.get();
                // Keeps an instance from being listed twice when register is called again after
                // construction.
                if (listener != null && listener.equals(this))
                    return;
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {
        final List<WeakReference<LeftPowerBalanceDataEventListener>> remove = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<LeftPowerBalanceDataEventListener> reference : listeners) {
                final LeftPowerBalanceDataEventListener listener = reference.get();
                if (listener == null || listener.equals(this))
                    remove.add(reference);
            }

            // Applying removals after the scan avoids ConcurrentModificationException from the
            // for-each above.
            for (final WeakReference<LeftPowerBalanceDataEventListener> remove_ref : remove)
                listeners.remove(remove_ref);
        }
    }

    public static boolean post(Parser.LeftPowerBalanceDataEvent data) {
        final List<LeftPowerBalanceDataEventListener> alive = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<LeftPowerBalanceDataEventListener> reference : listeners) {
                final LeftPowerBalanceDataEventListener listener = reference.get();
                if (listener != null)
                    alive.add(listener);
            }
            if(!alive.isEmpty()) {
                // Callbacks run under the list lock, so other threads touching any listener list
                // method wait until all of them return.
                for (final LeftPowerBalanceDataEventListener listener : alive)
                    listener.onEvent(data);
                return true;
            }
        }
        return false;
    }
}
