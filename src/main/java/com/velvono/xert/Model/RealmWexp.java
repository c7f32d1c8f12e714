package com.velvono.xert.Model;

import com.velvono.libxert.XertMath;
import com.velvono.xert.ShiftController;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

public class RealmWexp extends RealmObject {

    /**
     * Weight kept per call, about 0.99944. After 1800 updates an old value's weight falls to e^-1,
     * about 0.37.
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
     * Not stored by Realm; both hold whatever the latest next() computed.
     */
    @Ignore
    public double carb_rate;

    public RealmWexp(){

        base_recovery = 0.0;
        fat_rate = 0;
        carb_rate = 0;

    }

    /**
     * Moves the average about 1/1800 of the way toward newXssr. From 0 with newXssr 1 it becomes
     * about 0.00056. The max only ever rises.
     */
    public void updateXssr( double newXssr ){

        // Feed he computed xssr into the ewma
        xssr_ewma = newXssr + ( EWMA_FACTOR ) * ( xssr_ewma - newXssr );
        xssr_ewma_max = Math.max( xssr_ewma, xssr_ewma_max );

    }

    public RealmWexp init(
            double pp,
            double ftp,
            double hie,
            double carb_store,
            double carb_recovery_rate,
            boolean adjust_for_cho
    ) {

        // Every accumulator is reset first. The adjustment at the end therefore runs with
        // carbs_depleted 0 and leaves tp and hie at ftp and hie.
        this.wexp = 0.0;
        this.wexp_delayed = 0.0;

        this.carbs_depleted = 0.0;
        this.total_carbs_used = 0.0;
        this.fat_used = 0.0;

        this.total_work = 0.0;
        this.liw = 0.0;
        this.hiw = 0.0;
        this.piw = 0.0;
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

        this.carb_store = carb_store;
        // Depletion is capped at 99.55% of the store, e.g. 497.75 of 500. This keeps k in
        // adjustSignatureForCarbDepletion below 1 and hie above zero.
        this.carb_store_limit = carb_store * 0.9955;

        this.carb_recovery_rate = carb_recovery_rate;

        this.xssr_ewma = 0.0;
        this.xssr_ewma_max = 0.0;

        // If the carbiness of the signature can be adjusted at the beginning of the workout.
        adjustSignatureForCarbDepletion( adjust_for_cho );

        return this;

    }

    public void next( double dt, double p5 ){

        double fat_fraction = 0.0;

        // Partition the power
        {
            // 1 is fat-dominated, 0 is carb-dominated
            fat_fraction = XertMath.fatRatio( p5, tp, hie );

            fat_rate = p5 * fat_fraction;
            carb_rate = p5 - fat_rate;
        }

        // Interpolate Wexp
        if ( p5 >= tp) {

            // At or above tp wexp grows linearly; below it, it decays toward zero.
            interpolateWexpDepletion( dt, p5 );

        }else {

            interpolateWexpRecovery(  dt, p5 );

        }

        // Fat
        fat_used += fat_rate / 0.23 / 37.0 / 1000.0 * dt;

        // Adjust carb reserves
        adjustCarbs( carb_rate / 0.23 / 17.0 / 1000.0, dt );

    }

    public void interpolateWexpDepletion( double tt, double p5 ) {

        // E.g. p5 300, tp 250, tt 1 adds 50.
        wexp = wexp + ( p5 - tp) * tt;

    }

    public void interpolateWexpRecovery(double tt, double p5 ){

        // Only reached with p5 below tp, so k is positive whenever tp is, and wexp shrinks without
        // changing sign. At p5 0, k equals tp; as p5 nears tp, k nears 0 and recovery stalls.
        double k = (tp - p5) * (4 * (p5/tp) * Math.exp( -8 * (p5/tp) ) + 1 );

        // E.g. tp 250, hie 20000, base_recovery 0, tt 1 gives a factor of exp(-0.0125), about
        // 0.988.
        wexp = wexp * Math.exp( (-k * tt) / (hie + base_recovery * k) );

    }

    public static RealmWexp get( ShiftController shift_controller, Realm realm ){

        // Only the first stored object is used. createObject needs an open write transaction, so
        // callers must be inside one.
        RealmWexp report = realm.where(RealmWexp.class).findFirst();

        if( report == null ){

            // Creating a new RealmWexp object in the RealmWexp
            report = realm.createObject(RealmWexp.class);
            // carbIngestion is divided by 3600 before becoming carb_recovery_rate, which
            // adjustCarbs multiplies by dt.
            report.init(
                    shift_controller.mDefaultParameters.mAthleteParameters.Pmax,
                    shift_controller.mDefaultParameters.mAthleteParameters.CriticalPower,
                    shift_controller.mDefaultParameters.mAthleteParameters.wPrime,
                    shift_controller.mDefaultParameters.mAthleteParameters.carbCapacity,
                    shift_controller.mDefaultParameters.mAthleteParameters.carbIngestion / 3600.0,
                    shift_controller.mDefaultParameters.mWorkoutParameters.adjustForCHO
            );

        }

        return report;

    }

    public void setCarbsRemaining( double units ){

        // units is the fraction left. With store 400, units 0.25 gives 300 depleted. Values over 1
        // clamp to 0, values at or below 0 clamp to carb_store_limit.
        this.carbs_depleted = carb_store * ( 1 - units );
        this.carbs_depleted = ( this.carbs_depleted < 0.0 ) ? 0.0 : this.carbs_depleted;
        this.carbs_depleted = ( this.carbs_depleted > carb_store_limit ) ? carb_store_limit : this.carbs_depleted;

    }

    public void setCarbsRemaining( RealmWexp report ){

        this.carbs_depleted = report.carbs_depleted;

    }

    public void adjustCarbs( double seconds ){

        // The argument is added directly; a negative value restores carbs.
        this.carbs_depleted += seconds;
        this.carbs_depleted = ( this.carbs_depleted < 0.0 ) ? 0.0 : this.carbs_depleted;
        this.carbs_depleted = ( this.carbs_depleted > carb_store_limit ) ? carb_store_limit : this.carbs_depleted;

    }

    public void adjustCarbs( double carb_rate, double dt ){

        // Recovery is netted against use here, but total_carbs_used counts gross use. E.g. rate
        // 0.05, recovery 0.02, dt 10 adds 0.3 to depleted and 0.5 to the total.
        this.carbs_depleted += ( carb_rate - carb_recovery_rate ) * dt;
        this.total_carbs_used += carb_rate * dt;

        this.carbs_depleted = ( this.carbs_depleted < 0.0 ) ? 0.0 : this.carbs_depleted;
        this.carbs_depleted = ( this.carbs_depleted > carb_store_limit ) ? carb_store_limit : this.carbs_depleted;

    }

    public void adjustSignatureForCarbDepletion( boolean enabled ) {

        if (enabled) {
            // Scale threshold power and HIE down by the square of the depleted carb fraction
            double k = (carbs_depleted / carb_store);
            // E.g. hie0 20000 and k 0.5: tp drops 12.5 below ftp0 and hie becomes 15000.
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
}
