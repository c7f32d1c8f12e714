// Stands in for Realm (in-memory): base of the models. A managed object is the model instance kept
// in a store; an unmanaged one belongs to no store.
package io.realm;

public abstract class RealmObject {
    // The store holding this object, or null while unmanaged.
    RealmStore store;

    public final void deleteFromRealm() {
        store.remove(this);
    }

    public final <E extends RealmObject> void addChangeListener(RealmChangeListener<E> listener) {
        store.watch(this, listener);
    }

    public final <E extends RealmObject> void removeChangeListener(RealmChangeListener<E> listener) {
        if (store != null) {
            store.unwatch(this, listener);
        }
    }
}
