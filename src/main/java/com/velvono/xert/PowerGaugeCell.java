/*
 * Drives a power gauge view from live service data. On attach it gets the main service and
 * registers listeners for workout, fatigue and raw power measurements, and on detach it removes
 * them again. Raw power sets the displayed value directly, and workout events set target power,
 * target Mpa and the remaining duration. Fatigue power feeds updateRanges, which builds a
 * PowerDataStructure from that power and the ShiftController's parameters. It then either redraws
 * at once or animates from the previous snapshot, with updateValues rebuilding the colored bands
 * for each step, and an AtomicBoolean keeps a new range update from starting while one is in
 * progress.
 */
package com.velvono.xert;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velvono.libxert.ICallback;
import com.velvono.xert.Fatigue.FatigueMeasurement;
import com.velvono.xert.Receiver.Measurement;
import com.velvono.xert.Receiver.RxListener;
import com.velvono.xert.Receiver.WorkoutMeasurement;
import com.calvifen.observer.IListener;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.concurrent.atomic.AtomicBoolean;

public class PowerGaugeCell extends PowerGauge {
    public static String TAG = PowerGaugeCell.class.getSimpleName();

    public IListener<WorkoutMeasurement> mWorkoutListener;

    public IListener<FatigueMeasurement> mFatigueListener;

    /**
     * Workout measurement whose interval measurement currently has workoutIntervalListener
     * registered; it is kept so the listener can be removed from it when a newer workout event
     * arrives or the view detaches.
     */
    private WorkoutMeasurement mIntervalSource;

    /**
     * Snapshot of the gauge inputs: power plus five values taken from the ShiftController. The
     * arithmetic methods change this object in place and return it, so callers that need the
     * original unchanged copy it first, as compareTo and the animator's evaluator do.
     */
    public class PowerDataStructure implements Comparable<PowerDataStructure>{
        public double power;
        public double pmax0;
        public double wexp;
        public double tp;
        public double ltp;
        public double hie;
        public PowerDataStructure(double p, double pmax_0, double wexp, double tp, double ltp, double hie){
            this.power = p;
            this.pmax0 = pmax_0;
            this.wexp = wexp;
            this.tp = tp;
            this.ltp = ltp;
            this.hie = hie;
        }
        public PowerDataStructure(PowerDataStructure other){
            this.power = other.power;
            this.pmax0 = other.pmax0;
            this.wexp = other.wexp;
            this.tp = other.tp;
            this.ltp = other.ltp;
            this.hie = other.hie;
        }
        /**
         * Adds field by field in place; with subtract and scale it lets the evaluator compute
         * start + (end - start) * alpha.
         */
        public PowerDataStructure add(PowerDataStructure other){
            this.power += other.power;
            this.pmax0 += other.pmax0;
            this.wexp += other.wexp;
            this.tp += other.tp;
            this.ltp += other.ltp;
            this.hie += other.hie;
            return this;
        }
        public PowerDataStructure scale(double other){
            this.power *= other;
            this.pmax0 *= other;
            this.wexp *= other;
            this.tp *= other;
            this.ltp *= other;
            this.hie *= other;
            return this;
        }
        public PowerDataStructure subtract(PowerDataStructure other){
            this.power -= other.power;
            this.pmax0 -= other.pmax0;
            this.wexp -= other.wexp;
            this.tp -= other.tp;
            this.ltp -= other.ltp;
            this.hie -= other.hie;
            return this;
        }
        /**
         * Makes each field non-negative in place, turning a difference into per-field distances.
         */
        public PowerDataStructure abs(){
            if (this.power < 0 ){ this.power *= -1.0; }
            if (this.pmax0 < 0 ){ this.pmax0 *= -1.0; }
            if (this.wexp < 0 ){ this.wexp *= -1.0; }
            if (this.tp < 0 ){ this.tp *= -1.0; }
            if (this.ltp < 0 ){ this.ltp *= -1.0; }
            if (this.hie < 0 ){ this.hie *= -1.0; }

            return this;
        }

