// Stands in for Realm (in-memory): the accessor interface Realm generates for RealmCadenceOptimizer.
package io.realm;

public interface com_velvono_xert_Fatigue_RealmCadenceOptimizerRealmProxyInterface {
    byte[] realmGet$data_bytes();
    int realmGet$i();
    String realmGet$key();
    void realmSet$data_bytes(byte[] data_bytes);
    void realmSet$i(int i);
    void realmSet$key(String key);
}
