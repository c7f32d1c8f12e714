package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of the TargetResistanceEventListener implementation class, which provides a direct
 * link between listener and handler (instead of triggers that will engage on certain events).
 * Inherit this class to create a TargetResistanceEventListener, then implement the
 * {@link #onEvent(Parser.TargetResistanceEvent)} abstract method.
 */
@Deprecated
public abstract class TargetResistanceEventListener implements IListener<Parser.TargetResistanceEvent> {

    // internal reference to all active listeners of type TargetResistanceEventListener
    public static final List<WeakReference<TargetResistanceEventListener>> listeners = new ArrayList<>();

    /**
     * Construct a new TargetResistanceEventListener implementation and register it.
     */
    public TargetResistanceEventListener() {

        register();
    }

    @Override
    public void register() {

        // add a new weak reference to this listener
        synchronized (listeners) {

            // check if this listener already exists
            for (WeakReference<TargetResistanceEventListener> wr :
                    TargetResistanceEventListener.listeners) {

                TargetResistanceEventListener cmp = wr.get();
                // Equality, not identity, decides duplicates, and references whose listener was
                // collected are skipped.
                if ((null != cmp) && cmp.equals(this)) {
                    return;
                }
            }

            // Only a weak reference is stored. Some other object must hold the listener strongly,
            // or it may be collected and stop getting events.
            TargetResistanceEventListener.listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {

        // create a list of invalid references
        List<WeakReference<TargetResistanceEventListener>> invalid = new ArrayList<>();

        // synchronize this operation
        synchronized (TargetResistanceEventListener.listeners) {

            // find all invalid entries
            for (WeakReference<TargetResistanceEventListener> wr : TargetResistanceEventListener.listeners) {

                TargetResistanceEventListener owr = wr.get();
                // This also removes entries that the collector has already cleared.
                if ((null == owr) || owr.equals(this)) {
                    invalid.add(wr);
                }
            }

            // remove all invalid entries
            for (WeakReference<TargetResistanceEventListener> target : invalid) {

                // Removal is kept out of the scan, because removing while iterating can throw
                // ConcurrentModificationException.
                TargetResistanceEventListener.listeners.remove(target);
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
    public static boolean post(final Parser.TargetResistanceEvent e) {

        boolean handled = false;

        List<TargetResistanceEventListener> listeners = new ArrayList<>();
        synchronized (TargetResistanceEventListener.listeners) {

            // pend all strong references
            for (WeakReference<TargetResistanceEventListener> wr :
                    TargetResistanceEventListener.listeners) {

                // Strong references collected here keep every live listener reachable until the
                // dispatch below ends.
                TargetResistanceEventListener owr = wr.get();
                if (null == owr) {
                    continue;
                }
                listeners.add(owr);
            }

            // handle the event
            if (!listeners.isEmpty()) {

                // iterate the strong references list
                for (TargetResistanceEventListener l : listeners) {

                    // Listeners run with the lock held, so other threads wait until all have
                    // returned. Register or unregister from this thread still work because
                    // iteration is over a copy. An exception skips the remaining listeners and
                    // leaves post early.
                    l.onEvent(e);
                }

                handled = true;
            }
        }

        return handled;
    }
}
