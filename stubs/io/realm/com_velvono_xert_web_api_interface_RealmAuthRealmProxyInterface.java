// Stands in for Realm (in-memory): the accessor interface Realm generates for RealmAuth.
package io.realm;

public interface com_velvono_xert_web_api_interface_RealmAuthRealmProxyInterface {
    byte[] realmGet$groups();
    String realmGet$key();
    void realmSet$groups(byte[] groups);
    void realmSet$key(String key);
    String realmGet$access_token();
    void realmSet$access_token(String access_token);
    String realmGet$refresh_token();
    void realmSet$refresh_token(String refresh_token);
    long realmGet$expires();
    void realmSet$expires(long expires);
}
