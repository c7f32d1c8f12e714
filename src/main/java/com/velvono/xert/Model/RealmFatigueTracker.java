/*
 * Accumulates a fatigue and strain model from a stream of power samples and stores its running
 * totals as a Realm object, keyed by key. Callers get an instance through get, which either builds
 * a new tracker or detaches a stored copy and reapplies the signature (pp, tp, hie and athlete
 * weight). They then feed samples in time order through push. Each push updates a short power
 * history, the expended work wexp, the power available mpa, a three-way split of power into low,
 * high and peak parts, strain totals, duration estimates and session averages, and can also
 * advance a speed and distance simulation. Fields marked @Ignore, including the signature and both
 * history rings, are kept only in memory and not in the database.
 */
package com.velvono.xert.Model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.com_velvono_xert_Model_RealmFatigueTrackerRealmProxyInterface;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class RealmFatigueTracker extends RealmObject implements com_velvono_xert_Model_RealmFatigueTrackerRealmProxyInterface {

    /**
     * Primary key that get uses to find an existing row, so two trackers with the same key share
     * one stored row.
     */
    @PrimaryKey
    public String key;
    // Normalized Graded Speed
    public double nspd;
    // Normalized Graded Distance
    public double ndist;
    // athlete's weight, used for speed and distance estimation
    @Ignore
    public double athlete_weight;
    // Signature: pp, tp and hie
    @Ignore
    public double pp, tp, hie;
    // Elapsed time
    public double t;
    // Total power ( power * duration )
    public double tw;
    // Total energy from low-intensity power (up to threshold)
    public double liw;
    // Total energy from high-intensity power
    public double hiw;
    // Total energy from peak-intensity power
    public double piw;
    // Instantaneous proximity
    public double proximity;
    // Integral of instantaneous proximity
    public double prox;
    /**
     * Running integral of power available: mpa times dt is added on each push.
     */
    public double tmpa;
    // Training Strain Score
    public double ts;
    // Training Strain Rate
    public double strain_rate;
    // Total W expended (raw)
    public double wexp;
    // Low-intensity contribution to strain integral
    public double lws;
    // High-intensity contribution to strain integral
    public double hws;
    // Peak-intensity contribution to strain integral
    public double pws;
    // Equivalent Power
    public double xep;
    // Strain Score
    public double xss;
    // LWS contribution to XSS
    public double xlss;
    // HWS contribution to XSS
    public double xhss;
    // PWS contribution to XSS
    public double xpss;
    // Current strain rate, smoothed over time
    public double currentXds;
    // Maximum of currentXds
    public double maxXds;
    // Kinetic energy per unit mass for speed estimation
    @Ignore
    public double kineticEnergy;
    // Last power sample and 3-sample average power (W)
    @Ignore
    public double p1, p3;
    // 5-sample average power (W)
    @Ignore
    public double p5;
    // Power history and delayed wexp history
    @Ignore
    public double[] power_hist, wexp_hist;
    /**
     * hist_index is the ring slot of the newest sample in the 16-slot power_hist; wexp_delay_index
     * is the next slot to read and overwrite in the 4-slot wexp_hist.
     */
    @Ignore
    public int hist_index, wexp_delay_index;
    // Field duration
    public double fd;
    // Field duration from strain-weighted work
    public double sfd;
    // Heart Rate, Cadence, Speed
    public double hr, cad, spd;
    // Average Power (W)
    public double p_avg;
    // Average Heart Rate
    public double hr_avg;
    // Average Cadence
    public double cad_avg;
    // Average Speed
    public double spd_avg;
    // Maximum Power (W)
    public double pmax;
    // Maximum Heart Rate
    public double hr_max;
    // Maximum Cadence
    public double cad_max;
    // Maximum Speed
    public double spd_max;
    // Total Heart Rate, Cadence, Speed
    public double hrt, cadt, spdt;

    // Low-intensity power component
    public double lip;
    // High-intensity power component
    public double hip;
    // Peak-intensity power component
    public double pip;

    // Breakthrough flag (true if power exceeded the delayed power available)
    public boolean breakthrough;


    /**
     * Divides the strain integral by 10, then scales it by pp/(3.6·tp²); e.g. ts 1,080,000 (300 W
     * for an hour at proximity 1) with pp 1000 and tp 300 gives 108,000·1000/324,000 ≈ 333.3.
     */
    public final double get_xss(double tss_) {
        return ((tss_ / 10) * pp) / (3.6 * tp * tp);
    }
    /**
     * Rate counterpart of get_xss: a strain rate of 300 with pp 1000 and tp 300 gives
     * 300·100·1000/90,000 ≈ 333.3, the same xss that an hour at that rate accrues.
     */
    public final double get_xssr(double tssr_) {
        return ((tssr_ * 100) * pp) / (tp * tp);
    }

    /**
     * Leaves pp, tp and hie at zero, so set_signature must run before push, which divides by tp
     * and hie. Both duration fields start at the 10,800 s cap, and hist_index starts at 15 so that
     * the first push wraps to slot 0.
     */
    public RealmFatigueTracker(){
        this.wexp = 0;
        this.t = 0;
        this.tw = 0;
        this.liw = 0;
        this.hiw = 0;
        this.piw = 0;
        this.prox = 0;
        this.tmpa = 0;
        this.ts = 0;
        this.lws = 0;
        this.hws = 0;
        this.pws = 0;
        this.xep = 0;
        this.xss = 0;
        this.xlss = 0;
        this.xhss = 0;
        this.xpss = 0;
        this.fd = 60 * 60 * 3;
        this.sfd = 60 * 60 * 3;
        this.hr = 0;
        this.cad = 0;
        this.spd = 0;
        this.hrt = 0;
        this.cadt = 0;
        this.spdt = 0;
        this.nspd = 0;
        this.ndist = 0;
        this.currentXds = 0;
        this.maxXds = 0;
        this.kineticEnergy = 0;
        this.p_avg = 0;
        this.hr_avg = 0;
        this.cad_avg = 0;
        this.spd_avg = 0;
        this.pmax = 0;
        this.hr_max = 0;
        this.cad_max = 0;
        this.spd_max = 0;
        this.proximity = 0;
        this.strain_rate = 0;
        this.lip = 0;
        this.hip = 0;
        this.pip = 0;
        this.breakthrough = false;
        p1 = p3 = p5 = 0;
        power_hist = new double[16];
        wexp_hist = new double[4];
        this.hist_index = 15;
        this.wexp_delay_index = 0;
    }

    /**
     * Same defaults, then stores the key and applies the signature with athlete weight 0, which
     * makes the speed model fall back to its default rider.
     */
    public RealmFatigueTracker(String key, double pp, double tp, double hie){
        this.wexp = 0;
        this.t = 0;
        this.tw = 0;
        this.liw = 0;
        this.hiw = 0;
        this.piw = 0;
        this.prox = 0;
        this.tmpa = 0;
        this.ts = 0;
        this.lws = 0;
        this.hws = 0;
        this.pws = 0;
        this.xep = 0;
        this.xss = 0;
        this.xlss = 0;
        this.xhss = 0;
        this.xpss = 0;
        this.fd = 60 * 60 * 3;
        this.sfd = 60 * 60 * 3;
        this.hr = 0;
        this.cad = 0;
        this.spd = 0;
        this.hrt = 0;
        this.cadt = 0;
        this.spdt = 0;
        this.nspd = 0;
        this.ndist = 0;
        this.currentXds = 0;
        this.maxXds = 0;
        this.kineticEnergy = 0;
        this.p_avg = 0;
        this.hr_avg = 0;
        this.cad_avg = 0;
        this.spd_avg = 0;
        this.pmax = 0;
        this.hr_max = 0;
        this.cad_max = 0;
        this.spd_max = 0;
        this.proximity = 0;
        this.strain_rate = 0;
        this.lip = 0;
        this.hip = 0;
        this.pip = 0;
        this.breakthrough = false;
        p1 = p3 = p5 = 0;
        power_hist = new double[16];
        wexp_hist = new double[4];
        this.hist_index = 15;
        this.wexp_delay_index = 0;
        this.key = key;
        set_signature(pp, tp, hie, 0.0);
    }

    /**
     * Used by get for keys not yet stored; aw is the athlete weight read by
     * calculateSpeedAndDistanceFromPower.
     */
    public RealmFatigueTracker(String key, double pp, double tp, double hie, double aw){
        this.wexp = 0;
        this.t = 0;
        this.tw = 0;
        this.liw = 0;
        this.hiw = 0;
        this.piw = 0;
        this.prox = 0;
        this.tmpa = 0;
        this.ts = 0;
        this.lws = 0;
        this.hws = 0;
        this.pws = 0;
        this.xep = 0;
        this.xss = 0;
        this.xlss = 0;
        this.xhss = 0;
        this.xpss = 0;
        this.fd = 60 * 60 * 3;
        this.sfd = 60 * 60 * 3;
        this.hr = 0;
        this.cad = 0;
        this.spd = 0;
        this.hrt = 0;
        this.cadt = 0;
        this.spdt = 0;
        this.nspd = 0;
        this.ndist = 0;
        this.currentXds = 0;
        this.maxXds = 0;
        this.kineticEnergy = 0;
        this.p_avg = 0;
        this.hr_avg = 0;
        this.cad_avg = 0;
        this.spd_avg = 0;
        this.pmax = 0;
        this.hr_max = 0;
        this.cad_max = 0;
        this.spd_max = 0;
        this.proximity = 0;
        this.strain_rate = 0;
        this.lip = 0;
        this.hip = 0;
        this.pip = 0;
        this.breakthrough = false;
        p1 = p3 = p5 = 0;
        power_hist = new double[16];
        wexp_hist = new double[4];
        this.hist_index = 15;
        this.wexp_delay_index = 0;
        this.key = key;
        set_signature(pp, tp, hie, aw);
    }

    public void set_signature(double pp, double tp, double hie, double aw){
        this.pp = pp;
        this.tp = tp;
        this.hie = hie;
        this.athlete_weight = aw;
        this.mpa = pp;
    }

    /**
     * Turns on the speed and distance step; the slope argument moves to the last position in the
     * full overload.
     */
    public void push(double dt, double p, double hr, double cad, double spd, double tau, double slope, boolean isDefault){
        push(dt, p, hr, cad, spd, tau, true, isDefault, slope);
    }

    /**
     * Power and strain only: no speed simulation, and slope is 0.
     */
    public void push(double dt, double p, double hr, double cad, double spd, double tau){
        push(dt, p, hr, cad, spd, tau, false, false, 0.0);
    }

    /**
     * Processes one sample lasting dt seconds. Calls must come in time order, because the history
     * rings, wexp and the smoothed strain rate all carry over from the previous sample. A larger
     * tau slows the recovery of wexp below tp.
     */
    public final void push(double dt, double p, double hr, double cad, double spd, double tau, boolean calculateSpeedAndDistance, boolean isDefault, double slope){

        double tpa = 0;

        this.hr = hr;
        this.cad = cad;
        this.spd = spd;
        this.t += dt;
        hist_index++;
        if( hist_index >= 16 ){
            hist_index = 0;
        }
        power_hist[hist_index] = p;
        p1 = p;
        // Starting one slot behind the newest sample, sums the 3 and the 5 samples before the one
        // just stored, wrapping negative indices by 16. Slots not yet written still hold zero.
        int i = hist_index - 1;
        p3 = 0;
        p5 = 0;
        for(int j = 0; j < 5; j++) {
            if (i < 0) {
                i += 16;
            }
            if (j < 3)
                p3 += power_hist[i];
            p5 += power_hist[i];
            i -= 1;
        }
        p3 /= 3.0;
        // Above tp the excess goes straight into wexp: a 3-sample average of 400 W with tp 300
        // adds 100 per second. Below tp, wexp decays by exp(−dx·dt/(hie + tau·dx)). Here dx is the
        // margin below tp raised by n, which peaks at p3/tp = 1/8 and is 0 at zero power and small
        // near tp.
        if( p3 > tp ){
            wexp += ((p3 - tp) * dt);
        }else{
            double n = (4 * ((p3 / tp) * Math.exp(-8 * (p3 / tp))));
            double dx = (tp - p3) * (1 + n);
            wexp *= Math.exp(-dx * dt / (hie + tau * dx));
        }
        // wexp is capped at hie and its fraction is squared, so mpa falls from pp (nothing
        // expended) to tp (wexp at hie). With pp 1000, tp 300, hie 20,000 and wexp 10,000 the
        // ratio is 0.25, so mpa is 1000 − 700·0.25 = 825.
        double wratio = (wexp);
        wratio = (wratio > hie) ? hie : wratio;
        wratio = (wratio / hie);
        wratio = (wratio * wratio);
        mpa = pp - ((pp - tp) * wratio);
        tpa = mpa;
        tmpa += (tpa * dt);
        // tw integrates the 3-sample average, not the raw sample. p is then replaced by that
        // average capped at pp, and the split, strain and pmax below all use it.
        tw += (p3 * dt);
        p = (p3 > pp) ? pp : p3;

        // Above tp, lip is tp, pip is (p − tp)²/(pp − tp) and hip is the remainder. With pp 1000,
        // tp 300 and p 500, pip ≈ 57.1 and hip ≈ 142.9; at p = pp, hip is 0. This branch is
        // reached only when p > tp, and since p ≤ pp that implies pp > tp.
        if( p > tp ){
            this.lip = tp;
            this.liw += lip * dt;
            this.pip = (tp * tp - 2 * tp * p + p * p) / (pp - tp);
            this.piw += pip * dt;
            this.hip = p - pip - lip;
            this.hiw += hip * dt;
        }else{
            this.lip = p;
            this.hip = 0;
            this.pip = 0;
            this.liw += p * dt;
        }

        // Capping p3 at mpa keeps proximity at most 1: it equals 1 when working exactly at mpa and
        // drops further below. With pp 1000, tp 300, mpa 825 and p3 500 it is 475/800 ≈ 0.59.
        if( p3 > mpa ){
            p3 = mpa;
        }
        proximity = ((pp - mpa) + tp)/((pp - p3) + tp);
        this.prox += proximity * dt;

        // Strain weights power by proximity, so watts near the fatigued limit count for more; lws,
        // hws and pws split the same integral by component.
        strain_rate = (proximity * p);
        ts += (strain_rate * dt);

        lws += (proximity * lip * dt);
        hws += (proximity * hip * dt);
        pws += (proximity * pip * dt);

        // Inverts the split: above tp, pip/lip = (p − tp)²/((pp − tp)·tp), so the ratio of
        // accumulated peak to low totals gives back an equivalent constant power. With no peak
        // work the result is tp; with peak but no low work it is pp. lws_fd uses the
        // proximity-weighted totals and piw_fd the raw ones.
        double lws_fd = (pp <= tp || pws <= 0) ? tp :
                (lws <= 0) ? pp :
                        Math.sqrt(pws * (pp - tp) * tp / lws) + tp;
        double piw_fd = (pp <= tp || piw <= 0) ? tp :
                (liw <= 0) ? pp :
                        Math.sqrt(piw * (pp - tp) * tp / liw) + tp;

        // Turns that power x into a duration: above pp gives 0, at or below tp gives the 10,800 s
        // cap, and otherwise sqrt((pp − x)/(pp − tp))·hie/(x − tp), also capped. With pp 1000, tp
        // 300, hie 20,000 and x 500 this is 0.845·100 ≈ 84.5 s.
        if( lws_fd > pp ){
            sfd = 0;
        }else if( lws_fd <= tp) {
            sfd = 60 * 60 * 3;
        }else{
            sfd = Math.sqrt((pp - lws_fd) / (pp - tp)) * hie / (lws_fd - tp);
            sfd = (sfd > 60 * 60 * 3) ? 60*60*3 : sfd;
        }

        if( piw_fd > pp ){
            fd = 0;
        }else if( piw_fd <= tp) {
            fd = 60 * 60 * 3;
        }else{
            fd = Math.sqrt((pp - piw_fd) / (pp - tp)) * hie / (piw_fd - tp);
            fd = (fd > 60 * 60 * 3) ? 60*60*3 : fd;
        }

        xss = get_xss(ts);

        double xds_cur = get_xssr(strain_rate);
        // Exponential smoothing with an 1800 s time constant, scaled by dt so that any step length
        // works. At dt 1 the old value keeps about 99.94 % of its weight.
        currentXds = (xds_cur + Math.exp(-dt/1800) * (currentXds - xds_cur));
        maxXds = Math.max(maxXds, currentXds);

        // t and prox are still zero until a push with positive dt, so the first push needs dt > 0
        // for xep and the averages below to be finite.
        xep = ((2 * ts) / prox) - (tw / t);
        xlss = get_xss(lws);
        xhss = get_xss(hws);
        xpss = get_xss(pws);


        // p5 comes from the first loop. p3 is summed again because it was capped at mpa above;
        // this restores the plain 3-sample average in the field.
        p5 /= 5.0;

        i = hist_index - 1;
        p3 = 0;
        for(int j = 0; j < 3; j++) {
            if (i < 0) {
                i += 16;
            }
            p3 += power_hist[i];
            i -= 1;
        }

        p3 /= 3.0;
        // Four-slot delay line: the value read is the wexp stored four pushes earlier (0 during
        // the first four pushes), and the current wexp takes its place.
        double wexp_old = wexp_hist[wexp_delay_index];
        wexp_hist[wexp_delay_index] = wexp;
        wexp_delay_index++;
        if( wexp_delay_index >= 4 ){
            wexp_delay_index = 0;
        }
        // Compares the 5-sample average with the power available computed from that delayed wexp.
        // push only ever sets breakthrough and never clears it.
        wratio = (wexp_old);
        wratio = (wratio > hie) ? hie : wratio;
        wratio = (wratio / hie);
        wratio = (wratio * wratio);
        if( p5 > pp - ((pp - tp) * wratio) ){
            breakthrough = true;
        }

        // Only positive readings are added to the totals, but the averages divide by the whole
        // elapsed t, so stretches of zero readings pull them down. pmax follows the capped
        // 3-sample average, while the other maxima follow raw readings.
        hrt += (hr > 0) ? (hr * dt) : 0;
        cadt += (cad > 0) ? (cad * dt) : 0;
        spdt += (spd > 0) ? (spd * dt) : 0;
        p_avg = tw/t;
        hr_avg = hrt/t;
        cad_avg = cadt/t;
        spd_avg = spdt/t;
        pmax = Math.max(pmax, p);
        hr_max = Math.max(hr_max, hr);
        cad_max = Math.max(cad_max, cad);
        spd_max = Math.max(spd_max, spd);

        if (calculateSpeedAndDistance) {
            calculateSpeedAndDistanceFromPower(p, dt, slope, isDefault);
        }
    }

    public final void calculateSpeedAndDistanceFromPower(double p, double dt, double slope, boolean isDefault){
        double athleteWeight, effectivePower;

        // With a real weight, mass is weight plus 8 and power is used as given. Otherwise a 60 kg
        // rider is assumed and power is rescaled: below tp − hie/400 it maps linearly onto 0–4,
        // above that each hie/400 watts adds 1, and the result is multiplied by 60. With tp 300
        // and hie 20,000, p 275 becomes 4.5·60 = 270 W.
        if (!isDefault && athlete_weight > 0) {
            athleteWeight = athlete_weight + 8;
            effectivePower = p;
        }else {
            athleteWeight = 60;
            double thresholdPower = tp - (hie/400);
            p = (p < thresholdPower) ? (p * 4 / thresholdPower) : (((p - thresholdPower) / (tp - thresholdPower)) + 4);
            effectivePower = p * 60;
        }

        final double mass = athleteWeight;
        final double Crr = 0.0028;
        final double Cd = 1.0;

        // Slope in percent maps linearly onto the angle, so 100 gives π/2. The normal component of
        // weight feeds the rolling force K, and the parallel component opposes motion uphill.
        final double anglePitch = (slope / 1e2) * Math.PI / 2;
        final double gravitationalAcceleration = 9.81;

        final double totalWeight = gravitationalAcceleration * mass;
        final double weight = totalWeight * Math.cos(anglePitch);
        final double gravitationalAccelerationParallel = totalWeight * Math.sin(anglePitch);

        final double K = Crr * weight;
        // lumped aerodynamic drag coefficient
        final double C = 0.20212500000000003;

        // Local function type so that the same derivative can be evaluated at all four Runge–Kutta
        // points.
        abstract class Func {
            abstract double eval(double kE);
        }

        Func accel = new Func() {
            @Override
            double eval(double kE) {
                // Speed is sqrt(2·kE), with negative trial energies clamped to zero. The result is
                // drive power minus drag, rolling and climbing losses, divided by mass, which is
                // the rate of change of kE. The climbing term uses at least 0.1 m/s so gravity
                // still acts from a standstill, and Cd multiplies drive power by 1.0.
                final double v = Math.sqrt((2 * Math.max(0, mass * kE)) / mass);
                final double F_roll =  K * Math.cos( 0.0 );
                final double F_grav = gravitationalAccelerationParallel;
                final double F_drag = C * v * v;

                return (effectivePower * Cd - (((F_drag + F_roll) * v) + (F_grav * Math.max(0.1, v)))) / mass;
            }
        };

        // Standard RK4: slopes at the start, twice at the midpoint and at the end, weighted 1, 2,
        // 2, 1 over 6.
        final double k1 = accel.eval(kineticEnergy);
        final double k2 = accel.eval(kineticEnergy + (k1 * dt/2));
        final double k3 = accel.eval(kineticEnergy + (k2 * dt/2));
        final double k4 = accel.eval(kineticEnergy + (k3 * dt));

        final double dkE = dt * (k1 + 2 * k2 + 2 * k3 + k4) / 6.0;

        // Clamping stops the energy going negative when the step overshoots, for instance climbing
        // on low power, so speed bottoms out at 0.
        kineticEnergy = Math.max(0, kineticEnergy + dkE);
        nspd = Math.sqrt(kineticEnergy * 2);
        ndist += (nspd * dt);
    }

    /**
     * Delegates with athlete weight 0, so the speed model uses its default rider.
     */
    public static RealmFatigueTracker get(Realm realm, String key, double pp, double tp, double hie){
        return get(realm, key, pp, tp, hie, 0.0);
    }

    /**
     * A found row is detached with copyFromRealm, so the caller gets an unmanaged object whose
     * changes stay in memory until it is written back. Its signature is set again because those
     * fields are not stored. An unknown key yields a new tracker that is not yet in the database.
     */
    public static RealmFatigueTracker get(Realm realm, String key, double pp, double tp, double hie, double aw){
        RealmFatigueTracker found =
                realm.where(RealmFatigueTracker.class).equalTo("key", key).findFirst();
        RealmFatigueTracker tracker;
        if( found == null){
            tracker = new RealmFatigueTracker(key, pp, tp, hie, aw);
        }else{
            tracker = realm.copyFromRealm(found);
            tracker.set_signature(pp, tp, hie, aw);
        }
        return tracker;
    }
    // Power available given current fatigue
    @Ignore
    public double mpa;

    public String realmGet$key() { return key; }
    public double realmGet$nspd() { return nspd; }
    public double realmGet$ndist() { return ndist; }
    public double realmGet$t() { return t; }
    public double realmGet$tw() { return tw; }
    public double realmGet$liw() { return liw; }
    public double realmGet$hiw() { return hiw; }
    public double realmGet$piw() { return piw; }
    public double realmGet$proximity() { return proximity; }
    public double realmGet$prox() { return prox; }
    public double realmGet$tmpa() { return tmpa; }
    public double realmGet$ts() { return ts; }
    public double realmGet$strain_rate() { return strain_rate; }
    public double realmGet$wexp() { return wexp; }
    public double realmGet$lws() { return lws; }
    public double realmGet$hws() { return hws; }
    public double realmGet$pws() { return pws; }
    public double realmGet$xep() { return xep; }
    public double realmGet$xss() { return xss; }
    public double realmGet$xlss() { return xlss; }
    public double realmGet$xhss() { return xhss; }
    public double realmGet$xpss() { return xpss; }
    public double realmGet$currentXds() { return currentXds; }
    public double realmGet$maxXds() { return maxXds; }
    public double realmGet$fd() { return fd; }
    public double realmGet$sfd() { return sfd; }
    public double realmGet$hr() { return hr; }
    public double realmGet$cad() { return cad; }
    public double realmGet$spd() { return spd; }
    public double realmGet$p_avg() { return p_avg; }
    public double realmGet$hr_avg() { return hr_avg; }
    public double realmGet$cad_avg() { return cad_avg; }
    public double realmGet$spd_avg() { return spd_avg; }
    public double realmGet$pmax() { return pmax; }
    public double realmGet$hr_max() { return hr_max; }
    public double realmGet$cad_max() { return cad_max; }
    public double realmGet$spd_max() { return spd_max; }
    public double realmGet$hrt() { return hrt; }
    public double realmGet$cadt() { return cadt; }
    public double realmGet$spdt() { return spdt; }
    public double realmGet$lip() { return lip; }
    public double realmGet$hip() { return hip; }
    public double realmGet$pip() { return pip; }
    public boolean realmGet$breakthrough() { return breakthrough; }
    public void realmSet$key(String key) { this.key = key; }
    public void realmSet$nspd(double nspd) { this.nspd = nspd; }
    public void realmSet$ndist(double ndist) { this.ndist = ndist; }
    public void realmSet$t(double t) { this.t = t; }
    public void realmSet$tw(double tw) { this.tw = tw; }
    public void realmSet$liw(double liw) { this.liw = liw; }
    public void realmSet$hiw(double hiw) { this.hiw = hiw; }
    public void realmSet$piw(double piw) { this.piw = piw; }
    public void realmSet$proximity(double proximity) { this.proximity = proximity; }
    public void realmSet$prox(double prox) { this.prox = prox; }
    public void realmSet$tmpa(double tmpa) { this.tmpa = tmpa; }
    public void realmSet$ts(double ts) { this.ts = ts; }
    public void realmSet$strain_rate(double strain_rate) { this.strain_rate = strain_rate; }
    public void realmSet$wexp(double wexp) { this.wexp = wexp; }
    public void realmSet$lws(double lws) { this.lws = lws; }
    public void realmSet$hws(double hws) { this.hws = hws; }
    public void realmSet$pws(double pws) { this.pws = pws; }
    public void realmSet$xep(double xep) { this.xep = xep; }
    public void realmSet$xss(double xss) { this.xss = xss; }
    public void realmSet$xlss(double xlss) { this.xlss = xlss; }
    public void realmSet$xhss(double xhss) { this.xhss = xhss; }
    public void realmSet$xpss(double xpss) { this.xpss = xpss; }
    public void realmSet$currentXds(double currentXds) { this.currentXds = currentXds; }
    public void realmSet$maxXds(double maxXds) { this.maxXds = maxXds; }
    public void realmSet$fd(double fd) { this.fd = fd; }
    public void realmSet$sfd(double sfd) { this.sfd = sfd; }
    public void realmSet$hr(double hr) { this.hr = hr; }
    public void realmSet$cad(double cad) { this.cad = cad; }
    public void realmSet$spd(double spd) { this.spd = spd; }
    public void realmSet$p_avg(double p_avg) { this.p_avg = p_avg; }
    public void realmSet$hr_avg(double hr_avg) { this.hr_avg = hr_avg; }
    public void realmSet$cad_avg(double cad_avg) { this.cad_avg = cad_avg; }
    public void realmSet$spd_avg(double spd_avg) { this.spd_avg = spd_avg; }
    public void realmSet$pmax(double pmax) { this.pmax = pmax; }
    public void realmSet$hr_max(double hr_max) { this.hr_max = hr_max; }
    public void realmSet$cad_max(double cad_max) { this.cad_max = cad_max; }
    public void realmSet$spd_max(double spd_max) { this.spd_max = spd_max; }
    public void realmSet$hrt(double hrt) { this.hrt = hrt; }
    public void realmSet$cadt(double cadt) { this.cadt = cadt; }
    public void realmSet$spdt(double spdt) { this.spdt = spdt; }
    public void realmSet$lip(double lip) { this.lip = lip; }
    public void realmSet$hip(double hip) { this.hip = hip; }
    public void realmSet$pip(double pip) { this.pip = pip; }
    public void realmSet$breakthrough(boolean breakthrough) { this.breakthrough = breakthrough; }
}
