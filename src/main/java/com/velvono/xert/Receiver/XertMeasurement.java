/*
 * Turns raw sensor events into shift decisions, graph samples and derived values such as smoothed
 * heart rate and power estimated from heart rate. The constructor registers one listener per event
 * type; each listener first passes its event to updateMeasurements, which runs optimalGear at most
 * once per second of event time, and then writes its samples into the graphs held by the shared
 * ShiftController. Remote button packets drive a small per-button state machine that either posts
 * incremental shifts directly or asks GetBestGear for a target. Absolute shifts go through
 * ShiftToBestGear into a locked queue that shiftTimer drains on the executor, one command per run.
 * A repeating TimestampEvent keeps gear evaluation running when no sensor data arrives.
 */
package com.velvono.xert.Receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.velvono.libxert.ICallback;
import com.velvono.xert.MainActivity;
import com.velvono.xert.MyApplication;
import com.velvono.xert.ParameterPickerStandalone;
import com.velvono.xert.Rollover;
import com.velvono.xert.ShiftController;
import com.velvono.xert.Util;
import com.calvifen.observer.CadenceDataEventListener;
import com.calvifen.observer.DerivedPowerDataEventListener;
import com.calvifen.observer.DistanceDataEventListener;
import com.calvifen.observer.IListener;
import com.calvifen.observer.LegacyHeartRateEventListener;
import com.calvifen.observer.LegacyShiftEventListener;
import com.calvifen.observer.OutlierDetectionListener;
import com.calvifen.observer.PowerDataEventListener;
import com.calvifen.observer.SpeedDataEventListener;
import com.calvifen.observer.TimestampEventListener;
import com.calvifen.observer.TorqueDataEventListener;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.exception.TooManyIterationsException;
import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NoFeasibleSolutionException;
import org.apache.commons.math3.optim.linear.Relationship;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.linear.UnboundedSolutionException;

/**
 * Owns the listeners it registers in the constructor; close must be called to cancel the
 * one-second timestamp schedule and unregister them.
 */
public class XertMeasurement {
    private static final String TAG = XertMeasurement.class.getSimpleName();
    /**
     * Set asynchronously by the MyApplication.requestExecutor callback; every scheduling call in
     * this class goes through getDefaultExecutor and so depends on that callback having run.
     */
    private ScheduledThreadPoolExecutor executor;
    /**
     * Turns the 16-bit timestamp in hub shift responses into a BigInteger time passed to the
     * derailleur models.
     */
    private Rollover rollTime = new Rollover(16);
    public int mode = 0;

    private String[] csvHeader = {"Time", "R-R"};

    private String[] csvFormat = {"#", "#"};

    private long logStartTime = System.currentTimeMillis();

    private WeakReference<Context> mContext;
    final OutlierDetection hrOutlierDetection;

    /*
        Button logic state
     */
    long[][] holdTimer = new long[][]{
            {0, 0, 0},
            {0, 0, 0},
            {0, 0, 0},
    };
    /**
     * shifters and holdTimer are indexed [device side][button], with sides 0 left, 1 right, 2 hub
     * and buttons 0, 1 and mode; shifters holds 0 released, 1 just pressed, 2 released after a
     * hold of more than 750 ms, 3 press already handled, and holdTimer the time of the packet that
     * moved a button to 1.
     */
    int[][] shifters =  new int[][] {
            {0, 0, 0},
            {0, 0, 0},
            {0, 0, 0},
    };
    /**
     * scrollIndex selects an entry of this table; only its length is used here, to clamp
     * scrollIndex to 0..5.
     */
    int scrollToPages[] = new int[]{
            0,
            440,
            2130,
            3820,
            5510,
            7200
    };
    /**
     * Decremented by the left mode button and incremented by the right one, clamped to the table
     * above.
     */
    int scrollIndex;
    /**
     * True while the last packet from the left remote carried exactly the mode bit; combined with
     * the same state on the right it triggers the optimal-cadence recalibration.
     */
    boolean leftModeHeld = false;

    /*
        Shift to specific gear
     */
    public int[] shiftTo;
    /**
     * Shared state hub: parameters, bike model, graphs and auto-shift flags are all read and
     * written through it.
     */
    private ShiftController mShiftController;

    /*
        Shift Queue implementation
     */
    public static class ShiftQueue {
        /**
         * FIFO of pending absolute shifts; every method locks the queue itself, which is also the
         * monitor shiftTimer and ShiftToBestGear hold for their check-then-act sequences.
         */
        private ArrayDeque<ShiftCommand> mCommands = new ArrayDeque<>();

        public synchronized void clear() {
            mCommands.clear();
        }

        /**
         * Appends to the tail, so commands run in push order; note the ring comes before the cog
         * here, while callers' gear arrays hold the cog at index 0.
         */
        public synchronized void push(int ring, int cog, long period, Boolean reed_timing) {
            mCommands.addLast(new ShiftCommand(ring, cog, period, reed_timing));
        }

        /**
         * Throws NoSuchElementException on an empty queue, so callers test isEmpty while holding
         * the same lock first.
         */
        public synchronized ShiftCommand pop() {
            return mCommands.removeFirst();
        }

        public synchronized Boolean isEmpty() {
            return mCommands.isEmpty();
        }

        /*
            A queued absolute shift command; delay is the time to wait before
            the next queued command is sent.
        */
        public static class ShiftCommand extends AbsoluteShifter.AbsoluteShiftCommand {
            public long delay;

