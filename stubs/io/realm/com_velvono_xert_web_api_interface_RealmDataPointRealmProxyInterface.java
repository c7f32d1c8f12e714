// Stands in for Realm (in-memory): the accessor interface Realm generates for RealmDataPoint.
package io.realm;

public interface com_velvono_xert_web_api_interface_RealmDataPointRealmProxyInterface {
    long realmGet$timestamp();
    byte[] realmGet$payload();
    void realmSet$timestamp(long timestamp);
    void realmSet$payload(byte[] payload);
}
