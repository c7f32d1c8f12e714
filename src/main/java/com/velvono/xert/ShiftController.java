/*
 * Exposes one athlete's model values to the app and holds the static power, duration and recovery
 * formulas behind them. Fixed parameters such as critical power, the baseline Pmax and W' come
 * from the DefaultParameters passed in. Live values come from the FatigueMeasurement this
 * controller owns. That measurement is built in the constructor but only initialised once the
 * application callback supplies the activity tag. Other components reach the running instance
 * through request(), which looks it up on the main service.
 */
package com.velvono.xert;

import android.content.Context;

import com.velvono.xert.Fatigue.FatigueMeasurement;

import java.util.Arrays;

public class ShiftController{

    /**
     * Owned by this controller: created in the constructor, re-initialised by
     * resetFatigueMeasurement and closed by close.
     */
    public FatigueMeasurement mFatigueMeasurement;

    public DefaultParameters mDefaultParameters;

    public double getFtp() {
        return mDefaultParameters.mAthleteParameters.CriticalPower.doubleValue();
    }

    /**
     * Stored baseline Pmax from the athlete parameters, unlike getPmax, which returns the current
     * value from the fatigue measurement.
     */
    public double getPmax0() {
        return mDefaultParameters.mAthleteParameters.Pmax.doubleValue();
    }
    public double getPmax() {
        return mFatigueMeasurement.getMpa();
    }
    public double getTp() {
        return mFatigueMeasurement.getTp();
    }
    /**
     * Tp lowered by Hie / 400; for example Tp 300 and Hie 20000 give 300 - 50 = 250.
     */
    public double getLtp() { return mFatigueMeasurement.getTp() - mFatigueMeasurement.getHie() / 400; }

    public double getHie(){
        return mFatigueMeasurement.getHie();
    }
    public double getWprime(){
        return mDefaultParameters.mAthleteParameters.wPrime.doubleValue();
    }
    public boolean athleteHasNewPB(){
        return mFatigueMeasurement.athleteHasNewPB();
    }
    /**
     * Closes and re-opens the measurement under the given tag, so its state starts fresh; does
     * nothing if no measurement exists.
     */
    public void resetFatigueMeasurement(MainService ctx, String athleteTag){
        if( null != mFatigueMeasurement ){
            mFatigueMeasurement.close(ctx);
            mFatigueMeasurement.init(ctx, athleteTag);
        }
    }
    public void resetLap(){
        mFatigueMeasurement.resetLap( this );
    }
    public void resetStrain(MainService ctx){
        mFatigueMeasurement.resetStrain(ctx);
    }

    /**
     * The measurement exists as soon as the constructor returns, but its init runs only from the
     * application callback, with the activity tag read there.
     */
    public ShiftController(final MainService ctx, DefaultParameters default_parameters) {
        mDefaultParameters = default_parameters;
        mFatigueMeasurement = new FatigueMeasurement(ctx, this);

        MyApplication.request(ctx, new com.velvono.libxert.ICallback<MyApplication>() {
            @Override
            public void onResult(Exception err, MyApplication app) {
                mFatigueMeasurement.init(ctx, app.getActivityTag());
            }
        });
    }

    public FatigueMeasurement getFatigueMeasurement() { return mFatigueMeasurement; }

    /**
     * Solves for power given work, duration and the two power limits; for example e_prime 18000,
     * time 60, p_critical 250 and p_max 1000 give 250 + sqrt(250*750*60/18000) = 250 + 25 = 275.
     * Zero or negative work yields NaN instead of dividing by zero.
     */
    public static double getPowerFromWork(double e_prime, double time, double p_critical, double p_max) {
        if( e_prime <= 0 ) return Double.NaN;
        return p_critical + Math.sqrt( p_critical * (p_max-p_critical) * time  / e_prime );
    }

    // work of (p-q)^2 / (qr-q) over duration x while p ramps linearly from r to s (both capped at qr)
    public static double InterpolatePeakIntensityWork(double x, double r, double s, double q, double qr) {
        // Both endpoints must be at least q; the cap at qr is applied only after this check.
        if (r < q || s < q) {
            throw new IllegalStateException();
        }

        if (r > qr) {
            r = qr;
        }

        if (s > qr) {
            s = qr;
        }

        // Closed-form mean of (p-q)^2 along the ramp, ((r-q)^2+(r-q)(s-q)+(s-q)^2)/3, times x. For
        // example x 10, q 200, qr 400 and r = s = 300 give 10*10000/200 = 500.
        return x * (q * q - (s + r) * q + (s * s + s * r + r * r) / 3) / (qr - q);
    }

