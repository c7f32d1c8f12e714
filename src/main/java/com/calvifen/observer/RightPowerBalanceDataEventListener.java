package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of the RightPowerBalanceDataEventListener implementation class, which provides a
 * direct link between listener and handler (instead of triggers that will engage on certain
 * events). Inherit this class to create a RightPowerBalanceDataEventListener, then implement the
 * {@link #onEvent(Parser.RightPowerBalanceDataEvent)} abstract method.
 */
@Deprecated
public abstract class RightPowerBalanceDataEventListener implements IListener<Parser.RightPowerBalanceDataEvent> {

    // internal reference to all active listeners of type RightPowerBalanceDataEventListener
    public static final List<WeakReference<RightPowerBalanceDataEventListener>> listeners = new ArrayList<>();

    /**
     * Construct a new RightPowerBalanceDataEventListener implementation and register it.
     */
    public RightPowerBalanceDataEventListener() {

        register();
    }

    @Override
    public void register() {

        // add a new weak reference to this listener
        synchronized (listeners) {

            // check if this listener already exists
            for (WeakReference<RightPowerBalanceDataEventListener> wr :
                    RightPowerBalanceDataEventListener.listeners) {

                RightPowerBalanceDataEventListener cmp = wr.get();
                // Duplicates are detected with equals, not identity. A reference whose listener
                // was collected is skipped.
                if ((null != cmp) && cmp.equals(this)) {
                    return;
                }
            }

            // Only a weak reference is added. If nothing else holds the listener strongly, it can
            // be collected and will stop receiving events without any error.
            RightPowerBalanceDataEventListener.listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {

        // create a list of invalid references
        List<WeakReference<RightPowerBalanceDataEventListener>> invalid = new ArrayList<>();

        // synchronize this operation
        synchronized (RightPowerBalanceDataEventListener.listeners) {

            // find all invalid entries
            for (WeakReference<RightPowerBalanceDataEventListener> wr : RightPowerBalanceDataEventListener.listeners) {

                RightPowerBalanceDataEventListener owr = wr.get();
                // Collected entries are pruned along with any entry equal to this listener.
                if ((null == owr) || owr.equals(this)) {
                    invalid.add(wr);
                }
            }

            // remove all invalid entries
            for (WeakReference<RightPowerBalanceDataEventListener> target : invalid) {

                // Removal is deferred to this loop, because changing the list inside the scan can
                // throw ConcurrentModificationException.
                RightPowerBalanceDataEventListener.listeners.remove(target);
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
    public static boolean post(final Parser.RightPowerBalanceDataEvent e) {

        boolean handled = false;

        List<RightPowerBalanceDataEventListener> listeners = new ArrayList<>();
        synchronized (RightPowerBalanceDataEventListener.listeners) {

            // pend all strong references
            for (WeakReference<RightPowerBalanceDataEventListener> wr :
                    RightPowerBalanceDataEventListener.listeners) {

                // Holding strong references in the local list stops listeners from being collected
                // while the dispatch below runs.
                RightPowerBalanceDataEventListener owr = wr.get();
                if (null == owr) {
                    continue;
                }
                listeners.add(owr);
            }

            // handle the event
            if (!listeners.isEmpty()) {

                // iterate the strong references list
                for (RightPowerBalanceDataEventListener l : listeners) {

                    // Each listener is called with the lock held, so other threads block until all
                    // have returned. Calling register or unregister from here on the same thread
                    // works because iteration is over a copy. An exception skips the rest.
                    l.onEvent(e);
                }

                handled = true;
            }
        }

        return handled;
    }
}
