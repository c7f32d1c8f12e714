/*
 * Publishes parser left-leg torque data events to subscribers tracked in a static list of weak
 * references. Constructing a subclass registers it, and unregister removes it and collected
 * entries. The static post calls onEvent on each live subscriber and reports whether there was
 * any. Each method synchronizes on the shared list.
 */
package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Left Torque Data Event Listener
 */
@Deprecated
public abstract class LeftTorqueDataEventListener implements IListener<Parser.LeftTorqueDataEvent> {
    /**
     * One list serves every instance; being weak, it does not keep listeners alive, so owners must
     * hold them.
     */
    public static final List<WeakReference<LeftTorqueDataEventListener>> listeners =
            new ArrayList<>();

    public LeftTorqueDataEventListener() {
        register();
    }

    @Override
    public void register() {
        synchronized (listeners) {
            for (final WeakReference<LeftTorqueDataEventListener> reference : listeners) {
                final LeftTorqueDataEventListener listener = reference.get();
                // Duplicate check by equals, so a second register call on the same instance
                // changes nothing.
                if (listener != null && listener.equals(this))
                    return;
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {
        final List<WeakReference<LeftTorqueDataEventListener>> remove = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<LeftTorqueDataEventListener> reference : listeners) {
                final LeftTorqueDataEventListener listener = reference.get();
                if (listener == null || listener.equals(this))
                    remove.add(reference);
            }

            // Removal by reference identity drops exactly the entries collected above.
            for (final WeakReference<LeftTorqueDataEventListener> remove_ref : remove)
                listeners.remove(remove_ref);
        }
    }

    public static boolean post(Parser.LeftTorqueDataEvent data) {
        final List<LeftTorqueDataEventListener> alive = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<LeftTorqueDataEventListener> reference : listeners) {
                final LeftTorqueDataEventListener listener = reference.get();
                if (listener != null)
                    alive.add(listener);
            }
            if(!alive.isEmpty()) {
                // The snapshot in alive lets onEvent register or unregister listeners
                // mid-delivery; the reentrant lock means this does not deadlock on the same
                // thread.
                for (final LeftTorqueDataEventListener listener : alive)
                    listener.onEvent(data);
                return true;
            }
        }
        return false;
    }
}
