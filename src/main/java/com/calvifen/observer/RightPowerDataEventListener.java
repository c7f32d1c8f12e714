package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of the RightPowerDataEventListener implementation class, which provides a direct
 * link between listener and handler (instead of triggers that will engage on certain events).
 * Inherit this class to create a RightPowerDataEventListener, then implement the
 * {@link #onEvent(Parser.RightPowerDataEvent)} abstract method.
 */
@Deprecated
public abstract class RightPowerDataEventListener implements IListener<Parser.RightPowerDataEvent> {

    // internal reference to all active listeners of type RightPowerDataEventListener
    public static final List<WeakReference<RightPowerDataEventListener>> listeners = new ArrayList<>();

    /**
     * Construct a new RightPowerDataEventListener implementation and register it.
     */
    public RightPowerDataEventListener() {

        register();
    }

    @Override
    public void register() {

        // add a new weak reference to this listener
        synchronized (listeners) {

            // check if this listener already exists
            for (WeakReference<RightPowerDataEventListener> wr :
                    RightPowerDataEventListener.listeners) {

                RightPowerDataEventListener cmp = wr.get();
                // Equals, not identity, decides whether this listener is already present. Cleared
                // references are ignored.
                if ((null != cmp) && cmp.equals(this)) {
                    return;
                }
            }

            // The list keeps only a weak reference, so the owner must hold a strong one. Otherwise
            // the listener can be collected and stop getting events.
            RightPowerDataEventListener.listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {

        // create a list of invalid references
        List<WeakReference<RightPowerDataEventListener>> invalid = new ArrayList<>();

        // synchronize this operation
        synchronized (RightPowerDataEventListener.listeners) {

            // find all invalid entries
            for (WeakReference<RightPowerDataEventListener> wr : RightPowerDataEventListener.listeners) {

                RightPowerDataEventListener owr = wr.get();
                // The same scan marks entries whose listener has already been collected.
                if ((null == owr) || owr.equals(this)) {
                    invalid.add(wr);
                }
            }

            // remove all invalid entries
            for (WeakReference<RightPowerDataEventListener> target : invalid) {

                // Entries are removed only after the scan, because removing during iteration can
                // throw ConcurrentModificationException.
                RightPowerDataEventListener.listeners.remove(target);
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
    public static boolean post(final Parser.RightPowerDataEvent e) {

        boolean handled = false;

        List<RightPowerDataEventListener> listeners = new ArrayList<>();
        synchronized (RightPowerDataEventListener.listeners) {

            // pend all strong references
            for (WeakReference<RightPowerDataEventListener> wr :
                    RightPowerDataEventListener.listeners) {

                // Strong references collected here keep every live listener reachable through the
                // whole dispatch.
                RightPowerDataEventListener owr = wr.get();
                if (null == owr) {
                    continue;
                }
                listeners.add(owr);
            }

            // handle the event
            if (!listeners.isEmpty()) {

                // iterate the strong references list
                for (RightPowerDataEventListener l : listeners) {

                    // The lock stays held while listeners run, so other threads block in register,
                    // unregister and post. Same-thread re-entry works because the loop iterates a
                    // copy. An exception thrown here skips the remaining listeners and propagates.
                    l.onEvent(e);
                }

                // This is true whenever any live listener existed, whatever onEvent did.
                handled = true;
            }
        }

        return handled;
    }
}
