// Stands in for Realm (in-memory): the accessor interface Realm generates for RealmMaximalEffortData.
package io.realm;

public interface com_velvono_xert_Model_RealmMaximalEffortDataRealmProxyInterface {
    RealmList<com.velvono.xert.Model.RealmMaximalEffortEntry> realmGet$data();
    long realmGet$t0();
    long realmGet$tFinal();
    void realmSet$data(RealmList<com.velvono.xert.Model.RealmMaximalEffortEntry> data);
    void realmSet$t0(long t0);
    void realmSet$tFinal(long tFinal);
}