        /**
         * Used as a closeness test rather than an ordering: updateRanges treats a result of 0 as
         * close enough to redraw without animating.
         */
        @Override
        public int compareTo(PowerDataStructure other) {
            int ret = 0;

            // Works on a copy, so neither this nor other is changed by subtract and abs.
            PowerDataStructure otherCopy = new PowerDataStructure(this);
            otherCopy.subtract(other);
            otherCopy.abs();

            Double m = 0.;
            // wexp and hie are divided by 100 before facing the same margin as the other fields; a
            // wexp difference of 1500 enters as 15, while a power difference of 5 enters as 5.
            m = Util.max(m ,
                    otherCopy.power ,
                    otherCopy.pmax0 ,
                    otherCopy.wexp/100.0 ,
                    otherCopy.tp ,
                    otherCopy.ltp ,
                    otherCopy.hie/100.0
            );

            // With a margin of 10, a value of 5 leaves ret at 0 and a value of 15 sets it to 1.
            double margin = 10.0;
            if ( m > margin ){
                ret = 1;
            } else {
                if (m < -margin){
                    ret = -1;
                }
            }
            return ret;
        }
    };
    /**
     * Target snapshot of the last updateRanges call, used both as the animation start point and as
     * the reference for the closeness check; it is null until the first update.
     */
    public PowerDataStructure prev;
    public PowerGaugeCell(Context context, AttributeSet atrs) {
        super(context, atrs);
    }

    /**
     * Subscription to the application's main service stream, disposed and cleared on detach.
     */
    public Disposable serviceDisposable;


