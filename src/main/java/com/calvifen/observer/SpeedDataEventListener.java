package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of the SpeedDataEventListener implementation class, which provides a direct link
 * between listener and handler (instead of triggers that will engage on certain events).
 * Inherit this class to create a SpeedDataEventListener, then implement the
 * {@link #onEvent(Parser.SpeedDataEvent)} abstract method.
 */
@Deprecated
public abstract class SpeedDataEventListener implements IListener<Parser.SpeedDataEvent> {

    // internal reference to all active listeners of type SpeedDataEventListener
    public static final List<WeakReference<SpeedDataEventListener>> listeners = new ArrayList<>();

    /**
     * Construct a new SpeedDataEventListener implementation and register it.
     */
    public SpeedDataEventListener() {

        register();
    }

    @Override
    public void register() {

        // add a new weak reference to this listener
        synchronized (listeners) {

            // check if this listener already exists
            for (WeakReference<SpeedDataEventListener> wr :
                    SpeedDataEventListener.listeners) {

                SpeedDataEventListener cmp = wr.get();
                // The duplicate check uses equals, not identity, and ignores references already
                // cleared.
                if ((null != cmp) && cmp.equals(this)) {
                    return;
                }
            }

            // Only a weak reference is kept. The caller must retain a strong reference, or the
            // listener can be collected and stop receiving events.
            SpeedDataEventListener.listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {

        // create a list of invalid references
        List<WeakReference<SpeedDataEventListener>> invalid = new ArrayList<>();

        // synchronize this operation
        synchronized (SpeedDataEventListener.listeners) {

            // find all invalid entries
            for (WeakReference<SpeedDataEventListener> wr : SpeedDataEventListener.listeners) {

                SpeedDataEventListener owr = wr.get();
                // Entries whose listener was collected are pruned here too.
                if ((null == owr) || owr.equals(this)) {
                    invalid.add(wr);
                }
            }

            // remove all invalid entries
            for (WeakReference<SpeedDataEventListener> target : invalid) {

                // Removal waits until the scan is finished, because removing while iterating can
                // throw ConcurrentModificationException.
                SpeedDataEventListener.listeners.remove(target);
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
    public static boolean post(final Parser.SpeedDataEvent e) {

        boolean handled = false;

        List<SpeedDataEventListener> listeners = new ArrayList<>();
        synchronized (SpeedDataEventListener.listeners) {

            // pend all strong references
            for (WeakReference<SpeedDataEventListener> wr :
                    SpeedDataEventListener.listeners) {

                // Strong references taken here ensure no listener is collected part way through
                // the dispatch.
                SpeedDataEventListener owr = wr.get();
                if (null == owr) {
                    continue;
                }
                listeners.add(owr);
            }

            // handle the event
            if (!listeners.isEmpty()) {

                // iterate the strong references list
                for (SpeedDataEventListener l : listeners) {

                    // This is called with the lock held, so other threads block until every
                    // listener returns. Same-thread calls to register or unregister work because
                    // the loop walks a copy. An exception here skips the rest and propagates out
                    // of post.
                    l.onEvent(e);
                }

                handled = true;
            }
        }

        return handled;
    }
}
