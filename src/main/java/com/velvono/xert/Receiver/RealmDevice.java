/*
 * Realm model for a stored device, identified by key. It holds the device's names and type
 * strings, an optional link to another stored device, and two string lists for capabilities and
 * selected capabilities. The constructor starts with no linked device and empty lists, so a new
 * object never holds null lists. The realmGet$/realmSet$ pairs implement the Realm proxy interface
 * by reading and writing the matching public fields.
 */
package com.velvono.xert.Receiver;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_velvono_xert_Receiver_RealmDeviceRealmProxyInterface;

public class RealmDevice
        extends RealmObject
        implements com_velvono_xert_Receiver_RealmDeviceRealmProxyInterface {

    /**
     * Primary key, so no two stored devices share a key value.
     */
    @PrimaryKey
    public String key;
    public String display_name;
    public String device_key;
    public String device_type;
    public String connection_type;
    public RealmDevice associated_device;
    public RealmList<String> capabilities;
    public RealmList<String> selected_capabilities;

    /**
     * Uses the realmSet$ methods rather than the fields, so a subclass that overrides them also
     * receives the initial values.
     */
    public RealmDevice() {
        this.realmSet$associated_device(null);
        this.realmSet$capabilities(new RealmList<String>());
        this.realmSet$selected_capabilities(new RealmList<String>());
    }

    @Override
    public RealmDevice realmGet$associated_device() {
        return associated_device;
    }

    /**
     * Returns the raw RealmList type the proxy interface declares; the elements put here by this
     * class are strings.
     */
    @Override
    public RealmList realmGet$capabilities() {
        return capabilities;
    }

    @Override
    public String realmGet$connection_type() {
        return connection_type;
    }

    @Override
    public String realmGet$device_key() {
        return device_key;
    }

    @Override
    public String realmGet$device_type() {
        return device_type;
    }

    @Override
    public String realmGet$display_name() {
        return display_name;
    }

    @Override
    public String realmGet$key() {
        return key;
    }

    @Override
    public RealmList realmGet$selected_capabilities() {
        return selected_capabilities;
    }

    @Override
    public void realmSet$associated_device(RealmDevice associated_device) {
        this.associated_device = associated_device;
    }

    @Override
    public void realmSet$capabilities(RealmList capabilities) {
        this.capabilities = capabilities;
    }

    @Override
    public void realmSet$connection_type(String connection_type) {
        this.connection_type = connection_type;
    }

    @Override
    public void realmSet$device_key(String device_key) {
        this.device_key = device_key;
    }

    @Override
    public void realmSet$device_type(String device_type) {
        this.device_type = device_type;
    }

    @Override
    public void realmSet$display_name(String display_name) {
        this.display_name = display_name;
    }

    @Override
    public void realmSet$key(String key) {
        this.key = key;
    }

    @Override
    public void realmSet$selected_capabilities(RealmList selected_capabilities) {
        this.selected_capabilities = selected_capabilities;
    }
}
