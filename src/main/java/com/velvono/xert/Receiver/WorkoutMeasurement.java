/*
 * Runs a structured interval workout on top of live fatigue data. A packed workout string is
 * decoded into a list of sets, and each set pairs a target-power model with a progress timer. On
 * every fatigue event the code advances through those sets and emits trainer targets, beeps and
 * display updates. The target-power models precompute lookup tables that link expended energy
 * (wexp), time and power, and they integrate strain and work totals from those tables. Position
 * and progress are saved through Realm, so a restarted service resumes the same set, and stopping
 * marks the saved record so it is not resumed. The outer object also registers the on-screen
 * measurements, the trainer-mode controls and the optional telemetry upload, all of which read
 * this shared workout state.
 */
package com.velvono.xert.Receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velvono.libxert.ICallback;
import com.velvono.libxert.XertMath;
import com.velvono.xert.Fatigue.FatigueMeasurement;
import com.velvono.xert.MainActivity;
import com.velvono.xert.MainService;
import com.velvono.xert.Model.RealmWorkout;
import com.velvono.xert.MyApplication;
import com.velvono.xert.ParameterPickerStandalone;
import com.velvono.xert.ParameterType;
import com.velvono.xert.ShiftController;
import com.velvono.xert.UI.AlertUtils;
import com.velvono.xert.Util;
import com.velvono.xert.Utils.Database;
import com.velvono.xert.Utils.XertLogger;
import com.velvono.xert.WorkoutPopupActivity;
import com.velvono.xert.pro.R;
import com.velvono.xert.web_api_interface.RealmDataPoint;
import com.velvono.xert.web_api_interface.XertAuthHelper;
import com.garmin.fit.Event;
import com.garmin.fit.EventType;
import com.jjoe64.graphview.series.DataPoint;
import com.calvifen.observer.IListener;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Holds one active Workout in mWorkout. init() and stop() replace it wholesale, so callers must
 * re-read mWorkout rather than keep a reference to it across those calls.
 */
@SuppressWarnings("ALL")
public class WorkoutMeasurement {
    public static final String TAG = "WorkoutMeasurement";

    /**
     * Receives this object on every postEvent call, so subscribers read the live state through it
     * rather than a snapshot.
     */
    public final Observer<WorkoutMeasurement> observer;
    /**
     * Drives the workout. Each fatigue event runs workout_do_step and may upload telemetry.
     * start() and reset() register it, and stop() and close() unregister it.
     */
    public final IListener<FatigueMeasurement> fatigueListener;

    public final ShiftController mShiftController;
    /**
     * A weak reference to the service, so get() may return null once the service is gone;
     * start_popup checks for that before using it.
     */
    public final WeakReference<MainService> mCtx;

    public String workoutName;

    /**
     * The latest filtered power reading. power_listener writes it and stop() sets it back to zero.
     */
    public double currentPower = 0.0;

    /**
     * Set when the popup activity is launched, so start_popup opens it at most once until
     * setPopupShown(false) is called.
     */
    public boolean popupShown = false;

    public interface OnSetChangedListener {
        void onSetChanged(int progress, int duration);
    }

    public OnSetChangedListener mOnSetChangedListener;
    public Runnable onWorkoutChangedListener;

    /**
     * Copies each filtered power sample into currentPower. It is registered by reset() and
     * unregistered by close().
     */
    public IListener<Parser.PowerDataEvent> power_listener;

    /**
     * A virtual clock whose reading is initialFakeTime plus speed times the real milliseconds
     * since initialRealTime, optionally clamped between a lower and an upper limit. setSpeed moves
     * both anchors together, so a change of speed continues from the current reading instead of
     * jumping. Example: anchored at 1000 ms with speed 2, the clock reads 2000 ms after 500 real
     * ms.
     */
    public static class BasicProgressTimer {
        /**
         * Guards the three anchor fields as a unit, so a reader never combines an old speed with a
         * new anchor.
         */
        public final Object timer_lock = new Object();
        public double speed = 0.0;
        public int initialFakeTime;
        public long initialRealTime;

        /**
         * A lower limit of -1 means none, because the checks require lowerLimit >= 0. While a
         * reached flag is set, currentTimeMillis returns the limit itself and does not read the
         * wall clock.
         */
        public boolean lowerLimitReached = false;
        public int lowerLimit = -1;
        /**
         * The upper limit counts only when it is above zero, so the default of -1 disables it.
         */
        public boolean upperLimitReached = false;
        public int upperLimit = -1;

        /**
         * A task fires when the clock passes time in the given direction: a positive direction for
         * forward travel, a negative one for backward travel.
         */
        public abstract class ScheduledRunnable implements Runnable {
            public int time;
            public int direction;

            public int getTime() {
                return time;
            }
        }

        /**
         * Held under its own monitor while setSpeed or resetSchedule reschedules the tasks.
         */
        public final ArrayList<ScheduledRunnable> scheduledTasks = new ArrayList<>();
        /**
         * Two main-looper handlers take turns. setSpeed and resetSchedule switch h to the other
         * handler before clearing the old one, so callbacks queued under the previous speed are
         * dropped while newly posted ones survive.
         */
        public Handler h1 = new Handler(Looper.getMainLooper()),
                h2 = new Handler(Looper.getMainLooper());
        public Handler h = h1;

        /**
         * Runs whenever a limit is hit, on whichever thread read or set the clock at that moment.
         */
        public Runnable onLimitReached;

        /**
         * The reading starts at 0. With the default rate of 0 the clock stands still until
         * setSpeed gives it a speed.
         */
        public BasicProgressTimer(double startingRate) {
            speed = startingRate;
            initialFakeTime = 0;
            initialRealTime = System.currentTimeMillis();
        }

        public BasicProgressTimer() {
            this(0.0);
        }

        /**
         * Setting a limit clears its reached flag, so the next read goes back to the wall clock
         * and checks the new limit.
         */
        public void setUpperLimit(int ms) {
            upperLimit = ms;
            upperLimitReached = false;
        }

        /**
         * Same reset as setUpperLimit. A negative value disables the lower clamp.
         */
        public void setLowerLimit(int ms) {
            lowerLimit = ms;
            lowerLimitReached = false;
        }

        /**
         * Reading the clock can itself clamp it. When the computed time crosses a limit, the timer
         * freezes there at speed 0, sets the flag and runs onLimitReached. Limit detection
         * therefore happens lazily, on reads, rather than through a scheduled callback.
         */
        public int currentTimeMillis() {
            if (lowerLimitReached) {
                return lowerLimit;
            } if (upperLimitReached) {
                return upperLimit;
            } else {
                int curTime;
                synchronized (timer_lock) {
                    // The anchors are read under the lock. The limit checks below run outside it.
                    curTime = initialFakeTime + (int) (speed * (System.currentTimeMillis() - initialRealTime));
                }
                // The flag is set only after setSpeed returns, because setSpeed clears both
                // reached flags when it re-anchors.
                if (lowerLimit >= 0 && curTime < lowerLimit) {
                    setSpeed(0.0, lowerLimit);
                    lowerLimitReached = true;
                    if (onLimitReached != null) {
                        onLimitReached.run();
                    }
                    return lowerLimit;
                } else if (upperLimit > 0 && curTime > upperLimit) {
                    setSpeed(0.0, upperLimit);
                    upperLimitReached = true;
                    if (onLimitReached != null) {
                        onLimitReached.run();
                    }
                    return upperLimit;
                }
                return curTime;
            }
        }

        /**
         * Re-anchors the clock at a new speed, a new position, or both. A null speed keeps the
         * current speed, and a null position uses the current reading, which may itself trip a
         * limit. A position outside the limits sets the matching flag and runs onLimitReached.
         * While a limit is reached, a speed that does not move away from it (at most 0 at the
         * lower limit, at least 0 at the upper limit) leaves the timer frozen through the early
         * return below.
         */
        public void setSpeed(Double _speed, Integer _fakeTime) {
            if (_speed == null) {
                _speed = speed;
            }
            if (_fakeTime == null) {
                _fakeTime = currentTimeMillis();
            } else if (lowerLimit >= 0 && _fakeTime < lowerLimit) {
                lowerLimitReached = true;
                _speed = 0.0;
                _fakeTime = lowerLimit;
                synchronized (timer_lock) {
                    initialFakeTime = _fakeTime;
                    initialRealTime =  System.currentTimeMillis();
                    speed = _speed;
                }
                if (onLimitReached != null) {
                    onLimitReached.run();
                }
            } else if (upperLimit > 0 && _fakeTime > upperLimit) {
                upperLimitReached = true;
                if (onLimitReached != null) {
                    onLimitReached.run();
                }
            }
            // Returns before re-anchoring or rescheduling, so pending tasks stay queued on the
            // current handler.
            if (lowerLimitReached && _speed <= 0.0) {
                return;
            } else if (upperLimitReached && _speed >= 0.0) {
                return;
            }
            // Both flags are cleared here. start is the reading under the old anchors, computed
            // before they change, so the tasks passed over by a jump to end can still be found.
            upperLimitReached = false;
            lowerLimitReached = false;
            int start = initialFakeTime + (int)(speed * (System.currentTimeMillis() - initialRealTime)),
                end = _fakeTime;
            synchronized (timer_lock) {
                initialFakeTime = _fakeTime;
                initialRealTime =  System.currentTimeMillis();
                speed = _speed;
            }
            // For each task, positions skipped by a jump fire at once, and tasks ahead in the new
            // direction of travel are posted with a delay. The old handler is cleared only after
            // the new posts, and those posts go to the other handler.
            synchronized (scheduledTasks) {
                Handler oldHandler = h;
                h = h.equals(h1) ? h2 : h1;
                for (ScheduledRunnable task: scheduledTasks) {
                    if (start != end) {
                        handleTask(task, start, end);
                    }
                    handleTask(task, end, _speed);
                }
                oldHandler.removeCallbacksAndMessages(null);
            }
        }

        /**
         * Posts a task when its time lies strictly inside the jumped range and it points the same
         * way as the jump. Example: a jump from 2000 to 8000 fires a forward task at 5000 ms, but
         * not tasks at exactly 2000 or 8000.
         */
        public final void handleTask(ScheduledRunnable task, int start, int end) {
            if (task.direction > 0 && end - start > 0 && task.time > start && task.time < end) {
                h.post(task);
            } else if (task.direction < 0 && end - start < 0 && task.time < start && task.time > end) {
                h.post(task);
            }
        }

        /**
         * The delay is (task time minus start) divided by speed, in real milliseconds. Example: a
         * task at 5000 ms, a clock at 2000 ms and speed 0.5 give a delay of 6000 ms. At speed 0
         * the speed test fails, so nothing is scheduled.
         */
        public final void handleTask(ScheduledRunnable task, int start, double _speed) {
            if ((task.getTime() - start) / _speed > 0.0
                    && ((_speed > 0.0 && task.direction > 0) || (_speed < 0.0 && task.direction < 0))) {
                h.postDelayed(task, (long)((task.getTime() - start) / _speed));
            }
        }

        /**
         * Cancels every pending post by switching handlers and clearing the old one, then empties
         * the task list.
         */
        public void resetSchedule() {
            synchronized (scheduledTasks) {
                Handler oldHandler = h;
                h = h.equals(h1) ? h2 : h1;
                oldHandler.removeCallbacksAndMessages(null);
                scheduledTasks.clear();
            }
        }
    }

    /**
     * Default 100 %, range 50 to 150 in 1 % steps. Target power gains (intensity / 100 - 1) * tp,
     * so 110 % with tp 250 adds 25 W.
     */
    public static ParameterType getWorkoutIntensityParameter() {
        return new ParameterType(
                "Options",
                100.0,
                50.0,
                150.0,
                1.0,
                "Workout Intensity",
                "%",
                2
        );
    }

    public ParameterType workoutIntensity = getWorkoutIntensityParameter();

    /**
     * Range 0 to 100 % in steps of 1. It is sent to the trainer only in mode 1 (Resistance).
     */
    public ParameterType trainerResistance = new ParameterType(
            "Options",
            0.0,
            0.0,
            100.0,
            1.0,
            "Trainer Resistance",
            "%",
            2
    );

    /**
     * Grade from -100 to 100 % in steps of 0.5. It is sent in mode 2, and it is shown in place of
     * the interval grade outside AUTO.
     */
    public ParameterType trainerSlope = new ParameterType(
            "Options",
            0.0,
            -100.0,
            100.0,
            0.5,
            "Trainer Grade",
            "%",
            2
    );

    /**
     * Range 0 to 1000 W in steps of 5. It is sent in mode 3 (ERG).
     */
    public ParameterType trainerWatts = new ParameterType(
            "Options",
            0.0,
            0.0,
            1000.0,
            5.0,
            "Trainer Watts",
            "w",
            2
    );

    /**
     * Values 0 to 4 index AUTO, Resistance, Slope, ERG and Off. Workout power targets are posted
     * only in AUTO. The intensity buttons and the throttled trainer commands both switch on this
     * value.
     */
    public ParameterType mode = new ParameterType(
            "Options",
            0.0,
            0.0,
            4.0,
            1.0,
            "Trainer Mode",
            "",
            new String[]{"AUTO", "Resistance", "Slope",  "ERG", "Off"},
            new double[]{0.0, 1.0, 2.0, 3.0, 4.0},
            2
    );

    /**
     * Base model for one interval's power target. calc fills tables over wexp from 0 to hie with
     * the target power and the cumulative time to reach each wexp, kept separately for rising wexp
     * (ts_pos) and falling wexp (ts_neg). eval chooses one time table by the sign of the rate at
     * initial_wexp, integrates strain and work along it, and sets the output duration and end
     * wexp. Subclasses supply wexpRate and getTargetPower; update steers the live target while the
     * interval runs.
     */
    public abstract static class TestTargetPower {
        /**
         * Copied from the athlete parameters when the workout is built, and fixed for the life of
         * the target.
         */
        public final double pp, tp, hie, base_recovery;
        /**
         * A target_duration of -1 marks a wexp-timed interval, and a target_wexp of -1 marks a
         * time-based one. eval writes the *_output fields that the timers and totals read.
         */
        public double target_duration, target_duration_output;
        public double target_wexp, target_wexp_output;
        public double initial_wexp;

        /**
         * Filled by eval for the whole interval: total strain, low-intensity work and strain (liw,
         * lws), and the work and strain above tp (piw, pws).
         */
        public double total_strain;
        public double lws;
        public double pws;
        public double liw;
        public double piw;

        /**
         * Tables of N entries built by calc and eval. ts, ps and mpas hold the 128 graph samples
         * made by calcPoints.
         */
        public double[] ts_neg, ts_pos, ts_lut, ts, ps_lut, ps;
        public double[] mpas;
        public double[] wexps_lut;

        /**
         * With N = 256 the wexp step is hie / 255, for example about 78.43 J when hie is 20000.
         */
        public int N = 256;
        /**
         * Cleared by calcIfNeeded. Subclasses whose tables depend on the set_targets inputs set it
         * again there.
         */
        public boolean needsCalc = true;

        /**
         * When set, it replaces the power event entirely; slope intervals use it to send a grade
         * instead of watts.
         */
        public Util.FunctionTU<Parser.ParsedDataEvent, WorkoutMeasurement> targetEventOverride = null;

        /**
         * Defaults to "ERG". "SLOPE" makes several subclasses report isSmart, and makes
         * powerIntervalGrade expose trainerPowerSlope.
         */
        public String trainerPowerTargetType = "ERG";
        public double trainerPowerSlope = 0.0;

        public TestTargetPower(double _pp, double _tp, double _hie, double _base_recovery) {
            pp = _pp;
            tp = _tp;
            hie = _hie;
            base_recovery = _base_recovery;
        }

        /**
         * Only stores the targets; nothing is recomputed until calcIfNeeded and eval run.
         */
        public void set_targets(double _target_duration, double _initial_wexp, double _target_wexp) {
            target_duration = _target_duration;
            target_wexp = _target_wexp;
            initial_wexp = _initial_wexp;
        }

        /**
         * The order of checks matters: an XssRateTargetPower is reported as XSSR even when its
         * type is SLOPE.
         */
        public String smartSubtype() {
            if (!isSmart()) {
                return "";
            } else if (this instanceof XssRateTargetPower) {
                return "XSSR";
            } else if (isSlopeSmartSubtype()) {
                return "SLOPE";
            } else {
                return "SMART";
            }
        }

        public boolean isSlopeSmartSubtype() {
            return trainerPowerTargetType.equals("SLOPE");
        }

        /**
         * Defaults to true. Threshold, Ramp, Below and Above override this so they count as smart
         * only with the SLOPE type.
         */
        public boolean isSmart() {
            return true;
        }

        public void calcIfNeeded() {
            if (needsCalc) {
                calc();
                needsCalc = false;
            }
        }

