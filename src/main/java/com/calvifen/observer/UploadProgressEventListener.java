/*
 * Fans out upload-progress events to listeners held by weak reference in one static list. A
 * subclass registers itself on construction, and equal instances are listed once. post delivers
 * while holding the list's lock, so a register or unregister from another thread waits until
 * delivery ends. Listeners that are garbage-collected are skipped by post and swept out when any
 * instance unregisters.
 */
package com.calvifen.observer;

import com.velvono.xert.Events.UploadProgressEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Upload Progress Event Listener
 */
public abstract class UploadProgressEventListener implements IListener<UploadProgressEvent> {
    public static final List<WeakReference<UploadProgressEventListener>> listeners = new ArrayList<>();

    public UploadProgressEventListener() {
        register();
    }

    @Override
    public void register() {
        synchronized (listeners) {
            for (final WeakReference<UploadProgressEventListener> reference : listeners) {
                final UploadProgressEventListener listener = reference.get();
                // An entry whose referent is gone is ignored, not removed, while checking for an
                // existing registration.
                if (listener != null && listener.equals(this))
                    return;
            }
            listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {
        // Matches are collected first and removed afterwards, since removing from the list inside
        // the for-each loop would throw.
        final List<WeakReference<UploadProgressEventListener>> remove = new ArrayList<>();
        synchronized (listeners) {
            for (final WeakReference<UploadProgressEventListener> reference : listeners) {
                final UploadProgressEventListener listener = reference.get();
                if (listener == null || listener.equals(this))
                    remove.add(reference);
            }
            listeners.removeAll(remove);
        }
    }

    public static boolean post(UploadProgressEvent data) {
        final List<UploadProgressEventListener> alive = new ArrayList<>();
        synchronized (listeners) {
            for (final WeakReference<UploadProgressEventListener> reference : listeners) {
                final UploadProgressEventListener listener = reference.get();
                if (listener != null)
                    alive.add(listener);
            }
            // onEvent runs under the list's lock, so a slow listener delays every other register,
            // unregister and post on this list.
            for (final UploadProgressEventListener listener : alive)
                listener.onEvent(data);
        }
        return !alive.isEmpty();
    }
}
