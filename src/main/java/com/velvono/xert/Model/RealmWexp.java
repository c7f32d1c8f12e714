/*
 * Models an athlete's energy state through a workout as a stored Realm object. init stores the
 * power signature (pp, ftp, hie), keeps the originals in ftp0 and hie0, and zeroes every
 * accumulator. After that, next is called once per time step with a power sample: it splits the
 * power into fat and carb rates, grows wexp above tp or decays it below, and builds up fat use and
 * carb depletion. get returns the first stored record, or creates and initialises one from the
 * shift controller's athlete and workout parameters. updateXssr keeps a smoothed average and its
 * peak, separate from next.
 */
package com.velvono.xert.Model;

import com.velvono.libxert.XertMath;
import com.velvono.xert.ShiftController;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.com_velvono_xert_Model_RealmWexpRealmProxyInterface;
import io.realm.annotations.Ignore;

public class RealmWexp extends RealmObject implements com_velvono_xert_Model_RealmWexpRealmProxyInterface {

    /**
     * The per-call decay weight e^(-1/1800) is about 0.999444. At one call per second this gives a
     * time constant of 1800 calls, or 30 minutes. The field is static and not final, so it is not
     * stored and is shared by every instance.
     */
    public static double EWMA_FACTOR = Math.exp( -1d / 1800 );

    public double ftp0;

    public double pp;
    public double mpa;
    public double tp;
    public double hie;
    public double hie0;

    public double base_recovery;
    public double carb_store;
    public double carb_store_limit;
    public double carb_recovery_rate;

    public double wexp;
    public double wexp_delayed;

    public double carbs_depleted;
    public double total_carbs_used;
    public double fat_used;

    public double total_work;
    public double liw;
    public double hiw;
    public double piw;

    public double hws;
    public double pws;
    public double lws;

    public double total_strain;
    public double heat_deficit;
    public double sweat_loss;

    public double lip;
    public double pip;
    public double hip;

    public double total_proximity;

    public double xssr_ewma;
    public double xssr_ewma_max;

    // Fat/Carbs Burn rate  stuff...
    @Ignore
    public double fat_rate;
    /**
     * Like fat_rate above, this is excluded from storage. It holds only the split from the most
     * recent next call and is 0 after construction or reload.
     */
    @Ignore
    public double carb_rate;

    /**
     * base_recovery stays 0 unless set later. With 0, the recovery decay reduces to
     * exp(-k*dt/hie).
     */
    public RealmWexp(){

        base_recovery = 0.0;
        fat_rate = 0;
        carb_rate = 0;

    }

    /**
     * The update equals f*old + (1-f)*new, with f = EWMA_FACTOR. Starting from 0, a value of 100
     * raises xssr_ewma to about 0.0556. xssr_ewma_max only rises, so inputs that stay negative
     * leave it at the 0 that init sets.
     */
    public void updateXssr( double newXssr ){

        // Feed he computed xssr into the ewma
        xssr_ewma = newXssr + ( EWMA_FACTOR ) * ( xssr_ewma - newXssr );
        xssr_ewma_max = Math.max( xssr_ewma, xssr_ewma_max );

    }

    /**
     * Returns this so a call can be chained straight after createObject. tp and mpa start equal to
     * ftp and pp. ftp0 and hie0 keep the starting values that the carb adjustment scales from.
     */
    public RealmWexp init(
            double pp,
            double ftp,
            double hie,
            double carb_store,
            double carb_recovery_rate,
            boolean adjust_for_cho
    ) {

        this.wexp = 0.0;
        this.wexp_delayed = 0.0;

        this.carbs_depleted = 0.0;
        this.total_carbs_used = 0.0;
        this.fat_used = 0.0;

        this.total_work = 0.0;
        this.liw = 0.0;
        this.hiw = 0.0;
        this.piw = 0.0;
        this.lws = 0.0;
        this.hws = 0.0;
        this.pws = 0.0;
        this.total_strain = 0.0;
        this.total_proximity = 0.0;
        this.lip = 0.0;
        this.pip = 0.0;
        this.hip = 0.0;
        this.heat_deficit = 0.0;
        this.sweat_loss = 0.0;

        this.pp = pp;
        this.mpa = pp;
        this.ftp0 = ftp;
        this.tp = ftp;
        this.hie0 = hie;
        this.hie = hie;

        // The limit of 0.9955 of the store caps carbs_depleted. This keeps the depleted fraction
        // below 1 in adjustSignatureForCarbDepletion, so hie stays positive. carbs_depleted is
        // zeroed above, so the adjustment called at the end of init leaves tp and hie equal to ftp
        // and hie.
        this.carb_store = carb_store;
        this.carb_store_limit = carb_store * 0.9955;

        this.carb_recovery_rate = carb_recovery_rate;

        this.xssr_ewma = 0.0;
        this.xssr_ewma_max = 0.0;

        // If the carbiness of the signature can be adjusted at the beginning of the workout.
        adjustSignatureForCarbDepletion( adjust_for_cho );

        return this;

    }

