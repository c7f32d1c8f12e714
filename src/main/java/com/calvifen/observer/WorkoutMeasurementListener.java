/*
 * Keeps a shared registry of listeners held by weak references, so collected listeners are
 * skipped. Each instance joins on construction; post delivers a measurement to every live listener
 * in registration order, and unregister drops the caller and cleared entries.
 */
package com.calvifen.observer;

import com.velvono.xert.Receiver.WorkoutMeasurement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class WorkoutMeasurementListener implements IListener<WorkoutMeasurement> {

    private static final List<WeakReference<WorkoutMeasurementListener>> listeners = new ArrayList<>();

    public WorkoutMeasurementListener() {
        register();
    }

    @Override
    public void register() {
        synchronized (listeners) {
            for (WeakReference<WorkoutMeasurementListener> weakReference : listeners) {
                WorkoutMeasurementListener list = weakReference.get();
                // Matching uses equals, so an equal listener is not added twice.
                if (list != null && list.equals(this))
                    return;
            }
            listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {
        List<WeakReference<WorkoutMeasurementListener>> deadListeners = new ArrayList<>();
        synchronized (listeners) {
            for (WeakReference<WorkoutMeasurementListener> weakReference : listeners) {
                WorkoutMeasurementListener list = weakReference.get();
                // Cleared references are pruned here as well.
                if (list == null || list.equals(this)) {
                    deadListeners.add(weakReference);
                }
            }
            // Removal waits for a second loop, since removing during the for-each would throw
            // ConcurrentModificationException.
            for (WeakReference<WorkoutMeasurementListener> deadListener : deadListeners) {
                listeners.remove(deadListener);
            }
        }
    }

    public static boolean post(WorkoutMeasurement element) {
        List<WorkoutMeasurementListener> notifyees = new ArrayList<>();
        synchronized (listeners) {
            for (WeakReference<WorkoutMeasurementListener> weakReference : listeners) {
                WorkoutMeasurementListener list = weakReference.get();
                if (list != null) {
                    notifyees.add(list);
                }
            }

            if (notifyees.isEmpty()) {
                return false;
            }

            // Handlers run over the snapshot while the lock is held, so one that registers or
            // unregisters on the same thread does not disturb this loop.
            for (WorkoutMeasurementListener notifyee : notifyees) {
                notifyee.onEvent(element);
            }
        }
        return true;
    }
}
