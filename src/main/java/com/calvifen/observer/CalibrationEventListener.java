/*
 * Maintains the static set of listeners for parser calibration events and broadcasts each posted
 * event to them. References are weak, so collected listeners simply stop receiving events.
 * Subclasses register on construction and implement onEvent. All methods serialize on the shared
 * list.
 */
package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Calibration Event Listener
 */
@Deprecated
public abstract class CalibrationEventListener implements IListener<Parser.CalibrationEvent> {
    public static final List<WeakReference<CalibrationEventListener>> listeners =
            new ArrayList<>();

    /**
     * Subclass instances are listed the moment this constructor runs, before their own constructor
     * body.
     */
    public CalibrationEventListener() {
        register();
    }

    @Override
    public void register() {
        synchronized (listeners) {
            for (final WeakReference<CalibrationEventListener> reference : listeners) {
                final CalibrationEventListener listener = reference.get();
                if (listener != null && listener.equals(this))
                    return;
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {
        final List<WeakReference<CalibrationEventListener>> remove = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<CalibrationEventListener> reference : listeners) {
                final CalibrationEventListener listener = reference.get();
                // A null referent means the listener was collected; such entries are pruned in the
                // same pass, so any unregister call also clears stale slots.
                if (listener == null || listener.equals(this))
                    remove.add(reference);
            }

            for (final WeakReference<CalibrationEventListener> remove_ref : remove)
                listeners.remove(remove_ref);
        }
    }

    public static boolean post(Parser.CalibrationEvent data) {
        final List<CalibrationEventListener> alive = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<CalibrationEventListener> reference : listeners) {
                final CalibrationEventListener listener = reference.get();
                if (listener != null)
                    alive.add(listener);
            }
            if(!alive.isEmpty()) {
                // onEvent runs while the list lock is held, so register, unregister or post from
                // other threads wait until every callback returns.
                for (final CalibrationEventListener listener : alive)
                    listener.onEvent(data);
                return true;
            }
        }
        return false;
    }
}
