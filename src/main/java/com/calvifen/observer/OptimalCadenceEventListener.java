package com.calvifen.observer;

import com.velvono.xert.Fatigue.RealmCadenceOptimizer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of the OptimalCadenceEventListener implementation class, which provides a direct
 * link between listener and handler (instead of triggers that will engage on certain events).
 * Inherit this class to create an OptimalCadenceEventListener, then implement the
 * {@link #onEvent(RealmCadenceOptimizer.OptimalCadenceEvent)} abstract method.
 */
@Deprecated
public abstract class OptimalCadenceEventListener implements IListener<RealmCadenceOptimizer.OptimalCadenceEvent> {

    // internal reference to all active listeners of type OptimalCadenceEventListener
    public static final List<WeakReference<OptimalCadenceEventListener>> listeners = new ArrayList<>();

    /**
     * Construct a new OptimalCadenceEventListener implementation and register it.
     */
    public OptimalCadenceEventListener() {

        // Registration happens while the base constructor runs, before subclass fields are
        // assigned.
        register();
    }

    @Override
    public void register() {

        // add a new weak reference to this listener
        synchronized (listeners) {

            // check if this listener already exists
            for (WeakReference<OptimalCadenceEventListener> wr :
                    OptimalCadenceEventListener.listeners) {

                OptimalCadenceEventListener cmp = wr.get();
                // Duplicates are found with equals, not identity, so an instance equal to a
                // registered one is never added twice. Cleared references do not count.
                if ((null != cmp) && cmp.equals(this)) {
                    return;
                }
            }

            // Only a weak reference is stored. The caller must keep a strong reference, or the
            // listener may be collected and stop getting events.
            OptimalCadenceEventListener.listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {

        // create a list of invalid references
        List<WeakReference<OptimalCadenceEventListener>> invalid = new ArrayList<>();

        // synchronize this operation
        synchronized (OptimalCadenceEventListener.listeners) {

            // find all invalid entries
            for (WeakReference<OptimalCadenceEventListener> wr : OptimalCadenceEventListener.listeners) {

                OptimalCadenceEventListener owr = wr.get();
                // Entries whose listener has been collected are pruned in the same pass.
                if ((null == owr) || owr.equals(this)) {
                    invalid.add(wr);
                }
            }

            // remove all invalid entries
            for (WeakReference<OptimalCadenceEventListener> target : invalid) {

                // Removal happens after the scan, since removing during it can throw
                // ConcurrentModificationException.
                OptimalCadenceEventListener.listeners.remove(target);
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
    public static boolean post(final RealmCadenceOptimizer.OptimalCadenceEvent e) {

        boolean handled = false;

        List<OptimalCadenceEventListener> listeners = new ArrayList<>();
        synchronized (OptimalCadenceEventListener.listeners) {

            // pend all strong references
            for (WeakReference<OptimalCadenceEventListener> wr :
                    OptimalCadenceEventListener.listeners) {

                // These strong references keep each live listener reachable for the whole dispatch
                // below.
                OptimalCadenceEventListener owr = wr.get();
                if (null == owr) {
                    continue;
                }
                listeners.add(owr);
            }

            // handle the event
            if (!listeners.isEmpty()) {

                // iterate the strong references list
                for (OptimalCadenceEventListener l : listeners) {

                    // onEvent is called under the lock: other threads block until every listener
                    // returns. A call back into register or unregister from this thread works
                    // because iteration is over a copy. An exception skips the remaining
                    // listeners.
                    l.onEvent(e);
                }

                handled = true;
            }
        }

        return handled;
    }
}
