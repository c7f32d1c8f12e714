// Stands in for Realm (in-memory): the accessor interface Realm generates for RealmLogEntry.
package io.realm;

public interface com_velvono_xert_Model_RealmLogEntryRealmProxyInterface {
    String realmGet$json();
    java.util.Date realmGet$timestamp();
    void realmSet$json(String json);
    void realmSet$timestamp(java.util.Date timestamp);
}
