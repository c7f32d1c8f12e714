/*
 * Defines displayable measurements that notify listeners when their values change. Measurement
 * keeps change listeners notified synchronously by notifyMeasurementChanged, plus an event
 * listener it obtains from getOnEventListener during construction. Basic holds up to N recent
 * timestamped samples and reports the latest one or a moving average over a configurable window.
 * It also keeps lap and session totals and maxima, which an AvgResetEvent clears. BasicWithUnits
 * divides values by 1.609344 and switches its title, unit and text whenever the shared imperial
 * parameter is set.
 */
package com.velvono.xert.Receiver;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvono.xert.MainService;
import com.velvono.xert.MeasurementCell;
import com.velvono.xert.ParameterPickerStandalone;
import com.velvono.xert.ParameterType;
import com.velvono.xert.ShiftController;
import com.velvono.xert.Util;
import com.velvono.xert.pro.R;
import com.calvifen.observer.AvgResetEventListener;
import com.calvifen.observer.IListener;

import java.text.DecimalFormat;
import java.util.ArrayList;

public abstract class Measurement<T> {

    public boolean isPublic() {
        return false;
    }

    public interface OnReplaceListener {
        public void onReplace(String replacementTitle);
    }

    public OnReplaceListener mOnReplaceListener;

    public void setOnReplaceListener(OnReplaceListener mOnReplaceListener) {
        this.mOnReplaceListener = mOnReplaceListener;
    }

    public void replace(String replacementTitle) {
        if (mOnReplaceListener != null) {
            mOnReplaceListener.onReplace(replacementTitle);
        }
    }

    public boolean isButton() {
        return false;
    }

    public void close() {
        if (mOnEventListener != null) {
            mOnEventListener.unregister();
        }
    }

    /**
     * Assigned in the base constructor, before subclass fields are initialised, so an override of
     * getOnEventListener sees subclass fields at their defaults. Null by default; close
     * unregisters it only when it is non-null.
     */
    public final IListener<T> mOnEventListener;

    public interface OnChangeListener {
        void onChange(Measurement measurement);
    }

    /**
     * Serves as the lock for register, unregister and notification. A listener must not register
     * or unregister from inside onChange, because the list would change while it is being
     * iterated.
     */
    public final ArrayList<OnChangeListener> onChangeListeners = new ArrayList<>();

    public Measurement() {
        mOnEventListener = getOnEventListener();
    }

