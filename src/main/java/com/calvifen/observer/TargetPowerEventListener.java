package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of the TargetPowerEventListener implementation class, which provides a direct link
 * between listener and handler (instead of triggers that will engage on certain events).
 * Inherit this class to create a TargetPowerEventListener, then implement the
 * {@link #onEvent(Parser.TargetPowerEvent)} abstract method.
 */
@Deprecated
public abstract class TargetPowerEventListener implements IListener<Parser.TargetPowerEvent> {

    // internal reference to all active listeners of type TargetPowerEventListener
    public static final List<WeakReference<TargetPowerEventListener>> listeners = new ArrayList<>();

    /**
     * Construct a new TargetPowerEventListener implementation and register it.
     */
    public TargetPowerEventListener() {

        register();
    }

    @Override
    public void register() {

        // add a new weak reference to this listener
        synchronized (listeners) {

            // check if this listener already exists
            for (WeakReference<TargetPowerEventListener> wr :
                    TargetPowerEventListener.listeners) {

                TargetPowerEventListener cmp = wr.get();
                // Registration is skipped if an equal instance, not necessarily the same object,
                // is already present. Cleared references do not count.
                if ((null != cmp) && cmp.equals(this)) {
                    return;
                }
            }

            // A weak reference does not keep the listener alive. It can be collected and stop
            // receiving events unless a strong reference is held elsewhere.
            TargetPowerEventListener.listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {

        // create a list of invalid references
        List<WeakReference<TargetPowerEventListener>> invalid = new ArrayList<>();

        // synchronize this operation
        synchronized (TargetPowerEventListener.listeners) {

            // find all invalid entries
            for (WeakReference<TargetPowerEventListener> wr : TargetPowerEventListener.listeners) {

                TargetPowerEventListener owr = wr.get();
                // Besides entries equal to this listener, entries already cleared are pruned.
                if ((null == owr) || owr.equals(this)) {
                    invalid.add(wr);
                }
            }

            // remove all invalid entries
            for (WeakReference<TargetPowerEventListener> target : invalid) {

                // Entries are removed after the scan, since removing during it can throw
                // ConcurrentModificationException.
                TargetPowerEventListener.listeners.remove(target);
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
    public static boolean post(final Parser.TargetPowerEvent e) {

        boolean handled = false;

        List<TargetPowerEventListener> listeners = new ArrayList<>();
        synchronized (TargetPowerEventListener.listeners) {

            // pend all strong references
            for (WeakReference<TargetPowerEventListener> wr :
                    TargetPowerEventListener.listeners) {

                // Strong references here stop any listener from being collected while the loop
                // below dispatches.
                TargetPowerEventListener owr = wr.get();
                if (null == owr) {
                    continue;
                }
                listeners.add(owr);
            }

            // handle the event
            if (!listeners.isEmpty()) {

                // iterate the strong references list
                for (TargetPowerEventListener l : listeners) {

                    // The lock is held for the whole dispatch, so other threads block in register,
                    // unregister and post. Re-entry from this thread works because the loop walks
                    // the local copy. An exception ends delivery to the remaining listeners.
                    l.onEvent(e);
                }

                // This is true whenever a live listener existed, whatever onEvent did.
                handled = true;
            }
        }

        return handled;
    }
}
