// Stands in for Realm (in-memory): the accessor interface Realm generates for PicklistPair.
package io.realm;

public interface com_velvono_xert_Parameters_PicklistPairRealmProxyInterface {
    String realmGet$name();
    double realmGet$val();
    void realmSet$name(String name);
    void realmSet$val(double val);
}
