// Stands in for Realm (in-memory): told of committed changes to an object.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