    /**
     * Shows raw Power readings as the displayed value; only Basic measurements with non-null data
     * are applied, and postInvalidate requests the redraw from whatever thread delivers the
     * change.
     */
    public Measurement.OnChangeListener power_listener = new Measurement.OnChangeListener() {
        @Override
        public void onChange(Measurement measurement) {
            if ( measurement instanceof Measurement.Basic) {
                Double value = ((Measurement.Basic)measurement).getData();
                if ( value != null ) {
                    setSpeedDisplay(value);
                    postInvalidate();
                }

            }
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Each time the main service stream emits, init and commit run through post, and the
        // current workout measurement is replayed into mWorkoutListener so target and duration
        // appear without waiting for the next workout event.
        MyApplication.request(getContext(), new ICallback<MyApplication>() {
            @Override
            public void onResult(Exception e, MyApplication myApplication) {
                serviceDisposable = myApplication.mainService.subscribe(new Consumer<MainService>() {
                    @Override
                    public void accept(MainService mainService) throws Throwable {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                init();
                                commit();

                                if ( mWorkoutListener != null ) {
                                    mWorkoutListener.onEvent(mainService.getWorkoutMeasurement());
                                }
                            }
                        });
                    }
                });
            }
        });

        // Also runs straight away, so the label converter is in place before the service stream
        // emits.
        init();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The subscription is disposed first so later emissions no longer re-run init on a
        // detached view.
        if ( serviceDisposable != null ) {
            serviceDisposable.dispose();
            serviceDisposable = null;
        }

        // The power listener is removed through a service request, since the Power measurement is
        // reached only through the service.
        MyApplication.requestService(getContext(), new ICallback<MainService>() {
            @Override
            public void onResult(Exception e, MainService mainService) {
                mainService.getMeasurement("Power").unregister(power_listener);
            }
        });

        if ( mWorkoutListener != null ) {
            mWorkoutListener.unregister();
            mWorkoutListener = null;
        }
        if ( mFatigueListener != null ) {
            mFatigueListener.unregister();
            mFatigueListener = null;
        }
        if ( mIntervalSource != null ) {
            mIntervalSource.intervalMeasurement.unregister(workoutIntervalListener);
            mIntervalSource = null;
        }
    }

    /**
     * Sets up labels and the service listeners. It runs again on each service emission, so each
     * workout and fatigue listener it creates replaces the earlier one after unregistering it.
     */
    public final void init() {

        setLabelConverter(new LabelConverter() {
            @Override
            public String getLabelFor(double progress, double maxProgress) {
                // Labels are whole numbers: 249.6 becomes "250".
                return String.valueOf((int) Math.round(progress));
            }
        });

        // In layout editor preview there are no services, so only a fixed target of 500 is set.
        if ( !isInEditMode() ) {
            MyApplication.requestService(getContext(), new ICallback<MainService>() {
                @Override
                public void onResult(Exception e, MainService mainService) {

                    if ( mWorkoutListener != null ) {
                        mWorkoutListener.unregister();
                    }
                    mWorkoutListener = new RxListener<WorkoutMeasurement>(mainService.workoutData) {

                        @Override
                        public void onEvent(WorkoutMeasurement measurement) {
                            // Null workout events are ignored, leaving target, interval and
                            // duration as they were.
                            if ( measurement == null ) {
                                return;
                            }
                            setTarget(measurement.getTargetPower());
                            setTargetMpa(measurement.getTargetMpa());

                            // The interval listener moves to the latest workout event's interval.
                            if ( mIntervalSource != null ) {
                                mIntervalSource.intervalMeasurement.unregister(workoutIntervalListener);
                            }
                            measurement.intervalMeasurement.register(workoutIntervalListener);
                            mIntervalSource = measurement;
                            // Duration is seeded from the set's remaining progress;
                            // workoutIntervalListener then updates it as the interval changes.
                            setDuration(measurement.getSetProgressRemaining());
                        }
                    };

                    if ( mFatigueListener != null ) {
                        mFatigueListener.unregister();
                    }
                    mFatigueListener = new RxListener<FatigueMeasurement>(mainService.fatigueData) {
                        @Override
                        public void onEvent(FatigueMeasurement measurement) {
                            // setPower animates a non-null value over 700 ms and resets the ranges
                            // to zero on null.
                            setPower(measurement.getPower());
                        }
                    };

                    // The Power measurement is cast to Basic; clicks on the gauge are forwarded to
                    // it.
                    Measurement.Basic powerMeasurement = (Measurement.Basic)mainService.getMeasurement("Power");
                    powerMeasurement.register(power_listener);
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            powerMeasurement.onClick(view);
                        }
                    });
                }
            });

            // Draws the gauge at zero power with zero duration; if prev is still null, this
            // snapshot becomes the reference.
            updateRanges(0,0,0);
        } else {
            setTarget(500.0);
        }
    }

    /**
     * Interval changes update the remaining duration, truncated to int: 42.9 becomes 42.
     */
    public Measurement.OnChangeListener workoutIntervalListener = new Measurement.OnChangeListener() {
        @Override
        public void onChange(Measurement measurement) {
            setDuration((int) measurement.doubleValue());
            postInvalidate();
        }
    };

    /**
     * 700 is the animation duration in milliseconds passed on to ValueAnimator.setDuration; a null
     * power goes to zero with zero duration.
     */
    public void setPower(Double power){
        if ( power != null ) {
            updateRanges(power, 700, 0);
        } else {
            updateRanges(0, 0, 0);
        }
    }


    /**
     * Rebuilds the gauge for one snapshot, for the direct path and for every animation frame. It
     * proceeds only when v is non-null and startTransaction returns true, computes the band limits
     * from ShiftController.MeanMaximalPower and the red and yellow zone settings, and ends with
     * commit.
     */
    public final synchronized void updateValues(PowerDataStructure v){
        if ( (v != null ) && startTransaction() ) {
            ShiftController.request(getContext(), new ShiftController.ICallback() {
                @Override
                public void on_available(ShiftController sc) {
                    // mmp30s passes 0 for wexp and mmp180s passes v.wexp, both with 1.0 as the
                    // first argument; the red and yellow limits use the same inputs with the zone
                    // settings as the first argument.
                    double mmp30s = ShiftController.MeanMaximalPower(1.0, v.pmax0, v.tp, 0.0, v.hie);
                    double mmp180s = ShiftController.MeanMaximalPower(1.0, v.pmax0, v.tp, v.wexp, v.hie);
                    double redZone = sc.mDefaultParameters.mWorkoutParameters.RedZone.doubleValue();
                    double mmpRed = ShiftController.MeanMaximalPower(redZone, v.pmax0, v.tp, v.wexp, v.hie);
                    double yellowZone = sc.mDefaultParameters.mWorkoutParameters.YellowZone.doubleValue();
                    double mmpYellow = ShiftController.MeanMaximalPower(yellowZone, v.pmax0, v.tp, v.wexp, v.hie);
                    // Part of hie left after wexp; for hie 20000 and wexp 5000 it is 15000, so the
                    // outer ring shows 0 to 15000 in the available color and 15000 to 20000 with
                    // color -1.
                    double hieBase = v.hie - v.wexp;

                    // The scale ends 10 above mmp30s, so an mmp30s of 900 gives 910, with major
                    // ticks every 200 and 4 minor ticks set below.
                    double maxVal = mmp30s + 10.;
                    clearColoredRanges();
                    setSpeed(v.power);
                    setMaxSpeed(maxVal);
                    setMajorTickStep(200);
                    setMinorTicks(4);

                    // Bands run from 0 through ltp, tp, mmpYellow, mmpRed and mmp180s up to
                    // maxVal, each starting where the previous one ends.
                    addColoredRange(0., v.ltp, Util.GAUGE_LTP, false, false, true, true);
                    addColoredRange(v.ltp, v.tp, Util.GAUGE_TP, true, true, false, true);
                    addColoredRange(v.tp, mmpYellow, Util.GAUGE_OTHER, false, false, false, false);
                    addColoredRange(mmpYellow, mmpRed, Util.GAUGE_MMP180S, true, false, true, true);
                    addColoredRange(mmpRed, mmp180s, Util.GAUGE_MMP30S, true, true, false, true);
                    addColoredRange(mmp180s, maxVal, Util.GAUGE_BREAKTHROUGH, false, false, false, false);

                    addOuterRange(0, hieBase, Util.GAUGE_HIE_AVAILABLE);
                    addOuterRange(hieBase, v.hie, -1);
                    commit();
                    postInvalidate();
                }
            });
        }
    }

    /**
     * Set while an animation or a direct redraw is in progress; updateRanges returns at once while
     * it is set, so fatigue updates arriving during a 700 ms animation are dropped, not queued.
     */
    public final AtomicBoolean animationLock = new AtomicBoolean(false);
    /**
     * Animator for the current transition, stored so the posted Runnable can start it.
     */
    public ValueAnimator va;
    /**
     * Builds the target snapshot from p and the ShiftController's values, with wexp taken from the
     * delayed fatigue value, then compares it with prev. Close snapshots are drawn directly;
     * otherwise the gauge animates from prev to the target over d milliseconds after a delay of
     * delay milliseconds.
     */
    public void updateRanges(final double p, long d, long delay){
        if ( animationLock.get() ){
            return;
        }
        ShiftController.request(getContext(), new ShiftController.ICallback() {
            @Override
            public void on_available(ShiftController sc) {
                FatigueMeasurement fat = sc.getFatigueMeasurement();

                PowerDataStructure pds = new PowerDataStructure( p
                        , sc.getPmax0()
                        , fat.getWexpDelayed()
                        , sc.getTp()
                        , sc.getLtp()
                        , sc.getHie()
                    );

                // On the first call prev equals pds, so all differences are zero and the direct
                // path is taken.
                if (prev == null){
                    prev = new PowerDataStructure(pds);
                }
                if ( pds.compareTo(prev) == 0 ){
                    animationLock.set(true); // flag the use to avoid collision with anything else
                    updateValues(pds);
                    prev = new PowerDataStructure(pds);
                    animationLock.set(false);
                    return;
                }

                animationLock.set(true);
                // The evaluator interpolates linearly on copies, so the start and end objects stay
                // unchanged; with alpha 0.5, powers of 200 and 300 give 250.
                va = android.animation.ValueAnimator.ofObject(
                        new TypeEvaluator<PowerDataStructure>() {
                            @Override
                            public PowerDataStructure evaluate(float alpha, PowerDataStructure startValue, PowerDataStructure endValue) {
                                PowerDataStructure s = new PowerDataStructure(startValue);
                                PowerDataStructure e = new PowerDataStructure(endValue);
                                e.subtract(s);
                                e.scale(alpha);
                                s.add(e);
                                return s;
                            }
                        },
                        new PowerDataStructure(prev),
                        pds
                );
                va.setDuration(d);
                va.setStartDelay(delay);
                va.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        PowerDataStructure v = (PowerDataStructure) animation.getAnimatedValue();

                        // Each frame rebuilds the full gauge for the interpolated snapshot.
                        updateValues(v);
                    }
                });
                // The lock is released on both end and cancel, so a cancelled animation does not
                // block later updates.
                va.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) { }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animationLock.set(false); // release lock back to simple procedural use
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animationLock.set(false); // release lock back to simple procedural use
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                });
                // prev is set to the target before the animation runs, so the next call compares
                // against and animates from the target, not from the frame on screen.
                prev = new PowerDataStructure(pds);
                // The animator is started through post, on the view's UI thread.
                post(new Runnable() {
                    @Override
                    public void run() { va.start(); }
                });
            }
        });
    }
}
