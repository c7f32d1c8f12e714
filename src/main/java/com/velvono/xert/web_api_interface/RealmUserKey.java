/*
 * Holds a username and its salt as a Realm record; there is no primary key, so several records may
 * share the same username.
 */
package com.velvono.xert.web_api_interface;

import io.realm.RealmObject;
import io.realm.com_velvono_xert_web_api_interface_RealmUserKeyRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class RealmUserKey extends RealmObject
        implements com_velvono_xert_web_api_interface_RealmUserKeyRealmProxyInterface {
    public String username;
    public String salt;
    /**
     * Realm needs this no-argument constructor; a proxy instance has its object context injected
     * before use.
     */
    public RealmUserKey() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$salt() {
        return salt;
    }

    @Override
    public String realmGet$username() {
        return username;
    }

    @Override
    public void realmSet$salt(String salt) {
        this.salt = salt;
    }

    @Override
    public void realmSet$username(String username) {
        this.username = username;
    }
}