    public IListener<T> getOnEventListener() {
        return null;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    public void register(OnChangeListener onChangeListener) {
        synchronized (onChangeListeners) {
            // Null and already-present listeners (by equals) are ignored, so each listener is
            // notified at most once per change.
            if (onChangeListener != null && !this.onChangeListeners.contains(onChangeListener)) {
                onChangeListeners.add(onChangeListener);
            }
        }
    }

    public void unregister(OnChangeListener onChangeListener) {
        synchronized (onChangeListeners) {
            onChangeListeners.remove(onChangeListener);
        }
    }

    public String getTitleText() {
        return getTitle();
    }

    public abstract String getTitle();

    public String getSubtitle() {
        return null;
    }

    ;

    public abstract String getDisplayData();

    public String getUnit() {
        return null;
    }

    ;

    /**
     * Throws unless a subclass overrides it; Basic returns the current data, or NaN when there is
     * none.
     */
    public double doubleValue() {
        throw new UnsupportedOperationException();
    }


    public void onClick(View view) {
    }

    public void notifyMeasurementChanged() {
        synchronized (onChangeListeners) {
            for (OnChangeListener listener : onChangeListeners) {
                if (listener != null) {
                    listener.onChange(this);
                }
            }
        }
    }

    ;

    public boolean format(TextView valueTextView) {
        return false;
    }


    public static abstract class Basic<T> extends Measurement<T> {
        /**
         * When more than N samples are held the oldest is dropped, so at most N remain; an N of
         * zero or less keeps every sample.
         */
        public int N = 32; // queue capacity

        public String title = "";

        /**
         * lapAvg and sessionAvg hold running sums; getLapAvg and getSessionAvg divide them by nLap
         * and nSession.
         */
        public double lapAvg = 0.0;
        public int nLap = 0;
        /**
         * Maxima start at 0, so they stay 0 when every value is negative.
         */
        public double lapMax = 0;

        public double sessionAvg = 0.0;
        public int nSession = 0;
        public double sessionMax = 0;

        /**
         * Window length in milliseconds, computed as (period in seconds − 1)·1000; a period of 1
         * gives 0, and then getData returns the latest sample.
         */
        public int T_AVG = 0;
        public DecimalFormat defaultFormat = Util.getDecimalFormat("0");

        public IListener<AvgResetEvent> mAvgResetEventListener;

        public void close() {
            super.close();
            if (mAvgResetEventListener != null) {
                mAvgResetEventListener.unregister();
            }
        }

        public static class AvgResetEvent {
            public boolean lap;
            public boolean session;

            public AvgResetEvent(boolean lap, boolean session) {
                this.lap = lap;
                this.session = session;
            }

        }

        public ParameterType t_avg;

        public void onClick(View v) {
            onClick(v, null);
        }

        /**
         * The Average button opens a picker for t_avg. When the picker reports a click, T_AVG is
         * recomputed from the new period and listeners are notified, e.g. 5 s gives a 4000 ms
         * window.
         */
        public void onClick(View v, View.OnClickListener deleteClickListener) {
            MeasurementCell contentView = (MeasurementCell) LayoutInflater.from(v.getContext()).inflate(R.layout.generic_measurement_cell, null);
            contentView.connectMeasurement(Basic.this);
            if (null != deleteClickListener) {
                contentView.setOnClickListener(deleteClickListener);
            }
            Util.genericDialog(v.getContext(),
                    null,
                    contentView,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    },
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    new Util.GenericButton("Average") {
                        @Override
                        public void onClick(View view) {
                            ParameterPickerStandalone.createParameterInterface(v.getContext(),
                                    t_avg,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            T_AVG = (t_avg.intValue() - 1) * 1000;
                                            notifyMeasurementChanged();
                                        }
                                    });
                        }
                    }).show();
        }

        public Basic(String title) {
            // The default period of 3 s gives T_AVG 2000.
            this(title, 3);
        }

        public Basic(String title, int defaultAveragePeriod) {
            this.title = title;

            t_avg = new ParameterType(null,
                    defaultAveragePeriod,
                    1.0,
                    60.0,
                    1.0,
                    title + " Moving Window Average Period (s)",
                    "",
                    0);


            T_AVG = (t_avg.intValue()-1) * 1000;

            // Lap and session totals reset independently, by the event's flags; close unregisters
            // this listener.
            mAvgResetEventListener = new AvgResetEventListener() {
                @Override
                public void onEvent(AvgResetEvent mdp) {
                    if (mdp.lap) {
                        lapAvg = 0;
                        nLap = 0;
                        lapMax = 0;
                    }
                    if (mdp.session) {
                        sessionAvg = 0;
                        nSession = 0;
                        sessionMax = 0;
                    }
                }
            };


        }

        public final ArrayList<Long> xData = new ArrayList<>();
        public final ArrayList<Double> yData = new ArrayList<>();

        /**
         * Timestamps must share System.currentTimeMillis's base, since getData measures the window
         * against it. With N 32, the 33rd sample removes index 0. Listeners are notified after the
         * lock is released.
         */
        public void add(long timestamp, double value) {
            synchronized (yData) {
                xData.add(timestamp);
                yData.add(value);
                lapAvg += value;
                sessionAvg += value;
                nLap++;
                nSession++;
                lapMax = Math.max(value, lapMax);
                sessionMax = Math.max(value, sessionMax);


                if (N > 0 && yData.size() > N)
                    reject(0);
            }
            notifyMeasurementChanged();
        }

        /**
         * Removes the same index from both lists, keeping timestamps and values paired.
         */
        public final void reject(int i) {
            synchronized (yData) {
                xData.remove(i);
                yData.remove(i);
            }
        }

        /**
         * Otherwise it averages samples from newest back to and including the first whose
         * timestamp is at or before now − T_AVG, so the newest sample always counts, even when
         * stale. E.g. T_AVG 2000, now 10000, samples at 7000, 8500 and 9500: all three are
         * averaged, and 7000 ends the loop.
         */
        public Double getData() {
            synchronized (yData) {
                if (yData.isEmpty()) {
                    return null;
                }
                if (T_AVG <= 0 || xData.size() <= 0) {
                    return yData.get(yData.size() - 1);
                }
                double value = 0;
                int n = 0;
                long timeAllowed = System.currentTimeMillis();
                long earliestPossibleTimestamp = Long.MAX_VALUE;
                for (int i = yData.size() - 1; i >= 0 && earliestPossibleTimestamp > (timeAllowed - T_AVG); --i) {
                    value += yData.get(i);
                    earliestPossibleTimestamp = xData.get(i);
                    n++;
                }
                try {
                    return value / n;
                } finally {
                }
            }
        }

        public double doubleValue() {
            return getData() == null ? Double.NaN : getData().doubleValue();
        }


        public double getLapAvg() {
            // With no samples since the last reset, 0.0 is returned instead of dividing by zero.
            return nLap == 0 ? 0.0 : (lapAvg / nLap);
        }

        public double getSessionAvg() {
            return nSession == 0 ? 0.0 : (sessionAvg / nSession);
        }

        public double getLapMax() {
            return lapMax;
        }

        public double getSessionMax() {
            return sessionMax;
        }

        @Override
        public String getTitle() {
            return title;
        }

        public DecimalFormat getFormat() {
            return defaultFormat;
        }

        @Override
        public String getDisplayData() {
            // With no samples, a formatted 0 is shown.
            return getData() == null ? getFormat().format(0L) : getFormat().format(getData().doubleValue());
        }

    }


    public static abstract class BasicWithUnits<T> extends Basic<T> {

        /**
         * isImperial and everything built on it would throw until imperial is assigned, so nothing
         * the super constructors call may use them. The parameter is saved, then the same object
         * as the workout setting is kept, so every unit-aware measurement follows it.
         */
        public BasicWithUnits(MainService mCtx, String title) {
            super(title);
            ShiftController mShiftController = mCtx.getShiftController();
            mShiftController.mDefaultParameters.mWorkoutParameters.imperial.save();
            imperial = mShiftController.mDefaultParameters.mWorkoutParameters.imperial;
            notifyMeasurementChanged();
        }

        public ParameterType imperial;

        public boolean isImperial() {
            return imperial.booleanValue();
        }

        @Override
        public double getLapAvg() {
            // Dividing by 1.609344, the kilometres in a mile, turns per-kilometre values into
            // per-mile values, e.g. 32.18688 becomes 20.
            return isImperial() ? (super.getLapAvg() / 1.609344) : super.getLapAvg();
        }

        @Override
        public double getSessionAvg() {
            return isImperial() ? (super.getSessionAvg() / 1.609344) : super.getSessionAvg();
        }

        @Override
        public double getLapMax() {
            return isImperial() ? (super.getLapMax() / 1.609344) : super.getLapMax();
        }

        @Override
        public double getSessionMax() {
            return isImperial() ? (super.getSessionMax() / 1.609344) : super.getSessionMax();
        }

        @Override
        public String getTitle() {
            return isImperial() ? imperialTitle() : metricTitle();
        }

        @Override
        public String getUnit() {
            return isImperial() ? imperialUnit() : metricUnit();
        }

        @Override
        public String getDisplayData() {
            return isImperial() ? imperialData() : metricData();
        }

        public String imperialData() {
            // Converts the latest or averaged value the same way and formats it with getFormat.
            return getData() == null ? getFormat().format(0l) : getFormat().format(getData().doubleValue() / 1.609344);
        }

        public String metricData() {
            return super.getDisplayData();
        }

        public abstract String imperialTitle();

        public abstract String metricTitle();

        /**
         * Both units default to null, as getUnit does in Measurement.
         */
        public String metricUnit() {
            return null;
        }

        public String imperialUnit() {
            return null;
        }
    }
}
