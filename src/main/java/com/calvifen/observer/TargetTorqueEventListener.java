package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of the TargetTorqueEventListener implementation class, which provides a direct link
 * between listener and handler (instead of triggers that will engage on certain events).
 * Inherit this class to create a TargetTorqueEventListener, then implement the
 * {@link #onEvent(Parser.TargetTorqueEvent)} abstract method.
 */
@Deprecated
public abstract class TargetTorqueEventListener implements IListener<Parser.TargetTorqueEvent> {

    // internal reference to all active listeners of type TargetTorqueEventListener
    public static final List<WeakReference<TargetTorqueEventListener>> listeners = new ArrayList<>();

    /**
     * Construct a new TargetTorqueEventListener implementation and register it.
     */
    public TargetTorqueEventListener() {

        register();
    }

    @Override
    public void register() {

        // add a new weak reference to this listener
        synchronized (listeners) {

            // check if this listener already exists
            for (WeakReference<TargetTorqueEventListener> wr :
                    TargetTorqueEventListener.listeners) {

                TargetTorqueEventListener cmp = wr.get();
                // Duplicates are detected with equals, not identity. References already cleared
                // are ignored.
                if ((null != cmp) && cmp.equals(this)) {
                    return;
                }
            }

            // Only a weak reference is added. The caller must keep a strong one, or the listener
            // can be collected and stop receiving events without notice.
            TargetTorqueEventListener.listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {

        // create a list of invalid references
        List<WeakReference<TargetTorqueEventListener>> invalid = new ArrayList<>();

        // synchronize this operation
        synchronized (TargetTorqueEventListener.listeners) {

            // find all invalid entries
            for (WeakReference<TargetTorqueEventListener> wr : TargetTorqueEventListener.listeners) {

                TargetTorqueEventListener owr = wr.get();
                // Entries equal to this listener are removed, and cleared ones are pruned in the
                // same pass.
                if ((null == owr) || owr.equals(this)) {
                    invalid.add(wr);
                }
            }

            // remove all invalid entries
            for (WeakReference<TargetTorqueEventListener> target : invalid) {

                // Removal happens after the scan, since removing during iteration can throw
                // ConcurrentModificationException.
                TargetTorqueEventListener.listeners.remove(target);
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
    public static boolean post(final Parser.TargetTorqueEvent e) {

        boolean handled = false;

        List<TargetTorqueEventListener> listeners = new ArrayList<>();
        synchronized (TargetTorqueEventListener.listeners) {

            // pend all strong references
            for (WeakReference<TargetTorqueEventListener> wr :
                    TargetTorqueEventListener.listeners) {

                // Strong references here keep each live listener reachable for the whole dispatch.
                TargetTorqueEventListener owr = wr.get();
                if (null == owr) {
                    continue;
                }
                listeners.add(owr);
            }

            // handle the event
            if (!listeners.isEmpty()) {

                // iterate the strong references list
                for (TargetTorqueEventListener l : listeners) {

                    // The lock is held while listeners run, so other threads wait until every one
                    // returns. Same-thread register or unregister calls work because iteration is
                    // over the local copy. An exception stops delivery to the remaining listeners.
                    l.onEvent(e);
                }

                handled = true;
            }
        }

        return handled;
    }
}