    // accumulates, for power ramping linearly from r to s over duration x,
    // the energy up to z in ret[0] and the peak intensity work above z in ret[1]
    public static void InterpolateEnergy( double[] ret, double x, double r, double s, double z, double qr) {
        // Results are added into ret, so the caller must zero both slots first; ret needs at least
        // two elements.
        if (r > z) { // starts above z
            if (s < z) { // ends below z
                // Time at which the falling ramp crosses z; for example r 300, s 100, z 200 and x
                // 10 give slope -20 and t = 5. The remaining 5 s, from 200 to 100, recurse into
                // the below-z branch and add 750 of energy.
                double t = (z - r) / ((s - r) / x);
                if (t < 0 || t > x) throw new IllegalStateException();
                ret[1] += InterpolatePeakIntensityWork(t, r, z, z, qr); // negative slope contribution to peak intensity work
                ret[0] += z * t; // negative slope contribution to energy
                InterpolateEnergy(ret, x - t, z, s, z, qr);
            } else { // s >= z
                ret[1] += InterpolatePeakIntensityWork( x, r, s, z, qr );
                ret[0] += z * x;
            }
        } else if (s > z) { // starts at or below z and ends above it
            // Rising crossing: the part below z recurses and is handled by the last branch, and
            // the part above z splits into a z-high energy strip plus peak work.
            double t = (z - r) / ((s - r) / x);
            if (t < 0 || t > x) throw new IllegalStateException();
            InterpolateEnergy(ret, t, r, z, z, qr);
            ret[0] += z * (x - t); // contribution under linear z segment
            ret[1] += InterpolatePeakIntensityWork(x - t, z, s, z, qr); // positive slope contribution to peak intensity work
        } else { // entirely at or below z
            // Trapezoid area of the ramp; no peak work is added.
            ret[0] += (r + s) / 2 * x;
        }
    }

    public static double WexpRecoveryRate(double w, double pw, double pmax, double ftp, double z) {
        double alpha = 1.;
        // The factor applied is always w*(exp(...) - 1), so for positive w and a positive exponent
        // term the result is negative.
        double p = (pmax-pw)*( 1. + 4.*pw/pmax * Math.exp(-8.*pw/pmax) );

        double w_j = Math.exp(-p*alpha/(ftp+z*p))*w - w;
        return w_j;
    }

    public static double FatigueAdjustedPmax( double pmax, double cp, double hours, double fatigue_fadeout_hours)
    {
        // Hours are clamped to the fadeout, so Pmax falls quadratically from pmax to cp; for
        // example pmax 1000, cp 250, hours 2 and fadeout 4 give 1000 - 750*0.25 = 812.5.
        double pmax_prime = pmax - (pmax-cp)*Math.pow(Math.min(hours,fatigue_fadeout_hours)/fatigue_fadeout_hours,2.);
        return pmax_prime;
    }

    public static double MeanMaximalPower( double duration, double p_critical, double p_max, double w_prime, double peak_intensity_work_limit)
    {
        // W' is capped at the peak-work limit before it is used in the closed-form solution below.
        if (w_prime > peak_intensity_work_limit) {
            w_prime = peak_intensity_work_limit;
        }

        // positive square root portion
        double p1 = ( Math.pow( p_max, 2 ) * 4 * Math.pow( duration,2) - 8 * p_max * p_critical * Math.pow(duration,2) - p_max * 4 * duration * w_prime + Math.pow(p_critical,2) * 4 * Math.pow( duration,2) + 4 * p_critical * duration * w_prime + Math.pow( peak_intensity_work_limit, 2) );
        p1 = Math.sqrt(p1);
        // Takes the root with minus the limit times the square root. A duration of 0, or p_max
        // equal to p_critical, makes the denominator zero.
        double p = ( - peak_intensity_work_limit * p1 + Math.pow(p_max,2) * 2 * Math.pow( duration,2) - 2 * p_max * p_critical * Math.pow( duration,2) - 2 * p_max * duration * w_prime + p_critical * 2 * duration * w_prime + Math.pow( peak_intensity_work_limit, 2) ) / ( Math.pow(duration,2) * 2 * (p_max - p_critical) );

        return p;
    }

    public static double TimeToExhaustion(double target_pw, double r, double ftp, double w_prime, double peak_intensity_work_limit) {
        int training_type_limit = 9*60*60; // 9 hours is a long day in the park!
        // Capped at 32400 seconds. If the square-root argument is negative the result is NaN,
        // because Math.min passes NaN through.
        return Math.min(training_type_limit, ( w_prime - Math.sqrt( (r - target_pw) / (r-ftp) ) * peak_intensity_work_limit ) / (ftp - target_pw));
    }