    /**
     * dt scales every accumulation. Fat use adds fat_rate / 0.23 / 37 / 1000 * dt, so 100 W for dt
     * 1 adds about 0.01175. The carb rate passed on uses 17 in place of 37, so 100 W becomes about
     * 0.02558. tp and hie are read as they are, so the signature changes only when
     * adjustSignatureForCarbDepletion is called.
     */
    public void next( double dt, double p5 ){

        double fat_fraction = 0.0;

        // Partition the power
        {
            // 1 is fat-dominated, 0 is carb-dominated
            fat_fraction = XertMath.fatRatio( p5, tp, hie );

            // fat_rate and carb_rate always add up to p5. The split comes from fatRatio using the
            // current tp and hie.
            fat_rate = p5 * fat_fraction;
            carb_rate = p5 - fat_rate;
        }

        // Interpolate Wexp
        if ( p5 >= tp) {

            // A sample exactly at tp takes this branch and adds nothing. For example, p5 300 with
            // tp 250 and dt 1 adds 50 to wexp.
            interpolateWexpDepletion( dt, p5 );

        }else {

            interpolateWexpRecovery(  dt, p5 );

        }

        // Fat
        fat_used += fat_rate / 0.23 / 37.0 / 1000.0 * dt;

        // Adjust carb reserves
        adjustCarbs( carb_rate / 0.23 / 17.0 / 1000.0, dt );

    }

    /**
     * wexp grows linearly with the excess over tp. It has no cap here.
     */
    public void interpolateWexpDepletion( double tt, double p5 ) {

        wexp = wexp + ( p5 - tp) * tt;

    }

    public void interpolateWexpRecovery(double tt, double p5 ){

        // With r = p5/tp, the recovery rate is (tp - p5) scaled by 4r·e^(-8r) + 1. When p5 is 0, k
        // equals tp. When p5 is tp/2, the scale is 1 + 2·e^(-4), about 1.037. Only p5 below tp
        // reaches this method, so k is positive whenever tp is.
        double k = (tp - p5) * (4 * (p5/tp) * Math.exp( -8 * (p5/tp) ) + 1 );

        // wexp shrinks by a factor, so a positive value tends toward zero without crossing it. For
        // tp 250, p5 0, hie 20000 and dt 1, the factor is exp(-0.0125), about 0.9876.
        wexp = wexp * Math.exp( (-k * tt) / (hie + base_recovery * k) );

    }

    /**
     * Only the first stored RealmWexp is used. When none exists, Realm's createObject must run
     * inside a write transaction. carbIngestion is divided by 3600 before becoming
     * carb_recovery_rate, which adjustCarbs multiplies by dt.
     */
    public static RealmWexp get( ShiftController shift_controller, Realm realm ){

        RealmWexp report = realm.where(RealmWexp.class).findFirst();

        if( report == null ){

            // Creating a new RealmWexp object in the RealmWexp
            report = realm.createObject(RealmWexp.class);
            report.init(
                    shift_controller.mDefaultParameters.mAthleteParameters.Pmax.doubleValue(),
                    shift_controller.mDefaultParameters.mAthleteParameters.CriticalPower.doubleValue(),
                    shift_controller.mDefaultParameters.mAthleteParameters.wPrime.doubleValue(),
                    shift_controller.mDefaultParameters.mAthleteParameters.carbCapacity.doubleValue(),
                    shift_controller.mDefaultParameters.mAthleteParameters.carbIngestion.doubleValue() / 3600.0,
                    shift_controller.mDefaultParameters.mWorkoutParameters.adjustForCHO.booleanValue()
            );

        }

        return report;

    }

