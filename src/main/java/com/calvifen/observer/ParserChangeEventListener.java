package com.calvifen.observer;

import com.velvono.xert.Receiver.Parser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of the ParserChangeEventListener implementation class, which provides a direct
 * link between listener and handler (instead of triggers that will engage on certain events).
 * Inherit this class to create a ParserChangeEventListener, then implement the
 * {@link #onEvent(Parser.ParserChangeEvent)} abstract method.
 */
@Deprecated
public abstract class ParserChangeEventListener implements IListener<Parser.ParserChangeEvent> {

    // internal reference to all active listeners of type ParserChangeEventListener
    public static final List<WeakReference<ParserChangeEventListener>> listeners = new ArrayList<>();

    /**
     * Construct a new ParserChangeEventListener implementation and register it.
     */
    public ParserChangeEventListener() {

        register();
    }

    @Override
    public void register() {

        // add a new weak reference to this listener
        synchronized (listeners) {

            // check if this listener already exists
            for (WeakReference<ParserChangeEventListener> wr :
                    ParserChangeEventListener.listeners) {

                ParserChangeEventListener cmp = wr.get();
                // Duplicates are decided by equals rather than identity. References already
                // cleared are passed over.
                if ((null != cmp) && cmp.equals(this)) {
                    return;
                }
            }

            // A weak reference alone does not keep the listener alive. Something else must hold
            // it, or it can be collected and quietly stop receiving events.
            ParserChangeEventListener.listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {

        // create a list of invalid references
        List<WeakReference<ParserChangeEventListener>> invalid = new ArrayList<>();

        // synchronize this operation
        synchronized (ParserChangeEventListener.listeners) {

            // find all invalid entries
            for (WeakReference<ParserChangeEventListener> wr : ParserChangeEventListener.listeners) {

                ParserChangeEventListener owr = wr.get();
                // This removes every entry equal to this listener and also drops entries already
                // cleared.
                if ((null == owr) || owr.equals(this)) {
                    invalid.add(wr);
                }
            }

            // remove all invalid entries
            for (WeakReference<ParserChangeEventListener> target : invalid) {

                // This second loop exists because removing from the list while iterating it can
                // throw ConcurrentModificationException.
                ParserChangeEventListener.listeners.remove(target);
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
    public static boolean post(final Parser.ParserChangeEvent e) {

        boolean handled = false;

        List<ParserChangeEventListener> listeners = new ArrayList<>();
        synchronized (ParserChangeEventListener.listeners) {

            // pend all strong references
            for (WeakReference<ParserChangeEventListener> wr :
                    ParserChangeEventListener.listeners) {

                // Strong references taken here prevent any listener from being collected
                // mid-dispatch.
                ParserChangeEventListener owr = wr.get();
                if (null == owr) {
                    continue;
                }
                listeners.add(owr);
            }

            // handle the event
            if (!listeners.isEmpty()) {

                // iterate the strong references list
                for (ParserChangeEventListener l : listeners) {

                    // The lock is held throughout this loop, so other threads wait in register,
                    // unregister and post. Re-entrant calls from this thread are safe for
                    // iteration because the loop walks the local copy. An exception here ends
                    // delivery early.
                    l.onEvent(e);
                }

                // This is set whenever at least one live listener was found, regardless of how it
                // handled the event.
                handled = true;
            }
        }

        return handled;
    }
}
