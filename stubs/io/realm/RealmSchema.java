// Stands in for Realm (in-memory): the schema a migration changes. No instance is ever made (see
// DynamicRealm).
package io.realm;

public abstract class RealmSchema {
    public abstract RealmObjectSchema create(String className);

    public abstract RealmObjectSchema get(String className);

    public abstract void remove(String className);
}
