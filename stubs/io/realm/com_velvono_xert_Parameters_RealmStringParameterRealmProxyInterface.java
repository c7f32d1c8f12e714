// Stands in for Realm (in-memory): the accessor interface Realm generates for RealmStringParameter.
package io.realm;

public interface com_velvono_xert_Parameters_RealmStringParameterRealmProxyInterface {
    String realmGet$category();
    String realmGet$displayLabel();
    String realmGet$val();
    void realmSet$category(String category);
    void realmSet$displayLabel(String displayLabel);
    void realmSet$val(String val);
}
