package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of the TargetSlopeEventListener implementation class, which provides a direct link
 * between listener and handler (instead of triggers that will engage on certain events).
 * Inherit this class to create a TargetSlopeEventListener, then implement the
 * {@link #onEvent(Parser.TargetSlopeEvent)} abstract method.
 */
@Deprecated
public abstract class TargetSlopeEventListener implements IListener<Parser.TargetSlopeEvent> {

    // internal reference to all active listeners of type TargetSlopeEventListener
    public static final List<WeakReference<TargetSlopeEventListener>> listeners = new ArrayList<>();

    /**
     * Construct a new TargetSlopeEventListener implementation and register it.
     */
    public TargetSlopeEventListener() {

        register();
    }

    @Override
    public void register() {

        // add a new weak reference to this listener
        synchronized (listeners) {

            // check if this listener already exists
            for (WeakReference<TargetSlopeEventListener> wr :
                    TargetSlopeEventListener.listeners) {

                TargetSlopeEventListener cmp = wr.get();
                // The duplicate check relies on equals rather than identity. Cleared references
                // are passed over.
                if ((null != cmp) && cmp.equals(this)) {
                    return;
                }
            }

            // The list keeps only a weak reference. If nothing else holds the listener, it can be
            // collected and will silently stop receiving events.
            TargetSlopeEventListener.listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {

        // create a list of invalid references
        List<WeakReference<TargetSlopeEventListener>> invalid = new ArrayList<>();

        // synchronize this operation
        synchronized (TargetSlopeEventListener.listeners) {

            // find all invalid entries
            for (WeakReference<TargetSlopeEventListener> wr : TargetSlopeEventListener.listeners) {

                TargetSlopeEventListener owr = wr.get();
                // The same pass prunes entries whose listener has already been collected.
                if ((null == owr) || owr.equals(this)) {
                    invalid.add(wr);
                }
            }

            // remove all invalid entries
            for (WeakReference<TargetSlopeEventListener> target : invalid) {

                // This separate loop exists because removing inside the scan can throw
                // ConcurrentModificationException.
                TargetSlopeEventListener.listeners.remove(target);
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
    public static boolean post(final Parser.TargetSlopeEvent e) {

        boolean handled = false;

        List<TargetSlopeEventListener> listeners = new ArrayList<>();
        synchronized (TargetSlopeEventListener.listeners) {

            // pend all strong references
            for (WeakReference<TargetSlopeEventListener> wr :
                    TargetSlopeEventListener.listeners) {

                // Strong references taken here mean no listener can be collected while the
                // dispatch below runs.
                TargetSlopeEventListener owr = wr.get();
                if (null == owr) {
                    continue;
                }
                listeners.add(owr);
            }

            // handle the event
            if (!listeners.isEmpty()) {

                // iterate the strong references list
                for (TargetSlopeEventListener l : listeners) {

                    // Each call runs under the lock, so other threads block in register,
                    // unregister and post until every listener returns. Re-entry from this thread
                    // works because the loop walks a copy. An exception skips the rest.
                    l.onEvent(e);
                }

                // This is true whenever at least one live listener was found.
                handled = true;
            }
        }

        return handled;
    }
}
