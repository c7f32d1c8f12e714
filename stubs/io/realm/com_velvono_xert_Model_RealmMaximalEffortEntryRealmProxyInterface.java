// Stands in for Realm (in-memory): the accessor interface Realm generates for RealmMaximalEffortEntry.
package io.realm;

public interface com_velvono_xert_Model_RealmMaximalEffortEntryRealmProxyInterface {
    double realmGet$mpa();
    double realmGet$p();
    int realmGet$t();
    void realmSet$mpa(double mpa);
    void realmSet$p(double p);
    void realmSet$t(int t);
}
