// Stands in for Realm (in-memory): the accessor interface Realm generates for RealmDeveloperField.
package io.realm;

public interface com_velvono_xert_web_api_interface_RealmDeveloperFieldRealmProxyInterface {
    byte realmGet$base_type();
    byte realmGet$field_size();
    byte realmGet$id();
    String realmGet$name();
    String realmGet$units();
    void realmSet$base_type(byte base_type);
    void realmSet$field_size(byte field_size);
    void realmSet$id(byte id);
    void realmSet$name(String name);
    void realmSet$units(String units);
}
