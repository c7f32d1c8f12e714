/*
 * Distributes PowerDataEvent objects to subclass instances that registered themselves when they
 * were created. Registrations are weak, so an instance no longer referenced elsewhere stops
 * receiving events once it is collected. post copies the live listeners and invokes onEvent on
 * each while holding the list's lock. unregister removes an instance and prunes cleared entries.
 */
package com.calvifen.observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class PowerDataEventListener implements IListener<com.velvono.xert.Receiver.Parser.PowerDataEvent> {

    /**
     * Static, so the list outlives individual listeners and is shared by every subclass of this
     * class.
     */
    private static final List<WeakReference<PowerDataEventListener>> listeners = new ArrayList<>();

    public PowerDataEventListener() {
        register();
    }

    public void register() {
        synchronized(listeners) {
            for(WeakReference<PowerDataEventListener> listenerRef : listeners) {
                PowerDataEventListener listener = listenerRef.get();
                if(listener != null && listener.equals(this)) {
                    return;
                }
            }

            // The reference is appended, so delivery order in post follows registration order.
            listeners.add(new WeakReference<>(this));
        }
    }

    public void unregister() {
        List<WeakReference<PowerDataEventListener>> deleteList = new ArrayList<>();

        synchronized(listeners) {
            for(WeakReference<PowerDataEventListener> listenerRef : listeners) {
                PowerDataEventListener listener = listenerRef.get();
                if(listener == null || listener.equals(this)) {
                    deleteList.add(listenerRef);
                }
            }

            // ArrayList.remove matches by equals, and WeakReference keeps Object's identity
            // equality, so only the exact collected references are deleted.
            for(WeakReference<PowerDataEventListener> listenerRef : deleteList) {
                listeners.remove(listenerRef);
            }
        }
    }

    public static boolean post(com.velvono.xert.Receiver.Parser.PowerDataEvent object) {
        List<PowerDataEventListener> validListeners = new ArrayList<>();

        synchronized(listeners) {
            for (WeakReference<PowerDataEventListener> listenerRef : listeners) {
                PowerDataEventListener listener = listenerRef.get();
                if (listener != null) {
                    validListeners.add(listener);
                }
            }

            if(validListeners.isEmpty()) return false;

            // Listeners run one after another on the posting thread, and post returns only after
            // all of them finish.
            for(PowerDataEventListener listener : validListeners) {
                listener.onEvent(object);
            }

            return true;
        }
    }
}
