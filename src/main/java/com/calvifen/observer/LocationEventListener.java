package com.calvifen.observer;

import com.velvono.xert.Receiver.GpsReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of the LocationEventListener implementation class, which provides a direct link
 * between listener and handler (instead of triggers that will engage on certain events).
 * Inherit this class to create a LocationEventListener, then implement the
 * {@link #onEvent(GpsReceiver.LocationEvent)} abstract method.
 */
@Deprecated
public abstract class LocationEventListener implements IListener<GpsReceiver.LocationEvent> {

    // internal reference to all active listeners of type LocationEventListener
    public static final List<WeakReference<LocationEventListener>> listeners = new ArrayList<>();

    /**
     * Construct a new LocationEventListener implementation and register it.
     */
    public LocationEventListener() {

        // Registration runs inside the base constructor, before any subclass constructor body has
        // run.
        register();
    }

    @Override
    public void register() {

        // add a new weak reference to this listener
        synchronized (listeners) {

            // check if this listener already exists
            for (WeakReference<LocationEventListener> wr :
                    LocationEventListener.listeners) {

                LocationEventListener cmp = wr.get();
                // Duplicates are judged by equals, not identity. Cleared references are skipped.
                if ((null != cmp) && cmp.equals(this)) {
                    return;
                }
            }

            // Only a weak reference is kept, so the caller must hold a strong one elsewhere.
            // Otherwise the listener can be collected and stop receiving events.
            LocationEventListener.listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {

        // create a list of invalid references
        List<WeakReference<LocationEventListener>> invalid = new ArrayList<>();

        // synchronize this operation
        synchronized (LocationEventListener.listeners) {

            // find all invalid entries
            for (WeakReference<LocationEventListener> wr : LocationEventListener.listeners) {

                LocationEventListener owr = wr.get();
                // The same pass also prunes references whose listener has been collected.
                if ((null == owr) || owr.equals(this)) {
                    invalid.add(wr);
                }
            }

            // remove all invalid entries
            for (WeakReference<LocationEventListener> target : invalid) {

                // Removal waits until the scan ends, because removing inside the loop above can
                // throw ConcurrentModificationException.
                LocationEventListener.listeners.remove(target);
            }
        }
    }

    /**
     * Post an event to all weakly referenced instances of this kind. The posting will be called
     * sequentially in the order of registration.
     *
     * @param e The event kind of the same type as posted
     * @return true if at least one listener received the event
     */
    public static boolean post(final GpsReceiver.LocationEvent e) {

        boolean handled = false;

        List<LocationEventListener> listeners = new ArrayList<>();
        synchronized (LocationEventListener.listeners) {

            // pend all strong references
            for (WeakReference<LocationEventListener> wr :
                    LocationEventListener.listeners) {

                // The strong references gathered here keep every live listener from being
                // collected during the dispatch below.
                LocationEventListener owr = wr.get();
                if (null == owr) {
                    continue;
                }
                listeners.add(owr);
            }

            // handle the event
            if (!listeners.isEmpty()) {

                // iterate the strong references list
                for (LocationEventListener l : listeners) {

                    // This runs with the lock held, so other threads wait until every listener
                    // returns. Register or unregister from this thread still works, because the
                    // loop walks a copy. An exception here skips the remaining listeners.
                    l.onEvent(e);
                }

                handled = true;
            }
        }

        return handled;
    }
}