    public static double powerDuration( double target_pw, double ftp, double r, double peak_intensity_work_limit){
        int training_type_limit = 3*60*60; // 3 hours is max!
        // Same square-root term as TimeToExhaustion, but capped lower at 10800 seconds.
        return Math.min(training_type_limit, Math.sqrt( (r - target_pw) / (r-ftp) ) * peak_intensity_work_limit  / (target_pw - ftp));
    }

    public static double TimeToRecovery( double target_pw, double b, double p_max, double cp_recovery, double ftp, double z, double recoveryFtpScale ) {
        double r = (p_max-target_pw) * ( 1. + 4*target_pw/p_max*Math.exp(-8*target_pw/p_max) );
        double cp = ftp * recoveryFtpScale;
        int recovery_limit = 9*60*60; // 9 hours is a long day in the park!
        // The log is zero when cp_recovery is at or below ftp*recoveryFtpScale, giving zero time;
        // the result is capped at 32400 seconds.
        return Math.min(recovery_limit,Math.log(Math.max(cp_recovery,cp)/cp)*(r * z + ftp) / r);
    }

    public static String trainingMixTypes[] = {"Power Sprinter","Road Sprinter","Pursuiter","Puncheur","Breakaway Specialist","Rouleur","GC Specialist","Climber","Sprint Time-Trialist","Time-Trialist","Endurance"};
    /**
     * There are eleven types and ten durations, so a binarySearch insertion point of 0 to 10
     * always indexes a type; a value above 5400 maps to the last type.
     */
    public static int    trainingMixDurations[] = {70,150,210,270,330,420,540,900,2400,5400}; // must be in ascending order! no value is degenerate!
    public static String trainingMixType( double time_to_exhaustion ){
        if( time_to_exhaustion < 0 || Double.isNaN(time_to_exhaustion) || Double.isInfinite(time_to_exhaustion))
            return trainingMixTypes[trainingMixTypes.length-1]; // return the last one!
        // The double is truncated to int first: 70.9 becomes 70, an exact hit on index 0, while
        // 200 misses and has insertion point 2, giving the third type.
        int ix = Arrays.binarySearch(trainingMixDurations, (int)time_to_exhaustion);
        if( ix < 0 ) ix = -ix-1; // if it's not found take the next index!
        return trainingMixTypes[ix];
    }
    public static String trainingMixType( ){ return trainingMixTypes[trainingMixTypes.length-1]; }

    public static String getDifficultyStar(double difficulty) {
        String star = "";
        // The bounds are inclusive, so 50 gives one and a half stars and 50.1 gives two; NaN fails
        // every test and reaches the five-star else.
        if( difficulty <= 45 )
            star = "{fa-star #FFFF00}";
        else if( difficulty <= 50 )
            star = "{fa-star #FFFF00}{fa-star-half #FFFF00}";
        else if( difficulty <= 62 )
            star = "{fa-star #FFFF00}{fa-star #FFFF00}";
        else if( difficulty <= 75 )
            star = "{fa-star #FFFF00}{fa-star #FFFF00}{fa-star-half #FFFF00}";
        else if( difficulty <= 90 )
            star = "{fa-star #FFFF00}{fa-star #FFFF00}{fa-star #FFFF00}";
        else if( difficulty <= 110 )
            star = "{fa-star #FFFF00}{fa-star #FFFF00}{fa-star #FFFF00}{fa-star-half #FFFF00}";
        else if( difficulty <= 130 )
            star = "{fa-star #FFFF00}{fa-star #FFFF00}{fa-star #FFFF00}{fa-star #FFFF00}";
        else if( difficulty <= 150 )
            star = "{fa-star #FFFF00}{fa-star #FFFF00}{fa-star #FFFF00}{fa-star #FFFF00}{fa-star-half #FFFF00}";
        else
            star = "{fa-star #FFFF00}{fa-star #FFFF00}{fa-star #FFFF00}{fa-star #FFFF00}{fa-star #FFFF00}";
        return star;
    }

    public void close( MainService ctx ){
        mFatigueMeasurement.close(ctx);
    }

    public interface ICallback {
        void on_available(ShiftController shiftController);
    }
    /**
     * Calls back synchronously, and only when the main service exists and holds a controller;
     * otherwise nothing happens. The application context must be a MyApplication.
     */
    public static void request(Context ctx, ShiftController.ICallback on_available) {
        if (null == ctx) return;

        MainService ms = ((MyApplication)ctx.getApplicationContext()).getMainService();
        ShiftController shiftController = ms == null ? null : ms.getShiftController();
        if( null != shiftController ) {
            on_available.on_available(shiftController);
        }
    }
}