    /**
     * units is the fraction of the store remaining, and the result is clamped to [0,
     * carb_store_limit]. With a store of 500: units 0.25 gives 375, units 1.2 gives -100 which
     * clamps to 0, and units 0 gives 500 which clamps to 497.75.
     */
    public void setCarbsRemaining( double units ){

        this.carbs_depleted = carb_store * ( 1 - units );
        this.carbs_depleted = ( this.carbs_depleted < 0.0 ) ? 0.0 : this.carbs_depleted;
        this.carbs_depleted = ( this.carbs_depleted > carb_store_limit ) ? carb_store_limit : this.carbs_depleted;

    }

    /**
     * Copies the other record's depletion as it is, with no clamping. tp and hie are not
     * recomputed.
     */
    public void setCarbsRemaining( RealmWexp report ){

        this.carbs_depleted = report.carbs_depleted;

    }

    /**
     * Adds the argument straight to carbs_depleted, so a negative value restores carbs. The sum is
     * then clamped to [0, carb_store_limit].
     */
    public void adjustCarbs( double seconds ){

        this.carbs_depleted += seconds;
        this.carbs_depleted = ( this.carbs_depleted < 0.0 ) ? 0.0 : this.carbs_depleted;
        this.carbs_depleted = ( this.carbs_depleted > carb_store_limit ) ? carb_store_limit : this.carbs_depleted;

    }

    /**
     * Depletion changes by consumption minus recovery. total_carbs_used adds only consumption and
     * is not clamped. With rate 0.02, recovery 0.01 and dt 1, depletion rises by 0.01 and the
     * total by 0.02. When recovery is larger, the clamp holds depletion at 0.
     */
    public void adjustCarbs( double carb_rate, double dt ){

        this.carbs_depleted += ( carb_rate - carb_recovery_rate ) * dt;
        this.total_carbs_used += carb_rate * dt;

        this.carbs_depleted = ( this.carbs_depleted < 0.0 ) ? 0.0 : this.carbs_depleted;
        this.carbs_depleted = ( this.carbs_depleted > carb_store_limit ) ? carb_store_limit : this.carbs_depleted;

    }

    /**
     * tp and hie are always computed from ftp0 and hie0, so repeated calls do not compound. Within
     * this class only init calls it. For 250 of 500 depleted, k² is 0.25: with hie0 20000, tp
     * falls by 12.5 below ftp0 and hie becomes 15000.
     */
    public void adjustSignatureForCarbDepletion( boolean enabled ) {

        if (enabled) {
            // Scale threshold power and HIE down by the square of the depleted carb fraction
            double k = (carbs_depleted / carb_store);
            tp = ftp0 - (hie0 / 400) * (k * k);
            hie = hie0 * (1 - (k * k));
        }

    }

    @Override
    public String toString() {
        return "RealmWexp{" +
                "pp=" + pp +
                ", ftp0=" + ftp0 +
                ", hie0=" + hie0 +
                ", base_recovery=" + base_recovery +
                ", mpa=" + mpa +
                ", tp=" + tp +
                ", hie=" + hie +
                ", wexp=" + wexp +
                ", carb_store=" + carb_store +
                ", carbs_used=" + carbs_depleted +
                ", fat_used=" + fat_used +
                ", total_work=" + total_work +
                ", liw=" + liw +
                ", hiw=" + hiw +
                ", piw=" + piw +
                ", total_strain=" + total_strain +
                ", lip=" + lip +
                ", hip=" + hip +
                ", pip=" + pip +
                '}';
    }

