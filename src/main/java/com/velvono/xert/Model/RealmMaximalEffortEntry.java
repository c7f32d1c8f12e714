/*
 * One stored effort sample: t is the time offset from t0 of the owning RealmMaximalEffortData, p
 * the power and mpa the value given alongside it.
 */
package com.velvono.xert.Model;

import io.realm.RealmObject;
import io.realm.com_velvono_xert_Model_RealmMaximalEffortEntryRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class RealmMaximalEffortEntry extends RealmObject
        implements com_velvono_xert_Model_RealmMaximalEffortEntryRealmProxyInterface {
    public int t;
    public double p;
    public double mpa;

    public RealmMaximalEffortEntry() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Both constructors inject the Realm context when the instance is a managed proxy; this one
     * then sets all three fields through the accessors.
     */
    public RealmMaximalEffortEntry(int t, double p, double mpa) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$t(t);
        realmSet$p(p);
        realmSet$mpa(mpa);
    }

    public double realmGet$mpa() {
        return mpa;
    }

    public double realmGet$p() {
        return p;
    }

    public int realmGet$t() {
        return t;
    }

    public void realmSet$mpa(double mpa) {
        this.mpa = mpa;
    }

    public void realmSet$p(double p) {
        this.p = p;
    }

    public void realmSet$t(int t) {
        this.t = t;
    }
}
