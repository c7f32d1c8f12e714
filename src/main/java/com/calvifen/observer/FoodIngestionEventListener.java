/*
 * Keeps a static registry, held through weak references, of listeners for food ingestion events
 * from the fatigue model. A subclass instance adds itself on construction and leaves through
 * unregister, which also prunes entries whose listener was collected. The list is public and
 * locked on itself.
 */
package com.calvifen.observer;

import com.velvono.xert.Fatigue.FatigueMeasurement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Food Ingestion Event Listener
 */
@Deprecated
public abstract class FoodIngestionEventListener implements IListener<FatigueMeasurement.FoodIngestionEvent> {
    public static final List<WeakReference<FoodIngestionEventListener>> listeners =
            new ArrayList<>();

    /**
     * Registration runs before the subclass constructor body.
     */
    public FoodIngestionEventListener() {
        register();
    }

    @Override
    public void register() {
        synchronized (listeners) {
            for (final WeakReference<FoodIngestionEventListener> reference : listeners) {
                final FoodIngestionEventListener listener = reference.get();
                if (listener != null && listener.equals(this))
                    return;
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {
        final List<WeakReference<FoodIngestionEventListener>> remove = new ArrayList<>();

        // Removals happen after the scan, since changing an ArrayList during for-each iteration
        // throws ConcurrentModificationException.
        synchronized (listeners) {
            for (final WeakReference<FoodIngestionEventListener> reference : listeners) {
                final FoodIngestionEventListener listener = reference.get();
                if (listener == null || listener.equals(this))
                    remove.add(reference);
            }

            for (final WeakReference<FoodIngestionEventListener> remove_ref : remove)
                listeners.remove(remove_ref);
        }
    }
}
