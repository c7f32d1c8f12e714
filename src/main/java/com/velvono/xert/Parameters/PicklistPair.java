/*
 * Holds one named double value as a Realm-stored object. The proxy interface's get and set
 * accessors read and write the two public fields directly.
 */
package com.velvono.xert.Parameters;

import io.realm.RealmObject;
import io.realm.com_velvono_xert_Parameters_PicklistPairRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Class is used to store a key-value pair for the Realm db.
 */

public class PicklistPair extends RealmObject implements com_velvono_xert_Parameters_PicklistPairRealmProxyInterface {
    public String name;
    public double val;

    /**
     * Only a Realm proxy instance passes the instanceof check and gets its object context
     * injected; an instance made with new skips the call.
     */
    public PicklistPair() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public double realmGet$val() {
        return val;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$val(double val) {
        this.val = val;
    }
}
