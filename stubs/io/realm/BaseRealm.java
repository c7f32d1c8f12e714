// Stands in for Realm (in-memory): transactions on one store. A write transaction holds the
// store's write lock, so writers on other threads wait until it commits, as with Realm.
package io.realm;

import java.io.Closeable;

public abstract class BaseRealm implements Closeable {
    final RealmStore store;
    private boolean inTransaction;
    private Runnable undo;

    BaseRealm(RealmStore store) {
        this.store = store;
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.writeLock.lock();
        inTransaction = true;
        undo = store.undoPoint();
    }

    public void commitTransaction() {
        release();
        store.committed();
    }

    /**
     * Puts back the rows and values as they were at beginTransaction and ends the transaction;
     * no change listener hears of it.
     */
    public void cancelTransaction() {
        undo.run();
        release();
    }

    // Writes go straight to the stored objects, so a transaction ended without a commit or a
    // cancel keeps what it wrote.
    void release() {
        inTransaction = false;
        undo = null;
        store.writeLock.unlock();
    }

    @Override
    public void close() {
        if (inTransaction) {
            release();
        }
    }
}
