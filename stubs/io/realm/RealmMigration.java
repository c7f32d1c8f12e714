// Stands in for Realm (in-memory): schema migration. An in-memory store is always created fresh at
// its configured schema version, so no migration ever runs.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