        /**
         * For each of the N wexp samples, stores the power and wexp, and adds the step time from
         * the previous and current rates. A run of positive steps builds ts_pos upward from 0
         * while ts_neg holds infinity. A run of negative steps restarts ts_neg from 0 at its first
         * sample and sums negative times, with ts_pos set to infinity. Each table is therefore
         * finite only where wexp moves in its direction. Example: rates of 50 and 50 W over a
         * 78.43 J step give 2 * 78.43 / 100, about 1.57 s.
         */
        public void calc() {
            ts_pos = new double[N];
            ts_neg = new double[N];
            ps_lut = new double[N];
            wexps_lut = new double[N];

            double acc_pos = 0.0, acc_neg = 0.0, wexp = 0.0,
                    last = 0.0, dwexp = hie / (N - 1);
            for (int i = 0; i < N; i++) {
                double rate = wexpRate(wexp);
                double p = getTargetPower(wexp);
                ps_lut[i] = p;
                wexps_lut[i] = wexp;

                // The first sample has no previous rate, so it adds no step and both tables start
                // at 0.
                if (i > 0) {
                    double dt = getWexpDuration(wexp, wexp + dwexp, last, rate);
                    if (dt > 0) {
                        // After an infinite stretch the sum restarts from this step instead of
                        // adding to infinity.
                        acc_pos = Double.isInfinite(acc_pos) ? dt : acc_pos + dt;
                        acc_neg = Double.POSITIVE_INFINITY;
                        ts_neg[i - 1] = Double.POSITIVE_INFINITY;
                    } else if (dt < 0){
                        if (Double.isInfinite(acc_neg)) {
                            ts_neg[i - 1] = 0.0;
                            acc_neg = dt;
                        } else {
                            acc_neg += dt;
                        }
                        acc_pos = Double.POSITIVE_INFINITY;
                    }
                }
                last = rate;
                wexp += dwexp;

                ts_pos[i] = acc_pos;
                ts_neg[i] = acc_neg;
            }
        }

        /**
         * Integrates along ts_lut using the trapezoid rule: each segment's half-length dt weights
         * both of its end samples. Each sample adds p * dt * proximity to strain. Below tp all
         * power counts as low-intensity work; above it, tp counts as low and (p - tp)^2 / (pp -
         * tp) as peak. Example: p 400, tp 250 and pp 1200 give a peak term of 150^2 / 950, about
         * 23.7 W. The cumulative arrays then let both timer kinds take their totals as differences
         * between a start point and an end point.
         */
        public void eval() {
            boolean pos = wexpRate(initial_wexp) > 0.0;
            ts_lut = pos ? ts_pos : ts_neg;

            double lws = 0.0, liw = 0.0, pws = 0.0, piw = 0.0;
            double strain = 0.0;

            double[] strain_arr = new double[N];
            strain_arr[0] = 0.0;
            double[] liw_arr = new double[N];
            liw_arr[0] = 0.0;
            double[] pws_arr = new double[N];
            pws_arr[0] = 0.0;
            double[] lws_arr = new double[N];
            lws_arr[0] = 0.0;
            double[] piw_arr = new double[N];
            piw_arr[0] = 0.0;

            for (int i = 1; i < N; i++){
                double p1 = ps_lut[i - 1], p2 = ps_lut[i];

                double dt = (ts_lut[i] - ts_lut[i - 1]) / 2.0;

                // Segments that touch an infinite table entry give an infinite or NaN dt. They add
                // nothing, so the cumulative values carry over unchanged.
                if (!Double.isNaN(dt) && !Double.isInfinite(dt)) {
                    double prox = get_proximity(p1, getMpa(wexps_lut[i - 1]), tp, pp);
                    double effort = dt * prox;
                    strain += p1 * effort;

                    if (p1 < tp) {
                        lws += p1 * effort;
                        liw += p1 * dt;
                    } else {
                        // This is (p1 - tp)^2 / (pp - tp) written out in full.
                        double slope = (p1 * p1 - 2.0 * p1 * tp + tp * tp) / (pp - tp);
                        pws += slope * effort;
                        piw += dt * slope;
                        lws += tp * effort;
                        liw += tp * dt;
                    }

                    prox = get_proximity(p2, getMpa(wexps_lut[i]), tp, pp);
                    effort = dt * prox;
                    strain += p2 * effort;

                    if (p2 < tp) {
                        lws += p2 * effort;
                        liw += p2 * dt;
                    } else {
                        double slope = (p2 * p2 - 2.0 * p2 * tp + tp * tp) / (pp - tp);
                        pws += slope * effort;
                        piw += dt * slope;
                        lws += tp * effort;
                        liw += tp * dt;
                    }

                }

                strain_arr[i] = strain;
                lws_arr[i] = lws;
                pws_arr[i] = pws;

                liw_arr[i] = liw;
                piw_arr[i] = piw;
            }

            // For a wexp timer, the duration is the table time between the initial and target
            // wexp. An unreachable target (infinite or NaN) falls back to 3600 s. The result is
            // rounded to the nearest second, for example 87.6 to 88.
            if (target_duration == -1 /* WEXP Timer */) {
                target_duration_output = interp(wexps_lut, ts_lut, target_wexp) - interp(wexps_lut, ts_lut, initial_wexp);

                if (Double.isInfinite(target_duration_output) || Double.isNaN(target_duration_output)) {
                    target_duration_output = 3600.0;
                }

                target_wexp_output = target_wexp;
                target_duration_output = Math.floor(target_duration_output + 0.5);

                total_strain = interp(wexps_lut, strain_arr, target_wexp) - interp(wexps_lut, strain_arr, initial_wexp);
                this.liw = interp(wexps_lut, liw_arr, target_wexp) - interp(wexps_lut, liw_arr, initial_wexp);
                this.piw = interp(wexps_lut, piw_arr, target_wexp) - interp(wexps_lut, piw_arr, initial_wexp);
                this.lws = interp(wexps_lut, lws_arr, target_wexp) - interp(wexps_lut, lws_arr, initial_wexp);
                this.pws = interp(wexps_lut, pws_arr, target_wexp) - interp(wexps_lut, pws_arr, initial_wexp);
            } else if (target_wexp == -1 /* Time Based Timer */) {
                // For a time-based timer, the end wexp is found by looking up t1 plus the duration
                // in the same tables in reverse.
                double t1 = interp(wexps_lut, ts_lut, initial_wexp);
                double t2 = t1 + target_duration;
                target_wexp_output = interp(ts_lut, wexps_lut, t2);
                target_duration_output = target_duration;
                // When wexp barely moves (less than 0.01 J, as under a flat rate), the tables span
                // no time. The totals then come from a constant block at the initial power, split
                // at tp the same way as in the loop.
                if (Math.abs(target_wexp_output - initial_wexp) < 0.01) {
                    double p = getTargetPower(initial_wexp);

                    total_strain = p * target_duration *
                            get_proximity(p, getMpa(initial_wexp), tp, pp);
                    this.liw = p < tp ? (p*target_duration) : (target_duration * tp);
                    this.piw = p < tp ? (0.0) : (ShiftController.InterpolatePeakIntensityWork(target_duration, p, p, tp, pp));
                    double prox = get_proximity(p, getMpa(initial_wexp), tp, pp);
                    this.lws = this.liw * prox;
                    this.pws = this.piw * prox;
                } else {
                    total_strain = interp(ts_lut, strain_arr, t2) - interp(ts_lut, strain_arr, t1);
                    this.liw = interp(ts_lut, liw_arr, t2) - interp(ts_lut, liw_arr, t1);
                    this.piw = interp(ts_lut, piw_arr, t2) - interp(ts_lut, piw_arr, t1);
                    this.lws = interp(ts_lut, lws_arr, t2) - interp(ts_lut, lws_arr, t1);
                    this.pws = interp(ts_lut, pws_arr, t2) - interp(ts_lut, pws_arr, t1);

                    // If the tables run out of time before the requested duration (their last
                    // entry is reached first), the leftover seconds are added as a constant block
                    // at the end wexp's power.
                    if (interp(wexps_lut, ts_lut, target_wexp_output) - t1 < target_duration) {
                        double t = target_duration - (interp(wexps_lut, ts_lut, target_wexp_output) - t1);
                        double p = getTargetPower(target_wexp_output);
                        double prox = get_proximity(p, getMpa(target_wexp_output), tp, pp);
                        double dt = p * prox * t;
                        total_strain += dt;

                        if (p > tp) {
                            double slope = (tp * tp - 2.0 * tp * p + p * p) / (pp - tp);
                            this.liw += tp * t;
                            this.lws += tp * prox * t;
                            this.piw += slope * t;
                            this.pws += slope * prox * t;
                        } else {
                            this.liw += p * t;
                            this.lws += dt;
                        }
                    }


                }
            }
        }

        /**
         * Returns (pp - mpa + tp) / (pp - min(p, mpa) + tp). Power at or above mpa gives 1.
         * Example: a fresh mpa of 1200 (equal to pp), tp 250 and p 250 give 250 / 1200, about
         * 0.208.
         */
        public static double get_proximity(double p, double mpa, double tp, double pp) {
            return (pp - mpa + tp) / (pp - Math.min(p, mpa) + tp);
        }

        /**
         * Drops only the table references. calc and eval must run again before interp, getProgress
         * or calcPoints use them.
         */
        public void clear_luts() {
            ts_pos = null;
            ts_neg = null;
            ts_lut = null;
            ps_lut = null;
            wexps_lut = null;
        }

        /**
         * Converts seconds to milliseconds, truncated toward zero.
         */
        public final int getDuration() { // ms
            return (int)(target_duration_output*1000.0);
        }

        public final double getTargetWexp() { // J
            return target_wexp_output;
        }

        public final double getTargetMpa() {
            return this.getMpa(target_wexp_output);
        }

        /**
         * Falls quadratically from pp at wexp 0 to tp at wexp hie, and stays at tp beyond hie.
         * Example: pp 1200, tp 250, hie 20000 and wexp 10000 give 1200 - 950 * 0.25 = 962.5.
         */
        public double getMpa(double wexp) {
            return pp - (pp - tp) * Math.pow(Math.min(wexp, hie) / hie, 2);
        }

        public abstract double wexpRate(double wexp);

        public abstract void update(int elapsed/* ms */, double wexp/* J */, double lookahead/* s */);

        /**
         * Uses the override when one is set. Otherwise it resets mode_workout and returns the
         * compensated power plus the manual offset plus (intensity / 100 - 1) * tp. Example: 300 W
         * at 105 % with tp 250 and no offset gives 312.5 W.
         */
        public Parser.ParsedDataEvent getTargetEvent(WorkoutMeasurement workoutMeasurement) {
            if (targetEventOverride != null) {
                return targetEventOverride.eval(workoutMeasurement);
            }
            workoutMeasurement.mode_workout = 0;
            double targetPower = getTargetPowerCompensated()
                    + workoutMeasurement.mShiftController.mDefaultParameters.mWorkoutParameters.PowerTargetOffset.doubleValue()
                    + (workoutMeasurement.workoutIntensity.doubleValue() / 100.0 - 1.0) * tp;
            return new Parser.TargetPowerEvent(targetPower);
        }

        /**
         * Linear interpolation over an ascending x. The index from Util.binarySearch picks the
         * bracket, and 0 or x.length clamp to the end values. Infinite x or y bounds select the
         * finite neighbour (or the average, or infinity, when both are infinite), so the result
         * does not become NaN. Example: x {0, 10}, y {100, 200} and _x 2.5 give 125.
         */
        public double interp(double[] x, double[] y, double _x) {
            int iloc = Util.binarySearch(x, _x);

            if (iloc == 0) {
                return y[0];
            } else if (iloc == y.length) {
                return y[y.length - 1];
            } else {
                double p1 = y[iloc - 1], p2 = y[iloc];
                double x1 = x[iloc-1], x2 = x[iloc];
                if (Double.isInfinite(x1) && Double.isInfinite(x2)) {
                    return (p1 + p2) * 0.5;
                } else if (Double.isInfinite(x1)) {
                    return p2;
                } else if (Double.isInfinite(x2)) {
                    return p1;
                } else if (Double.isInfinite(p1) && Double.isInfinite(p2)) {
                    return Double.POSITIVE_INFINITY;
                } else if (Double.isInfinite(p2)) {
                    return p1;
                } else if (Double.isInfinite(p1)) {
                    return p2;
                } else {
                    return y[iloc - 1] + (y[iloc] - y[iloc - 1]) * (_x - x[iloc - 1]) / (x[iloc] - x[iloc - 1]);
                }
            }
        }

        public abstract double getTargetPower(double wexp);
        /**
         * Applies the trapezoid rule: time = delta wexp * 2 / (rate1 + rate2). A combined rate of
         * 0 returns 1e6 s, so a flat stretch gives a very long but finite step.
         */
        public double getWexpDuration(double wexp1, double wexp2, double rate1, double rate2) {
            double rate = rate1 + rate2;
            return rate == 0 ? 1e6 : (wexp2 - wexp1) * 2.0 / rate;
        }

        public abstract double getTargetPowerCompensated();
        public abstract double getTargetPowerDisplay();

        /**
         * Takes 128 samples spread evenly over target_duration_output, starting at the table time
         * of the given wexp. mpa here uses wexp / hie without the cap that getMpa applies. The
         * last sample's wexp is returned so generateWorkoutGraph can chain it into the next set.
         */
        public double calcPoints(double wexp) {
            ts = new double[128];
            ps = new double[128];
            mpas = new double[128];

            int N = 128;
            double dt = target_duration_output / (N - 1);

            double _dt = 0.0, start = interp(wexps_lut, ts_lut, wexp);
            for (int i = 0; i < N; i++) {
                ts[i] = _dt;
                ps[i] = interp(ts_lut, ps_lut, start + _dt);
                wexp = interp(ts_lut, wexps_lut, start + _dt);
                mpas[i] = pp - (pp - tp) * Math.pow(wexp / hie, 2);
                _dt += dt;
            }

            return wexp;
        }

        public final void clearPoints() {
            mpas = null;
            ps = null;
            ts = null;
        }

        public final double[] getPs() {
            return ps;
        }

        public final double[] getTs() {
            return ts;
        }

        public final double[] getMpas() {
            return mpas;
        }

        /**
         * Returns the table time from initial_wexp to the given wexp, in milliseconds. An
         * unreachable wexp returns Integer.MAX_VALUE.
         */
        public int getProgress(double _wexp) {
            double progress = interp(wexps_lut, ts_lut, _wexp) - interp(wexps_lut, ts_lut, initial_wexp); // s
            if (Double.isInfinite(progress) || Double.isNaN(progress)) {
                return Integer.MAX_VALUE;
            }

            return (int)(progress * 1000); // ms
        }
    }

    /**
     * Power moves linearly from p_initial to p_final over a fixed duration. Its tables are flat
     * (rate 0), so eval replaces the totals. The end wexp comes from XertMath.interpolateWexp, and
     * strain and work are summed over N - 1 slices at each slice's midpoint power.
     */
    public static class RampTargetPower extends ThresholdTargetPower {
        public final double p_initial;
        public final double p_final;

        public RampTargetPower(double _p_initial, double _p_final, double _target_duration, double _pp, double _tp, double _hie, double _base_recovery) {
            super(_pp, _tp, _hie, _base_recovery);

            p_initial = _p_initial;
            p_final = _p_final;
            // The duration is fixed at construction, and its output copy is set too, so
            // getDuration works before eval runs.
            target_duration = _target_duration;
            target_duration_output = target_duration;

            target_power = p_initial;
        }

        @Override
        public double wexpRate(double wexp) {
            return 0.0;
        }

        @Override
        public void set_targets(double _target_duration, double _initial_wexp, double _target_wexp) {
            // Re-arms calc, so calcIfNeeded rebuilds the tables for the new inputs.
            needsCalc = true;
            super.set_targets(_target_duration, _initial_wexp, _target_wexp);
        }

        @Override
        public void eval() {
            // The Threshold eval sets single-entry tables and baseline totals; everything except
            // the duration output is overwritten below.
            super.eval();
            double target_wexp = XertMath.interpolateWexp(initial_wexp, target_duration, p_initial, p_final, tp, hie);
            this.target_wexp = target_wexp;
            this.target_wexp_output = target_wexp;
            // Strain and work are summed over N steps of the ramp, carrying wexp through XertMath.
            total_strain = lws = pws = liw = piw = 0.0;
            // dt is the slice length in seconds, for example 60 / 255, about 0.235 s, for a 60 s
            // ramp with N = 256.
            double wexp = initial_wexp, dt = target_duration / (N - 1);
            for (int i = 1; i < N; i++) {
                double p1 = p_initial + (p_final - p_initial) * (i - 1) / (N - 1);
                double p2 = p_initial + (p_final - p_initial) * i / (N - 1);
                double wexp2 = XertMath.interpolateWexp(wexp, dt, p1, p2, tp, hie);
                double p = (p1 + p2) / 2.0;
                double prox = get_proximity(p, getMpa((wexp + wexp2) / 2.0), tp, pp);
                // Low work is min(p, tp). Peak work is (p - tp)^2 / (pp - tp) above tp and 0
                // otherwise, matching the split in the base eval.
                double low = Math.min(p, tp), slope = p > tp ? (p - tp) * (p - tp) / (pp - tp) : 0.0;
                total_strain += p * prox * dt;
                lws += low * prox * dt;
                liw += low * dt;
                pws += slope * prox * dt;
                piw += slope * dt;
                wexp = wexp2;
            }
            // Each table is left with a single entry holding the current power and the end wexp.
            ts_lut = ts_pos = new double[]{0.0};
            ps_lut = new double[]{this.target_power};
            wexps_lut = new double[]{target_wexp};
        }

