// Stands in for Realm (in-memory): the accessor interface Realm generates for RealmDevice.
package io.realm;

/**
 * Declares accessors only; the in-memory store copies the device link and lists by reflection, not
 * through these methods.
 */
public interface com_velvono_xert_Receiver_RealmDeviceRealmProxyInterface {
    com.velvono.xert.Receiver.RealmDevice realmGet$associated_device();
    RealmList realmGet$capabilities();
    String realmGet$connection_type();
    String realmGet$device_key();
    String realmGet$device_type();
    String realmGet$display_name();
    String realmGet$key();
    RealmList realmGet$selected_capabilities();
    void realmSet$associated_device(com.velvono.xert.Receiver.RealmDevice associated_device);
    void realmSet$capabilities(RealmList capabilities);
    void realmSet$connection_type(String connection_type);
    void realmSet$device_key(String device_key);
    void realmSet$device_type(String device_type);
    void realmSet$display_name(String display_name);
    void realmSet$key(String key);
    void realmSet$selected_capabilities(RealmList selected_capabilities);
}
