/*
 * Learns a cadence-to-power ratio from recent samples and keeps the sample window in Realm. push
 * reduces each power and cadence pair to an integer bin, cadence over the cube root of power,
 * stores it in a 1200-int ring buffer inside data_bytes, and updates a transient histogram and its
 * two most frequent bins. get_default loads, detaches and rebuilds that state; save writes the
 * buffer and index back; get_optimal_cadence scales the learned coefficient by the cube root of a
 * power.
 */
package com.velvono.xert.Fatigue;

import android.util.SparseIntArray;

import com.calvifen.observer.IObservable;
import com.calvifen.observer.OptimalCadenceEventListener;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_velvono_xert_Fatigue_RealmCadenceOptimizerRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class RealmCadenceOptimizer extends RealmObject
        implements com_velvono_xert_Fatigue_RealmCadenceOptimizerRealmProxyInterface {
    @PrimaryKey
    public String key;
    /**
     * Next slot to overwrite, kept in 0..1199 by push.
     */
    public int i;



    // ring buffer of cadence bins, stored as raw int bytes
    public byte[] data_bytes;

    static public class OptimalCadenceEvent implements IObservable {
        final public double current_cadence;
        final public double optimal_cadence;

        public OptimalCadenceEvent(double current_cadence, double optimal_cadence) {
            this.current_cadence = current_cadence;
            this.optimal_cadence = optimal_cadence;
        }

        public double get_cadence() { return current_cadence; }

        public double get_optimal_cadence() { return optimal_cadence; }

        public void notifyListeners() {
            OptimalCadenceEventListener.post(this);
        }
    };

    // not persisted by Realm; rebuilt from the ring buffer
    transient public SparseIntArray hist;
    /**
     * Two most frequent bins with their counts, shared by push and recalc_hist.
     */
    transient public int top_bin, top_rank, second_bin, second_rank;

    /**
     * Learned cadence per cube root of power; keeps its last value, 0.0 at first, until enough
     * samples exist.
     */
    transient public double top_coeff;

    private static final double BIN_WIDTH = 1.0;
    private static final String PRIMARY_KEY = "cadopt0";
    private static final int LENGTH = 4800;  // 1200 ints

    public RealmCadenceOptimizer() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        hist = new SparseIntArray();
        top_bin = top_rank = 0;
        second_bin = second_rank = 0;
    }

    /**
     * Ignores power or cadence below 1. Example: p 216 and c 90 give 90 / 6 = 15, so bin 15.
     * Writes land directly in data_bytes through the wrapped buffer; call save to persist them.
     */
    public void push(double p, double c) {
        if (p < 1.0 || c < 1.0) return;
        int bin = (int)(c/(Math.pow(p, 1.0/3.0)*BIN_WIDTH));
        IntBuffer buf = ByteBuffer.wrap(realmGet$data_bytes()).asIntBuffer();
        int old = buf.get(realmGet$i());
        buf.put(realmGet$i(), bin);
        realmSet$i(realmGet$i()+1);
        if (realmGet$i() >= (LENGTH/4)) realmSet$i(0);

        int old_rank = hist.get(old); // default if not present is zero
        // A count falling below 1 removes the bin, so the histogram holds only live bins.
        old_rank--;
        if (old_rank < 1)
            hist.delete(old);
        else
            hist.put(old, old_rank);

        int rank = hist.get(bin);
        rank++;
        hist.put(bin, rank);

        // Unfilled slots hold 0, which matches a top or second bin of 0, so many pushes rebuild
        // while the buffer fills.
        if (old == top_bin || old == second_bin) {
            // the evicted sample belonged to one of the top bins, rebuild the histogram
            recalc_hist();
        } else {
            if (rank > top_rank) {
                if (bin != top_bin) {
                    second_bin = top_bin;
                    second_rank = top_rank;
                }

                top_bin = bin;  // be sure not to replace second if edge case where equals top bin (see above)
                top_rank = rank;

                // One bin is trusted after more than 3 samples; its centre is bin + 0.5, e.g. bin
                // 15 gives 15.5.
                if (top_rank > 3)
                    top_coeff = top_bin * BIN_WIDTH + BIN_WIDTH / 2.0;
            } else if (rank > second_rank) {
                second_bin = bin;
                second_rank = rank;
            }
        }
        // Re-reads both counts so they match the histogram after the eviction and the insertion.
        second_rank = hist.get(second_bin);
        top_rank = hist.get(top_bin);

        // Weighted centre of the two bins: bin 15 with 5 samples and bin 16 with 3 give (5 * 15.5
        // + 3 * 16.5) / 8 = 15.875.
        if ((top_rank + second_rank) > 6) // there should be enough samples to consider the data reliable
            top_coeff = (top_rank * (top_bin * BIN_WIDTH + BIN_WIDTH / 2.0) + second_rank * (second_bin * BIN_WIDTH + BIN_WIDTH / 2.0)) / (top_rank + second_rank);
    }

    /**
     * Zero or negative power gives 0.0. Example: top_coeff 15.5 and p 216 give 15.5 * 6 = 93.
     */
    public double get_optimal_cadence(double p) {
        if (!(p <= 0.0)) {
            return top_coeff * Math.pow(p, 1.0/3.0);
        } else {
            return 0.0;
        }
    }

    /**
     * Scans all 1200 slots from the start and counts only positive bins; top_coeff is left
     * unchanged.
     */
    public final void recalc_hist() {
        // rebuild the histogram and the two most frequent bins from the ring buffer
        IntBuffer buf = ByteBuffer.wrap(realmGet$data_bytes()).asIntBuffer();
        int v, old;
        top_rank = second_rank = top_bin = second_bin = 0;
        hist.clear();
        while (buf.hasRemaining()) {
            v = buf.get();
            if (v > 0) {
                old = hist.get(v);
                old++;
                hist.put(v, old);
                // Ties keep the earlier leader; a new leader demotes the old one to second unless
                // it is the same bin.
                if (old > top_rank) {
                    if (v != top_bin) {
                        second_rank = top_rank;
                        second_bin = top_bin;
                    }
                    top_rank = old;
                    top_bin = v;
                } else if (old > second_rank) {
                    second_rank = old;
                    second_bin = v;
                }
            }
        }
    }

    public void save()
    {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.insertOrUpdate(this);
        realm.commitTransaction();
        realm.close();

    }

    /**
     * Creates the single keyed record with a zeroed buffer if absent; a null or wrong-sized buffer
     * is reset, since push indexes it as 1200 ints.
     */
    static public RealmCadenceOptimizer get_default() {
        Realm realm = Realm.getDefaultInstance();
        RealmCadenceOptimizer cadopt = realm.where(RealmCadenceOptimizer.class).equalTo("key", PRIMARY_KEY).findFirst();
        if (cadopt == null) {
            realm.beginTransaction();
            cadopt = realm.createObject(RealmCadenceOptimizer.class, PRIMARY_KEY);
            cadopt.realmSet$i(0);
            cadopt.realmSet$data_bytes(new byte[LENGTH]);
            realm.commitTransaction();
        } else {
            if ((cadopt.realmGet$data_bytes() == null) || (cadopt.realmGet$data_bytes().length != LENGTH)) {
                // The data in realm is invalid. Solution, discard it.
                realm.beginTransaction();
                cadopt.realmSet$i(0);
                cadopt.realmSet$data_bytes(new byte[LENGTH]);
                realm.commitTransaction();
            }
        }

        // Copies out before closing the Realm so the result stays usable, then rebuilds the
        // transient state, which is not stored.
        RealmCadenceOptimizer ret = realm.copyFromRealm(cadopt);
        realm.close();
        ret.recalc_hist();
        return ret;
    }

    public byte[] realmGet$data_bytes() {
        return data_bytes;
    }

    public int realmGet$i() {
        return i;
    }

    public void realmSet$data_bytes(byte[] data_bytes) {
        this.data_bytes = data_bytes;
    }

    public void realmSet$i(int i) {
        this.i = i;
    }

    public void realmSet$key(String key) {
        this.key = key;
    }

    public String realmGet$key() {
        return key;
    }
}