        @Override
        public double getWexpDuration(double wexp1, double wexp2, double rate1, double rate2) {
            // The same closed-form recovery time as BelowThresholdFixedTargetPower, evaluated at
            // the ramp's current target_power.
            double rate = tp - target_power;
            double dt = rate * (4 * (target_power / tp) * Math.exp(-8.0 * target_power / tp) + 1);
            dt = Math.log(wexp1 / wexp2) * (hie + base_recovery * dt) / dt;
            return dt;
        }

        @Override
        public double getTargetPowerCompensated() {
            return target_power;
        }

        @Override
        public double getTargetPowerDisplay() {
            return target_power;
        }

        /**
         * Power is interpolated by the elapsed fraction and capped between the two endpoints, so
         * time past the duration holds p_final. Example: 200 to 300 W over 60 s gives 250 W at
         * 30000 ms.
         */
        @Override
        public void update(int elapsed, double wexp, double lookahead) {
            if (p_initial < p_final) {
                double p = p_initial + (p_final - p_initial) * (elapsed / (target_duration_output * 1000.0));
                target_power = Util.cap(p_initial, p_final, p);
            } else {
                double p = p_initial + (p_final - p_initial) * (elapsed / (target_duration_output * 1000.0));
                target_power = Util.cap(p_final, p_initial, p);
            }
        }

        @Override
        public double getTargetPower(double wexp) {
            return target_power;
        };

        /**
         * Takes 128 samples of the linear ramp. wexp is stepped between neighbouring samples with
         * XertMath.interpolateWexp, and the final wexp is returned for chaining.
         */
        @Override
        public double calcPoints(double wexp) {
            ts = new double[128];
            ps = new double[128];
            mpas = new double[128];

            int N = 128;
            double dt = target_duration_output / (N - 1);

            double _dt = 0.0;
            for (int i = 0; i < N; i++) {
                ts[i] = _dt;

                double p_;
                if (p_initial < p_final) {
                    p_ = p_initial + (p_final - p_initial) * (_dt / target_duration);
                    p_ = Util.cap(p_initial, p_final, p_);
                } else {
                    p_ = p_initial + (p_final - p_initial) * (_dt / target_duration);
                    p_ = Util.cap(p_final, p_initial, p_);
                }

                ps[i] = p_;

                if (i > 0) {
                    wexp = XertMath.interpolateWexp(wexp, dt, ps[i - 1], ps[i], tp, hie);
                }

                mpas[i] = pp - (pp - tp) * Math.pow(wexp / hie, 2);
                _dt += dt;
            }

            return wexp;
        }
    }

    /**
     * Holds exactly tp. wexp is treated as unchanged, so calc does nothing and eval computes
     * closed-form totals.
     */
    public static class ThresholdTargetPower extends TestTargetPower {
        public double target_power;

        public ThresholdTargetPower(double _pp, double _tp, double _hie, double _base_recovery) {
            super(_pp, _tp, _hie, _base_recovery);
            target_power = _tp;
        };

        @Override
        public boolean isSmart() {
            return this.trainerPowerTargetType != null && this.trainerPowerTargetType.equalsIgnoreCase("SLOPE");
        }

        @Override
        public void calc() {

        }

        @Override
        public double getTargetPowerCompensated() {
            return tp;
        }

        @Override
        public double getTargetPowerDisplay() {
            return getTargetPowerCompensated();
        }

        /**
         * The duration passes straight through, and the end wexp equals the initial wexp. Strain
         * is T * tp * proximity at the initial wexp, and all of the work counts as low-intensity.
         */
        @Override
        public void eval() {
            this.ts_lut = this.ts_pos = new double[]{0.0};
            this.ps_lut = new double[]{tp};
            this.wexps_lut = new double[]{initial_wexp};


            target_duration_output = target_duration;
            target_wexp_output = initial_wexp;

            double p_ = tp;
            total_strain = target_duration  * p_ * TestTargetPower.get_proximity(p_, getMpa(initial_wexp), tp, pp);
            liw = target_duration * p_;
            piw = 0.0;
            lws = total_strain;
            piw = 0.0;

        }

        /**
         * Two flat points, at 0 and at the duration. mpa comes from the initial wexp.
         */
        @Override
        public double calcPoints(double wexp) {
            ts = new double[]{0.0, target_duration_output};
            ps = new double[]{tp, tp};
            double mpa_ = pp - (pp - tp) * Math.pow(initial_wexp / hie, 2);
            mpas = new double[]{
                    mpa_,
                    mpa_,
            };
            return wexp;
        }

        @Override
        public double wexpRate(double wexp) {
            return 0.0;
        }

        @Override
        public void update(int elapsed, double wexp, double lookahead) {

        }

        @Override
        public double getTargetPower(double wexp) {
            return tp;
        }

    }

    /**
     * Chooses power so that strain builds at a fixed rate. getTargetPower solves p * proximity =
     * rate for p at or below mpa, which gives p = rate * (tp + pp) / (pp - mpa + tp + rate), so
     * power falls as wexp rises and mpa drops. Example: rate 52.08, tp 250 and pp 1200 with a
     * fresh mpa of 1200 give 52.08 * 1450 / 302.08, about 250 W.
     */
    public static class XssRateTargetPower extends TestTargetPower {
        public final double rate;
        public double target_power = 0.0;
        /**
         * target_power follows the lookahead wexp and is sent to the trainer. target_power_display
         * follows the current wexp and is what the screen shows.
         */
        public double target_power_display = 0.0;

        public XssRateTargetPower(double _rate, double _pp, double _tp, double _hie, double _base_recovery) {
            super(_pp, _tp, _hie, _base_recovery);
            this.rate = _rate;
        }

        @Override
        public double getTargetPowerCompensated() {
            return target_power;
        }

        @Override
        public double getTargetPowerDisplay() {
            return target_power_display;
        }

        /**
         * Also sets target_power as a side effect. Below tp, wexp decays at -wexp * d / (hie +
         * base_recovery * d), where d = (tp - p) * (4 * (p / tp) * e^(-8p / tp) + 1). At or above
         * tp, wexp rises at p - tp J/s. Example: at p = 0, d = tp = 250, and with base_recovery 0
         * the time constant is 20000 / 250 = 80 s.
         */
        @Override
        public double wexpRate(double wexp) {
            target_power = getTargetPower(wexp);

            if (target_power < tp) {
                double d_dt = tp - target_power;
                d_dt = d_dt * (4 * (target_power / tp) * Math.exp(-8.0 * target_power / tp) + 1);

                double Tm = hie + base_recovery * d_dt;
                return -wexp * d_dt / Tm;
            } else {
                return target_power - tp;
            }
        }

        /**
         * The order matters. The first wexpRate call sets target_power for the current wexp, which
         * is copied to the display value. The second call predicts wexp after lookahead seconds at
         * that rate and leaves target_power there, so the trainer target leads the display by the
         * lookahead.
         */
        @Override
        public void update(int elapsed, double wexp, double lookahead) {
            double rate_ = wexpRate(wexp);
            target_power_display = target_power;
            wexpRate(wexp + rate_ * lookahead);
        }

        @Override
        public double getTargetPower(double wexp) {
            return rate * (tp + pp) / (pp - getMpa(wexp) + tp + rate);
        }
    }

    /**
     * Holds a power chosen to move wexp from its starting value to wexp_target by the end of the
     * interval. The power is solved again on each update from the time remaining.
     */
    public static class TargetWexpTargetPower extends TestTargetPower {
        public double target_power = 0.0;
        public double original_tgt = 0.0;
        public final double wexp_target;

        public TargetWexpTargetPower(double _wexp_target, double _pp, double _tp, double _hie, double _base_recovery) {
            super(_pp, _tp, _hie, _base_recovery);
            this.wexp_target = _wexp_target;
        }

        @Override
        public double getTargetPowerCompensated() {
            return target_power;
        }

        @Override
        public double getTargetPowerDisplay() {
            return target_power;
        }

        /**
         * When draining (both values positive and the initial value above the target), it inverts
         * the recovery time td = ln(w1 / w2) * (hie + base_recovery * d) / d to get d = hie / (td
         * / ln(w1 / w2) - base_recovery), and sets power to tp - d, or 0 when d reaches tp. When
         * building, power is tp + delta wexp / td. Examples: 10000 to 5000 J in 60 s with
         * base_recovery 0 gives d of about 231 W and power of about 19 W; 5000 to 10000 J in 100 s
         * gives 300 W.
         */
        @Override
        public void set_targets(double _target_duration, double _initial_wexp, double _target_wexp) {
            needsCalc = true;
            // td is kept at 1 s or more, so the division and the logarithm term never see a zero
            // duration.
            double td = Math.max(1.0, _target_duration);
            if (_initial_wexp > wexp_target && wexp_target > 0.0 && _initial_wexp > 0.0) {
                target_power = hie / (-td / Math.log(wexp_target / _initial_wexp) - base_recovery);
                target_power = target_power < tp ? tp - target_power : 0.0;
            } else if (_initial_wexp > wexp_target) {
                target_power = 0.0;
            } else {
                target_power = tp + (wexp_target - _initial_wexp) / td;
            }

            // The first solution is kept as the anchor for update's clamp.
            original_tgt = target_power;
            super.set_targets(_target_duration, _initial_wexp, _target_wexp);
        }

        @Override
        public double wexpRate(double wexp) {
            if (target_power >= tp) {
                return target_power - tp;
            }

            return ShiftController.WexpRecoveryRate(wexp, target_power, tp, hie, base_recovery);
        }

        /**
         * Solves with the same formulas as set_targets, using the seconds left instead of the
         * whole duration, then caps the result between 50 % and 120 % of the original. Example: an
         * original of 300 W keeps the live target within 150 to 360 W.
         */
        @Override
        public void update(int elapsed, double wexp_in, double lookahead) {
            // If our current wexp is greater than our target Wexp, we vary our target power
            // so that we reach the target wexp at or near the end of our timer.

            // t duration left in seconds
            double td = target_duration_output - ((double)elapsed / 1000.0);

            // Despite its name, this variable holds the seconds remaining, at least 1.
            double wexp = Math.max(1.0, td);

            if (wexp_in > wexp_target && wexp_target > 0.0 && wexp_in > 0.0) {
                target_power = hie / (-wexp / Math.log(wexp_target / wexp_in) - base_recovery);
                target_power = target_power < tp ? tp - target_power : 0.0;
            } else if (wexp_in > wexp_target) {
                target_power = 0.0;
            } else {
                target_power = tp + (wexp_target - wexp_in) / wexp;
            }

            target_power = Util.cap(original_tgt * 0.5, original_tgt * 1.2, target_power);
        }

        /**
         * Above tp, wexp rises linearly and the base trapezoid applies. Below tp, the closed-form
         * exponential recovery time is used.
         */
        @Override
        public double getWexpDuration(double wexp1, double wexp2, double rate1, double rate2) {
            if (target_power >= tp) {
                return super.getWexpDuration(wexp1, wexp2, rate1, rate2);
            }

            double rate = tp - target_power;

            double dt = rate * (4 * (target_power / tp) * Math.exp(-8.0 * target_power / tp) + 1);
            dt = Math.log(wexp1 / wexp2) * (hie + base_recovery * dt) / dt;
            return dt;
        }

        @Override
        public double getTargetPower(double wexp) {
            return target_power;
        }

        @Override
        public boolean isSmart() {
            return true;
        }
    };

    /**
     * A constant power below tp. wexp recovers exponentially, and getWexpDuration gives the
     * closed-form time between two wexp values. Example: p 0, tp 250, hie 20000 and base_recovery
     * 0 give a time constant of 80 s, so halving wexp takes ln 2 * 80, about 55 s.
     */
    public static class BelowThresholdFixedTargetPower extends TestTargetPower {
        public final double target_power;

        public BelowThresholdFixedTargetPower(double _target_power, double _pp, double _tp, double _hie, double _base_recovery) {
            super(_pp, _tp, _hie, _base_recovery);
            target_power = _target_power;
        }

        @Override
        public boolean isSmart() {
            return this.trainerPowerTargetType != null && this.trainerPowerTargetType.equalsIgnoreCase("SLOPE");
        }

        @Override
        public double wexpRate(double wexp) {
            return ShiftController.WexpRecoveryRate(wexp, target_power, tp, hie, base_recovery);
        }

        @Override
        public void update(int elapsed, double wexp_in, double lookahead) { }

        @Override
        public double getTargetPowerCompensated() {
            return target_power;
        }

        @Override
        public double getTargetPowerDisplay() {
            return target_power;
        }

        @Override
        public double getTargetPower(double wexp) {
            return target_power;
        };

        @Override
        public double getWexpDuration(double wexp1, double wexp2, double rate1, double rate2) {
            double rate = tp - target_power;

            // Scales (tp - p) by 4 * (p / tp) * e^(-8p / tp) + 1, the same factor
            // XssRateTargetPower.wexpRate uses.
            double dt = rate * (4 * (target_power / tp) * Math.exp(-8.0 * target_power / tp) + 1);
            // The time to fall from wexp1 to wexp2 is ln(wexp1 / wexp2) times the time constant
            // (hie + base_recovery * d) / d. During calc wexp2 is the larger value, so these steps
            // come out negative and fill ts_neg.
            dt = Math.log(wexp1 / wexp2) * (hie + base_recovery * dt) / dt;
            return dt;
        }

    }

    /**
     * A constant power above tp, so wexp rises at p - tp J/s and the base trapezoid gives each
     * step as delta wexp / (p - tp). Example: 400 W with tp 250 turns a 78.43 J step into about
     * 0.52 s.
     */
    public static class AboveThresholdFixedTargetPower extends TestTargetPower {
        public final double target_power;

        public AboveThresholdFixedTargetPower(double _target_power, double _pp, double _tp, double _hie, double _base_recovery) {
            super(_pp, _tp, _hie, _base_recovery);
            target_power = _target_power;
        }

        @Override
        public boolean isSmart() {
            return this.trainerPowerTargetType != null && this.trainerPowerTargetType.equalsIgnoreCase("SLOPE");
        }

        @Override
        public double wexpRate(double wexp) {
            return target_power - tp;
        }

        @Override
        public void update(int elapsed, double wexp_in, double lookahead) { }

        @Override
        public double getTargetPowerCompensated() {
            return target_power;
        }

        @Override
        public double getTargetPowerDisplay() {
            return target_power;
        }

        @Override
        public double getTargetPower(double wexp) {
            return target_power;
        }
    }

    /**
     * A decoded workout plus its runtime state. The constructor, called without JSON, decodes the
     * string into set_list and sums strain and work. start() restores the saved position and
     * begins a set. workout_do_step advances through the sets under workout_lock, and close()
     * stops the clocks and empties the list.
     */
    public static class Workout {
        /**
         * Indexed by character code; each lookup yields the 6-bit value of one character of a
         * workout string. A character whose code is past the end of the table throws
         * ArrayIndexOutOfBoundsException.
         */
        public static byte[] BASE64_DECODE_KEY = {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 19, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 22, 24,
                15, 10, 45, 34, 50, 57, 31, 47, 0, 0,
                0, 0, 0, 0, 0, 39, 12, 60, 30, 44,
                43, 1, 55, 49, 33, 17, 27, 23, 6, 14,
                38, 53, 36, 8, 56, 7, 46, 58, 54, 0,
                51, 0, 0, 0, 0, 0, 0, 63, 40, 18,
                28, 3, 48, 41, 16, 20, 37, 13, 21, 29,
                59, 62, 4, 35, 9, 52, 61, 25, 5, 42,
                2, 26, 11, 0, 0, 0, 32,
        };

        /**
         * One interval as read from the string. power_value is already converted by parse_val.
         * specialInterval is set to 1 (ramp) or 2 (slope) by a preceding marker row of type 64 or
         * 65.
         */
        public static class WorkoutIntervalDefinition {
            public String set_name;
            public int power_type;
            public double power_value;
            public int duration_type;
            public double duration_value;
            public int specialInterval = 0;

            public WorkoutIntervalDefinition(String set_name, int power_type, double power_value, int duration_type, double duration_value) {
                this.set_name = set_name;
                this.power_type = power_type;
                this.power_value = power_value;
                this.duration_type = duration_type;
                this.duration_value = duration_value;
            }
        }

