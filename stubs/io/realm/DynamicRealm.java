// Stands in for Realm (in-memory): the realm a migration works on. In-memory stores never migrate
// (they start fresh at their schema version), so no instance is ever made.
package io.realm;

public abstract class DynamicRealm {
    public abstract RealmSchema getSchema();

    public abstract RealmQuery<DynamicRealmObject> where(String className);

    public abstract void delete(String className);

    public abstract DynamicRealmObject createObject(String className, Object primaryKeyValue);
}
