// Stands in for Realm (in-memory): the accessor interface Realm generates for RealmUserKey.
package io.realm;

public interface com_velvono_xert_web_api_interface_RealmUserKeyRealmProxyInterface {
    String realmGet$salt();
    String realmGet$username();
    void realmSet$salt(String salt);
    void realmSet$username(String username);
}
