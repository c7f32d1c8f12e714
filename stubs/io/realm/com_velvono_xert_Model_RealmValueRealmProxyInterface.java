// Stands in for Realm (in-memory): the accessor interface Realm generates for RealmValue.
package io.realm;

public interface com_velvono_xert_Model_RealmValueRealmProxyInterface {
    String realmGet$name();
    double realmGet$max();
    double realmGet$min();
    double realmGet$val();
    double realmGet$totalAvg();
    int realmGet$nAvg();
    void realmSet$name(String name);
    void realmSet$max(double max);
    void realmSet$min(double min);
    void realmSet$val(double val);
    void realmSet$totalAvg(double totalAvg);
    void realmSet$nAvg(int nAvg);
}
