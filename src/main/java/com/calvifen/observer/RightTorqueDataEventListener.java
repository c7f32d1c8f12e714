package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of the RightTorqueDataEventListener implementation class, which provides a direct
 * link between listener and handler (instead of triggers that will engage on certain events).
 * Inherit this class to create a RightTorqueDataEventListener, then implement the
 * {@link #onEvent(Parser.RightTorqueDataEvent)} abstract method.
 */
@Deprecated
public abstract class RightTorqueDataEventListener implements IListener<Parser.RightTorqueDataEvent> {

    // internal reference to all active listeners of type RightTorqueDataEventListener
    public static final List<WeakReference<RightTorqueDataEventListener>> listeners = new ArrayList<>();

    /**
     * Construct a new RightTorqueDataEventListener implementation and register it.
     */
    public RightTorqueDataEventListener() {

        register();
    }

    @Override
    public void register() {

        // add a new weak reference to this listener
        synchronized (listeners) {

            // check if this listener already exists
            for (WeakReference<RightTorqueDataEventListener> wr :
                    RightTorqueDataEventListener.listeners) {

                RightTorqueDataEventListener cmp = wr.get();
                // A duplicate is any registered instance equal to this one, not only the same
                // object. Cleared references are skipped.
                if ((null != cmp) && cmp.equals(this)) {
                    return;
                }
            }

            // Only a weak reference is stored. Without a strong reference elsewhere, the listener
            // may be collected and silently miss events.
            RightTorqueDataEventListener.listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {

        // create a list of invalid references
        List<WeakReference<RightTorqueDataEventListener>> invalid = new ArrayList<>();

        // synchronize this operation
        synchronized (RightTorqueDataEventListener.listeners) {

            // find all invalid entries
            for (WeakReference<RightTorqueDataEventListener> wr : RightTorqueDataEventListener.listeners) {

                RightTorqueDataEventListener owr = wr.get();
                // References cleared by the collector are removed in the same pass.
                if ((null == owr) || owr.equals(this)) {
                    invalid.add(wr);
                }
            }

            // remove all invalid entries
            for (WeakReference<RightTorqueDataEventListener> target : invalid) {

                // This separate loop is needed because removing inside the scan can throw
                // ConcurrentModificationException.
                RightTorqueDataEventListener.listeners.remove(target);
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
    public static boolean post(final Parser.RightTorqueDataEvent e) {

        boolean handled = false;

        List<RightTorqueDataEventListener> listeners = new ArrayList<>();
        synchronized (RightTorqueDataEventListener.listeners) {

            // pend all strong references
            for (WeakReference<RightTorqueDataEventListener> wr :
                    RightTorqueDataEventListener.listeners) {

                // The strong references gathered here keep each live listener from being collected
                // during the dispatch below.
                RightTorqueDataEventListener owr = wr.get();
                if (null == owr) {
                    continue;
                }
                listeners.add(owr);
            }

            // handle the event
            if (!listeners.isEmpty()) {

                // iterate the strong references list
                for (RightTorqueDataEventListener l : listeners) {

                    // Listeners run under the lock, so other threads wait until every one returns.
                    // Register or unregister from this thread works because the loop walks the
                    // local copy. An exception here stops delivery to the remaining listeners.
                    l.onEvent(e);
                }

                handled = true;
            }
        }

        return handled;
    }
}
