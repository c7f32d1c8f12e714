/*
 * Realm model for one user's credentials: a primary key, a byte array of permission groups, access
 * and refresh tokens and an expiry value. Each realmGet$/realmSet$ pair reads or writes its public
 * field directly. For a managed object, Realm's generated proxy subclass overrides these
 * accessors, so going through them reaches the stored row.
 */
package com.velvono.xert.web_api_interface;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_velvono_xert_web_api_interface_RealmAuthRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm-stored tokens and permission groups of one user, found by the key derived from the user's
 * salt and username.
 */
public class RealmAuth extends RealmObject
        implements com_velvono_xert_web_api_interface_RealmAuthRealmProxyInterface {
    /**
     * Unique per row; StravaAuthHelper finds its row by the fixed key "strava".
     */
    @PrimaryKey
    public String key;
    public byte[] groups;
    public String access_token;
    public String refresh_token;
    public long expires;

    public RealmAuth() {
        // Only a Realm proxy instance injects its object context; a plain new RealmAuth() stays
        // unmanaged.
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

    @Override
    public String realmGet$access_token() {
        return access_token;
    }

    @Override
    public void realmSet$access_token(String access_token) {
        this.access_token = access_token;
    }

    @Override
    public String realmGet$refresh_token() {
        return refresh_token;
    }

    @Override
    public void realmSet$refresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    @Override
    public long realmGet$expires() {
        return expires;
    }

    @Override
    public void realmSet$expires(long expires) {
        this.expires = expires;
    }
}
