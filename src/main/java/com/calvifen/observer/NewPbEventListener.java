package com.calvifen.observer;

import com.velvono.xert.Events.NewPbEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of the NewPbEventListener implementation class, which provides a direct link
 * between listener and handler (instead of triggers that will engage on certain events).
 * Inherit this class to create a NewPbEventListener, then implement the
 * {@link #onEvent(NewPbEvent)} abstract method.
 */
@Deprecated
public abstract class NewPbEventListener implements IListener<NewPbEvent> {

    // internal reference to all active listeners of type NewPbEventListener
    public static final List<WeakReference<NewPbEventListener>> listeners = new ArrayList<>();

    /**
     * Construct a new NewPbEventListener implementation and register it.
     */
    public NewPbEventListener() {

        register();
    }

    @Override
    public void register() {

        // add a new weak reference to this listener
        synchronized (listeners) {

            // check if this listener already exists
            for (WeakReference<NewPbEventListener> wr :
                    NewPbEventListener.listeners) {

                NewPbEventListener cmp = wr.get();
                // Equality, not identity, decides duplicates. Entries whose listener has been
                // collected are ignored.
                if ((null != cmp) && cmp.equals(this)) {
                    return;
                }
            }

            // The list holds only a weak reference, so a listener with no other strong reference
            // can be collected and silently miss later events.
            NewPbEventListener.listeners.add(new WeakReference<>(this));
        }
    }

    @Override
    public void unregister() {

        // create a list of invalid references
        List<WeakReference<NewPbEventListener>> invalid = new ArrayList<>();

        // synchronize this operation
        synchronized (NewPbEventListener.listeners) {

            // find all invalid entries
            for (WeakReference<NewPbEventListener> wr : NewPbEventListener.listeners) {

                NewPbEventListener owr = wr.get();
                // Any entry equal to this listener goes, along with entries already cleared by the
                // collector.
                if ((null == owr) || owr.equals(this)) {
                    invalid.add(wr);
                }
            }

            // remove all invalid entries
            for (WeakReference<NewPbEventListener> target : invalid) {

                // Entries are removed in a second loop, because removing while iterating the list
                // can throw ConcurrentModificationException.
                NewPbEventListener.listeners.remove(target);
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
    public static boolean post(final NewPbEvent e) {

        boolean handled = false;

        List<NewPbEventListener> listeners = new ArrayList<>();
        synchronized (NewPbEventListener.listeners) {

            // pend all strong references
            for (WeakReference<NewPbEventListener> wr :
                    NewPbEventListener.listeners) {

                // Taking strong references here means no listener can be collected part way
                // through the dispatch below.
                NewPbEventListener owr = wr.get();
                if (null == owr) {
                    continue;
                }
                listeners.add(owr);
            }

            // handle the event
            if (!listeners.isEmpty()) {

                // iterate the strong references list
                for (NewPbEventListener l : listeners) {

                    // Listeners are called with the lock held, so other threads block in register,
                    // unregister and post until this loop ends. Re-entrant calls from this thread
                    // are fine because the loop walks the local copy. An exception stops delivery
                    // to the rest.
                    l.onEvent(e);
                }

                // This is true whenever a live listener exists, whatever onEvent did with the
                // event.
                handled = true;
            }
        }

        return handled;
    }
}
