/*
 * Routes parser heart-rate data events to every live listener in a static, weakly referenced
 * registry. Subclasses are registered on construction and implement onEvent. unregister removes
 * them along with collected entries, and the static post calls each survivor in list order while
 * holding the list lock.
 */
package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Heart Rate Data Event Listener
 */
@Deprecated
public abstract class HeartRateDataEventListener implements IListener<Parser.HeartRateDataEvent> {
    /**
     * All instances share this list; synchronizing on it guards every read and write, and weak
     * entries never pin a listener in memory.
     */
    public static final List<WeakReference<HeartRateDataEventListener>> listeners =
            new ArrayList<>();

    public HeartRateDataEventListener() {
        register();
    }

    @Override
    public void register() {
        synchronized (listeners) {
            for (final WeakReference<HeartRateDataEventListener> reference : listeners) {
                final HeartRateDataEventListener listener = reference.get();
                // A cleared entry cannot equal this, so it is skipped rather than treated as a
                // duplicate.
                if (listener != null && listener.equals(this))
                    return;
            }

            listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {
        final List<WeakReference<HeartRateDataEventListener>> remove = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<HeartRateDataEventListener> reference : listeners) {
                final HeartRateDataEventListener listener = reference.get();
                if (listener == null || listener.equals(this))
                    remove.add(reference);
            }

            // remove compares references by identity, so each collected reference removes only its
            // own slot.
            for (final WeakReference<HeartRateDataEventListener> remove_ref : remove)
                listeners.remove(remove_ref);
        }
    }

    public static boolean post(Parser.HeartRateDataEvent data) {
        final List<HeartRateDataEventListener> alive = new ArrayList<>();

        synchronized (listeners) {
            for (final WeakReference<HeartRateDataEventListener> reference : listeners) {
                final HeartRateDataEventListener listener = reference.get();
                if (listener != null)
                    alive.add(listener);
            }
            if(!alive.isEmpty()) {
                for (final HeartRateDataEventListener listener : alive)
                    listener.onEvent(data);
                // True whenever at least one live listener was called, even if no listener did
                // anything with the data.
                return true;
            }
        }
        return false;
    }
}
