/*
 * Routes raw trainer power events, as parsed from the fitness-equipment data, to every live
 * listener of this kind. Each new subclass instance joins a shared static list of weak references
 * through its constructor. post walks that list under its lock and delivers the event, and
 * unregister drops the caller. Because only weak references are held, a listener that is no longer
 * referenced elsewhere falls out without an explicit unregister.
 */
package com.calvifen.observer;

import com.velvono.xert.Receiver.AntParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Trainer Raw Power Event Listener
 */
public abstract class TrainerRawPowerEventListener implements IListener<AntParser.FitnessEquipment.TrainerRawPowerEvent> {
    public static final List<WeakReference<TrainerRawPowerEventListener>> listeners = new ArrayList<>();

    public TrainerRawPowerEventListener() {
        register();
    }

    @Override
    public void register() {
        synchronized (listeners) {
            for (final WeakReference<TrainerRawPowerEventListener> reference : listeners) {
                final TrainerRawPowerEventListener listener = reference.get();
                if (listener != null && listener.equals(this))
                    return;
            }
            // Cleared references are not pruned here; a long-lived list can keep empty slots until
            // unregister runs.
            listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {
        final List<WeakReference<TrainerRawPowerEventListener>> remove = new ArrayList<>();
        synchronized (listeners) {
            for (final WeakReference<TrainerRawPowerEventListener> reference : listeners) {
                final TrainerRawPowerEventListener listener = reference.get();
                // Besides the caller, every reference whose listener has been collected is removed
                // in the same pass.
                if (listener == null || listener.equals(this))
                    remove.add(reference);
            }
            listeners.removeAll(remove);
        }
    }

    /**
     * Returns false when no listener is alive, which tells the caller the event reached nobody.
     */
    public static boolean post(AntParser.FitnessEquipment.TrainerRawPowerEvent data) {
        final List<TrainerRawPowerEventListener> alive = new ArrayList<>();
        synchronized (listeners) {
            for (final WeakReference<TrainerRawPowerEventListener> reference : listeners) {
                final TrainerRawPowerEventListener listener = reference.get();
                if (listener != null)
                    alive.add(listener);
            }
            for (final TrainerRawPowerEventListener listener : alive)
                listener.onEvent(data);
        }
        return !alive.isEmpty();
    }
}
