// Stands in for Realm (in-memory): the interface of generated proxies. The in-memory store keeps
// the model objects themselves, so no class implements it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
