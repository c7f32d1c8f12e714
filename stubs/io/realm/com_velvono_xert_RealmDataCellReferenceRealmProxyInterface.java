// Stands in for Realm (in-memory): the accessor interface Realm generates for RealmDataCellReference.
package io.realm;

public interface com_velvono_xert_RealmDataCellReferenceRealmProxyInterface {
    String realmGet$reference();
    String realmGet$uuid();
    void realmSet$reference(String reference);
    void realmSet$uuid(String uuid);
}