        /**
         * Decodes only the workout name. The string is padded to a multiple of four because each
         * pass reads four characters. Those characters give 24 bits, with the first character in
         * the lowest six, and the bits are split into three bytes, highest first. The first byte
         * gives the name length, and characters are appended until that count is reached. A length
         * of zero or a negative byte never matches the counter, so every remaining byte is
         * appended and returned.
         */
        public static String get_workout_name(String workout) {
            while (workout.length() % 4 != 0)
                workout += "Y";
            int n = workout.length();

            ArrayDeque<Byte> decodedBytes = new ArrayDeque<>();

            int i = 0;
            int state = 0;

            int name_length = 0;
            int name_index = 0;
            String name = "";

            // Reads four characters per pass, so the string was padded to a multiple of four. It
            // returns as soon as the number of name characters given by the first byte has been read.
            while (i < n) {
                byte b0 = BASE64_DECODE_KEY[workout.charAt(i++)];
                byte b1 = BASE64_DECODE_KEY[workout.charAt(i++)];
                byte b2 = BASE64_DECODE_KEY[workout.charAt(i++)];
                int val = b0
                        | b1 << 6
                        | b2 << 12
                        | BASE64_DECODE_KEY[workout.charAt(i++)] << 18;
                decodedBytes.addLast((byte)((val & 0xFF0000) >>> 16));
                decodedBytes.addLast((byte)((val & 0xFF00) >>> 8));
                decodedBytes.addLast((byte)(val & 0xFF));

                while (!decodedBytes.isEmpty()) {
                    switch (state) {
                        case 0: {
                            name_length = decodedBytes.removeFirst();
                            name_index = 0;
                            name = "";
                            state = 1;
                            break;
                        }
                        case 1: {
                            name += (char) (byte)decodedBytes.removeFirst();
                            name_index++;
                            if (name_index == name_length) {
                                return name;
                            }
                            break;
                        }
                    }
                }
            }

            return name;
        }

        public final Object workout_lock = new Object();

        /**
         * Converts a value to watts by its type: 1 is % of tp, 2 is % of ltp, 3 is % of pp, 4 is
         * minutes converted to mean maximal power, and 10 is a percentage of the span from tp to
         * pp. Types 0, 5 and 11, and any unknown type, return the raw value. Example: pp 1200, tp
         * 250 and 50 under type 10 give 725 W.
         */
        public final double parse_val(int power_type, double power_value) {
            switch (power_type) {
                case 0: // W
                case 5: // XSS/h
                case 11: { // XLSS/h
                    return power_value;
                }
                case 1: { // % TP;
                    return tp * power_value * 0.01;
                }
                case 2: { // % FTP
                    return ltp * power_value * 0.01;
                }
                case 3: { // % PP
                    return pp * power_value * 0.01;
                }
                case 4: { // Raw % MMP
                    // Converts minutes to the seconds that MeanMaximalPower takes.
                    double d = power_value * 60;
                    return (ShiftController.MeanMaximalPower(d, pp, tp, 0.0, hie));
                }
                case 10: { // % FRC
                    return tp + (pp - tp) * power_value * 0.01;
                }
            }

            return power_value;
        }

        /**
         * Summed over every set while the string is decoded. xss is derived from total_strain when
         * no value was supplied.
         */
        public double total_strain = 0.0;
        public double liw = 0.0;
        public double piw = 0.0;
        public double lws = 0.0;
        public double pws = 0.0;
        public double difficulty_score = 0.0;
        public double xss = 0.0;

        public final double pp;
        public final double tp;
        public final double hie;
        /**
         * Set to tp - hie / 400, for example 250 - 20000 / 400 = 200 W. parse_val uses it for %
         * FTP values.
         */
        public final double ltp;
        public final double base_recovery;
        public String workout;
        public String name;
        public String focusString = "";
        public String description = "";
        public String path;
        public long startTimeSeconds = 0;
        public String chatChannel = null;
        public String groupId = null;

        /**
         * Starts true, and only start() and resume() clear it. workout_do_step does nothing while
         * it is set.
         */
        public final AtomicBoolean paused = new AtomicBoolean(true);
        public boolean shouldBeep = true;

        /**
         * One set per interval per repeat, in the order played. An empty list means no workout is
         * loaded.
         */
        public final ArrayList<TestWorkoutSet> set_list = new ArrayList<>();
        /**
         * interval_index and total_progress (the milliseconds of sets already completed) are saved
         * and restored through RealmWorkout.
         */
        public int interval_index = 0;
        public int total_progress = 0;
        public int total_length = 0;

        /**
         * Uses placeholder athlete values and an empty set list, so isEmpty reports that no
         * workout is loaded.
         */
        public Workout() {
            this.pp = 1200.0;
            this.tp = 250.0;
            this.hie = 20000.0;
            this.ltp = 250.0 - 20000.0 / 400.0;
            this.base_recovery = 0.0;
            this.workout = "";
            set_list.clear();
            this.path = "";
            total_length = 0;
        }

        /**
         * With workoutJson, only the metadata is read and set_list stays empty, which suits
         * listings. Without it, the string is decoded into sets and totals.
         */
        public Workout(ShiftController shiftController, String path, String workout, JSONObject workoutJson, Long startTimeSeconds, String chatChannel, String groupId) {
            this.pp = shiftController.mDefaultParameters.mAthleteParameters.Pmax.doubleValue();
            this.tp = shiftController.mDefaultParameters.mAthleteParameters.CriticalPower.doubleValue();
            this.hie = shiftController.mDefaultParameters.mAthleteParameters.wPrime.doubleValue();
            this.ltp = this.tp - this.hie / 400.0;
            this.base_recovery = shiftController.mDefaultParameters.mAthleteParameters.BaseRecovery.doubleValue();

            this.workout = workout;
            this.path = path;

            if (startTimeSeconds != null) {
                this.startTimeSeconds = startTimeSeconds;
            }
            if (chatChannel != null) {
                this.chatChannel = chatChannel;
            }
            if (groupId != null) {
                this.groupId = groupId;
            }

            if (workoutJson != null) {
                Object difficultyObj = workoutJson.opt("difficulty");
                difficulty_score = difficultyObj instanceof Number ? ((Number)difficultyObj).doubleValue() : 0.0;
                Object xssObj = workoutJson.opt("xss");
                xss = xssObj instanceof Number ? ((Number)xssObj).doubleValue() : 0.0;
                Object aduObj = workoutJson.opt("adu");
                // "adu" is read in seconds and stored in milliseconds; a missing or non-numeric
                // value gives 0.
                total_length = (int)((aduObj instanceof Number ? ((Number)aduObj).doubleValue() : 0.0) * 1000.0);
                Object workoutNameObj = workoutJson.opt("name");
                name = workoutNameObj instanceof String ? (String)workoutNameObj : "";
                Object focusObj = workoutJson.opt("focus");
                focusString = focusObj instanceof String ? (String)focusObj : "";
                Object descriptionObj = workoutJson.opt("description");
                description = descriptionObj instanceof String ? (String)descriptionObj : "";
            } else {
                total_length = 0;

                set_list.clear();

                // The cases fall through on purpose: a remainder of 1 appends three 'Y', a
                // remainder of 2 appends two, and a remainder of 3 appends one.
                switch (workout.length() % 4) {
                    case 1: {
                        workout += "Y";
                    }
                    case 2: {
                        workout += "Y";
                    }
                    case 3: {
                        workout += "Y";
                    }
                }

                int n = workout.length();

                ArrayDeque<Byte> decodedBytes = new ArrayDeque<>();

                int i = 0;
                int val;
                // The whole string is decoded into a byte queue first; the state machine below
                // then consumes it byte by byte.
                while (i < n) {
                    byte b0 = BASE64_DECODE_KEY[workout.charAt(i++)];
                    byte b1 = BASE64_DECODE_KEY[workout.charAt(i++)];
                    byte b2 = BASE64_DECODE_KEY[workout.charAt(i++)];
                    val = BASE64_DECODE_KEY[workout.charAt(i++)] << 18
                            | b2 << 12
                            | b1 << 6
                            | b0;
                    decodedBytes.addLast((byte) ((val & 0xFF0000) >>> 16));
                    decodedBytes.addLast((byte) ((val & 0xFF00) >>> 8));
                    decodedBytes.addLast((byte) (val & 0xFF));
                }

                byte name_length = 0;
                int name_index = 0;

                byte value_type = 0;
                byte power_type = 0;
                int power_size = 0;
                int power_index = 0;
                double power_value = 0.0;

                double t_prev = 0.0;
                double total_duration = 0.0;

                List<WorkoutIntervalDefinition> shaped = new ArrayList<>();
                // Each float is assembled from four consecutive bytes in the platform's native
                // byte order.
                ByteBuffer buf = ByteBuffer.allocate(4);
                buf.order(ByteOrder.nativeOrder());
                int state = 0;
                int repeats = 0;
                int last_t = 0;
                double last_wexp = 0.0;
                String text = "";
                // The states are: 0 workout-name length; 1 name characters; 2 set-name length; 3
                // set-name characters; 4 power type or repeat marker; 5 four power bytes; 6
                // duration type or repeat marker; 7 four duration bytes, then back to 4 for the
                // next interval. A negative byte in state 4 or 6 closes the set: its intervals are
                // expanded that many times and parsing returns to state 2.
                for (byte byte_value : decodedBytes) {
                    switch (state) {
                        case 0: {
                            name_length = byte_value; // length of the workout name
                            name_index = 0;
                            text = "";
                            // A zero or negative length keeps state 0, so the next byte is read as
                            // the length.
                            if (byte_value > 0) { // if name length is > 0 then move to the next state
                                state = 1;
                            } else {
                                state = 0;
                            }
                            break;
                        }
                        case 1: {
                            text += (char) byte_value;
                            name_index++;
                            if (name_index == name_length) { // if we've iterated through all name bytes
                                name = text;
                                state = 2;
                            }
                            break;
                        }
                        case 2: {
                            repeats = 0;
                            shaped = new ArrayList<>();
                            text = "";
                            name_length = byte_value; // length of the set name
                            name_index = 0;
                            state = 3;
                            break;
                        }
                        case 3: {
                            text += (char) byte_value;
                            name_index++;
                            if (name_index == name_length) {
                                state = 4;
                            } else {
                                state = 3;
                            }
                            break;
                        }
                        case 4:
                        case 6: {
                            if (byte_value < 0) { // repeat count
                                repeats = -byte_value;

                                // Keeps the latest target built at each interval position, so the
                                // next repeat can take over its table references.
                                TestTargetPower[] targets = new TestTargetPower[shaped.size()];

                                for (int j = 0; j < repeats; j++) {
                                    for (int i0 = 0, shapedSize = shaped.size(); i0 < shapedSize; i0++) {
                                        WorkoutIntervalDefinition shape = shaped.get(i0);
                                        TestTargetPower target = null;
                                        double t = -1;
                                        double wexp = -1;
                                        // Duration type 0 means seconds. Any other type gives the
                                        // wexp at which getMpa equals duration_value. Example: pp
                                        // 1200, tp 250, hie 20000 and a value of 725 W give
                                        // sqrt(0.5) * 20000, about 14142 J.
                                        if (shape.duration_type == 0) { // seconds
                                            t = shape.duration_value; // seconds
                                        } else {
                                            wexp = Math.sqrt((pp - shape.duration_value) / (pp - tp)) * hie;
                                        }

                                        switch (shape.power_type) {
                                            case 0: // W
                                            case 1: // % TP
                                            case 2: // % FTP
                                            case 3: // % PP
                                            case 4: { // raw MMP
                                                // A ramp needs a previous interval and a positive
                                                // duration in seconds. Otherwise the target stays
                                                // null and the row adds no set.
                                                if (shape.specialInterval == 1 && i0 > 0) {
                                                    // ramp between this interval's value and the previous one
                                                    WorkoutIntervalDefinition last_shape = shaped.get(i0 - 1);
                                                    double p_final = parse_val(shape.power_type, last_shape.power_value);
                                                    double p_initial = shape.power_value;

                                                    if (t > 0) {
                                                        target = new RampTargetPower(p_initial, p_final, t, pp, tp, hie, base_recovery);
                                                    }
                                                } else if (Math.abs(shape.power_value - tp) < 0.01) {
                                                    target = new ThresholdTargetPower(pp, tp, hie, base_recovery);
                                                } else if (shape.power_value > tp) {
                                                    target = new AboveThresholdFixedTargetPower(
                                                            shape.power_value, pp, tp, hie, base_recovery);
                                                } else {
                                                    target = new BelowThresholdFixedTargetPower(
                                                            shape.power_value, pp, tp, hie, base_recovery);
                                                }

                                                // The preceding marker row's power_value is used as
                                                // the grade. The override then sends a slope event
                                                // in place of a power target.
                                                if (shape.specialInterval == 2 && i0 > 0 && target != null) {
                                                    WorkoutIntervalDefinition last_shape = shaped.get(i0 - 1);

                                                    double grade = last_shape.power_value;

                                                    target.trainerPowerTargetType = "SLOPE";
                                                    target.trainerPowerSlope = grade;
                                                    target.targetEventOverride = new Util.FunctionTU<Parser.ParsedDataEvent, WorkoutMeasurement>() {
                                                        @Override
                                                        public Parser.ParsedDataEvent eval(WorkoutMeasurement wm) {
                                                            return new Parser.TargetSlopeEvent(grade);
                                                        }
                                                    };
                                                }
                                                break;
                                            }
                                            // Converts XSS per hour into the strain rate per
                                            // second: value * tp^2 / (pp * 100). Example: 100
                                            // XSS/h with tp 250 and pp 1200 gives 52.08, and the
                                            // target then holds 250 W while mpa is fresh.
                                            case 5: { // XSS/h
                                                target = new XssRateTargetPower(
                                                        shape.power_value * (tp * tp) / (pp * 100.0), pp, tp, hie, base_recovery);
                                                break;
                                            }
                                            case 16: // Smart Interval Target Powers
                                            case 17:
                                            case 18:
                                            case 19:
                                            case 20:
                                            case 21: {
                                                // An interval without a positive duration in seconds
                                                // is given 1 s.
                                                if (!(t > 0)) {
                                                    t = 1.0;
                                                }
                                                // Type minus 16 gives the unit (16 is W up to 20,
                                                // which is MMP), and 21 uses % FRC (type 10).
                                                // parse_val passed these types through untouched in
                                                // state 5, so the raw value is converted here. The
                                                // target wexp is the point where mpa falls to that
                                                // power.
                                                double p_final = shape.power_type == 21 ? parse_val(10, shape.power_value)
                                                        : parse_val(shape.power_type - 16, shape.power_value);
                                                target = new TargetWexpTargetPower(
                                                        Math.sqrt((pp - p_final) / (pp - tp)) * hie, pp, tp, hie, base_recovery);
                                                break;
                                            }
                                            case 64: { // marks the next interval as a ramp
                                                // Only a following interval in the same set can be
                                                // marked. Marker rows build no target, so they add
                                                // no set and no duration.
                                                if (i0 + 1 < shaped.size()) {
                                                    shaped.get(i0 + 1).specialInterval = 1;
                                                }
                                                break;
                                            }
                                            case 65: { // marks the next interval as a slope interval
                                                if (i0 + 1 < shaped.size()) {
                                                    shaped.get(i0 + 1).specialInterval = 2;
                                                }
                                                break;
                                            }
                                            default: {
                                                // An unknown power type aborts the whole
                                                // constructor.
                                                throw new IllegalStateException("Invalid power type: " + shape.power_type + "; for interval: " + shape.set_name + "; workout: " + name);
                                            }
                                        }

                                        if (target != null) {
                                            // The duration is truncated to whole seconds and stays
                                            // -1 for wexp-timed intervals. wexp stays -1 for
                                            // time-based ones, which selects the eval branch.
                                            target.set_targets((int)t, last_wexp, wexp);

                                            // The previous repeat's tables at this position are
                                            // handed to the new target, and the previous target's
                                            // references are dropped, so only one target holds
                                            // them.
                                            if (targets[i0] != null) {
                                                target.ps_lut = targets[i0].ps_lut;
                                                target.ts_pos = targets[i0].ts_pos;
                                                target.ts_neg = targets[i0].ts_neg;
                                                target.wexps_lut = targets[i0].wexps_lut;
                                                targets[i0].clear_luts();
                                                targets[i0] = target;
                                            } else {
                                                targets[i0] = target;
                                            }

                                            // The tables and eval must be ready before
                                            // target_duration_output and the totals are read
                                            // below.
                                            target.calcIfNeeded();
                                            target.eval();

                                            double dur = target.target_duration_output;
                                            // Targets with no positive output duration add nothing
                                            // to the totals and create no set.
                                            if (dur > 0) {
                                                total_duration += dur;
                                                // The cumulative time is rounded up to a whole
                                                // second, so total_length is a whole number of
                                                // seconds.
                                                last_t = (int) Math.ceil(total_duration);
                                                // Carries wexp forward: the table time at last_wexp
                                                // plus this interval's rounded seconds is mapped
                                                // back to wexp and becomes the next interval's
                                                // initial_wexp.
                                                last_wexp = target.interp(target.wexps_lut, target.ts_lut, last_wexp) + last_t - t_prev;
                                                last_wexp = target.interp(target.ts_lut, target.wexps_lut, last_wexp);
                                                t_prev = last_t;

                                                total_strain += target.total_strain;
                                                liw += target.liw;
                                                piw += target.piw;
                                                lws += target.lws;
                                                pws += target.pws;

                                                // A positive duration in seconds makes a fixed-time
                                                // set. Otherwise the set's timer follows wexp
                                                // progress.
                                                set_list.add(t > 0.0 ? new FixedDurationSet(text, target) : new WexpProgressSet(text, target));
                                            }
                                        }
                                    }
                                }
                                // After expansion all tables are dropped. start() and
                                // generateWorkoutGraph rebuild the ones they need.
                                for (int j = 0; j < targets.length; j++) {
                                    if (targets[j] != null) {
                                        targets[j].clear_luts();
                                        targets[j] = null;
                                    }
                                }

                                state = 2; // new interval
                            } else {
                                // Non-negative bytes are type codes. Four value bytes follow, so
                                // state 4 moves to 5 and state 6 moves to 7.
                                value_type = byte_value;
                                power_index = 0;
                                power_size = 4;
                                state++;
                            }
                            break;
                        }
                        case 5: {
                            buf.put(byte_value);
                            power_index++;

                            if (power_index == power_size) {
                                ((Buffer) buf).rewind();
                                // The power is converted as soon as it is read, using the type
                                // byte that preceded it.
                                power_value = parse_val(value_type, buf.getFloat());
                                ((Buffer) buf).clear();
                                power_type = value_type;

                                state = 6;
                            }
                            break;
                        }
                        case 7: {
                            buf.put(byte_value);
                            power_index++;

                            if (power_index == power_size) {
                                ((Buffer) buf).rewind();
                                // The duration is also passed through parse_val with its own type,
                                // so %-typed durations become watts before the wexp conversion.
                                double duration_value = parse_val(value_type, buf.getFloat());
                                ((Buffer) buf).clear();

                                shaped.add(new WorkoutIntervalDefinition(
                                        text,
                                        power_type,
                                        power_value,
                                        value_type,
                                        duration_value));
                                state = 4;
                            }
                            break;
                        }
                    }
                }

                // Set from the rounded cumulative seconds, in milliseconds.
                total_length = last_t * 1000;

                if (xss == 0.0) {
                    // Computes xss = 100 * strain * pp / (3.6 * tp^2) / 1000. Example: one hour at
                    // tp 250 with a fresh mpa gives a strain of 250 * 3600 * 250 / 1200 = 187500,
                    // which comes to xss = 100.
                    xss = (100.0 * total_strain * (pp)) / (3.6 * tp * tp) / 1000.0;
                }

                // A scheduled workout whose end has already passed loses its start time and runs
                // as an unscheduled one.
                if (hasStartTime() && hasEnded()) {
                    this.startTimeSeconds = 0;
                }
            }
        }

