package com.velvono.xert.web_api_interface;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_velvono_xert_web_api_interface_RealmAuthRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm-stored permission groups of one user, found by the key derived from the user's salt and
 * username.
 */
public class RealmAuth extends RealmObject
        implements com_velvono_xert_web_api_interface_RealmAuthRealmProxyInterface {
    @PrimaryKey
    public String key;
    public byte[] groups;

    public RealmAuth() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public byte[] realmGet$groups() {
        return groups;
    }

    @Override
    public String realmGet$key() {
        return key;
    }

    @Override
    public void realmSet$groups(byte[] groups) {
        this.groups = groups;
    }

    @Override
    public void realmSet$key(String key) {
        this.key = key;
    }
}