            /**
             * reed_timing goes to the base command unchanged; delay is used only by shiftTimer to
             * space this command from the one after it.
             */
            public ShiftCommand(int ring, int cog, long delay, boolean reed_timing) {
                super(ring, cog, reed_timing);
                this.delay = delay;
            }
        }
    }
    /**
     * Final so its monitor stays the same object for all synchronized blocks that use it.
     */
    private final ShiftQueue mShiftQueue = new ShiftQueue();
    /**
     * Sends one queued command per run and reschedules itself only while commands remain, so a
     * queue of three shifts gives three runs spaced by the delays of the first two commands.
     */
    private Runnable shiftTimer = new Runnable() {
        @Override
        public void run() {
            // Holding the queue lock makes the isEmpty check and pop atomic against
            // ShiftToBestGear pushing or a button clearing the queue.
            synchronized (mShiftQueue) {
                if (!mShiftQueue.isEmpty()) {
                    // Stamped before posting so optimalGear's MinimumDelayBetweenGearChanges check
                    // counts from this automatic shift.
                    mShiftController.timeOfLastGearchange = System.currentTimeMillis();
                    ShiftQueue.ShiftCommand sc = mShiftQueue.pop();
                    // Tagging the command with this class's tag lets receivers tell it apart from
                    // commands from other sources.
                    sc.setDevice(TAG);
                    sc.post();
                    if (!mShiftQueue.isEmpty()) {
                        /* if we are not done, schedule more work */
                        getDefaultExecutor().schedule(this, sc.delay, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
    };

    /*
        @brief Raises an event every second.
        Add any listeners that expect periodic data to this object.
     */
    public class TimestampEvent extends Parser.ParsedDataEvent {

        /**
         * The value carried is the event's own system timestamp, so listeners use it as a clock
         * tick rather than a measurement.
         */
        @Override
        public double getData() {
            return getSystemTimestamp();
        }

        @Override
        public void notifyListeners() {
            TimestampEventListener.post(this);
        }

    }

    /**
     * Kept so close can cancel the repeating timestamp task.
     */
    private ScheduledFuture<?> timestampFuture;

    /**
     * Each run posts a fresh event; the TimestampEventListener registered in the constructor feeds
     * it to updateMeasurements.
     */
    private final Runnable timestampRunnable = new Runnable() {
        @Override
        public void run() {
            new TimestampEvent().post();
        }
    };

    /**
     * Smooths heart rate by fitting a polynomial to a sliding window of samples with least
     * absolute deviations, shrinking outliers toward the fit twice, refitting, and reporting the
     * fit's value and slope at the first not-yet-consumed sample. Samples wait in the incoming
     * deques and move one at a time into the past deques as each fit completes.
     */
    public static class OutlierDetection extends Measurement {
        private static final String TAG = XertMeasurement.TAG + "$OutlierDetection";

        /**
         * The controller is needed for HRmin, HRmax, the fit window sizes and polynomial order,
         * and for the HR graphs that fit writes into.
         */
        public OutlierDetection(ShiftController sc){
            super();
            mShiftController = sc;
        }

        /**
         * xData/yData are the past window, at most hrFitLeft long after firstpass;
         * xDataIncoming/yDataIncoming are samples still ahead of the evaluation point. Each x list
         * is kept index-aligned with its y list.
         */
        private ArrayDeque<Double> xData = new ArrayDeque<>();
        private ArrayDeque<Double> yData = new ArrayDeque<>();
        private double[] xProcessed = new double[10];
        private double[] yProcessed = new double[10];
        private ArrayDeque<Double> xDataIncoming = new ArrayDeque<>();
        private ArrayDeque<Double> yDataIncoming = new ArrayDeque<>();

        final double scale = 10.0;
        /**
         * Clearing hr to NaN makes getDisplayData show no value until the next fit.
         */
        public void reset(){ xData.clear(); yData.clear(); xDataIncoming.clear(); yDataIncoming.clear(); hr=Double.NaN;}
        /**
         * Coefficients of the latest fit, lowest power first, for the variable x minus x0;
         * replaced under the object lock in fit.
         */
        public double [] best_fit = new double [8];

        public double x0 = 0;
        /**
         * Latest smoothed heart rate in bpm, already mapped back from the scaled domain.
         */
        double hr = Double.NaN;
        private ShiftController mShiftController;

        /**
         * Each call can run several fits in a row; the loop needs a full past window, at least
         * hrFitRight incoming samples and ten samples in total, and every fit moves one sample
         * from incoming to past, so the loop ends once incoming falls below hrFitRight. For
         * example with hrFitLeft 5 and hrFitRight 3, the first fit needs 5 past and 5 incoming
         * samples.
         */
        public void add(double xIn, double yIn){
            xDataIncoming.addLast(xIn);
            yDataIncoming.addLast(yIn);
            int startFitAt = mShiftController.mDefaultParameters.mWorkoutParameters.hrFitLeft.intValue();
            int endFitAt = mShiftController.mDefaultParameters.mWorkoutParameters.hrFitRight.intValue();
            // Filtering and window filling happen once per add, so the past window may grow past
            // hrFitLeft during the loop below until the next call trims it.
            firstpass();
            while(yData.size() >= startFitAt && yDataIncoming.size() >= endFitAt && xData.size() + xDataIncoming.size() >= 10){
                fit();
            }
        }

        private void firstpass() {
            // drop incoming samples outside the HRmin-HRmax range
            Iterator<Double> xIterator = xDataIncoming.iterator();
            // Both iterators advance together so removing through each keeps the x and y lists
            // aligned.
            Iterator<Double> yIterator = yDataIncoming.iterator();
            while (yIterator.hasNext()) {
                xIterator.next();
                double y = yIterator.next();
                if( y < mShiftController.mDefaultParameters.mAthleteParameters.HRmin.doubleValue() || y > mShiftController.mDefaultParameters.mAthleteParameters.HRmax.doubleValue()) {
                    xIterator.remove();
                    yIterator.remove();
                }
            }
            // Refills the past window from the oldest incoming samples, so early in a session all
            // samples go to the past until hrFitLeft is reached.
            int startFitAt = mShiftController.mDefaultParameters.mWorkoutParameters.hrFitLeft.intValue();
            while(!xDataIncoming.isEmpty() && xData.size() < startFitAt) {
                xData.addLast(xDataIncoming.removeFirst());
                yData.addLast(yDataIncoming.removeFirst());
            }
            // Drops the oldest past samples so the window holds exactly hrFitLeft when incoming
            // has supplied enough.
            while(xData.size() > startFitAt) {
                xData.removeFirst();
                yData.removeFirst();
            }
        }

        /**
         * Element-wise wrapper over the scalar version, returning a new array and leaving the
         * input untouched.
         */
        double[] scaleData(double[] values, double hrmin, double hrmax) {
            double[] scaled = new double[values.length];
            for (int i = 0; i < values.length; i++) {
                scaled[i] = scaleData(values[i], hrmin, hrmax);
            }
            return scaled;
        }

        /*
            Shifts the value by HRmin and applies a quadratic scale:
            scaled = k*t^2 + t, with k = 9/(2*range)
         */
        double scaleData(double t, double hrmin, double hrmax) {
            // Example with HRmin 60 and HRmax 180: range 120, k 0.0375, so 60 maps to 0 and 180
            // maps to 120 times 5.5, which is 660; the slope grows from 1 at HRmin to 10 at HRmax,
            // stretching the high end.
            double range = hrmax - hrmin;
            t -= hrmin;
            double k = 9/(2*range);
            return t*(k*t+1);
        }

        /*
            Inverse of scaleData, solving the quadratic for t.
         */
        double unscaleData(double v, double hrmin, double hrmax){
            // Solves k t^2 + t = v for the non-negative root; with HRmin 60, HRmax 180 and v 660,
            // n is 100, the root is 9 / 0.075 = 120, giving back 180.
            double k = 9/(2*(hrmax - hrmin));

            double n = 4*k*v+1;
            // A negative discriminant has no real root, so the vertex of the parabola, HRmin minus
            // 1/(2k), is returned instead; with the example range that is about 46.7.
            if (n < 0) {
                return hrmin-1/(2*k);
            } else {
                return (-1 + Math.sqrt(n))/(2*k) + hrmin;
            }
        }

        /**
         * Chain rule: the derivative of unscaleData with respect to v is 1 / sqrt(4kv+1), so a
         * scaled slope at v 660 in the example range is divided by 10.
         */
        double unscaleSlope(double v, double s, double hrmin, double hrmax) {
            double k = 9/(2*(hrmax - hrmin));
            return s / Math.sqrt (4 * k * v + 1);
        }


        /**
         * Fills the supplied array in iteration order, which must be at least as long as the
         * collection.
         */
        private static double [] toArray(Collection<Double> collection, double [] xData){
            int i = 0; for (Double t : collection){ xData[i] = t; i++;}
            return xData;
        }

        /**
         * The destination must hold a.length + b.length values; a fills the front and b follows.
         */
        private static double [] concat(double [] a, double [] b, double [] d){
            System.arraycopy(a, 0, d, 0, a.length);
            System.arraycopy(b, 0, d, a.length, b.length);
            return d;
        }

        /*
            Builds a linear program minimizing the sum of absolute deviations of a polynomial fit.
            Minimize sum(s[i])
            subject to  p(x[i]) + s[i] >= y[i]
                        -p(x[i]) + s[i] >= -y[i]
                        p'(x[i]) <= 20, -p'(x[i]) <= 10
         */
        private static double[] leastAbsoluteDeviationsFit(double[] t, double[] y, int d) {
            // Variables are d coefficients followed by one slack per sample, so d is the number of
            // coefficients and the polynomial degree is d-1; x is measured from the first sample
            // to keep powers small.
            double t0 = t[0];
            int p = t.length;
            Set<LinearConstraint> cs = new HashSet<>();

            for(int i = 0; i < p; ++i) {
                double x = t[i]-t0;
                double v[] = new double[d+p];
                double v2[] = new double[d+p];
                double v3[] = new double[d+p];
                double v4[] = new double[d+p];
                // Coefficient columns of p(x) at this sample; together with the slack of 1 below,
                // the two rows force the slack to be at least the absolute residual.
                for(int j = 0; j < d; ++j) {
                    v[j] = Math.pow(x,j);
                    v2[j] = -Math.pow(x,j);
                }
                v[d+i] = 1;
                v2[d+i] = 1;
                // Coefficient columns of p'(x), starting at j = 1 because the constant term has no
                // derivative.
                for(int j = 1; j < d; ++j) {
                    v3[j] = j * Math.pow(x,j-1);
                    v4[j] = -j * Math.pow(x,j-1);
                }
                cs.add(new LinearConstraint(v, Relationship.GEQ, y[i]));
                cs.add(new LinearConstraint(v2, Relationship.GEQ, -y[i]));
                // The two derivative rows bound the fitted slope to the range -10..20 in scaled
                // units per x unit at every sample.
                cs.add(new LinearConstraint(v3, Relationship.LEQ, 20.0));
                cs.add(new LinearConstraint(v4, Relationship.LEQ, 10.0));

            }
            // Only the slack columns carry weight, so the objective is the total absolute
            // residual.
            double[] dd = new double[d+p];
            for(int i = 0; i < d; ++i) dd[i]=0;
            for(int i = d; i < dd.length; ++i) dd[i]=1;
            LinearObjectiveFunction o = new LinearObjectiveFunction(dd, 0);

            double coff[] = new double[d];
            // If the solver throws, coff stays all zeros and the caller receives a flat zero
            // polynomial.
            try {
                System.arraycopy(new SimplexSolver().optimize(o, new LinearConstraintSet(cs)).getPointRef(), 0, coff, 0, d);
            } catch (UnboundedSolutionException | NoFeasibleSolutionException | TooManyIterationsException e) {
                e.printStackTrace();
            }
            return coff;
        }

        /**
         * Modifies y in place. Each residual is shrunk by the factor ((diff - bias)/(max -
         * min))^4, where bias is the residual extreme on the side the mean leans away from.
         * Example: max 5, min -1, positive mean so bias -1; a residual of 5 gets factor 1 and
         * lands on the fit, -1 gets factor 0 and stays, 2 gets 0.0625 and moves 0.125.
         */
        private static void adjust_outliers(double [] x, double [] y, int order){
            double best_fit [] = new double[x.length];
            double diff, sum, x0;
            diff = sum = 0;
            x0 = x[0];
            // Uses the same order as the caller, so the fit here matches the final fit in fit().
            double[] c = leastAbsoluteDeviationsFit(x, y, order);

            int N = x.length;
            double outpt;

            // residuals of the fit: sum, max and min
            double yhat, yi, max = -Double.MAX_VALUE, min=Double.MAX_VALUE;
            // Evaluates the fitted polynomial at each sample and tracks the residual sum, largest
            // residual and smallest residual in one pass.
            for (int i = 0; i < N; i++){
                diff = x[i]-x0;
                outpt = 0.0;
                for (int j = 0; j < order; j++){
                    outpt += ( ((double) c[j]) * Math.pow(diff,j) );
                }
                best_fit[i] = outpt;
                yi = y[i]; yhat = best_fit[i];
                diff = yi-yhat;
                sum += diff;
                if ( diff > max)
                    max = diff;
                if ( diff < min)
                    min = diff;
            }
            diff=0;
            double t = 0.0;
            double bias;
            // A negative mean residual means most points lie below the fit, so the extreme above
            // is the reference, and vice versa.
            if ((sum/N) < t)
                bias = max;
            else
                bias = min;

            for (int i = 0; i < N; i++){
                diff = (y[i] - best_fit[i]);
                y[i] -= (diff * Math.pow((diff-bias)/(max-min),4));
            }
        }

        /**
         * Runs one fit step and consumes exactly one incoming sample. The heart rates are scaled,
         * outliers are shrunk twice, the final fit is stored, and its value and slope at the first
         * incoming sample are mapped back to bpm and published as an event, to the HR graphs and
         * to OutlierDetectionListener.
         */
        private void fit() {
            synchronized (this) {
            double hrMax = mShiftController.mDefaultParameters.mAthleteParameters.HRmax.doubleValue();
            double hrMin = mShiftController.mDefaultParameters.mAthleteParameters.HRmin.doubleValue();
            // Same ten-sample minimum as add's loop, so a direct call with fewer samples does
            // nothing.
            if (xData.size() + xDataIncoming.size() < 10) return;
            // Number of coefficients, not degree; it is passed to leastAbsoluteDeviationsFit and
            // used as the loop bound below.
            int ORDER = mShiftController.mDefaultParameters.mWorkoutParameters.hrFitPolynomialOrder.intValue();

            // copy to arrays so as not to modify
            double[] xPast = toArray(xData, new double[xData.size()]);
            double[] yPastRaw = toArray(yData, new double[xData.size()]);

            double[] xRaw = toArray(xDataIncoming, new double[xDataIncoming.size()]);
            double[] yRaw = toArray(yDataIncoming, new double[xDataIncoming.size()]);
            // The raw values are kept so xProcessed/yProcessed expose unsmoothed heart rates
            // beside the shared x values.
            double[] yAllRaw = concat(yPastRaw, yRaw, new double[xPast.length + xRaw.length]);



            // Scaling is done before fitting so the fit and outlier shrinking operate on the
            // stretched high range.
            double[] yPastScaled = scaleData(yPastRaw, hrMin, hrMax); // y
            double[] yNowScaled = scaleData(yRaw, hrMin, hrMax);
            double[] xAll = concat(xPast, xRaw, new double[xPast.length + xRaw.length]); // x
            double[] yAllScaled = concat(yPastScaled, yNowScaled, new double[xPast.length + xRaw.length]); // y


            // Two passes: the second refits on values already pulled in by the first, shrinking
            // remaining outliers further.
            adjust_outliers(xAll, yAllScaled, ORDER);
            adjust_outliers(xAll, yAllScaled, ORDER);

            // The published fit state is replaced as a unit so readers holding the lock see
            // coefficients matching x0 and the processed arrays.
            synchronized (this) {
                xProcessed = xAll;
                yProcessed = yAllRaw;
                x0 = xAll[0];
                best_fit = leastAbsoluteDeviationsFit(xAll, yAllScaled, ORDER);
            }

            double diff = xDataIncoming.peekFirst() - this.x0;
            // evaluate the fit and its time derivative at the first incoming sample
            double t = scaleData(yDataIncoming.peekFirst(), hrMin, hrMax);
            double outpt = 0.0;
            double time_derivative = 0.0;
            // Accumulates p(diff) and its derivative term by term; the i = 0 term has no
            // derivative contribution.
            for (int i = 0; i < ORDER; i++) {
                outpt += ( ((double) best_fit[i]) * Math.pow(diff,i) );
                if (i != 0) time_derivative += ((double)i) * ( ((double) best_fit[i]) * Math.pow(diff,i-1) );
            }


            // The sample just evaluated moves to the past window; t now holds its x value, which
            // is reused as the graph time below.
            double yNext = yDataIncoming.removeFirst();
            t = xDataIncoming.removeFirst();

            xData.addLast(t);
            yData.addLast(yNext);

            // new HR data
            double unscaledOutpt = unscaleData(outpt, hrMin, hrMax);
            // Uses the scaled value at the evaluation point, matching the chain rule in
            // unscaleSlope.
            time_derivative = unscaleSlope(outpt, time_derivative, hrMin, hrMax);


            hr = unscaledOutpt;

            // The event's timestamp is backdated by the span of the remaining incoming x values in
            // ms; for remaining x from 100.0 to 103.5 the offset is -3500 ms.
            new Parser.CorrectedHeartRateDataEvent(){
                long t = (long) (getSystemTimestamp() + 1000*(
                        (xDataIncoming.peekFirst() - xDataIncoming.peekLast())
                ));
                final double dat = hr;
                @Override
                public long getTimestamp() { return t; }

                @Override
                public double getData() {
                    return dat;
                }
            }.post();

            notifyMeasurementChanged();

            // The graph time is the sample's x value, the accumulated RR total divided by 1000 in
            // the heart-rate listener.
            mShiftController.mHRGraph.add(t, unscaledOutpt);
            mShiftController.mHRDiffGraph.add(t, time_derivative);

            OutlierDetectionListener.post(this);
        }
        }

        /**
         * Opens the picker for hrFitLeft only; changing it takes effect at the next add, when
         * firstpass trims or refills the past window.
         */
        @Override
        public void onClick(View v) {
            // lets the user adjust the fit window size
            ParameterPickerStandalone.createParameterInterface(v.getContext(), mShiftController.mDefaultParameters.mWorkoutParameters.hrFitLeft, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyMeasurementChanged();
                }
            });
        }

        /**
         * One decimal place for the displayed bpm.
         */
        DecimalFormat decimalFormat = Util.getDecimalFormat("0.0");

        @Override
        public String getDisplayData() { return decimalFormat.format(hr); }

        @Override
        public String getTitle() {
            return "Smoothed HR";
        }

        @Override
        public String getUnit() {
            return "bpm";
        }

        @Override
        public boolean isPublic() {
            return true;
        }
    }

    /**
     * Builds the listeners in one place so they share this object's button state, shift queue and
     * throttle; each is kept in mListeners for close.
     */
    public XertMeasurement(Context context, OutlierDetection hrOutlierDetection, final ShiftController sc) {
        mContext = new WeakReference<>(context);
        // The timestamp schedule started at the end of this constructor uses the executor this
        // callback stores, so it must have been delivered by then.
        MyApplication.requestExecutor(context, new ICallback<ScheduledThreadPoolExecutor>() {
            @Override
            public void onResult(Exception e, ScheduledThreadPoolExecutor result) {
                executor = result;
            }
        });
        mShiftController = sc;

        this.hrOutlierDetection = hrOutlierDetection;
        // Clears any samples left in the shared detector from an earlier session.
        this.hrOutlierDetection.reset();

        // Hub responses start with a type byte: 5 for a completed shift, 0x42 for battery and
        // temperature, anything else for a button bitmask in the next byte.
        mListeners.add(new LegacyShiftEventListener() {
            @Override
            public void onEvent(final LegacyShiftEvent evt) {
                updateMeasurements(evt);
                Log.i(TAG, "Legacy shift event received by XertMeasurement: " + Arrays.toString(evt.data));
                String device = evt.name; // "BioshiftLeft", "BioshiftRight", "BioshiftHub"

                /* Parse the data based on what sensor is reading */
                ByteBuffer rxBuffer = ByteBuffer.wrap(evt.data).order(ByteOrder.LITTLE_ENDIAN);
                byte b = rxBuffer.get();
                // Type 5 layout: 16-bit little-endian time, then one shift code byte.
                if (b == (byte) 5){
                    // info response from rear hub
                    BigInteger rolledTime = rollTime.push(rxBuffer.getShort());
                    // Cleared so optimalGear may beep again for the next suggestion after a
                    // confirmed shift.
                    mShiftController.beepSounded = false;
                    // Codes outside the four listed leave the derailleur models unchanged, but the
                    // acknowledgement and broadcasts below still go out.
                    switch (rxBuffer.get()) {
                        case (byte) 240: // rear up
                            mShiftController.mDefaultParameters.mBike.rearDerailleur.Shift(rolledTime.longValue(), 1); // shift positive or negative (up or down)
                            mShiftController.mMatchingGear.ShiftMatchedCog(1);
                            break;
                        case (byte) 241: // rear down
                            mShiftController.mDefaultParameters.mBike.rearDerailleur.Shift(rolledTime.longValue(), -1);
                            mShiftController.mMatchingGear.ShiftMatchedCog(-1);
                            break;
                        case (byte) 160: // front up
                            mShiftController.mDefaultParameters.mBike.frontDerailleur.Shift(rolledTime.longValue(), 1);
                            mShiftController.mMatchingGear.ShiftMatchedRing(1);
                            break;
                        case (byte) 161: // front down
                            mShiftController.mDefaultParameters.mBike.frontDerailleur.Shift(rolledTime.longValue(), -1);
                            mShiftController.mMatchingGear.ShiftMatchedRing(-1);
                            break;
                    }

                    // Acknowledges the completed shift to listeners waiting on absolute shift
                    // progress.
                    new AbsoluteShifter.ShiftAckEvent().post();

                    // just record that a shift occured.
                    mShiftController.timeOfLastGearchange = System.currentTimeMillis();

                    // and notify the UI of the current gears
                    Intent intentUpdate = new Intent("UPD");
                    // Gears are stored from 0, so +1 shows them as 1-based to the user.
                    intentUpdate.putExtra("NAME", "Front");
                    intentUpdate.putExtra("DATA",  String.format("%d", mShiftController.mDefaultParameters.mBike.frontDerailleur.getCurrentGear() + 1));
                    MainActivity.getLocalBroadcastManager(getApplicationContext()).sendBroadcast(intentUpdate);

                    intentUpdate.putExtra("NAME", "Rear");
                    intentUpdate.putExtra("DATA",  String.format("%d", mShiftController.mDefaultParameters.mBike.rearDerailleur.getCurrentGear() + 1));
                    MainActivity.getLocalBroadcastManager(getApplicationContext()).sendBroadcast(intentUpdate);
                } else if (b == (byte) 0x42){
                    // Battery and temperature response:
                    double voltage = rxBuffer.getFloat(); // returns in 32-bit format.
                    // Two little-endian floats follow the type byte; they appear in notifications
                    // with two and one decimals.
                    double temp = rxBuffer.getFloat();

                    Log.i(TAG, "Battery voltage: " + voltage);
                    Log.i(TAG, "Temperature: " + temp);
                    MainActivity.postNotification(evt.getDevice() + " voltage: "+ new DecimalFormat("0.00").format(voltage));
                    MainActivity.postNotification(evt.getDevice() + " temperature: " + new DecimalFormat("0.0").format(temp));
                } else {
                    // Bit 0 is button 0, bit 1 button 1, bit 2 the mode button.
                    byte bioshift = rxBuffer.get();

                    /*
                        Button state from a remote: the three lowest bits are the three buttons.
                        Each button state is tracked per remote and then acted upon.
                     */

                    if (device != null) {
                        int DEVICE_SIDE; // L, R, Hub
                        // Only the three known remote names are handled; any other name ends
                        // processing of this packet.
                        if ((device.compareTo("BioshiftLeft")) == 0) {
                            DEVICE_SIDE = 0;
                        }
                        else if ((device.compareTo("BioshiftRight")) == 0) {
                            DEVICE_SIDE = 1;
                        }
                        else if ((device.compareTo("BioshiftHub")) == 0) {
                            DEVICE_SIDE = 2;
                        } else return;
                        Log.i(TAG, "button received from: " + device);

                        // Only the exact value 4 counts, so mode pressed together with another
                        // button clears the flag.
                        if (DEVICE_SIDE == 0) {
                            leftModeHeld = bioshift == (byte) 4;
                        }

                        // Needs right mode alone and left mode alone at the same time; the
                        // 10-sample mean power and cadence go to CalcOptimalCadAtCP, and a zero
                        // mean cadence keeps the old value.
                        if (DEVICE_SIDE == 1 && bioshift == (byte) 4 && leftModeHeld) {
                            // both mode buttons held: recalibrate optimal cadence at CP from recent averages
                            double avgPower = mShiftController.mPowerGraph.getAverage(GraphPaper.averageType.nMean, 10);
                            double avgCadence = mShiftController.mCadenceDiffGraph.getAverage(GraphPaper.averageType.nMean, 10);
                            mShiftController.mDefaultParameters.mAthleteParameters.OptimalCadenceAtCP.value = (avgCadence==0 ? mShiftController.mDefaultParameters.mAthleteParameters.OptimalCadenceAtCP.value : mShiftController.CalcOptimalCadAtCP(avgPower, avgCadence) );
                        }

                        // Press: a button already in state 3 stays there and keeps its hold start.
                        // Release: more than 750 ms after the press gives 2, otherwise 0. A long
                        // press therefore runs the press action when pressed and the hold action
                        // on release; pressed at 0 and released at 900 gives 1, then 3, then 2.
                        if ((bioshift & (1 << 0)) > 0) { // button 0
                            if (shifters[DEVICE_SIDE][0] != 3) { // Skip if this command is out of focus;
                                shifters[DEVICE_SIDE][0] = 1; // pressed DOWN
                                holdTimer[DEVICE_SIDE][0] = System.currentTimeMillis();
                            }
                        } else{
                            if ((System.currentTimeMillis() > holdTimer[DEVICE_SIDE][0] + 750) && (shifters[DEVICE_SIDE][0] != 0)){
                                shifters[DEVICE_SIDE][0] = 2; // was held down
                            } else {
                                shifters[DEVICE_SIDE][0] = 0; // was released
                            }
                        }

                        if ((bioshift & (1 << 1)) > 0) { // button 1
                            if (shifters[DEVICE_SIDE][1] != 3) { // Skip if this command is out of focus;
                                shifters[DEVICE_SIDE][1] = 1; // pressed DOWN
                                holdTimer[DEVICE_SIDE][1] = System.currentTimeMillis();
                            }
                        } else{
                            if ((System.currentTimeMillis() > holdTimer[DEVICE_SIDE][1] + 750) && (shifters[DEVICE_SIDE][1] != 0)){
                                shifters[DEVICE_SIDE][1] = 2; // was held down
                            } else {
                                shifters[DEVICE_SIDE][1] = 0; // was released
                            }
                        }

                        // Mode has no hold timing; release always returns it to 0.
                        if ((bioshift & (1 << 2)) > 0) { // Mode
                            if (shifters[DEVICE_SIDE][2] != 3) { // Skip if this command is out of focus;
                                shifters[DEVICE_SIDE][2] = 1; // pressed DOWN
                            }
                        } else{
                            shifters[DEVICE_SIDE][2] = 0; // was released
                        }

                        // do the button actions

                        switch (shifters[0][0]) { // front up L
                            // Every packet re-runs these switches over the left and right rows,
                            // whatever device sent it; state 1 is moved to 3 first so the press
                            // action runs once.
                            case 1:
                                shifters[0][0] = 3; // ignore release action
                                // In semi-auto with auto enabled the press accepts the pending
                                // suggestion, computing one with GetBestGear(false) only if
                                // optimalGear has not stored any.
                                if (mShiftController.mDefaultParameters.mShiftingParameters.semiAuto.equals(true) && mShiftController.autoEnable) {
                                    if (shiftTo == null)
                                    {
                                        shiftTo = GetBestGear(false);
                                    }
                                    Log.i(TAG, "Debug: Semi-auto shift");
                                    // let it beep again on the next suggestion
                                    mShiftController.beepSounded = false;

                                    // shift
                                    ShiftToBestGear(shiftTo, true);
                                    mShiftController.timeOfLastGearchange = System.currentTimeMillis();
                                } else {
                                    // shift the front up if possible, otherwise toggle auto front shifting
                                    if (mShiftController.mDefaultParameters.mBike.frontDerailleur.getCurrentGear() < (mShiftController.mDefaultParameters.NumberOfRings().intValue()-1)) {
                                        // Manual front shift up: pending automatic shifts are
                                        // dropped, front automation turns off, and with auto
                                        // enabled the rear is re-targeted for the new ring and
                                        // timeOfLastOverride pauses automatic beeps and shifts.
                                        new AbsoluteShifter.IncrementalShiftCommand(1, 0).post();
                                        mShiftQueue.clear(); // drop pending queued shifts
                                        if (mShiftController.autoEnable){
                                                mShiftController.autoFrontEnable = false; // disable auto front shift
                                                int[] best = GetBestGear(false);
                                                ShiftToBestGear(best, true);
                                                mShiftController.timeOfLastOverride = System.currentTimeMillis();
                                            mShiftController.timeOfLastGearchange = System.currentTimeMillis();
                                        }
                                    }
                                    else {
                                        // disable if enabled or enable if disabled.
                                        if (mShiftController.autoEnable) { // enable toggle requires auto to be enabled.
                                            mShiftController.autoFrontEnable = !mShiftController.autoFrontEnable;
                                        }
                                    }
                                }
                                break;
                            // Holding this button flips auto only outside semi-auto; resetting the
                            // state to 0 stops the toggle repeating on later packets.
                            case 2:
                                // Toggle auto shift
                                Log.i(TAG, "Debug: Left 0 is HELD");
                                Log.i(TAG, "Debug: Semiauto is: " + mShiftController.mDefaultParameters.mShiftingParameters.semiAuto.booleanValue());
                                if (mShiftController.mDefaultParameters.mShiftingParameters.semiAuto.equals(false)) {
                                    mShiftController.autoEnable = !mShiftController.autoEnable; // toggle / cancel

                                    mShiftController.autoFrontEnable = mShiftController.autoEnable; // set front if override
                                    shifters[0][0] = 0; // cancel all further actions
                                    Log.i(TAG, "Debug: Automatic is: " + mShiftController.autoEnable);
                                    MainActivity.postNotification(mShiftController.autoEnable ? "Auto is enabled." : "Auto is disabled.");
                                }
                                break;
                            case 3: // do nothing on release
                                break;
                        }
                        switch (shifters[0][1]) { // front down L
                            case 1:
                                shifters[0][1] = 3; // ignore release action
                                if (mShiftController.mDefaultParameters.mShiftingParameters.semiAuto.equals(true) && mShiftController.autoEnable) {
                                    // In semi-auto this button toggles between the first two
                                    // rings: from ring index 1 it shifts down, from any other it
                                    // shifts up.
                                    if (mShiftController.mDefaultParameters.mBike.frontDerailleur.getCurrentGear() == 1) {
                                        // shift from ring two to ring one
                                        new AbsoluteShifter.IncrementalShiftCommand(-1, 0).post();
                                        mShiftQueue.clear(); // drop pending queued shifts
                                    } else {
                                        new AbsoluteShifter.IncrementalShiftCommand(1, 0).post();
                                        mShiftQueue.clear(); // drop pending queued shifts
                                    }
                                    mShiftController.timeOfLastGearchange = System.currentTimeMillis();
                                }
                                else {
                                    // shift the front down if possible, otherwise toggle auto front shifting
                                    if (mShiftController.mDefaultParameters.mBike.frontDerailleur.getCurrentGear() > 0) {
                                        new AbsoluteShifter.IncrementalShiftCommand(-1, 0).post();
                                        mShiftQueue.clear(); // drop pending queued shifts
                                        if (mShiftController.autoEnable){
                                            mShiftController.autoFrontEnable = false; // disable auto front shift
                                            int[] best = GetBestGear(false);
                                            ShiftToBestGear(best, true);
                                            mShiftController.timeOfLastOverride = System.currentTimeMillis();
                                            mShiftController.timeOfLastGearchange = System.currentTimeMillis();
                                        }
                                    } else {
                                        // disable if enabled or enable if disabled.
                                        if (mShiftController.autoEnable) { // enable toggle requires auto to be enabled.
                                            mShiftController.autoFrontEnable = !mShiftController.autoFrontEnable;
                                            MainActivity.postNotification(mShiftController.autoFrontEnable ? "FD Auto is enabled." : "FD Auto is disabled.");
                                        }
                                    }
                                }
                                break;
                            // Unlike the left button 0 hold, this toggles auto in semi-auto mode
                            // too, and front automation follows the new auto state.
                            case 2:
                                // Toggle auto shift
                                mShiftController.autoEnable = !mShiftController.autoEnable; // toggle / cancel

                                mShiftController.autoFrontEnable = mShiftController.autoEnable; // set front if override
                                shifters[0][1] = 0; // cancel all further actions
                                break;
                            case 3: // do nothing on release
                                break;
                        }
                        // Only the press moves the page; holding does nothing.
                        switch (shifters[0][2]) { // mode
                            case 1: // scroll down
                                shifters[0][2] = 3; // ignore release action
                                scrollIndex--;
                                scrollIndex = Math.max(0, scrollIndex); // clamp at the first page
                                break;
                            case 2:
                                // do nothing
                                break;
                            case 3: // do nothing on release
                                break;
                        }
                        // Each press on the right remote posts one incremental rear shift, drops
                        // queued automatic shifts and records an override so automation waits
                        // OverrideDuration.
                        switch (shifters[1][0]) { // dec rear R
                            case 1:
                                shifters[1][0] = 3; // ignore release action
                                new AbsoluteShifter.IncrementalShiftCommand(0, -1).post();
                                mShiftQueue.clear(); // drop pending queued shifts

                                mShiftController.timeOfLastOverride = System.currentTimeMillis();
                                mShiftController.timeOfLastGearchange = System.currentTimeMillis();
                                break;
                            // A long press shifts once more on release and leaves standing-start
                            // mode.
                            case 2:
                                mShiftController.standing = false;
                                new AbsoluteShifter.IncrementalShiftCommand(0, -1).post();
                                mShiftQueue.clear(); // drop pending queued shifts
                                shifters[1][0] = 0;
                                break;
                            case 3: // do nothing on release
                                break;
                        }
                        switch (shifters[1][1]) { // inc rear R
                            case 1:
                                shifters[1][1] = 3; // ignore release action
                                new AbsoluteShifter.IncrementalShiftCommand(0, 1).post();
                                mShiftQueue.clear(); // drop pending queued shifts

                                mShiftController.timeOfLastOverride = System.currentTimeMillis();
                                mShiftController.timeOfLastGearchange = System.currentTimeMillis();
                                break;
                            // A long press enters standing-start mode when auto and
                            // standingEnabled are on, turns off front automation and shifts once
                            // more.
                            case 2:
                                // trigger standing start if enabled
                                if (mShiftController.autoEnable && mShiftController.mDefaultParameters.mShiftingParameters.standingEnabled.equals(true)) {
                                    mShiftController.standing = true;
                                }
                                mShiftController.autoFrontEnable = false;
                                new AbsoluteShifter.IncrementalShiftCommand(0, 1).post();
                                mShiftQueue.clear(); // drop pending queued shifts
                                shifters[1][1] = 0;
                                break;
                            case 3: // do nothing on release
                                break;
                        }
                        switch (shifters[1][2]) { // mode
                            case 1: // scroll up
                                shifters[1][2] = 3; // ignore release action
                                scrollIndex++;
                                // Clamped to the last index of scrollToPages, 5 here.
                                scrollIndex = Math.min(scrollToPages.length-1, scrollIndex); // clamp at the last page
                                break;
                        }
                    } else {
                        Log.i(TAG, "button received from: " + device);
                    }
                }
            }
        });


        // Timestamps arrive in ms and graphs take seconds, hence the division by 1000 in these
        // listeners.
        mListeners.add(new SpeedDataEventListener() {
            @Override
            public void onEvent(Parser.SpeedDataEvent evt) {
                updateMeasurements(evt);

                double instSpeed = evt.getData();
                // An invalid reading reuses the last graphed speed when it is above 100, otherwise
                // it becomes 0; zero speeds are not graphed at all.
                if(Double.isNaN(instSpeed) || Double.isInfinite(instSpeed)) {
                    if(mShiftController.mSpeedDiffGraph.getY() > 100) {
                        instSpeed = mShiftController.mSpeedDiffGraph.getY();
                    } else {
                        instSpeed = 0;
                    }
                }
                if(instSpeed != 0) {
                    mShiftController.mSpeedDiffGraph.add(((double) evt.getTimestamp())/1000, instSpeed);
                }
            }
        });

        // Distance values are graphed as received, with no validity filtering.
        mListeners.add(new DistanceDataEventListener() {
            @Override
            public void onEvent(Parser.DistanceDataEvent evt) {
                updateMeasurements(evt);

                double distance = evt.getData();
                mShiftController.mDistanceGraph.add(((double) evt.getTimestamp())/1000, distance);
            }
        });

        mListeners.add(new CadenceDataEventListener() {
            @Override
            public void onEvent(Parser.CadenceDataEvent evt) {
                updateMeasurements(evt);

                double instCadence = evt.getData();
                // Unlike speed, an invalid cadence is graphed as 0, so stops show up in cadence
                // averages.
                if(Double.isNaN(instCadence) || Double.isInfinite(instCadence)) {
                    instCadence = 0;
                }
                mShiftController.mCadenceDiffGraph.add(((double) evt.getTimestamp())/1000, instCadence);
            }
        });


        // time_track accumulates every RR interval received over this listener's life and provides
        // the x axis for the heart-rate fit.
        mListeners.add(new LegacyHeartRateEventListener() {
            long time_track = 0;

            @Override
            public void onEvent(LegacyHeartRateEvent evt) {
                updateMeasurements(evt);

                /* Parse the heart rate data */
                ByteBuffer rxBuffer = ByteBuffer.wrap(evt.data).order(ByteOrder.LITTLE_ENDIAN);

                // One wall-clock time in seconds is used for every graph sample this packet
                // produces.
                double round_start = (double) System.currentTimeMillis() / 1000;
                mShiftController.mHRGraph.get(1);
                double instHR;

                // Follows the standard heart-rate measurement layout: flags byte, 8- or 16-bit
                // rate, optional 16-bit energy expended, then 16-bit RR intervals in 1/1024 s.
                byte flags = rxBuffer.get();
                // Caps how many RR intervals are read; it is one lower for a 16-bit rate and one
                // lower again when energy expended is present.
                int numBytesUnprocessed = 9;

                // flag bit 0: heart rate value is 8 or 16 bit
                if ((flags & 0x01) == 0) {
                    instHR = (int) ((short) rxBuffer.get()) & 0xFF;

                } else {
                    numBytesUnprocessed = 8;
                    instHR = (int) rxBuffer.getShort() & 0xFFFF;
                }

                // Sum of this packet's RR intervals in 1/1024 s units.
                double RRI = 0;
                if ((flags & 0x08) > 0) { // flag bit 3: energy expended present
                    rxBuffer.getShort();
                    numBytesUnprocessed -= 1;
                }

                if ((flags & 0x10) > 0) { // flag bit 4: RR intervals present
                    int count = 1;
                    // The loop stops at the cap or when the buffer runs out, and count ends one
                    // above the number of intervals read.
                    while ((count <= numBytesUnprocessed) && (rxBuffer.remaining() > 0)) {
                        int RRS = (int) rxBuffer.getShort() & 0xFFFF; // read the short
                        time_track+=(double) RRS; // add the short to time_track
                        RRI += RRS;
                        count++;
                    }
                    // average heart rate over the received RR intervals (in 1/1024 s)
                    if (count > 1) {
                        // Average rate over the intervals: intervals of 512 and 512 sum to 1024,
                        // one second, so 60 bpm per beat times 2 beats gives 120 bpm, replacing
                        // the rate field.
                        double m1 = 60.0/(((double) RRI/1024.0));
                        instHR = Math.abs(m1*(double)(count-1));
                    }
                }

                // Without RR intervals time_track does not move, so the sample shares the previous
                // sample's x value.
                hrOutlierDetection.add(((double)time_track)/1000, instHR);

                // The raw rate is published here; the smoothed rate is published separately by the
                // detector's fit.
                final double hr = instHR;
                final Parser.HeartRateDataEvent heartRateDataEvent = new Parser.HeartRateDataEvent(){
                    @Override
                    public double getData() {
                        return hr;
                    }
                };
                heartRateDataEvent.setDevice(TAG);
                heartRateDataEvent.post();

                // Exertion uses the latest fitted HR slope and value from the graphs the detector
                // writes.
                double HRI = mShiftController.CalcExertion(mShiftController.mHRDiffGraph.getY(), mShiftController.mHRGraph.getY());
                mShiftController.mExertionGraph.add(round_start, HRI);
                double RPMi;
                // With no more cadence samples than the phase offset in seconds, cadence is
                // estimated from current power; otherwise a 2000 ms time mean offset by the phase
                // lag in ms is used if recent samples exist, else the last value.
                if (mShiftController.mCadenceDiffGraph.size() <= mShiftController.mDefaultParameters.mAthleteParameters.HRphaseOffset.intValue()) {
                    RPMi = (mShiftController.OptimalCadence(mShiftController.mPowerGraph.getY(), 350, 190) + 75)/2;
                } else {
                    if (mShiftController.mCadenceDiffGraph.countLatest(1000L+1000*mShiftController.mDefaultParameters.mAthleteParameters.HRphaseOffset.intValue()) > 0) {
                        RPMi = mShiftController.mCadenceDiffGraph.getAverage(GraphPaper.averageType.tMean, 2000L, 1000 * mShiftController.mDefaultParameters.mAthleteParameters.HRphaseOffset.intValue());
                    }
                    else {
                        RPMi = mShiftController.mCadenceDiffGraph.getY();
                    }
                }
                // Clamped at 0 so the derived power never goes negative.
                double DerivedPower = Math.max(0.0, mShiftController.CalcDerivedPower(HRI, RPMi));

                // Both timestamps are moved back by HRphaseOffset seconds, aligning the power
                // estimate with the effort that caused the heart rate.
                DerivedPowerDataEvent derivedPowerDataEvent = new DerivedPowerDataEvent(DerivedPower){
                  @Override
                  public long getTimestamp(){
                      return getSystemTimestamp();
                  }
                  @Override
                  public long getSystemTimestamp(){
                      return super.getSystemTimestamp() - 1000 * mShiftController.mDefaultParameters.mAthleteParameters.HRphaseOffset.intValue();
                  }
                };
                derivedPowerDataEvent.setDevice(TAG);
                derivedPowerDataEvent.post();

                // Derived power stands in for measured power only when enabled, a heart-rate
                // sensor is present and no power sensor is.
                if (mShiftController.mDefaultParameters.mWorkoutParameters.useDerivedPower.booleanValue() && Receiver.hasCapability(Receiver.Sensor.HRM) && !Receiver.hasCapability(Receiver.Sensor.POW) ) {
                    mShiftController.mPowerGraph.add(round_start, DerivedPower);
                    // The capped graph receives values only above SoftPedalPower, clamped into
                    // PowerMinCap..PowerMaxCap.
                    if (DerivedPower > mShiftController.mDefaultParameters.mShiftingParameters.SoftPedalPower.doubleValue()) {
                        mShiftController.mPowerCappedGraph.add(round_start, Math.min(Math.max(mShiftController.mDefaultParameters.mShiftingParameters.PowerMinCap.doubleValue(), DerivedPower), mShiftController.mDefaultParameters.mShiftingParameters.PowerMaxCap.doubleValue()));
                    }
                    if (!Double.isNaN(DerivedPower) && !Double.isInfinite(DerivedPower)) {
                        // The posted value is kept within 0..getMpa()-100; the event carries this
                        // class's tag so the power listener below does not graph it again.
                        final double p = Math.max(0.0, Math.min(DerivedPower, mShiftController.getMpa()-100));
                        Parser.PowerDataEvent powerDataEvent = new Parser.PowerDataEvent(mContext.get(), Parser.PowerDataEvent.PowerSource.Wheel) { // reported as wheel power
                            @Override
                            public double getData() {
                                return p;
                            }
                        };
                        powerDataEvent.setDevice(TAG);
                        powerDataEvent.post();
                      }
                } else {
                    // With measured power, the efficiency sample combines a 6-sample power mean
                    // offset by the phase lag, a 6-sample exertion mean and a cadence time mean
                    // over 6000 ms, falling back to the last cadence.
                    double axi = mShiftController.mCadenceDiffGraph.countLatest(6000L+1000*mShiftController.mDefaultParameters.mAthleteParameters.HRphaseOffset.intValue()) > 0 ? mShiftController.mCadenceDiffGraph.getAverage(GraphPaper.averageType.tMean, 6000L, 1000 * mShiftController.mDefaultParameters.mAthleteParameters.HRphaseOffset.intValue()) : mShiftController.mCadenceDiffGraph.getY();
                    double effi = mShiftController.CalcEfficiency(mShiftController.mPowerGraph.getAverage(GraphPaper.averageType.nMean, 6, mShiftController.mDefaultParameters.mAthleteParameters.HRphaseOffset.intValue()), mShiftController.mExertionGraph.getAverage(GraphPaper.averageType.nMean,6), axi);
                    mShiftController.mEfficiencyGraph.add(round_start, effi);
                }
            }
        });

        mListeners.add(new PowerDataEventListener() {
            @Override
            public void onEvent(Parser.PowerDataEvent evt) {
                updateMeasurements(evt);

                // Power posted by the heart-rate listener was graphed there already; skipping it
                // avoids duplicate samples.
                if (TAG.equals(evt.getDevice())) return; // already graphed by the heart rate listener
                double PowerData = evt.getData();
                mShiftController.mPowerGraph.add(((double) evt.getTimestamp())/1000, PowerData);
                // Capped power is recorded above SoftPedalPower or while speed is below MinSpeed,
                // so stopped or slow periods still count.
                if (PowerData > mShiftController.mDefaultParameters.mShiftingParameters.SoftPedalPower.doubleValue() || mShiftController.mSpeedDiffGraph.getY() < mShiftController.mDefaultParameters.mShiftingParameters.MinSpeed.doubleValue() ) { // record capped power
                    mShiftController.mPowerCappedGraph.add(((double) evt.getTimestamp())/1000, Math.min(Math.max(mShiftController.mDefaultParameters.mShiftingParameters.PowerMinCap.doubleValue(), PowerData), mShiftController.mDefaultParameters.mShiftingParameters.PowerMaxCap.doubleValue()));
                }
            }
        });

        // Torque is graphed as received, with timestamps in seconds.
        mListeners.add(new TorqueDataEventListener() {
            @Override
            public void onEvent(Parser.TorqueDataEvent evt) {
                updateMeasurements(evt);

                double TorqueData = evt.getData();
                mShiftController.mTorqueDiffGraph.add(((double) evt.getTimestamp())/1000, TorqueData);
            }
        });


        // The timestamp listener only drives updateMeasurements, so gear evaluation continues
        // every second even without sensor data.
        mListeners.add(new TimestampEventListener() {
            @Override
            public void onEvent(TimestampEvent evt) {
                updateMeasurements(evt);
            }
        });

        // Runs last so the listeners are registered before the first tick.
        startTimestampEvents();
    }

    /**
     * May return null once the context has been collected, since only a weak reference is held.
     */
    private Context getApplicationContext() {
        return mContext.get();
    }

    /**
     * Returns null until the executor callback has run.
     */
    public ScheduledThreadPoolExecutor getDefaultExecutor(){
        return executor;
    }

    /**
     * Returns the target as an array with the rear cog at index 0 and the front ring at index 1,
     * as used by ShiftToBestGear and optimalGear.
     */
    public int[] GetBestGear(boolean AutoShiftEvent){
        double antival = mShiftController.getOptimalGear(mShiftController.mDefaultParameters.mShiftingParameters.Mode.intValue(), AutoShiftEvent);

        return mShiftController.nextBestGear(antival);
    }

    // returns false if nothing happened.
    public boolean ShiftToBestGear(int [] shiftTo, boolean kill) {

        // Returns false for a missing target, an unchanged gear, or a busy queue without kill.
        if (shiftTo == null) return false;
        // Index 0 is the rear delta and index 1 the front delta.
        int deltaI[] = new int[]{ shiftTo[0] - mShiftController.mDefaultParameters.mBike.rearDerailleur.getCurrentGear(), shiftTo[1] - mShiftController.mDefaultParameters.mBike.frontDerailleur.getCurrentGear() };

        synchronized (mShiftQueue) {
            // kill lets a new target be queued behind commands already pending; it does not clear
            // them.
            if (mShiftQueue.isEmpty() || kill) {
                if (deltaI[0] != 0 || deltaI[1] != 0) {
                    // kill is also passed as the command's reed_timing flag.
                    mShiftQueue.push(shiftTo[1], shiftTo[0], mShiftController.mDefaultParameters.mShiftingParameters.GearShiftPeriod.intValue(), kill);

                    // Example: a 400 ms period with sound on outside semi-auto and a 300 ms
                    // warning delay gives a first shift 700 ms later.
                    long new_val = ((long) mShiftController.mDefaultParameters.mShiftingParameters.GearShiftPeriod.intValue());
                    if (mShiftController.mDefaultParameters.mShiftingParameters.soundEnabled.equals(Boolean.valueOf(true)) && !mShiftController.mDefaultParameters.mShiftingParameters.semiAuto.booleanValue())
                        new_val+=mShiftController.mDefaultParameters.mShiftingParameters.ShiftWarningDelay.intValue(); // leave time for the shift warning signal
                    // Scheduled while the lock is held, so shiftTimer cannot pop before the push
                    // is visible.
                    getDefaultExecutor().schedule(shiftTimer, new_val, TimeUnit.MILLISECONDS);
                    return true;


                }
            }
        }
        return false;
    }

    /**
     * Returns the detector passed in at construction.
     */
    public OutlierDetection getHrOutlierDetection() {
        return hrOutlierDetection;
    }

    /**
     * Cancels without interrupting a run in progress; queued shift timers are left to finish.
     */
    public void close(){
        if (timestampFuture != null) timestampFuture.cancel(false);
        for (IListener ios: mListeners){
            if (ios != null){
                ios.unregister();
            }
        }
    }

    private void startTimestampEvents() { // perform every second
        // Removes a pending copy before scheduling so restarting does not duplicate ticks.
        getDefaultExecutor().remove(timestampRunnable);
        timestampFuture = getDefaultExecutor().scheduleAtFixedRate(timestampRunnable, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * -1 means no event seen yet; the first event sets the baseline.
     */
    private long timeOfLastMeasurement = -1;

    /**
     * Holds every listener registered in the constructor so close can unregister them.
     */
    private final List<IListener> mListeners = new ArrayList<>();

    /**
     * Synchronized because events arrive from several listeners and the timestamp task. The
     * baseline moves by exactly 1000 ms per call rather than to the event time, so after a gap
     * optimalGear runs once per event until it catches up: baseline 0 and events at 5200 and 5300
     * run it with the baseline moving to 1000 and then 2000.
     */
    private synchronized void updateMeasurements(Parser.ParsedDataEvent evt) {
        // re-evaluate the optimal gear once per second of event time
        long evt_systime = evt.getSystemTimestamp();
        if (timeOfLastMeasurement == -1) {
            timeOfLastMeasurement = evt_systime;
        }

        if (evt_systime - timeOfLastMeasurement >= 1000) {
            timeOfLastMeasurement += 1000;
            optimalGear();
        }
    }

    private void optimalGear() {
        // Gear matching runs before the target is computed so the target is measured against the
        // current estimate.
        mShiftController.matchGear(true);

        shiftTo = GetBestGear(true);
        // shiftTo is stored even when null, so a later semi-auto press computes its own target.
        if (shiftTo == null) return;

        // deltas from the current gear to the optimal gear
        int deltaI[] = new int[]{
                shiftTo[0] - mShiftController.mDefaultParameters.mBike.rearDerailleur.getCurrentGear(),
                shiftTo[1] - mShiftController.mDefaultParameters.mBike.frontDerailleur.getCurrentGear()};

        // only beep if shift time elapsed:
        if (mShiftController.autoEnable && !mShiftController.beepSounded
                && mShiftController.mDefaultParameters.mShiftingParameters.soundEnabled.booleanValue()
                && (System.currentTimeMillis() - mShiftController.mDefaultParameters.mShiftingParameters.MinimumDelayBetweenGearChanges.intValue() >= mShiftController.timeOfLastGearchange)
                && (System.currentTimeMillis() - mShiftController.mDefaultParameters.mShiftingParameters.OverrideDuration.intValue() >= mShiftController.timeOfLastOverride)
                && (deltaI[0] != 0 || deltaI[1] != 0)
                )
        {
            // Besides the delta, a beep needs auto on, no pending beep, sound enabled, and both
            // MinimumDelayBetweenGearChanges and OverrideDuration elapsed.
            if (mShiftController.mDefaultParameters.mShiftingParameters.semiAuto.booleanValue() == false) {
                // Reed-switch timing off gives kill true, which lets a new target queue even when
                // earlier commands are pending.
                if (ShiftToBestGear(shiftTo, mShiftController.mDefaultParameters.mShiftingParameters.useReedSwitchTiming.equals(false))) {
                    // A front change gives one front beep; a rear change beeps once per cog, so a
                    // three-cog jump gives three.
                    if (deltaI[1] != 0) new AudioReceiver.BeepEvent(1, 1).post();
                    else new AudioReceiver.BeepEvent(0, Math.abs(deltaI[0])).post();
                    mShiftController.beepSounded = true;
                }
            }
            else {
                // semi-auto: don't shift, only warn
                if (deltaI[1] != 0) new AudioReceiver.BeepEvent(1, 1).post();
                else new AudioReceiver.BeepEvent(0, Math.abs(deltaI[0])).post();
                // beepSounded stays set until a shift acknowledgement or a semi-auto press clears
                // it, so one suggestion beeps once.
                mShiftController.beepSounded = true;
            }
        }
    }

    /**
     * Carries power estimated from heart rate; receivers reach it through
     * DerivedPowerDataEventListener.
     */
    public static class DerivedPowerDataEvent extends Parser.ParsedDataEvent {
        double power;

        public DerivedPowerDataEvent(double power) {
            this.power = power;
        }

        @Override
        public double getData() {
            return power;
        }

        @Override
        public void notifyListeners() {
            DerivedPowerDataEventListener.post(this);
        }
    }

    /**
     * Wraps an unparsed heart-rate packet; the listener in this class does all the decoding.
     */
    public static class LegacyHeartRateEvent extends Parser.ParsedDataEvent {
        public byte[] data;

        public LegacyHeartRateEvent(byte[] bs) {
            // A copy, so later changes to the caller's buffer do not affect the queued event.
            data = Arrays.copyOf(bs, bs.length);
        }

        @Override
        public double getData() {
            // There is no single numeric value before parsing, so getData throws
            // UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return Arrays.toString(data);
        }

        @Override
        public void notifyListeners() {
            LegacyHeartRateEventListener.post(this);
        }

        /**
         * -1 means no sensor timestamp; updateMeasurements uses the system timestamp instead.
         */
        @Override
        public long getTimestamp() {
            return -1L;
        }
    }

    /**
     * Wraps an unparsed remote or hub packet with the sending device name that selects the button
     * row.
     */
    public static class LegacyShiftEvent extends Parser.ParsedDataEvent {
        public String name;
        public byte[] data;

        /**
         * name may be null; the shift listener then only logs button packets.
         */
        public LegacyShiftEvent(byte[] bs, String name) {
            this.name = name;
            data = Arrays.copyOf(bs, bs.length);
        }

        @Override
        public double getData() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return Arrays.toString(data);
        }

        @Override
        public void notifyListeners() {
            LegacyShiftEventListener.post(this);
        }

        @Override
        public long getTimestamp() {
            return -1L;
        }
    }
}
