/*
 * Keeps a Realm list of near-maximal effort samples with times stored relative to t0, while tFinal
 * tracks the latest push. push decides whether a sample qualifies and add stores it.
 */
package com.velvono.xert.Model;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_velvono_xert_Model_RealmMaximalEffortDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class RealmMaximalEffortData extends RealmObject
        implements com_velvono_xert_Model_RealmMaximalEffortDataRealmProxyInterface {
    public long t0;

    public RealmList<RealmMaximalEffortEntry> data;

    public long tFinal;

    // Returns the first stored instance, creating it if there is none
    public static RealmMaximalEffortData get(Realm realm, long currentTime) {
        RealmMaximalEffortData data = realm.where(RealmMaximalEffortData.class).findFirst();
        if (data == null) {
            data = realm.createObject(RealmMaximalEffortData.class);
            data.init(currentTime);
        }
        return data;
    }

    public RealmMaximalEffortData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public void init(long t) {
        realmSet$t0(t);
        realmSet$tFinal(t);
    }


    /**
     * Stores time as an int offset from t0, e.g. t0 1000 and t 1600 give 600.
     */
    public final void add(long t, double p, double mpa) {
        realmGet$data().add(new RealmMaximalEffortEntry((int)(t-realmGet$t0()), p, mpa));
    }

    /**
     * tFinal always advances; the sample is kept only when its gap below peak_p is at most a fifth
     * of the spread from weak_mpa to peak_mpa. Example: 500 and 300 give 40, so p 370 against
     * peak_p 400, a gap of 30, is kept. The stored mpa value is peak_p.
     */
    public void push(long t, double p, double peak_p, double peak_mpa, double weak_mpa) {
        realmSet$tFinal(t);

        if (peak_p - p <= (peak_mpa - weak_mpa)/5.0) {
            add(t, p, peak_p);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MaximalEffortData< ");
        for (int i = 0; i < realmGet$data().size(); i++) {
            sb.append("(t: ").append(realmGet$data().get(i).realmGet$t()).append(", power: ").append(realmGet$data().get(i).realmGet$p()).append(", mpa: ").append(realmGet$data().get(i).realmGet$mpa()).append("); ");
        }
        sb.append('>');
        return sb.toString();
    }

    public RealmList<RealmMaximalEffortEntry> realmGet$data() {
        return data;
    }

    public long realmGet$t0() {
        return t0;
    }

    public long realmGet$tFinal() {
        return tFinal;
    }

    public void realmSet$data(RealmList<RealmMaximalEffortEntry> data) {
        this.data = data;
    }

    public void realmSet$t0(long t0) {
        this.t0 = t0;
    }

    public void realmSet$tFinal(long tFinal) {
        this.tFinal = tFinal;
    }
}