        public Workout(ShiftController shiftController, String path, String workout, JSONObject workoutJson) {
            this(shiftController, path, workout, workoutJson, null, null, null);
        }

        public long getStartTime() {
            return startTimeSeconds;
        }

        /**
         * A start time of 0 means the workout is not scheduled.
         */
        public boolean hasStartTime() {
            return getStartTime() != 0;
        }

        public boolean hasStartTimeInTheFuture() {
            return hasStartTime() && secondsUntilStart() > 0L;
        }

        /**
         * The end is the start time plus the length in whole seconds, or 0 when not scheduled.
         */
        public long getEndTime() {
            return hasStartTime() ? (startTimeSeconds + getLengthInSeconds()) : 0L;
        }

        public boolean hasEnded() {
            return hasStartTime()
                    && System.currentTimeMillis() / 1000L > getEndTime();
        }

        /**
         * True from the moment a start time exists until its end, including the time before the
         * start.
         */
        public boolean isScheduledWorkoutInProgress() {
            return hasStartTime()
                    && System.currentTimeMillis() / 1000L < getEndTime();
        }

        public long secondsUntilStart() {
            return getStartTime() - System.currentTimeMillis() / 1000L;
        }

        /**
         * Seconds left until the scheduled end; 0 when not scheduled or when past the end.
         */
        public long secondsRemaining() {
            return hasStartTime() && isScheduledWorkoutInProgress()
                    ? getEndTime() - System.currentTimeMillis() / 1000L
                    : 0L;
        }

        public String getChatChannel() {
            // An empty channel is treated the same as no channel.
            return chatChannel != null && chatChannel.length() > 0 ? chatChannel : null;
        }

        public String groupId() {
            return groupId;
        }

        public boolean hasChatChannel() {
            return getChatChannel() != null;
        }

        public int getLength() {
            return total_length;
        }

        public int getLengthInSeconds() {
            return getLength() / 1000;
        }

        public double getStrainScore() {
            return xss;
        }

        public String getDifficulty() {
            return ShiftController.getDifficultyStar(difficulty_score);
        }

        public String getFocus() {
            return focusString;
        }

        public String getDescription() { return description; }

        /**
         * A scheduled workout reports the milliseconds since its start from the wall clock.
         * Otherwise it reports the completed milliseconds plus the current set's clock. With no
         * current set it returns 0.
         */
        public int getProgress() {
            if (current_set != null) {
                if (startTimeSeconds > 0L) {
                    return (int) (System.currentTimeMillis() - (startTimeSeconds * 1000L));
                } else {
                    return total_progress + current_set.progress_timer.currentTimeMillis();
                }
            } else {
                return 0;
            }
        }

        public int getIntervalProgress() {
            if (current_set != null) {
                return current_set.progress_timer.currentTimeMillis();
            } else {
                return 0;
            }
        }

        /**
         * Reads progress_timer, which stops at its upper limit. getSetProgressRemaining reads
         * uncapped_timer instead.
         */
        public int getIntervalProgressRemaining() {
            if (current_set != null) {
                return (int)(current_set.target_power.target_duration_output*1000.0 - current_set.progress_timer.currentTimeMillis());
            } else {
                return 0;
            }
        }

        public int getIntervalProgressTotal() {
            if (current_set != null) {
                return (int)(current_set.target_power.target_duration_output*1000.0);
            } else {
                return 0;
            }
        }

        public int getNextIntervalProgressTotal() {
            if (next_set != null) {
                return (int)(next_set.target_power.target_duration_output * 1000.0);
            } else {
                return 0;
            }
        }

        public int getTargetMpa() {
            return current_set == null ? -1 : (int)Math.round(current_set.target_power.getTargetMpa());
        }

        /**
         * uncapped_timer has no limits set, so this value can go negative once a set overruns its
         * duration.
         */
        public int getSetProgressRemaining() {
            if (current_set != null) {
                return current_set.target_power.getDuration() - (current_set.uncapped_timer.currentTimeMillis());
            } else {
                return 0;
            }
        }

        public int getProgressRemaining() {
            return total_length - getProgress();
        }

        /**
         * The clock for the whole workout; pause() freezes it and resume() restarts it at speed 1.
         */
        public BasicProgressTimer elapsed_timer = new BasicProgressTimer();

        /**
         * The wall time of the last step, used to pass the real milliseconds between steps to
         * TestWorkoutSet.update.
         */
        public long t_prev = System.currentTimeMillis();

        public TestWorkoutSet current_set = null;
        public TestWorkoutSet next_set = null;

        /**
         * Needs a non-null activity tag and a non-empty set_list, because set_list.get is called
         * once the index has been reset to 0. It restores or creates the saved record, starts the
         * current set at its saved position, rebuilds the tables of the current and next sets,
         * writes a start event and notifies listeners.
         */
        public void start(WorkoutMeasurement wm, String activity_tag) {
            if (activity_tag == null) {
                return;
            }

            Parser.TargetPowerEvent.enable();

            XertLogger.log("** STARTING WORKOUT **");

            Realm realm = Realm.getInstance(FatigueMeasurement.buildRealmConfig(activity_tag));

            if (realm == null) {
                return;
            }

            // The elapsed clock starts from 0. Inside the transaction it is re-anchored at the
            // saved elapsed time.
            elapsed_timer.setSpeed(1.0, 0);

            realm.executeTransaction(realm1 -> {
                RealmWorkout realmWorkout = realm1.where(RealmWorkout.class).findFirst();

                // No saved record: a fresh one is created with zeroed progress, and the lap is
                // reset.
                if (realmWorkout == null) {
                    realmWorkout = realm1.createObject(RealmWorkout.class);
                    realmWorkout.realmSet$interval_index(0);
                    realmWorkout.realmSet$interval_progress(0);
                    realmWorkout.realmSet$elapsed_time(0);
                    realmWorkout.realmSet$start_time(startTimeSeconds);
                    realmWorkout.realmSet$chat_channel(chatChannel);
                    wm.mShiftController.resetLap();
                } else if (realmWorkout.realmGet$total_progress() < 0) {
                    realmWorkout.deleteFromRealm();
                    realmWorkout = realm1.createObject(RealmWorkout.class);
                    realmWorkout.realmSet$interval_index(0);
                    realmWorkout.realmSet$interval_progress(0);
                    realmWorkout.realmSet$elapsed_time(elapsed_timer.currentTimeMillis());
                    realmWorkout.realmSet$start_time(startTimeSeconds);
                    realmWorkout.realmSet$chat_channel(chatChannel);
                    wm.mShiftController.resetLap();
                } else {
                    startTimeSeconds = realmWorkout.realmGet$start_time();
                    chatChannel = realmWorkout.realmGet$chat_channel();
                    if (realmWorkout.realmGet$path() != null) {
                        realmWorkout.realmGet$path().equals(path);
                    }
                }

                realmWorkout.realmSet$path(path);
                realmWorkout.realmSet$workout(workout);
                realmWorkout.realmSet$start_time(startTimeSeconds);
                realmWorkout.realmSet$chat_channel(chatChannel);

                interval_index = realmWorkout.realmGet$interval_index();
                total_progress = realmWorkout.realmGet$total_progress();

                // A saved index past the end (for example, from a shorter workout) restarts from
                // the first set with no progress.
                if (interval_index >= set_list.size()) {
                    interval_index = 0;
                    total_progress = 0;
                }
                current_set = set_list.get(interval_index);
                next_set = set_list.size() > (interval_index + 1) ? set_list.get(interval_index + 1) : null;

                current_set.start();
                // The saved position is staged and then committed. The set's start() has already
                // run, so its limits are in place.
                current_set.setProgressPosition(realmWorkout.realmGet$interval_progress());
                current_set.commitProgress();

                elapsed_timer.setSpeed(1.0, realmWorkout.realmGet$elapsed_time());
            });

            realm.close();
            paused.set(false);

            // Rebuilt because the constructor dropped every table after decoding.
            current_set.target_power.calc();
            current_set.target_power.eval();
            current_set.target_power.update(0, 0.0, 0.0);
            if (next_set != null) {
                next_set.target_power.calc();
                next_set.target_power.eval();
                next_set.target_power.update(0, next_set.target_power.initial_wexp, 0.0);
            }

            // Writes the workout path and a WORKOUT START event as data points.
            MyApplication.request(wm.mCtx.get(), new ICallback<MyApplication>() {
                @Override
                public void onResult(Exception e, MyApplication application) {
                    application.write(new RealmDataPoint(System.currentTimeMillis(), path));
                    application.write(new RealmDataPoint(
                            System.currentTimeMillis(), RealmDataPoint.Type.EVENT, Event.WORKOUT.getValue(), EventType.START.getValue()));
                }
            });

            wm.onSetChanged(0, current_set.target_power.getDuration());

            wm.postEvent();

            getCurrentSet(wm); // notifies a registered OnSetChangedListener of the current set
        }

        /**
         * Freezes the clocks, pauses the current set and empties the list. The STOP event is
         * written only when the path is at least 16 characters long.
         */
        public void close(Context context) {
            paused.set(true);
            elapsed_timer.setSpeed(0.0, 0);
            if (current_set != null) {
                current_set.pause();
            }
            current_set = null;
            next_set = null;
            set_list.clear();

            if (path != null && path.length() >= 16) {
                MyApplication.request(context, new ICallback<MyApplication>() {
                    @Override
                    public void onResult(Exception e, MyApplication application) {
                        application.write(new RealmDataPoint(System.currentTimeMillis(), path));
                        application.write(new RealmDataPoint(
                                System.currentTimeMillis(), RealmDataPoint.Type.EVENT, Event.WORKOUT.getValue(), EventType.STOP.getValue()));
                    }
                });
            }
        }

        /**
         * Effective only while running. It freezes the elapsed clock and the current set's timers
         * at their current readings.
         */
        public void pause() {
            if (!paused.get()) {
                elapsed_timer.setSpeed(0.0, null);
                paused.set(true);
                elapsed_timer.setSpeed(0.0, null);
                if (current_set != null) {
                    current_set.pause();
                }
            }
        }

        /**
         * Effective only while paused. It restarts the elapsed clock at speed 1 and the set at its
         * remembered speed.
         */
        public void resume() {
            if (paused.get()) {
                elapsed_timer.setSpeed(1.0, null);
                if (current_set != null) {
                    current_set.resume();
                }
                paused.set(false);
            }
        }

        /**
         * Called for every fatigue event while the workout is not paused. Under workout_lock it
         * updates the live target, handles the 10 s beep, advances the set's timer, and either
         * moves on to the next set or saves progress and builds the power event. The power event
         * and the beep are posted after the lock is released.
         */
        public void workout_do_step(WorkoutMeasurement wm) {
            if (!paused.get()) {
                Parser.ParsedDataEvent targetPowerEvent = null;
                Parser.ParsedDataEvent beepEvent = null;

                synchronized (workout_lock) {
                    int i = interval_index;

                    if (i < set_list.size()) {
                        if (current_set != null) {
                            // Lookahead comes from ergModeDelayCompensation. Reading
                            // progress_timer here also sets its upper-limit flag, which the set's
                            // update returns.
                            current_set.target_power.update(
                                    current_set.progress_timer.currentTimeMillis(),
                                    wm.mShiftController.mFatigueMeasurement.getWexpForWorkout(),
                                    wm.mShiftController.mDefaultParameters.mWorkoutParameters.ergModeDelayCompensation.doubleValue());

                            long t_now = System.currentTimeMillis();
                            int real_dt = (int)(t_now - t_prev);
                            
                            // Beeps once when less than 10 s of the set remain, and re-arms once
                            // more than 10 s remain again.
                            if (wm.getSetProgressRemaining() < 10*1000) {
                                if (shouldBeep) {
                                    beepEvent = new AudioReceiver.BeepEvent(1, 1);
                                    shouldBeep = false;
                                }
                            } else {
                                shouldBeep = true;
                            }
                            
                            boolean increment_set = false;

                            // Scheduled workouts place the set from the wall clock minus the start
                            // and the completed sets, so every participant follows the same
                            // timeline.
                            if (startTimeSeconds > 0L) {
                                increment_set = current_set.updateProgressDirectly((int)(t_now - (startTimeSeconds * 1000L) - total_progress));
                            } else {
                                increment_set = current_set.update(wm.mShiftController, real_dt);
                            }

                            if (increment_set) {
                                current_set.stop();

                                i = ++interval_index;

                                beepEvent = new AudioReceiver.BeepEvent(1, 1);

                                // Added before current_set changes, so the completed set's
                                // duration is the one counted.
                                total_progress += current_set.target_power.getDuration();

                                // The manual power offset applies to one set only.
                                wm.mShiftController.mDefaultParameters.mWorkoutParameters.PowerTargetOffset.setValue(0.0);

                                if (current_set != null) {
                                    current_set.target_power.clear_luts();
                                }                                
                                
                                // After the last set current_set becomes null while interval_index
                                // equals the list size. The next step then takes the else branch
                                // and stops the workout.
                                current_set = next_set;
                                
                                if (current_set != null) {
                                    // Saves the new index and completed progress right away, so a
                                    // restart resumes at this set.
                                    RealmWorkout.next_interval(wm.activity_tag, interval_index, total_progress);
                                    
                                    current_set.start();

                                    if (interval_index + 1 < set_list.size()) {
                                        next_set = set_list.get(interval_index + 1);

                                        // Builds the tables of the set after the new current one
                                        // so its duration and target are ready for display.
                                        next_set.target_power.calc();
                                        next_set.target_power.eval();
                                        next_set.target_power.update(0, next_set.target_power.initial_wexp, 0.0);
                                    } else {
                                        next_set = null;
                                    }

                                    wm.updateTimers();
                                    wm.intensityMeasurement.updateIfReady();

                                    // Runs through MyApplication.execute: it notifies the set
                                    // change, opens the popup and runs another step, so the new
                                    // set's target goes out without waiting for the next event.
                                    MyApplication.execute(wm.mCtx.get(), new Runnable() {
                                        @Override
                                        public void run() {
                                            wm.onSetChanged(
                                                    total_progress,
                                                    current_set.target_power.getDuration());
                                            wm.start_popup();
                                            workout_do_step(wm);
                                        }
                                    });
                                }
                                wm.mShiftController.resetLap();
                            } else {
                                // Saves the position every step, so a restart loses at most one
                                // step's progress.
                                RealmWorkout.save_progress(wm.activity_tag, current_set.progress_timer.currentTimeMillis(), elapsed_timer.currentTimeMillis());
                                wm.updateTimers();
                                targetPowerEvent = current_set.target_power.getTargetEvent(wm);
                            }

                            t_prev = t_now;

                            wm.postEvent();
                        }
                    } else {
                        current_set = null;
                        wm.stop();
                    }
                }

                // The workout power target reaches the trainer only in AUTO mode; the manual modes
                // are sent by the intensity measurement instead.
                if (wm.mode.intValue() == 0 && targetPowerEvent != null) {
                    targetPowerEvent.post(wm.mCtx);
                }

                wm.intensityMeasurement.updateIfReady();
                if (beepEvent != null) {
                    beepEvent.post(wm.mCtx);
                }
            }
        }

