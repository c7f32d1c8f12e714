/*
 * Keeps running statistics for one named quantity as a stored Realm object. Each push records the
 * latest sample, adds it to a running sum and count, and widens the max/min bounds. The average is
 * computed only when read, from that sum and count, so a push never has to recompute it.
 */
package com.velvono.xert.Model;

import io.realm.RealmObject;
import io.realm.com_velvono_xert_Model_RealmValueRealmProxyInterface;

// ---------
// name, max, min, avg
// --------------------

public class RealmValue extends RealmObject implements com_velvono_xert_Model_RealmValueRealmProxyInterface {
    public String name;

    public double max;
    public double min;
    public double val;
    public double totalAvg;
    public int    nAvg;

    /**
     * The bounds start inverted, with max at the most negative double and min at the largest, so
     * the first push replaces both. Until then they hold these sentinel values rather than real
     * samples.
     */
    public RealmValue(){
        max = -Double.MAX_VALUE;
        min = Double.MAX_VALUE;
    }

    public void init( String name ){
        this.name = name;
    }

    /**
     * Samples 5, 2 and 7 leave val 7, totalAvg 14, nAvg 3, max 7 and min 2. Both bound checks run
     * on every sample, so a single sample sets max and min to the same value.
     */
    public void push( double val ){
        this.val = val;
        this.totalAvg += val;
        this.nAvg++;

        if( val > max ){

            max = val;

        }

        if( val < min ){

            min = val;

        }

    }

    public double getMin(){
        return min;
    }

    public double getAvg(){
        // With no samples this returns 0 instead of dividing by zero, which for doubles would give
        // NaN. After pushes of 2 and 4 it returns 6 / 2 = 3.
        if( nAvg == 0 ){

            return 0;

        }

        return totalAvg / nAvg;

    }

    @Override
    public String toString() {
        return "ValueTracker{" +
                "name='" + name + '\'' +
                ", max=" + max +
                ", min=" + min +
                ", avg=" + getAvg() +
                '}';
    }

    public double getVal(){
        return val;
    }

    /**
     * These accessors implement the Realm proxy interface by reading and writing the public fields
     * directly.
     */
    public String realmGet$name() { return name; }
    public double realmGet$max() { return max; }
    public double realmGet$min() { return min; }
    public double realmGet$val() { return val; }
    public double realmGet$totalAvg() { return totalAvg; }
    public int realmGet$nAvg() { return nAvg; }
    public void realmSet$name(String name) { this.name = name; }
    public void realmSet$max(double max) { this.max = max; }
    public void realmSet$min(double min) { this.min = min; }
    public void realmSet$val(double val) { this.val = val; }
    public void realmSet$totalAvg(double totalAvg) { this.totalAvg = totalAvg; }
    public void realmSet$nAvg(int nAvg) { this.nAvg = nAvg; }
}
