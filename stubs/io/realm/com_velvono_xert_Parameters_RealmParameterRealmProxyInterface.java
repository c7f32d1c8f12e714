// Stands in for Realm (in-memory): the accessor interface Realm generates for RealmParameter.
package io.realm;

public interface com_velvono_xert_Parameters_RealmParameterRealmProxyInterface {
    String realmGet$category();
    String realmGet$displayLabel();
    double realmGet$val();
    void realmSet$category(String category);
    void realmSet$displayLabel(String displayLabel);
    void realmSet$val(double val);
}