        public double getTargetPower() {
            if (current_set != null) {
                return current_set.target_power.getTargetPowerDisplay();
            } else {
                return 0.0;
            }
        }

        /**
         * The compensated target plus the offset and intensity, never below 0 W; 0 without a
         * current set.
         */
        public double getTargetPowerIntensityAdjusted(WorkoutMeasurement workoutMeasurement) {
            if (current_set != null) {
                double targetPower = current_set.target_power.getTargetPowerCompensated()
                        + workoutMeasurement.mShiftController.mDefaultParameters.mWorkoutParameters.PowerTargetOffset.doubleValue()
                        + (workoutMeasurement.workoutIntensity.doubleValue() / 100.0 - 1.0) * tp;
                return Math.max(0.0, targetPower);
            } else {
                return 0.0;
            }
        }

        public double getNextTargetPowerIntensityAdjusted(WorkoutMeasurement workoutMeasurement) {
            if (next_set != null) {
                double targetPower = next_set.target_power.getTargetPowerCompensated()
                        + workoutMeasurement.mShiftController.mDefaultParameters.mWorkoutParameters.PowerTargetOffset.doubleValue()
                        + (workoutMeasurement.workoutIntensity.doubleValue() / 100.0 - 1.0) * tp;
                return Math.max(0.0, targetPower);
            } else {
                return 0.0;
            }
        }

        /**
         * Walks every set, carrying wexp from each set's last sample into the next. Times are in
         * milliseconds and offset by the last point of the previous set. Example: a 60 s first set
         * ends at 60000 ms, and the second set's points start there.
         */
        public void generateWorkoutGraph(ArrayList<DataPoint> mpaPoints,
                                         ArrayList<DataPoint> powerPoints) {

            double wexp = 0.0;
            int tOffset = 0;
            for (TestWorkoutSet setWorkoutSet : set_list) {
                setWorkoutSet.target_power.calc();
                setWorkoutSet.target_power.eval();

                wexp = setWorkoutSet.target_power.calcPoints(wexp);

                double[] ts = setWorkoutSet.target_power.getTs();
                double[] mpas = setWorkoutSet.target_power.getMpas();
                double[] ps = setWorkoutSet.target_power.getPs();
                int t = tOffset;
                for (int i = 0; i < ts.length; i++) {
                    t = (int) (ts[i] * 1000.0) + tOffset;
                    mpaPoints.add(new DataPoint(t, mpas[i]));
                    powerPoints.add(new DataPoint(t, ps[i]));
                }

                tOffset = t;
                setWorkoutSet.target_power.clearPoints();
            }
        }

        /**
         * Replays the current set to the listener with the completed milliseconds and the set's
         * duration.
         */
        public void getCurrentSet(WorkoutMeasurement workoutMeasurement) {
            if (current_set != null) {
                workoutMeasurement.onSetChanged(total_progress, current_set.target_power.getDuration());
            }
        }

        /**
         * Variable length here means the set's timer follows wexp progress rather than a fixed
         * time.
         */
        public boolean isExecutingVariableLengthSmartInterval() {
            return isExecutingVariableLengthSmartInterval(current_set);
        }

        public boolean isExecutingVariableLengthSmartInterval(TestWorkoutSet set) {
            return isWexpTimer(set);
        }

        public boolean isExecutingSmartPowerInterval(TestWorkoutSet set) {
            return set != null && set.target_power != null && set.target_power.isSmart();
        }

        public String powerIntervalSubtype() {
            return powerIntervalSubtype(current_set);
        }

        public String powerIntervalSubtype(TestWorkoutSet set) {
            return isExecutingSmartPowerInterval(set) ? set.target_power.smartSubtype() : null;
        }

        public String powerIntervalGrade() {
            return powerIntervalGrade(current_set);
        }

        public String powerIntervalGrade(TestWorkoutSet set) {
            // The grade is returned only for a smart set of SLOPE type; null otherwise.
            return isExecutingSmartPowerInterval(set) && (set.target_power.isSlopeSmartSubtype()) ? String.valueOf(set.target_power.trainerPowerSlope) : null;
        }

        public boolean isWexpTimer() {
            return isWexpTimer(current_set);
        }

        public boolean isWexpTimer(TestWorkoutSet set) {
            return set instanceof WexpProgressSet;
        }

        /**
         * Moves the current set back to 0 and commits the change to both of its timers.
         */
        public void restartInterval(WorkoutMeasurement wm) {
            synchronized (workout_lock) {
                if (current_set != null) {
                    current_set.setProgressPosition(0);
                    current_set.commitProgress();
                }
            }
        }

        /**
         * Does nothing on the last set. Otherwise it stages a position one millisecond past the
         * upper limit, which sets the reached flag. The step that follows, outside the lock, then
         * sees the limit and advances.
         */
        public void skip(WorkoutMeasurement workoutMeasurement) {
            synchronized (workout_lock) {
                if (next_set == null) {
                    return;
                }

                if (current_set != null) {
                    current_set.skipToUpperLimit();
                    current_set.commitProgress();
                }
            }

            if (current_set != null) {
                workout_do_step(workoutMeasurement);
            }
        }

        /**
         * The wall-clock time since a scheduled start, or the elapsed clock for an unscheduled
         * workout.
         */
        public int getElapsedTime() {
            return startTimeSeconds > 0 ? (int)(System.currentTimeMillis() - (startTimeSeconds * 1000)) : elapsed_timer.currentTimeMillis();
        }
    }
    /**
     * Starts empty. init() replaces it with a decoded workout, and stop() with an empty one.
     */
    public Workout mWorkout = new Workout();

    /**
     * The start time in seconds; telemetry reports its start, end and current times from this
     * value.
     */
    public long t0 = System.currentTimeMillis()/1000;

    /**
     * Set by start() and cleared by stop(). stop() sends the trainer command only when it was set.
     */
    public final AtomicBoolean inProgress = new AtomicBoolean(false);

    public DecimalFormat integerFormat = Util.getDecimalFormat("0");

    public interface PopupControlInterface {
    }

    public PopupControlInterface popupControlInterface;

    /**
     * Registers itself with the service under its key at construction. updateIfReady notifies on
     * every call, and subclasses override it to notify only on meaningful changes.
     */
    public abstract static class WorkoutSpecificMeasurement extends Measurement {
        public WorkoutSpecificMeasurement(MainService mainService, String key) {
            super();
            mainService.registerMeasurement(key, this);
        }

        public void updateIfReady() {
            notifyMeasurementChanged();
        }
    }

    public String activity_tag;

    /**
     * Reset to 0 by getTargetEvent whenever a power target is built.
     */
    public int mode_workout;

    public WorkoutSpecificMeasurement targetPowerMeasurement;
    public WorkoutSpecificMeasurement targetMpaMeasurement;
    public WorkoutSpecificMeasurement setCountMeasurement;
    public WorkoutSpecificMeasurement timeRemainingMeasurement;
    public WorkoutSpecificMeasurement timeElapsedMeasurement;
    public WorkoutSpecificMeasurement intervalMeasurement;
    public WorkoutSpecificMeasurement intensityMeasurement;
    public WorkoutSpecificMeasurement targetModeMeasurement;

    public double getCurrentPower() {
        return currentPower;
    }

    public double getTargetMpa() {
        return mWorkout.getTargetMpa();
    }

    public Double getGradePercent() {
        if(mWorkout.current_set!=null){
            return mWorkout.current_set.target_power.trainerPowerSlope;
        } else {
            return 0.0;
        }
    }

    public String getName() {
        return workoutName;
    }

    /**
     * The displayed target plus the manual offset and intensity scaling, never below 0. Example:
     * 300 W displayed, a 10 W offset and 95 % with tp 250 give 300 + 10 - 12.5 = 297.5 W.
     */
    public double getTargetPower() {
        if (isEmpty()) {
            return 0.0;
        } else {
            return Math.max(0,
                    mWorkout.getTargetPower()
                            + mShiftController.mDefaultParameters.mWorkoutParameters.PowerTargetOffset.doubleValue()
                            + (workoutIntensity.doubleValue() / 100.0 - 1.0) * mWorkout.tp);
        }
    }

    public boolean hasTargetPower() {
        return !isEmpty();
    }

    /**
     * getTargetMpa returns -1 without a current set, so this is false then.
     */
    public boolean hasTargetMpa() {
        return getTargetMpa() > 0.0;
    }

    public void updateTimers() {
        intervalMeasurement.updateIfReady();
        timeElapsedMeasurement.updateIfReady();
        timeRemainingMeasurement.updateIfReady();
    }

    public final void onSetChanged(int elapsed, int duration) {
        setCountMeasurement.updateIfReady();

        if (mOnSetChangedListener != null) {
            mOnSetChangedListener.onSetChanged(elapsed, duration);
        }
    }

    /**
     * Replays the current set immediately, so a newly registered listener does not wait for the
     * next set change.
     */
    public void registerOnSetChangedListener(OnSetChangedListener onSetChangedListener) {
        mOnSetChangedListener = onSetChangedListener;
        getCurrentSet();
    }

    public void setOnWorkoutChangedListener(Runnable onWorkoutChangedListener) {
        this.onWorkoutChangedListener = onWorkoutChangedListener;
    }

    public void getCurrentSet() {
        mWorkout.getCurrentSet(this);
    }

    public boolean dontShowPopupOnce = false;

    public void setPopupShown(boolean b) {
        this.popupShown = b;
    }

    /**
     * Opens the popup only when the app is in the foreground. dontShowPopupOnce, set by skip(),
     * swallows exactly one launch.
     */
    public final void start_popup() {
        final Context context = mCtx.get();
        if (context != null && !popupShown) {
            MyApplication.request(mCtx.get(), new ICallback<MyApplication>() {
                @Override
                public void onResult(Exception e, MyApplication myApplication) {
                    if (myApplication.isAppInForeground(context)) {
                        if (dontShowPopupOnce) {
                            dontShowPopupOnce = false;
                        } else {
                            popupShown = true;
                            Intent popupIntent = new Intent(context, WorkoutPopupActivity.class);
                            popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(popupIntent);
                        }
                    }
                }
            });
        }
    }

    public void setPopupControlInterface(PopupControlInterface popupControlInterface) {
        this.popupControlInterface = popupControlInterface;
    }

    /**
     * Steps the parameter by p.unit times val and clamps it to [min, max]. Example: the slope at
     * 99.5 with a unit of 0.5 and val 1 becomes 100, and further presses keep it at 100.
     */
    public final void updateTrainerValue(ParameterType p, double val) {
        double targetValue = p.doubleValue() + p.unit * val;

        if (targetValue > p.max) {
            targetValue = p.max;
        } else if (targetValue < p.min) {
            targetValue = p.min;
        }

        p.setValue(targetValue);
    }

    /**
     * Sends a fixed 50 W power target to the trainer.
     */
    public final void stopFitnessEquipment() {
        new Parser.TargetPowerEvent(50.0).post(mCtx);
    }

    /**
     * Remembers the activity tag and rebuilds the saved workout unless stop() marked it with
     * negative progress. It then registers both listeners; a null tag does nothing.
     */
    public void reset(String at) {
        if (at == null) {
            return;
        }

        activity_tag = at;

        RealmWorkout rt = RealmWorkout.get(activity_tag);
        if (rt != null && rt.realmGet$total_progress() >= 0) {
            init(rt.get_workout(mShiftController));
        }

        fatigueListener.register();
        power_listener.register();
    }

    /**
     * Switches the mode to AUTO and clears the offset before starting. Calling onEvent(null) runs
     * the first step at once, and the null event skips the scheduled-start check and the
     * telemetry.
     */
    public void start() {
        mode.setValue(0.0);
        intensityMeasurement.updateIfReady();
        targetModeMeasurement.updateIfReady();
        mShiftController.mDefaultParameters.mWorkoutParameters.PowerTargetOffset.setValue(0.0);

        t0 = System.currentTimeMillis()/1000;

        inProgress.set(true);
        mWorkout.start(this, activity_tag);
        fatigueListener.register();
        fatigueListener.onEvent(null);

        timeElapsedMeasurement.updateIfReady();
    }

