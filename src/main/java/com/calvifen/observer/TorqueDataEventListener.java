/*
 * Keeps one process-wide list of weak references to torque-data listeners and hands each parsed
 * torque event to the ones still alive. Building a subclass instance registers it at once,
 * unregister takes it out, and post sends an event to every live entry. All three lock the shared
 * list. Weak references let a listener that nothing else holds be collected without unregistering.
 */
package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Torque Data Event Listener
 */
public abstract class TorqueDataEventListener implements IListener<Parser.TorqueDataEvent> {
    /**
     * Shared by every subclass instance and guarded by its own monitor; it may hold cleared
     * references until some instance unregisters.
     */
    public static final List<WeakReference<TorqueDataEventListener>> listeners = new ArrayList<>();

    public TorqueDataEventListener() {
        register();
    }

    @Override
    public void register() {
        synchronized (listeners) {
            for (final WeakReference<TorqueDataEventListener> reference : listeners) {
                final TorqueDataEventListener listener = reference.get();
                // Duplicates are judged by equals, so an instance equal to a listed one is not
                // added twice.
                if (listener != null && listener.equals(this))
                    return;
            }
            listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {
        final List<WeakReference<TorqueDataEventListener>> remove = new ArrayList<>();
        synchronized (listeners) {
            for (final WeakReference<TorqueDataEventListener> reference : listeners) {
                final TorqueDataEventListener listener = reference.get();
                if (listener == null || listener.equals(this))
                    remove.add(reference);
            }
            listeners.removeAll(remove);
        }
    }

    public static boolean post(Parser.TorqueDataEvent data) {
        final List<TorqueDataEventListener> alive = new ArrayList<>();
        synchronized (listeners) {
            for (final WeakReference<TorqueDataEventListener> reference : listeners) {
                final TorqueDataEventListener listener = reference.get();
                if (listener != null)
                    alive.add(listener);
            }
            // The live listeners were copied as strong references first, so none is collected
            // between the null check and its onEvent call.
            for (final TorqueDataEventListener listener : alive)
                listener.onEvent(data);
        }
        return !alive.isEmpty();
    }
}