    /**
     * These accessors implement the Realm proxy interface with direct field reads and writes.
     */
    public double realmGet$ftp0() { return ftp0; }
    public double realmGet$pp() { return pp; }
    public double realmGet$mpa() { return mpa; }
    public double realmGet$tp() { return tp; }
    public double realmGet$hie() { return hie; }
    public double realmGet$hie0() { return hie0; }
    public double realmGet$base_recovery() { return base_recovery; }
    public double realmGet$carb_store() { return carb_store; }
    public double realmGet$carb_store_limit() { return carb_store_limit; }
    public double realmGet$carb_recovery_rate() { return carb_recovery_rate; }
    public double realmGet$wexp() { return wexp; }
    public double realmGet$wexp_delayed() { return wexp_delayed; }
    public double realmGet$carbs_depleted() { return carbs_depleted; }
    public double realmGet$total_carbs_used() { return total_carbs_used; }
    public double realmGet$fat_used() { return fat_used; }
    public double realmGet$total_work() { return total_work; }
    public double realmGet$liw() { return liw; }
    public double realmGet$hiw() { return hiw; }
    public double realmGet$piw() { return piw; }
    public double realmGet$hws() { return hws; }
    public double realmGet$pws() { return pws; }
    public double realmGet$lws() { return lws; }
    public double realmGet$total_strain() { return total_strain; }
    public double realmGet$heat_deficit() { return heat_deficit; }
    public double realmGet$sweat_loss() { return sweat_loss; }
    public double realmGet$lip() { return lip; }
    public double realmGet$pip() { return pip; }
    public double realmGet$hip() { return hip; }
    public double realmGet$total_proximity() { return total_proximity; }
    public double realmGet$xssr_ewma() { return xssr_ewma; }
    public double realmGet$xssr_ewma_max() { return xssr_ewma_max; }
    public void realmSet$ftp0(double ftp0) { this.ftp0 = ftp0; }
    public void realmSet$pp(double pp) { this.pp = pp; }
    public void realmSet$mpa(double mpa) { this.mpa = mpa; }
    public void realmSet$tp(double tp) { this.tp = tp; }
    public void realmSet$hie(double hie) { this.hie = hie; }
    public void realmSet$hie0(double hie0) { this.hie0 = hie0; }
    public void realmSet$base_recovery(double base_recovery) { this.base_recovery = base_recovery; }
    public void realmSet$carb_store(double carb_store) { this.carb_store = carb_store; }
    public void realmSet$carb_store_limit(double carb_store_limit) { this.carb_store_limit = carb_store_limit; }
    public void realmSet$carb_recovery_rate(double carb_recovery_rate) { this.carb_recovery_rate = carb_recovery_rate; }
    public void realmSet$wexp(double wexp) { this.wexp = wexp; }
    public void realmSet$wexp_delayed(double wexp_delayed) { this.wexp_delayed = wexp_delayed; }
    public void realmSet$carbs_depleted(double carbs_depleted) { this.carbs_depleted = carbs_depleted; }
    public void realmSet$total_carbs_used(double total_carbs_used) { this.total_carbs_used = total_carbs_used; }
    public void realmSet$fat_used(double fat_used) { this.fat_used = fat_used; }
    public void realmSet$total_work(double total_work) { this.total_work = total_work; }
    public void realmSet$liw(double liw) { this.liw = liw; }
    public void realmSet$hiw(double hiw) { this.hiw = hiw; }
    public void realmSet$piw(double piw) { this.piw = piw; }
    public void realmSet$hws(double hws) { this.hws = hws; }
    public void realmSet$pws(double pws) { this.pws = pws; }
    public void realmSet$lws(double lws) { this.lws = lws; }
    public void realmSet$total_strain(double total_strain) { this.total_strain = total_strain; }
    public void realmSet$heat_deficit(double heat_deficit) { this.heat_deficit = heat_deficit; }
    public void realmSet$sweat_loss(double sweat_loss) { this.sweat_loss = sweat_loss; }
    public void realmSet$lip(double lip) { this.lip = lip; }
    public void realmSet$pip(double pip) { this.pip = pip; }
    public void realmSet$hip(double hip) { this.hip = hip; }
    public void realmSet$total_proximity(double total_proximity) { this.total_proximity = total_proximity; }
    public void realmSet$xssr_ewma(double xssr_ewma) { this.xssr_ewma = xssr_ewma; }
    public void realmSet$xssr_ewma_max(double xssr_ewma_max) { this.xssr_ewma_max = xssr_ewma_max; }
}
