// Stands in for Realm (in-memory): the accessor interface Realm generates for RealmAuth.
package io.realm;

public interface com_velvono_xert_web_api_interface_RealmAuthRealmProxyInterface {
    byte[] realmGet$groups();
    String realmGet$key();
    void realmSet$groups(byte[] groups);
    void realmSet$key(String key);
}
