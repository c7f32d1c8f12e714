// Stands in for Realm (in-memory): transactions on one store. A write transaction holds the
// store's write lock, so writers on other threads wait until it commits, as with Realm.
package io.realm;

import java.io.Closeable;

public abstract class BaseRealm implements Closeable {
    final RealmStore store;
    private boolean inTransaction;

    BaseRealm(RealmStore store) {
        this.store = store;
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        release();
        store.committed();
    }

    // Writes go straight to the stored objects, so an abandoned transaction keeps what it wrote.
    void release() {
        inTransaction = false;
        store.writeLock.unlock();
    }

    @Override
    public void close() {
        if (inTransaction) {
            release();
        }
    }
}