    /**
     * Sends the 50 W command only if a workout was running. The Workout is closed and replaced by
     * an empty one, and the saved record gets total_progress -1, so start and reset will not
     * resume it. The workout-changed listener runs once and is then cleared.
     */
    public void stop() {
        if (inProgress.get()) {
            stopFitnessEquipment();
            inProgress.set(false);
        }

        if (mWorkout != null) {
            mWorkout.close(mCtx.get());
        }
        mWorkout = new Workout();

        targetPowerMeasurement.updateIfReady();
        targetMpaMeasurement.updateIfReady();

        Realm realm = Realm.getInstance(FatigueMeasurement.buildRealmConfig(activity_tag));

        if (realm != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmWorkout realmWorkout = realm.where(RealmWorkout.class).findFirst();
                    if (realmWorkout != null) {
                        realmWorkout.realmSet$total_progress(-1);
                    }
                }
            });
            realm.close();
        }

        workoutName = "";
        currentPower = 0;
        setCountMeasurement.updateIfReady();
        targetPowerMeasurement.updateIfReady();
        targetMpaMeasurement.updateIfReady();

        fatigueListener.unregister();

        if (onWorkoutChangedListener != null) {
            onWorkoutChangedListener.run();
            onWorkoutChangedListener = null;
        }
    }

    public void unregisterListeners() {
        onWorkoutChangedListener = null;
        mOnSetChangedListener = null;
    }

    /**
     * Stops both service subscriptions; the registered measurements are untouched.
     */
    public void close() {
        power_listener.unregister();
        fatigueListener.unregister();
    }

    public final void postEvent() {
        observer.onNext(this);
    }

    /**
     * True while the workout holds no sets, as with the default Workout.
     */
    public boolean isEmpty() {
        return mWorkout.set_list.isEmpty();
    }

    public boolean isStarted() {
        return inProgress.get();
    }

    public int getElapsedTime() {
        return mWorkout.getElapsedTime();
    }

    public int getSetProgressRemaining() {
        return mWorkout.getSetProgressRemaining();
    }

    public int getWorkoutLength() {
        return mWorkout.total_length;
    }

    /**
     * Wires both listeners to the service streams and creates every measurement, each registering
     * itself under its key. The two intensity buttons are kept only by that registration, not in
     * fields.
     */
    public WorkoutMeasurement(MainService mainService, ShiftController mShiftController) {
        this.mShiftController = mShiftController;
        mCtx = new WeakReference<>(mainService);

        observer = mainService.workoutData;

        power_listener = new RxListener<Parser.PowerDataEvent>(mainService.filteredPowerData) {
            @Override
            public void onEvent(Parser.PowerDataEvent event) {
                WorkoutMeasurement.this.currentPower = event.getData();
            }
        };

        fatigueListener = new RxListener<FatigueMeasurement>(mainService.fatigueData) {
            public XertAuthHelper xauth = new XertAuthHelper();

            @Override
            public void unregister() {
                super.unregister();
            }

            // Builds comma-separated lists for the current and next sets: "duration" for
            // wexp-timed sets, then the lower-cased smart subtype. A slope subtype also adds grade
            // or grade_next. Example: a wexp-timed TargetWexpTargetPower set gives smart =
            // "duration,smart".
            public final void addSmartIntervalParams(Map map) {
                List<String> smartList = new ArrayList<>();
                List<String> smartNextList = new ArrayList<>();

                if (mWorkout.isExecutingVariableLengthSmartInterval()) {
                    smartList.add("duration");
                }

                if (mWorkout.isExecutingVariableLengthSmartInterval(mWorkout.next_set)) {
                    smartNextList.add("duration");
                }

                String smartPower = mWorkout.powerIntervalSubtype();
                if (smartPower != null) {
                    smartList.add(smartPower.toLowerCase());
                    if (smartPower.equalsIgnoreCase("slope")) {
                        String grade = mWorkout.powerIntervalGrade();
                        if (grade != null) {
                            map.put("grade", grade);
                        }
                    }
                }

                smartPower = mWorkout.powerIntervalSubtype(mWorkout.next_set);
                if (smartPower != null) {
                    smartNextList.add(smartPower.toLowerCase());
                    if (smartPower.equalsIgnoreCase("slope")) {
                        String grade = mWorkout.powerIntervalGrade(mWorkout.next_set);
                        if (grade != null) {
                            map.put("grade_next", grade);
                        }
                    }
                }

                if (smartList.size() > 0) {
                    StringBuffer buf = new StringBuffer();
                    for (int i = 0; i < smartList.size(); i++) {
                        buf.append(smartList.get(i));
                        if (i < smartList.size() - 1) {
                            buf.append(",");
                        }
                    }

                    map.put("smart", buf.toString());
                }

                if (smartNextList.size() > 0) {
                    StringBuffer buf = new StringBuffer();
                    for (int i = 0; i < smartNextList.size(); i++) {
                        buf.append(smartNextList.get(i));
                        if (i < smartNextList.size() - 1) {
                            buf.append(",");
                        }
                    }

                    map.put("smart_next", buf.toString());
                }
            }

            // Reports carbohydrate and fat in grams, and the fat ratio as a percentage.
            public final void addFatCarbsInfo(Map map, FatigueMeasurement fm, double tp, double hie) {
                double choG = fm.choMeasurementG.doubleValue();
                double fatG = fm.fatMeasurementG.doubleValue();

                map.put("tgc", String.valueOf(choG));
                map.put("tgf", String.valueOf(fatG));

                double fatRatio = XertMath.fatRatio(fm.session_tracker.p3, tp, hie);

                map.put("fcratio", String.valueOf(fatRatio * 100.0));
            }

            // Scales the normalized speed by 3.6 and the distance by 1/1000 into the kph and km
            // values the variable names describe.
            public final void addNormalizedSpeedAndDistanceInfo(Map map, FatigueMeasurement fm) {
                double speedKph = fm.session_tracker.realmGet$nspd()*3.6;
                double distKm = fm.session_tracker.realmGet$ndist()/1000.0;
                map.put("nspd", String.valueOf(speedKph));
                map.put("ndist", String.valueOf(distKm));
            }

            @Override
            public void onEvent(FatigueMeasurement event) {
                // For a workout scheduled in the future, the step is skipped while the event's
                // current workout has not started. A null event always steps.
                if (event != null && mWorkout != null && mWorkout.hasStartTimeInTheFuture()) {
                    WorkoutMeasurement workoutMeasurement = event.getCurrentWorkout();

                    if (workoutMeasurement != null && !workoutMeasurement.isStarted()) {
                        return;
                    }
                }

                mWorkout.workout_do_step(WorkoutMeasurement.this);

                targetPowerMeasurement.updateIfReady();
                targetMpaMeasurement.updateIfReady();

                // "paused" or "workout" while a workout is loaded; otherwise "activity" or
                // "ready", depending on whether an activity is detected.
                String status = !WorkoutMeasurement.this.isEmpty() ? (mWorkout.paused.get() ? "paused" : "workout")
                        : MyApplication.activityIsDetected(mCtx.get()) ? "activity" : "ready";

                // Telemetry is sent only for real events, and only when the telemetry option is
                // on.
                if (event != null && mShiftController.mDefaultParameters.mWorkoutParameters.telemetry.booleanValue()) {
                    ShiftController shiftController = mShiftController;
                    double pmax = shiftController.getPmax0();
                    double tp = shiftController.mDefaultParameters.mAthleteParameters.CriticalPower.doubleValue();
                    double hie = shiftController.mDefaultParameters.mAthleteParameters.wPrime.doubleValue();

                    Map<String, String> map = new HashMap<>();
                    map.put("status", status);
                    // Times are in seconds: the start, the start plus the workout length, and the
                    // start plus progress.
                    map.put("start_time", String.valueOf(t0));
                    map.put("end_time", String.valueOf(t0 + (WorkoutMeasurement.this.getWorkoutLength()/1000)));
                    map.put("time", String.valueOf(t0 + (mWorkout.getProgress()/1000)));
                    map.put("pwr", String.valueOf(event.session_tracker.p1));
                    map.put("p3", String.valueOf(event.session_tracker.p3));
                    map.put("p5", String.valueOf(event.session_tracker.p5));
                    map.put("spd", String.valueOf(event.session_tracker.realmGet$spd()));
                    map.put("mpa", String.valueOf(Math.min(event.session_tracker.mpa, pmax))); // mpa can exceed Pmax
                    map.put("int", String.valueOf(mWorkout.interval_index + 1));
                    map.put("int_tot", String.valueOf(mWorkout.set_list.size()));
                    map.put("int_elapsed", String.valueOf(mWorkout.getIntervalProgress()/1000));
                    map.put("int_remain", String.valueOf(mWorkout.getIntervalProgressRemaining()/1000));
                    map.put("int_duration", String.valueOf(mWorkout.getIntervalProgressTotal()/1000));
                    map.put("int_duration_next", String.valueOf(mWorkout.getNextIntervalProgressTotal()/1000));
                    map.put("xss", String.valueOf(event.session_tracker.realmGet$xss()));
                    map.put("xlss", String.valueOf(event.session_tracker.realmGet$xlss()));
                    map.put("xhss", String.valueOf(event.session_tracker.realmGet$xhss()));
                    map.put("xpss", String.valueOf(event.session_tracker.realmGet$xpss()));
                    map.put("xep", String.valueOf(event.session_tracker.realmGet$xep()));
                    map.put("sfd", String.valueOf(event.session_tracker.realmGet$sfd()));
                    map.put("fd", String.valueOf(event.session_tracker.realmGet$fd()));
                    map.put("tw", String.valueOf(event.session_tracker.realmGet$tw()));
                    map.put("tws", String.valueOf(event.session_tracker.realmGet$ts()));

                    map.put("bt", String.valueOf(event.session_tracker.realmGet$breakthrough()));

                    map.put("mmp30s", String.valueOf(event.getMmp(30.0)));
                    map.put("mmp180s", String.valueOf(event.getMmp(180.0)));

                    // The same tp - hie / 400 formula Workout uses for ltp.
                    double ltp = tp - hie / 400.0;
                    map.put("ltp", String.valueOf(ltp));
                    if (mWorkout.current_set != null) {
                        String setName = mWorkout.current_set.name;
                        if (setName != null) {
                            map.put("set_name", setName);
                        }
                    }

                    map.put("xds", String.valueOf(event.session_tracker.realmGet$currentXds()));

                    addFatCarbsInfo(map, event, tp, hie);

                    map.put("pp", String.valueOf(pmax));
                    map.put("tp", String.valueOf(tp));
                    map.put("hie", String.valueOf(hie));
                    map.put("tgt", String.valueOf(mWorkout.getTargetPowerIntensityAdjusted(WorkoutMeasurement.this)));
                    // Maps the target to a 25 to 100 scale over 0 to 1.2 times pmax. Example: 300
                    // W with a pmax of 1200 gives 300 / 1440 * 75 + 25, about 40.6.
                    double tgt_range = mWorkout.getTargetPowerIntensityAdjusted(WorkoutMeasurement.this) / (pmax * 1.2) * 75.0 + 25.0;
                    map.put("tgt_range", String.valueOf(tgt_range));
                    map.put("tgt_next", String.valueOf(mWorkout.getNextTargetPowerIntensityAdjusted(WorkoutMeasurement.this)));
                    map.put("tgt_mpa", String.valueOf(mWorkout.getTargetMpa()));
                    map.put("cad_opt", String.valueOf(event.get_optimal_cadence(mWorkout.getTargetPowerIntensityAdjusted(WorkoutMeasurement.this))));
                    map.put("cad_opt_next", String.valueOf(event.get_optimal_cadence(mWorkout.getNextTargetPowerIntensityAdjusted(WorkoutMeasurement.this))));

                    addSmartIntervalParams(map);

                    map.put("lap_ap", String.valueOf(event.lap_tracker.realmGet$p_avg()));
                    map.put("ap", String.valueOf(event.session_tracker.realmGet$p_avg()));
                    map.put("max_pwr", String.valueOf(event.lap_tracker.realmGet$pmax()));

                    map.put("lap_avg_spd", String.valueOf(event.lap_tracker.realmGet$spd_avg()));
                    map.put("lap_avg_hr", String.valueOf(event.lap_tracker.realmGet$hr_avg()));
                    map.put("avg_hr", String.valueOf(event.session_tracker.realmGet$hr_avg()));
                    map.put("lap_max_hr", String.valueOf(event.lap_tracker.realmGet$hr_max()));
                    map.put("max_hr", String.valueOf(event.session_tracker.realmGet$hr_max()));
                    map.put("lap_avg_cad", String.valueOf(event.lap_tracker.realmGet$cad_avg()));
                    map.put("max_cad", String.valueOf(event.session_tracker.realmGet$cad_max()));
                    map.put("cad", String.valueOf(event.session_tracker.realmGet$cad()));
                    map.put("hr", String.valueOf(event.session_tracker.realmGet$hr()));

                    // The fraction of the workout done, from 0 to 1; 0 when the length is unknown.
                    double progress = 0.0;
                    if (mWorkout.getLength() > 0) {
                        progress = ((double)mWorkout.getProgress())*1.0/((double)mWorkout.getLength());
                    }
                    map.put("progress", String.valueOf(progress));

                    // The current set's timer speed, which can range from 0.5 to 2 for wexp-timed
                    // sets; 1 without a set.
                    double rate = 1.0;
                    if (mWorkout.current_set != null) {
                        rate = mWorkout.current_set.progress_timer.speed;
                    }
                    map.put("rate", String.valueOf(rate));

                    int elapsed = 0;
                    if (mWorkout.getLength() > 0) {
                        elapsed = mWorkout.getProgress();
                    }
                    map.put("elapsed", String.valueOf(elapsed));

                    map.put("id", mWorkout.path);

                    addNormalizedSpeedAndDistanceInfo(map, event);

                    xauth.postTelemetry(map, shiftController.mDefaultParameters.pusherChannel.toString());
                    Database.uploadLogs();
                }
            }
        };

        // Shows the adjusted target in whole watts, coloured by power level. A tap opens the
        // offset picker.
        targetPowerMeasurement = new WorkoutSpecificMeasurement(mainService, "TargetPower") {
            @Override
            public String getTitle() {
                return WorkoutMeasurement.this.hasTargetPower() ? "Target" : "";
            }

            @Override
            public String getDisplayData() {
                return WorkoutMeasurement.this.hasTargetPower() ? integerFormat.format(WorkoutMeasurement.this.getTargetPower()) : "";
            }

            @Override
            public boolean format(TextView view) {
                int color = Util.getDefaultPowerColor(mShiftController, WorkoutMeasurement.this.getTargetPower());
                if (color != view.getCurrentTextColor()) {
                    view.setTextColor(color);
                }
                view.setText(getDisplayData());
                return true;
            }

            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                ParameterPickerStandalone.createParameterInterface(context, mShiftController.mDefaultParameters.mWorkoutParameters.PowerTargetOffset, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming the offset switches the mode to 4, which the mode display
                        // shows as OFF.
                        mode.setValue(4.0);
                        targetModeMeasurement.updateIfReady();
                        notifyMeasurementChanged();
                    }
                });
            }
        };

        targetMpaMeasurement = new WorkoutSpecificMeasurement(mainService, "TargetMPA") {
            @Override
            public String getTitle() {
                return WorkoutMeasurement.this.hasTargetMpa() ? "Target MPA" : "";
            }

            @Override
            public String getDisplayData() {
                return WorkoutMeasurement.this.hasTargetMpa() ? integerFormat.format(WorkoutMeasurement.this.getTargetMpa()) : "";
            }

            @Override
            public boolean format(TextView view) {
                int color;
                // Yellow marks a wexp-timed set, whose length can change; green marks a fixed-time
                // set.
                if (mWorkout.isWexpTimer()) {
                    color = Util.resolveColor(view.getContext(), R.color.flatYellow);
                } else {
                    color = Util.resolveColor(view.getContext(), R.color.flatGreen);
                }
                if (color != view.getCurrentTextColor()) {
                    view.setTextColor(color);
                }
                view.setText(getDisplayData());
                return true;
            }
        };

        // Shows the set as index+1 over the count, or N/A when there are no sets. A tap swaps in
        // the remaining-time display.
        setCountMeasurement = new WorkoutSpecificMeasurement(mainService, "WorkoutSet") {
            public int setIndex = 0;
            public boolean recovery = false;
            public int setCount = 0;

            @Override
            public void onClick(View view) {
                 replace("WorkoutTimeRemaining");
            }

            @Override
            public String getDisplayData() {
                return setCount > 0 ? ((setIndex + 1) + "/" + setCount) : "N/A";
            }

            @Override
            public String getUnit() {
                return recovery ? "Recovery" : null;
            }

            @Override
            public void updateIfReady() {
                // Notifies only when the index or the set count has changed.
                int _setCount = mWorkout.set_list.size();

                if (setIndex != mWorkout.interval_index || _setCount != setCount) {
                    setIndex = mWorkout.interval_index;
                    setCount = _setCount;
                    super.updateIfReady();
                }
            }

            @Override
            public String getTitle() {
                return "Set";
            }
        };

        // Shows the whole workout's remaining time. A tap swaps in the set counter.
        timeRemainingMeasurement = new WorkoutSpecificMeasurement(mainService, "WorkoutTimeRemaining") {
            public int timeRemaining = 0;

            @Override
            public void onClick(View view) {
                setCountMeasurement.updateIfReady();
                replace("WorkoutSet");
            }

            @Override
            public String getDisplayData() {
                return Util.formatTime(timeRemaining/1000);
            }

            @Override
            public void updateIfReady() {
                // Compares the old and new remaining times. Small differences refresh only when
                // close to a one-second step. Example: going from 60000 to 59020 ms gives 980, so
                // the display refreshes; 59500 gives 500, so it does not.
                int _timeRemaining = timeRemaining - mWorkout.getProgressRemaining();

                // small changes only refresh on roughly one-second steps
                if (Math.abs(_timeRemaining) <= 2000) {
                    if (Math.abs(_timeRemaining - 1000) >= 50) {
                        return;
                    }
                }

                timeRemaining = mWorkout.getProgressRemaining();
                super.updateIfReady();
            }

            @Override
            public String getTitle() {
                return "Remaining";
            }
        };

        // State 0 means no workout, 1 loaded but not started, and 2 running. The title, the colour
        // and the tap action follow that state.
        timeElapsedMeasurement = new WorkoutSpecificMeasurement(mainService, "WorkoutTimer") {
            public int workoutProgress = 0;

            public final int getState() {
                 if (WorkoutMeasurement.this.isEmpty()) {
                     return 0;
                 } else {
                     return inProgress.get() ? 2 : 1;
                 }
            }

            @Override
            public String getTitle() {
                 if (getState() == 2) {
                     return "Elapsed";
                 } else {
                     return "";
                 }
            }

            @Override
            public String getDisplayData() {
                return "ERROR";
            }

            // Pausing comes first, then the dialog. Its dismiss handler resumes the workout unless
            // a Save, Discard or Yes button cleared resumeOnDismiss first.
            @Override
            public void onClick(View view) {
                if (getState() != 0) {
                    WorkoutMeasurement.this.pause();
                    AtomicBoolean resumeOnDismiss = new AtomicBoolean(true);
                    Util.genericDialog(view.getContext(), "Workout Paused", dialog -> {
                        // Reads the flag and re-arms it in one step, so a later dismissal resumes
                        // as usual.
                        if (resumeOnDismiss.getAndSet(true)) {
                            WorkoutMeasurement.this.resume();
                        }
                    }, -1, -2,
                            new Util.GenericButton("Resume") {
                                @Override
                                public void onClick(View view) {
                                    dismiss();
                                }
                            },
                            new Util.GenericButton("End Activity") {
                                @Override
                                public void onClick(View view) {
                                    Util.genericDialog(view.getContext(), "End Activity?", dialog -> {
                                        dismiss();
                                    }, -1, -2,
                                            new Util.GenericButton("Save",
                                                    Util.resolveColor(view.getContext(), android.R.color.holo_green_light)) {
                                                @Override
                                                public void onClick(View view) {
                                                    // Cleared so that dismissing after ending the
                                                    // activity does not resume the workout.
                                                    resumeOnDismiss.set(false);
                                                    dismiss();
                                                    MyApplication.request(view.getContext(), new ICallback<MyApplication>() {
                                                        @Override
                                                        public void onResult(Exception e, MyApplication application) {
                                                            application.stop();
                                                        }
                                                    });

                                                    updateIfReady();
                                                }
                                            },
                                            new Util.GenericButton("Discard",
                                                    Util.resolveColor(view.getContext(), android.R.color.holo_red_light)) {
                                                @Override
                                                public void onClick(View view) {
                                                    resumeOnDismiss.set(false);
                                                    dismiss();
                                                    MyApplication.request(view.getContext(), new ICallback<MyApplication>() {
                                                        @Override
                                                        public void onResult(Exception e, MyApplication application) {
                                                            application.deleteActivity();
                                                        }
                                                    });

                                                    updateIfReady();
                                                }
                                            })
                                            .show();
                                }
                            },
                            new Util.GenericButton("End Workout") {
                                @Override
                                public void onClick(View view) {
                                    Util.genericDialog(view.getContext(), "End workout?", dialog -> {
                                        dismiss();
                                    }, -1, -2,
                                            new Util.GenericButton("No",
                                                    Util.resolveColor(view.getContext(), android.R.color.holo_red_light)) {
                                                @Override
                                                public void onClick(View view) {
                                                    dismiss();
                                                }
                                            },
                                            new Util.GenericButton("Yes",
                                                    Util.resolveColor(view.getContext(), android.R.color.holo_green_light)) {
                                                @Override
                                                public void onClick(View view) {
                                                    resumeOnDismiss.set(false);
                                                    dismiss();
                                                    WorkoutMeasurement.this.stop();
                                                    updateIfReady();
                                                }
                                            })
                                            .show();
                                }
                            })
                            .show();
                } else if (view.getContext() instanceof MainActivity) {
                    ((MainActivity) view.getContext()).showWorkoutSelectionTabs(false);
                }
            }

            @Override
            public boolean format(TextView view) {
                int color;
                String text;
                switch (getState()) {
                    case 0: {
                        color = Util.resolveColor(view.getContext(), R.color.flatRed);
                        text = "Select";
                        break;
                    }
                    case 1: {
                        color = Util.resolveColor(view.getContext(), R.color.flatYellow);
                        text = "Start";
                        break;
                    }
                    default: {
                        color = Util.resolveColor(view.getContext(), R.color.flatGreen);
                        text = Util.formatTime(workoutProgress);
                        break;
                    }
                }

                if (color != view.getCurrentTextColor()) {
                    view.setTextColor(color);
                }
                view.setText(text);
                return true;
            }

            @Override
            public void updateIfReady() {
                // The display changes once per whole elapsed second.
                int progress = WorkoutMeasurement.this.getElapsedTime()/1000;
                if (progress != workoutProgress) {
                    workoutProgress = progress;
                    super.updateIfReady();
                }
            }
        };

        // Shows the seconds left in the current set. A tap offers skip, restart or resume.
        intervalMeasurement = new WorkoutSpecificMeasurement(mainService, "IntervalTimer") {

            public int intervalProgress;

            @Override
            public void onClick(View view) {
                // During a scheduled workout in progress, skipping is refused with a message.
                if (mWorkout.hasStartTime() && mWorkout.isScheduledWorkoutInProgress()) {
                    AlertUtils.okDialog(view.getContext(), "", view.getContext().getString(R.string.no_interval_skip_during_group_workout));
                } else {
                    Util.genericDialog(view.getContext(), "Interval", dialog -> {
                    }, -1, -2,
                            new Util.GenericButton("Skip") {
                                @Override
                                public void onClick(View view) {
                                    WorkoutMeasurement.this.skip();
                                    dismiss();
                                }
                            },
                            new Util.GenericButton("Restart") {
                                @Override
                                public void onClick(View view) {
                                    WorkoutMeasurement.this.restart();
                                    dismiss();
                                }
                            },
                            new Util.GenericButton("Resume") {
                                @Override
                                public void onClick(View view) {
                                    dismiss();
                                }
                            })
                            .show();
                }
            }

            @Override
            public String getDisplayData() {
                return Util.formatTime(Math.max(0, intervalProgress));
            }

            @Override
            public boolean format(TextView view) {
                int color;
                if (mWorkout.isWexpTimer()) {
                    color = Util.resolveColor(view.getContext(), R.color.flatYellow);
                } else {
                    color = Util.resolveColor(view.getContext(), R.color.flatGreen);
                }
                if (color != view.getCurrentTextColor()) {
                    view.setTextColor(color);
                }
                view.setText(getDisplayData());
                return true;
            }

            @Override
            public String getTitle() {
                return "Interval";
            }

            @Override
            public String getSubtitle() {
                return mWorkout.isWexpTimer() ? "SMART" : super.getSubtitle();
            }

            // The remaining set time in milliseconds, taken from the unlimited timer.
            @Override
            public double doubleValue() {
                return mWorkout.getSetProgressRemaining();
            }

            @Override
            public void updateIfReady() {
                // Notifies only when the whole seconds remaining change.
                int _intervalProgress = mWorkout.getSetProgressRemaining()/1000;

                if (_intervalProgress != intervalProgress) {
                    intervalProgress = _intervalProgress;
                    super.updateIfReady();
                }
            }
        };

        new WorkoutSpecificMeasurement(mainService, "IntensityPlus") {
            @Override
            public String getTitle() {
                return null;
            }

            @Override
            public String getDisplayData() {
                return "{fa-arrow-circle-up}";
            }

            @Override
            public String getTitleText() {
                return "Adjust Up";
            }

            @Override
            public boolean format(TextView view) {
                return super.format(view);
            }

            @Override
            public void onClick(View view) {
                // Steps the parameter that belongs to the current mode. Mode 4 changes nothing.
                switch (mode.intValue()) {
                    case 0: {
                        updateTrainerValue(workoutIntensity, 1.0);
                        break;
                    }
                    case 1: {
                        updateTrainerValue(trainerResistance, 1.0);
                        break;
                    }
                    case 2: {
                        updateTrainerValue(trainerSlope, 1.0);
                        break;
                    }
                    case 3: {
                        updateTrainerValue(trainerWatts, 1.0);
                        break;
                    }
                }

                intensityMeasurement.updateIfReady();
            }

            @Override
            public boolean isPublic() {
                return true;
            }
        };

        new WorkoutSpecificMeasurement(mainService, "IntensityMinus") {
            @Override
            public String getTitle() {
                return null;
            }

            @Override
            public String getDisplayData() {
                return "{fa-arrow-circle-down}";
            }

            @Override
            public String getTitleText() {
                return "Adjust Down";
            }

            @Override
            public void onClick(View view) {
                // The same mapping as the up button, with the step reversed.
                switch (mode.intValue()) {
                    case 0: {
                        updateTrainerValue(workoutIntensity, -1.0);
                        break;
                    }
                    case 1: {
                        updateTrainerValue(trainerResistance, -1.0);
                        break;
                    }
                    case 2: {
                        updateTrainerValue(trainerSlope, -1.0);
                        break;
                    }
                    case 3: {
                        updateTrainerValue(trainerWatts, -1.0);
                        break;
                    }
                }

                intensityMeasurement.updateIfReady();
            }

            @Override
            public boolean isPublic() {
                return true;
            }
        };

        // Shows and sends the value that the current trainer mode controls. In AUTO it shows the
        // workout intensity, or the interval grade during a smart slope interval.
        intensityMeasurement = new WorkoutSpecificMeasurement(mainService, "WorkoutIntensity") {
            @Override
            public String getTitle() {
                switch (mode.intValue()) {
                    case 0: {
                        if (isWorkoutExecutingSmartSlopeInterval()) {
                            return "Slope";
                        } else {
                            return "Intensity";
                        }
                    }
                    case 1: {
                        return "Resistance";
                    }
                    case 2: {
                        return "Slope";
                    }
                    case 3: {
                        return "ERG";
                    }
                    default: {
                        return "";
                    }
                }
            }

            public DecimalFormat format = Util.getDecimalFormat("1");
            public DecimalFormat slopeFormat = Util.getDecimalFormat("0.0");

            // True while the current set is a smart interval of SLOPE type.
            public final boolean isWorkoutExecutingSmartSlopeInterval() {
                return mWorkout.powerIntervalGrade() != null;
            }

            public final boolean isAutoMode() {
                return mode.intValue() == 0;
            }

            // In AUTO during a slope interval it shows the interval's grade; otherwise it shows
            // the manual slope parameter.
            public final String slopeDisplayPercent() {
                double slope_pct =
                        isWorkoutExecutingSmartSlopeInterval() && isAutoMode()
                                ? mWorkout.current_set.target_power.trainerPowerSlope
                                : trainerSlope.doubleValue();
                return slopeFormat.format(slope_pct) + "%";
            }

            @Override
            public String getDisplayData() {
                switch (mode.intValue()) {
                    case 0: {
                        if (isWorkoutExecutingSmartSlopeInterval()) {
                            return slopeDisplayPercent();
                        } else {
                            return workoutIntensity.intValue() + "%";
                        }
                    }
                    case 1: {
                        return format.format(trainerResistance.doubleValue()) + "%";
                    }
                    case 2: {
                        return slopeDisplayPercent();
                    }
                    case 3: {
                        return trainerWatts.intValue() + "w";
                    }
                    default: {
                        return null;
                    }
                }
            }

            // Passes on the latest mode at most once per second. Modes 1 to 3 send the resistance,
            // slope or watts value; modes 0 and 4 send nothing from here.
            public PublishSubject<Integer> throttledUpdate = PublishSubject.create();

            public Disposable disposable = throttledUpdate
                    .throttleLatest(1, TimeUnit.SECONDS)
                    .subscribe(
                            a -> {
                                switch ((int) a) {
                                    case 1: {
                                        new Parser.TargetResistanceEvent(trainerResistance.doubleValue()).notifyListeners();
                                        break;
                                    }
                                    case 2: {
                                        new Parser.TargetSlopeEvent(trainerSlope.doubleValue()).notifyListeners();
                                        break;
                                    }
                                    case 3: {
                                        new Parser.TargetPowerEvent(trainerWatts.doubleValue()).notifyListeners();
                                    }
                                }
                            }
                    );

            @Override
            public void updateIfReady() {
                // Every refresh pushes the mode, so manual changes reach the trainer within about
                // a second of the latest change.
                throttledUpdate.onNext(mode.intValue());
                super.updateIfReady();
            }

            // Disposes of the throttle subscription before the base close.
            @Override
            public void close() {
                if (disposable != null) {
                    disposable.dispose();
                }
                super.close();
            }

            @Override
            public boolean isPublic() {
                return true;
            }

            @Override
            public String getTitleText() {
                return "Workout Intensity";
            }
        };

        targetModeMeasurement = new WorkoutSpecificMeasurement(mainService, "WorkoutTargetMode") {
            @Override
            public String getTitle() {
                return "Mode";
            }

            @Override
            public String getDisplayData() {
                switch (mode.intValue()) {
                    case 0: {
                        return "AUTO";
                    }
                    case 1: {
                        return "RES";
                    }
                    case 2: {
                        return "Slope";
                    }
                    case 3: {
                        return "ERG";

                    }
                    case 4:
                    default: {
                        return "OFF";
                    }
                }
            }

            @Override
            public void onClick(View view) {
                // Cycles through the five pick-list values and wraps around, so mode 4 goes back
                // to 0.
                int m = mode.intValue();
                if (m < mode.pickListValues.length - 1) {
                    m++;
                } else {
                    m = 0;
                }
                mode.setValue(m);

                this.notifyMeasurementChanged();
                intensityMeasurement.notifyMeasurementChanged();
                view.requestLayout();
            }

            @Override
            public boolean isButton() {
                return true;
            }

            @Override
            public boolean isPublic() {
                return true;
            }

            @Override
            public String getTitleText() {
                return "Trainer Mode";
            }
        };
    }

    /**
     * A set that ends when progress_timer passes its duration plus 100 ms at rate 1.
     */
    public static class FixedDurationSet extends TestWorkoutSet {
        public FixedDurationSet(String name, TestTargetPower target_power) {
            super(name, target_power);
        }

        @Override
        public synchronized void start() {
            super.start();
            progress_timer.setLowerLimit(0);
            progress_timer.setUpperLimit(target_power.getDuration() + 100);
            setProgressRate(1.0);
            commitProgress();
        }

        @Override
        public boolean update(ShiftController shiftController, int dt) {
            // Returns the flag set by the progress_timer read in workout_do_step earlier in the
            // same step.
            return progress_timer.upperLimitReached;
        }
    }

    /**
     * A set whose clock speeds up or slows down so it reaches its end as wexp reaches the target.
     */
    public static class WexpProgressSet extends TestWorkoutSet {
        public WexpProgressSet(String name, TestTargetPower target_power) {
            super(name, target_power);
        }

        @Override
        public synchronized void start() {
            super.start();

            progress_timer.setLowerLimit(0);
            progress_timer.setUpperLimit(target_power.getDuration() + 100);
        }

        @Override
        public boolean update(ShiftController shiftController, int dt) {
            double tp = shiftController.mFatigueMeasurement.getTp();
            double p = shiftController.mFatigueMeasurement.getPower();
            double target_power = shiftController.mFatigueMeasurement.getCurrentWorkout().workoutIntensity.doubleValue();

            p = Math.max(0.0, p - (target_power / 100.0 - 1.0) * tp);
            double progress_wexp = shiftController.mFatigueMeasurement.getWexpForWorkout();

            // One extra second is added, so the timer leads the measured wexp progress slightly.
            int progress = this.target_power.getProgress(progress_wexp) + 1000/* ms */;

            int progress_target = this.target_power.getDuration(); // ms
            int remaining = progress_target - progress;

            int total = progress_target - progress_timer.currentTimeMillis();
            // The ratio of the clock time left to the wexp time left, clamped to 0.5 to 2. It is 2
            // once no wexp time is left. Example: a 120000 ms target, a clock at 60000 and a
            // progress of 90000 give 60000 / 30000 = 2.
            double speed_rate = remaining > 0 ? (double)total / (double)remaining : 2.0;

            if (speed_rate < 0.5) {
                speed_rate = 0.5;
            } else if (speed_rate > 2) {
                speed_rate = 2;
            }

            setProgressRate(speed_rate);
            commitProgress();

            return progress_timer.upperLimitReached;
        }
    }

    /**
     * A set pairs a target with two clocks. progress_timer carries the subclass limits and decides
     * when the set ends; uncapped_timer keeps counting for the remaining-time display. Rate and
     * position changes are staged, then applied to both clocks together by commitProgress.
     */
    public abstract static class TestWorkoutSet {
        public BasicProgressTimer progress_timer = new BasicProgressTimer();
        public BasicProgressTimer uncapped_timer = new BasicProgressTimer();
        public TestTargetPower target_power;
        public double last_speed = 0.0;
        public boolean paused = false;
        /**
         * Staged values. commitProgress applies them and clears them; a null value keeps the
         * clock's current speed or position.
         */
        public Double progress_rate_to_set = null;
        public Integer progress_position_to_set = null;

        public final String name;

        public TestWorkoutSet(String name, TestTargetPower target_power) {
            this.name = name;
            this.target_power = target_power;
        }

        /**
         * Fresh clocks drop every earlier limit, anchor and flag.
         */
        public synchronized void start() {
            progress_timer = new BasicProgressTimer();
            uncapped_timer = new BasicProgressTimer();
        }

        /**
         * Stores the current speed so resume can restore it, then freezes both clocks.
         */
        public synchronized void pause() {
            if (!paused) {
                paused = true;
                last_speed = progress_timer.speed;
                progress_timer.setSpeed(0.0, null);
                uncapped_timer.setSpeed(0.0, null);
            }
        }

        public synchronized void resume() {
            if (paused) {
                paused = false;
                progress_timer.setSpeed(last_speed, null);
                uncapped_timer.setSpeed(last_speed, null);
            }
        }

        /**
         * Pauses, then cancels any tasks scheduled on both clocks.
         */
        public synchronized void stop() {
            pause();
            progress_timer.resetSchedule();
            uncapped_timer.resetSchedule();
        }

        public abstract boolean update(ShiftController shiftController, int dt);

        /**
         * Also becomes the speed that resume restores.
         */
        public TestWorkoutSet setProgressRate(double speed_rate) {
            progress_rate_to_set = speed_rate;
            last_speed = speed_rate;
            return this;
        }

        public TestWorkoutSet setProgressPosition(int progress_time) {
            progress_position_to_set = progress_time;
            return this;
        }

        /**
         * One millisecond past the upper limit, which makes setSpeed flag the limit as reached.
         */
        public TestWorkoutSet skipToUpperLimit() {
            progress_position_to_set = progress_timer.upperLimit + 1;
            return this;
        }

        /**
         * Both clocks receive the same speed and position, then the staged values are cleared.
         */
        public void commitProgress() {
            progress_timer.setSpeed(progress_rate_to_set, progress_position_to_set);
            uncapped_timer.setSpeed(progress_rate_to_set, progress_position_to_set);
            progress_position_to_set = null;
            progress_rate_to_set = null;
        }

        /**
         * Before the scheduled start (a negative dt) it only stages speed 0 at position 0 and
         * returns false. Otherwise it moves both clocks to dt at speed 1 and reports whether
         * progress_timer hit its limit.
         */
        public boolean updateProgressDirectly(int dt) {
            if (dt < 0) {
                setProgressRate(0.0);
                setProgressPosition(0);
                return false;
            }

            setProgressRate(1.0);
            setProgressPosition(dt);
            commitProgress();
            return progress_timer.upperLimitReached;
        }
    }

    /**
     * Rebuilds from the saved string, so the sets and totals are decoded afresh with the current
     * athlete parameters. The schedule, chat channel and group are kept.
     */
    public void init(Workout w) {
        mWorkout = new Workout(mShiftController, w.path, w.workout, null, w.startTimeSeconds, w.chatChannel, w.groupId);
        if(onWorkoutChangedListener!=null) {
            onWorkoutChangedListener.run();
        }

        targetPowerMeasurement.updateIfReady();
        targetMpaMeasurement.updateIfReady();
        timeElapsedMeasurement.updateIfReady();
    }

    public void generateWorkoutGraph(ArrayList<DataPoint> mpaPoints, ArrayList<DataPoint> powerPoints) {
        mWorkout.generateWorkoutGraph(mpaPoints, powerPoints);
    }

    /**
     * Scheduled workouts follow the wall clock, so they cannot be paused.
     */
    public void pause() {
        if (mWorkout.startTimeSeconds <= 0) {
            mWorkout.pause();
        }
    }

    public void resume() {
        if (mWorkout.startTimeSeconds <= 0) {
            mWorkout.resume();
        }
    }

    public void restart() {
        if (mWorkout.startTimeSeconds <= 0) {
            mWorkout.restartInterval(this);
        }
    }

    /**
     * Skips only unscheduled workouts, and suppresses the popup that the set change would
     * otherwise open.
     */
    public void skip() {
        if (!mWorkout.hasStartTime()) {
            // Needed so we don't show the popup to the user
            this.dontShowPopupOnce = true;
            mWorkout.skip(this);
        }
    }
}
