/*
 * Tracks a rider's live fatigue, work and carbohydrate state while an activity runs. Filtered
 * power, heart rate, cadence, speed and food events arrive through listeners registered in init.
 * Power passes through averaging buffers, and each smoothed second advances a RealmWexp record in
 * the activity's own Realm file. That record is then copied into wexpCopy, fed into the many
 * registered display measurements and posted to eventObserver. init must run with a filename
 * before anything is persisted; close unregisters the listeners and clears realm_config, which the
 * Realm-backed paths check before they open the file.
 */
package com.velvono.xert.Fatigue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.velvono.libxert.ICallback;
import com.velvono.libxert.ProximityMeasurement;
import com.velvono.xert.Events.NewPbEvent;
import com.velvono.xert.MainActivity;
import com.velvono.xert.MainService;
import com.velvono.xert.Model.RealmActivity;
import com.velvono.xert.Model.RealmFatigueTracker;
import com.velvono.xert.Model.RealmMaximalEffortData;
import com.velvono.xert.Model.RealmValue;
import com.velvono.xert.Model.RealmWexp;
import com.velvono.xert.MyApplication;
import com.velvono.xert.ParameterEntry;
import com.velvono.xert.ParameterPickerStandalone;
import com.velvono.xert.ParameterType;
import com.velvono.xert.Receiver.Measurement;
import com.velvono.xert.Receiver.Parser;
import com.velvono.xert.Receiver.RxListener;
import com.velvono.xert.Receiver.WorkoutMeasurement;
import com.velvono.xert.ShiftController;
import com.velvono.xert.Util;
import com.velvono.xert.pro.R;
import com.velvono.xert.web_api_interface.FitActivityHelper;
import com.velvono.xert.web_api_interface.RealmDeveloperField;
import com.google.android.material.snackbar.Snackbar;
import com.calvifen.observer.CadenceDataEventListener;
import com.calvifen.observer.FoodIngestionEventListener;
import com.calvifen.observer.HeartRateDataEventListener;
import com.calvifen.observer.IListener;
import com.calvifen.observer.NewPbEventListener;
import com.calvifen.observer.OptimalCadenceEventListener;
import com.calvifen.observer.SpeedDataEventListener;

import io.reactivex.rxjava3.core.Observer;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Owns every per-activity measurement shown to the user, plus the buffers and listeners that keep
 * them current. Its fields are written from listener callbacks and read by the display code.
 */
public class FatigueMeasurement {
    public static final String TAG = FatigueMeasurement.class.getSimpleName();
    /**
     * Shared formatters for display text. integerFormat rounds to whole numbers, and tenthsFormat
     * keeps one decimal place for small gram values.
     */
    static public DecimalFormat integerFormat = Util.getDecimalFormat("0");
    static public DecimalFormat tenthsFormat = Util.getDecimalFormat("0.0");
    /**
     * Callback carried by a food event; it receives the grams still in the carb store after the
     * event's carbs have been applied, computed as carb_store minus carbs_depleted.
     */
    public interface FoodIngestionEvent {
        void onCarbsRemaining(double carbs_remaining);
    }

    // pushes the updated fatigue state to observers
    public Observer<FatigueMeasurement> eventObserver;
    /**
     * Sends this whole object to the observer taken from the service's fatigueData in the
     * constructor. It is called after each averaging pass, after the carbs dialog's Set button and
     * after a food event.
     */
    public final void postEvent() {
        eventObserver.onNext(FatigueMeasurement.this);
    }

    public final ShiftController mShiftController;

    // Realm ...
    public RealmConfiguration realm_config;
    /**
     * The lap tracker is replaced by resetLap and persisted with the session tracker on each
     * one-second average.
     */
    public RealmFatigueTracker lap_tracker;
    public RealmFatigueTracker session_tracker;
    /**
     * A detached copy advanced beside the stored record, but with its threshold scaled by the
     * workout intensity. It is only assigned in init, so it stays null until an activity file is
     * loaded.
     */
    public RealmWexp wexpCopyForWorkout;
    /**
     * A detached copy of the stored RealmWexp, refreshed after every write. getTp, getHie,
     * getWexpDelayed and the threshold display read it without opening Realm.
     */
    public RealmWexp wexpCopy;
    /**
     * Scratch pair filled by InterpolateEnergy on each averaged second: index 0 takes the
     * low-intensity work of the sample and index 1 the peak work.
     */
    public double[] work = new double[2];

    // Optimal Cadence ...
    public RealmCadenceOptimizer cadence_optimizer = RealmCadenceOptimizer.get_default();

    // value trackers.
    public static class ValueTracker {
        public String name;
        public double val;
        public ValueTracker(String nm) {
            name = nm;
        }
        /**
         * Reads the stored row and overwrites the in-memory val with the stored value, so unpushed
         * live samples are replaced.
         */
        public RealmValue get(Realm realm) {
            RealmValue ans = getNoUpdate(realm);
            val = ans.getVal();
            return ans;
        }
        /**
         * Finds the first row with this name, or creates and initialises one. Creating an object
         * needs an open Realm write transaction, so callers must call this inside one.
         */
        public final RealmValue getNoUpdate(Realm realm) {
            RealmValue ans;
            RealmQuery<RealmValue> query = realm.where(RealmValue.class);
            query.equalTo("name", name);
            ans = query.findFirst();
            if(null == ans)
            {
                ans = realm.createObject(RealmValue.class);
                ans.init(name);
            }
            return ans;
        }
        public void val(double v) {
            val = v;
        }
        /**
         * Appends the current in-memory value to the stored row. power_buf calls this once per
         * averaged second for each tracker.
         */
        public void push(Realm realm) {
            RealmValue val_ = getNoUpdate(realm);
            val_.push(val);
        }
        public double val() { return val; }
    }

    /**
     * The names given here are the keys of the stored rows. bestEffortTracker holds MPA minus the
     * smoothed power, which athleteHasNewPB reads back.
     */
    public final ValueTracker cadenceTracker = new ValueTracker("Cad");
    public final ValueTracker speedTracker = new ValueTracker("Speed");
    public final ValueTracker heartTracker = new ValueTracker("Heart");
    public final ValueTracker powerTracker = new ValueTracker("Power");
    public final ValueTracker distanceTracker = new ValueTracker("Dist");
    public final ValueTracker bestEffortTracker = new ValueTracker("Effort");


    /**
     * Held weakly so that this object does not keep the service alive; get() can return null, and
     * that null context is then passed on to setVal.
     */
    public WeakReference<MainService> ctxRef = new WeakReference<>(null);
    /**
     * Live power display. Its samples are added in power_buf's one-second callback, not in the
     * listener.
     */
    public Measurement.Basic powerMeasurement;
    public ValueMeasurement wexpMeasurement; // redundantly contains wexp info ... but quite useful as a convenience
    public ValueMeasurement mpaMeasurement;
    public ValueMeasurement energyMeasurement;
    public ValueMeasurement calorieMeasurement;
    public ValueMeasurement liwMeasurement;
    public ValueMeasurement hiwMeasurement;
    public ValueMeasurement piwMeasurement;
    public TrainingMixMeasurement trainingMixMeasurement;// duration until never achieving target namely pp<=ftp
    public ValueMeasurement fatMeasurement;
    public ValueMeasurement choMeasurement;
    public ValueMeasurement fatMeasurementG;
    public ValueMeasurement choMeasurementG;
    public ValueMeasurement choRateMeasurement;
    public ValueMeasurement timeToDepletionMeasurement;
    public ValueMeasurement fatRateMeasurement;
    public Measurement tpMeasurement;
    public Measurement carbsRemainingMeasurement;
    public ValueMeasurement strainRateMeasurement;
    public ValueMeasurement strainMeasurement;
    public XssMeasurement xssMeasurement;
    public ValueMeasurement xssRateMeasurement;
    public ValueMeasurement xepMeasurement;
    public Measurement tteMeasurement;
    public Measurement ttrMeasurement;
    public Measurement mmpMeasurement;

    public WorkoutMeasurement mWorkoutMeasurement;


    public List<IListener> mListeners = new ArrayList<>();
    /**
     * Sets up the observer, the controller and a default wexp copy, then creates and registers
     * every display measurement under a string key. The breakthrough buffer is built last. Nothing
     * here opens Realm, so the displays can be drawn before init loads an activity.
     */
    public FatigueMeasurement(MainService ctx, ShiftController mShiftController_in) {
        eventObserver = ctx.fatigueData;
        mShiftController = mShiftController_in;
        ctxRef = new WeakReference<MainService>(ctx);
        wexpCopy = new RealmWexp();
        // Initialised from the default athlete parameters so that getTp and getHie return values
        // before init. The intake rate is divided by 3600, so 60 per hour becomes about 0.0167 per
        // second.
        wexpCopy.init(mShiftController.mDefaultParameters.mAthleteParameters.Pmax.doubleValue(), mShiftController.mDefaultParameters.mAthleteParameters.CriticalPower.doubleValue(),
                mShiftController.mDefaultParameters.mAthleteParameters.wPrime.doubleValue(), mShiftController.mDefaultParameters.mAthleteParameters.carbCapacity.doubleValue(),
                mShiftController.mDefaultParameters.mAthleteParameters.carbIngestion.doubleValue() / 3600.0, mShiftController.mDefaultParameters.mWorkoutParameters.adjustForCHO.booleanValue()); // per second.


        String summary = "**** new FatigueMeasurement(): " + this;

        // Power display whose subtitle names the smart target subtype when the current workout set
        // has a smart target power. It reads mWorkoutMeasurement, which is only assigned further
        // down in this constructor.
        powerMeasurement = new Measurement.Basic("Power") {
            @Override
            public String getSubtitle() {
                WorkoutMeasurement.TestWorkoutSet cur_set = mWorkoutMeasurement.mWorkout.current_set;
                if(cur_set!=null) {
                    WorkoutMeasurement.TestTargetPower targ = cur_set.target_power;
                    if(targ != null && targ.isSmart()) {
                        return targ.smartSubtype();
                    }
                }
                return super.getSubtitle();
            }
            @Override
            public boolean format(TextView v) {
                // With no data, returns false and leaves the view untouched. The text colour is
                // changed only when it differs from the current colour, which avoids a redundant
                // setTextColor on every sample.
                if (null != this.getData()) {
                    int power_color = Util.getDefaultPowerColor(mShiftController, getData());
                    if (power_color != v.getCurrentTextColor()) v.setTextColor(power_color);
                    v.setText(getDisplayData());
                    return true;
                }
                return false;
            }
        };
        ctx.registerMeasurement("Power", powerMeasurement);

        wexpMeasurement = new ValueMeasurement() {
            @Override
            public String getDisplayData() { return integerFormat.format(val); }

            @Override
            public String getTitle() {
                return "Wexp";
            }
        };
        ctx.registerMeasurement("Wexp", wexpMeasurement);

        // MPA is also a .fit developer field, so each setVal posts a float developer-field event
        // as well as updating the display.
        mpaMeasurement = new DevFieldMeasurement(RealmDeveloperField.Definition.MPA) {
            @Override
            public String getDisplayData() {
                return integerFormat.format(val);
            }

            @Override
            public String getTitle() {
                return "MPA";
            }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("MPA", mpaMeasurement);

        energyMeasurement = new ValueMeasurement() {
            @Override
            public String getDisplayData() {
                return integerFormat.format(val);
            }

            @Override
            public String getTitle() {
                return "Total Work";
            }

            @Override
            public String getUnit() { return "kJ"; }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("totalWork", energyMeasurement);

        calorieMeasurement = new ValueMeasurement() {
            @Override
            public String getDisplayData() {
                return integerFormat.format(val);
            }

            @Override
            public String getTitle() { return "Calories Used"; }

            @Override
            public String getUnit() { return "Cal"; }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("totalCalories", calorieMeasurement);

        liwMeasurement = new ValueMeasurement() {
            @Override
            public String getDisplayData() {
                return integerFormat.format(val);
            }

            @Override
            public String getTitle() { return "Low Work"; }

            @Override
            public String getUnit() { return "kJ"; }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("liw", liwMeasurement);

        hiwMeasurement = new ValueMeasurement() {
            @Override
            public String getDisplayData() {
                return integerFormat.format(val);
            }

            @Override
            public String getTitle() { return "High Work"; }

            @Override
            public String getUnit() { return "kJ"; }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("hiw", hiwMeasurement);

        piwMeasurement = new ValueMeasurement() {
            @Override
            public String getDisplayData() {
                return integerFormat.format(val);
            }

            @Override
            public String getTitle() {
                return "Peak Work";
            }

            @Override
            public String getUnit() { return "kJ"; }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("piw", piwMeasurement);

        // Focus display. Unlike the other measurements it keeps its own text and unit, rewrites
        // the text in the five-argument notify, and then calls the plain notify so the view
        // redraws.
        trainingMixMeasurement = new TrainingMixMeasurement() {
            public String data = "---";
            public String unit = null;
            @Override
            public String getDisplayData() {
                return data;
            }

            @Override
            public String getUnit()
            {
                return unit;
            }


            @Override
            public void notifyMeasurementChanged(double pmax, double ftp, double w_prime, double liw, double piw) {
                // When there is low work but no peak work, the display shows "---". Otherwise a
                // power is derived from the two work totals, and a duration from that power. The
                // duration is shown and posted as the FOCUS developer field only when the derived
                // power is above ftp; at or below ftp the text falls back to "---".
                if((piw <= 0) && (liw > 0)) {
                    data = "---";
                } else {
                    double pp = ShiftController.getPowerFromWork(liw, piw, ftp, pmax);
                    double wp_dur = ShiftController.powerDuration(pp, ftp, pmax, w_prime);
                    if(pp > ftp) {
                        data = Util.formatTime(wp_dur);
                        new Parser.DeveloperFieldFloat32DataEvent(RealmDeveloperField.Definition.FOCUS, (float) wp_dur).post(ctxRef);
                    }
                    else {
                        data = "---";
                    }
                }
                super.notifyMeasurementChanged();
            }

            @Override
            public String getTitle() {
                return "Focus";
            }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("warDuration", trainingMixMeasurement);

        fatMeasurement = new ValueMeasurement() {
            @Override
            public String getDisplayData() {
                return integerFormat.format(val);
            }

            @Override
            public String getTitle() {
                return "Fat Used";
            }

            @Override
            public String getUnit() { return "Kj"; }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("Fat", fatMeasurement);

        choMeasurement = new ValueMeasurement() {
            @Override
            public String getDisplayData() {
                return integerFormat.format(val);
            }

            @Override
            public String getTitle() {
                return "Carbs Used";
            }

            @Override
            public String getUnit() { return "Kj"; }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("Cho", choMeasurement);

        fatMeasurementG = new ValueMeasurement() {
            @Override
            public String getDisplayData() {
                // Values under 10 keep one decimal place and larger values are rounded, so 7.24 g
                // shows as "7.2" and 12.4 g as "12".
                DecimalFormat fmt  = (val < 10) ? tenthsFormat : integerFormat;
                return fmt.format(val);
            }

            @Override
            public String getTitle() {
                return "Fat Used";
            }

            @Override
            public String getUnit() { return "g"; }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("FatG", fatMeasurementG);

        choMeasurementG = new ValueMeasurement() {
            @Override
            public String getDisplayData() {
                DecimalFormat fmt  = (val < 10) ? tenthsFormat : integerFormat;
                return fmt.format(val);
            }

            @Override
            public String getTitle() {
                return "Carbs Used";
            }

            @Override
            public String getUnit() { return "g"; }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("ChoG", choMeasurementG);

        choRateMeasurement = new ValueMeasurement() {
            @Override
            public String getDisplayData() {
                return integerFormat.format(val);
            }

            @Override
            public String getTitle() {
                return "Carb Rate";
            }

            @Override
            public String getUnit() { return "W"; }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("ChoRate", choRateMeasurement);


        timeToDepletionMeasurement = new ValueMeasurement() {
            // Ten hours is 36,000 seconds. getDisplayData leaves the field blank outside the range
            // 0 to 36,000, which covers the -1 that init stores to mean unknown.
            public double time_limit = 10 * 3600.0; // 10 hours
            public final AtomicInteger click = new AtomicInteger();

            @Override
            public String getDisplayData() {
                if(val < 0 || val > time_limit)
                    return "";
                return Util.formatTimeHours(val);
            }

            @Override
            public String getTitle() {
                return "Bonk-Time";
            }

            // Tap counter that unlocks the carb-depletion tester permission. The first tap, seen
            // while the count is 0, schedules a reset to zero after 5000 ms. The count after a tap
            // is checked against 9, so the ninth tap inside that window adds the permission and
            // shows a snackbar; later taps pass 9 and do nothing until the reset.
            @Override
            public void onClick(View v) {
                Runnable reset_click_counter = new Runnable() {
                    @Override
                    public void run() {
                        click.set(0);
                    }
                };
                if (click.getAndIncrement() == 0) {
                    // Was zero - start timer:
                    v.postDelayed(reset_click_counter, 5000);
                } else if (click.get() == 9) {
                    v.removeCallbacks(reset_click_counter);
                    ParameterType.addGroupPermission(ParameterType.Group.TESTER_CARB_DEPLETION);
                    Snackbar.make(v, "Enabled carb depletion permissions.", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("BonkTime", timeToDepletionMeasurement);

        fatRateMeasurement = new ValueMeasurement() {
            @Override
            public String getDisplayData() {
                return integerFormat.format(val);
            }

            @Override
            public String getTitle() {
                return "Fat Rate";
            }

            @Override
            public String getUnit() { return "W"; }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("FatRate", fatRateMeasurement);

        tpMeasurement = new Measurement() {
            @Override
            public String getDisplayData() {
                return integerFormat.format(wexpCopy.realmGet$tp());
            }

            @Override
            public String getTitle() {
                return "Threshold";
            }

            @Override
            public String getUnit() { return "W"; }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("ThresholdPower", tpMeasurement);
        carbsRemainingMeasurement = new Measurement() {
            // Percentage of the carb store still available. -1 means no activity Realm is loaded,
            // and getDisplayData shows an empty string for it.
            public double val = -1;
            @Override
            public String getDisplayData() {
                if(val < 0) return "";
                return integerFormat.format(val) + "%";
            }

            @Override
            public void notifyMeasurementChanged() {
                if(realm_config != null) {
                    // For example, carb_store 500 and carbs_depleted 125 give 100 × 375 / 500 =
                    // 75%.
                    val = 100.0 * (wexpCopy.realmGet$carb_store() - wexpCopy.realmGet$carbs_depleted()) / wexpCopy.realmGet$carb_store();
                }
                else {
                    val = -1;
                }
                super.notifyMeasurementChanged();
            }

            public final void setGrams(TextView num_carbs, double grams) {
                num_carbs.setText(Math.round(grams) + "g");
            }

            // Opens a dialog for editing the remaining carbs. All edits work on localWexp, a
            // detached copy read from Realm, so the stored record changes only when Set is pressed
            // and Cancel discards everything. Nothing happens while no activity Realm is loaded.
            @Override
            public void onClick(View v) {
                if(realm_config != null) {
                    // 1. AlertDialog with NumberPicker for carbs.
                    View view = LayoutInflater.from(v.getContext()).inflate(R.layout.view_carb_adjust, null);
                    final NumberPicker picker = view.findViewById(R.id.numberPicker);
                    // The picker index runs from 0 to 100 and each index is labelled with its own
                    // percentage, so the index is the percentage.
                    picker.setMinValue(0);
                    picker.setMaxValue(100);
                    String[] displayedValues  = new String[100 + 1];
                    for(int i=0;i<displayedValues.length;i++)
                        displayedValues[i] = ""+i+"%";
                    picker.setDisplayedValues(displayedValues);
                    picker.setValue((int) Math.round(val));

                    Realm realm = Realm.getInstance(realm_config);
                    realm.beginTransaction(); // For copyFromRealm
                    RealmWexp entry = RealmWexp.get(mShiftController, realm);
                    realm.commitTransaction();
                    final RealmWexp localWexp = realm.copyFromRealm(entry);
                    realm.close();

                    // Grams left ...
                    final TextView num_carbs = view.findViewById(R.id.num_carbs);
                    setGrams(num_carbs, localWexp.realmGet$carb_store() - localWexp.realmGet$carbs_depleted());
                    picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            // Converts the picked percentage to a fraction, so 40 becomes 0.4, and
                            // shows the matching grams.
                            localWexp.setCarbsRemaining(newVal / 100.0);
                            setGrams(num_carbs, localWexp.realmGet$carb_store() - localWexp.realmGet$carbs_depleted());
                        }
                    });
                    // Carbs ingested/depleted ...
                    TextView recover = view.findViewById(R.id.recover_carbs);
                    recover.setText("+" + mShiftController.mDefaultParameters.mAthleteParameters.carbsPerEvent.intValue() + "g");
                    recover.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Adding a serving lowers the depletion by carbsPerEvent grams, and
                            // the picker then moves to the new rounded percentage. With a store of
                            // 500, 200 depleted and 25 per serving, depletion drops to 175 and the
                            // picker moves to 65.
                            localWexp.adjustCarbs(-mShiftController.mDefaultParameters.mAthleteParameters.carbsPerEvent.doubleValue());
                            picker.setValue((int)Math.round(100.0 * (localWexp.realmGet$carb_store() - localWexp.realmGet$carbs_depleted()) / localWexp.realmGet$carb_store()));
                            setGrams(num_carbs, localWexp.realmGet$carb_store() - localWexp.realmGet$carbs_depleted());
                        }
                    });
                    TextView deplete = view.findViewById(R.id.deplete_carbs);
                    deplete.setText("-" + mShiftController.mDefaultParameters.mAthleteParameters.carbsPerEvent.intValue() + "g");
                    deplete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The minus button is the mirror of the recover button: depletion
                            // rises by one serving, and the picker and gram label follow.
                            localWexp.adjustCarbs(mShiftController.mDefaultParameters.mAthleteParameters.carbsPerEvent.doubleValue());
                            picker.setValue((int)Math.round(100.0 * (localWexp.realmGet$carb_store() - localWexp.realmGet$carbs_depleted()) / localWexp.realmGet$carb_store()));
                            setGrams(num_carbs, localWexp.realmGet$carb_store() - localWexp.realmGet$carbs_depleted());
                        }
                    });

                    // 2. Build AlertDialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setTitle("Carbs Remaining");
                    builder.setView(view);
                    builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The picker value is written first, but notifyMeasurementChanged
                            // below recomputes val from the refreshed wexpCopy. The stored record
                            // takes localWexp's carb state, and the carb-adjusted signature is
                            // recomputed in the same transaction. wexpCopy is then refreshed and
                            // the new state posted.
                            val = picker.getValue();
                            if(realm_config != null) {
                                Realm realm = Realm.getInstance(realm_config);
                                realm.beginTransaction();
                                RealmWexp entry = RealmWexp.get(mShiftController, realm);
                                entry.setCarbsRemaining(localWexp);
                                entry.adjustSignatureForCarbDepletion(mShiftController.mDefaultParameters.mWorkoutParameters.adjustForCHO.booleanValue()); // adjust signature for carbs here as well
                                realm.commitTransaction();

                                wexpCopy = realm.copyFromRealm(entry);
                                realm.close();
                            }
                            notifyMeasurementChanged();
                            postEvent();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    });
                    builder.show();
                }
            }

            @Override
            public String getTitle() {
                return "Carbs Left";
            }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("CarbsRemaining", carbsRemainingMeasurement);

        strainRateMeasurement = new ValueMeasurement() {
            @Override
            public String getDisplayData() {
                return integerFormat.format(val);
            }

            @Override
            public String getTitle() {
                return "Strain Rate";
            }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("StrainRate", strainRateMeasurement);

        strainMeasurement = new DevFieldMeasurement(RealmDeveloperField.Definition.STRAIN) {
            @Override
            public String getDisplayData() {
                return integerFormat.format(val);
            }

            @Override
            public String getTitle() {
                return "Total Strain";
            }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("TotalStrain", strainMeasurement);

        xssMeasurement = new XssMeasurement();
        ctx.registerMeasurement("xss", xssMeasurement);

        xssRateMeasurement = new ValueMeasurement() {
            @Override
            public String getDisplayData() {
                return integerFormat.format(val);
            }

            @Override
            public String getTitle() {
                return "XSS rate";
            }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("xss_rate", xssRateMeasurement);

        xepMeasurement = new ValueMeasurement() {
            @Override
            public String getDisplayData() {
                return integerFormat.format(val);
            }

            @Override
            public String getTitle() {
                return "xEP";
            }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("xep", xepMeasurement);

        // Shows the time to exhaustion at the configured ttePower, computed from Pmax, the current
        // threshold, wexp and hie. The text is coloured by how much of hie wexp has used. format
        // writes the view itself and returns true.
        tteMeasurement = new Measurement() {
            @Override
            public String getTitle() {
                return mShiftController.mDefaultParameters.mWorkoutParameters.ttePower.intValue() + "W TTE";
            }

            @Override
            public void onClick(View v) {
                // Describe TteParameter:
                ParameterPickerStandalone.createParameterInterface(v.getContext(), mShiftController.mDefaultParameters.mWorkoutParameters.ttePower, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyMeasurementChanged();
                    }
                });
            }

            @Override
            public boolean format(TextView v) {
                double pmax = mShiftController.mDefaultParameters.mAthleteParameters.Pmax.doubleValue();
                double ttv = ShiftController.TimeToExhaustion(mShiftController.mDefaultParameters.mWorkoutParameters.ttePower.doubleValue(), pmax, getTp(), getWexp(), getHie());
                wexpColorFormat(Util.formatTime(ttv), getWexp(), getHie(), v);
                return true;
            }

            @Override
            public String getDisplayData() {
                return "ERROR";
            }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("TTE", tteMeasurement);


        ttrMeasurement = new Measurement() {
            @Override
            public String getTitle() {
                return mShiftController.mDefaultParameters.mWorkoutParameters.recoveryPower.intValue() + "W TTR";
            }

            @Override
            public void onClick(View v) {
                // Describe the recovery power parameter:
                ParameterPickerStandalone.createParameterInterface(v.getContext(), mShiftController.mDefaultParameters.mWorkoutParameters.recoveryPower, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyMeasurementChanged();
                    }
                });
            }

            @Override
            public boolean format(TextView v) {
                double pmax = mShiftController.mDefaultParameters.mAthleteParameters.Pmax.doubleValue();
                double ttv = ShiftController.TimeToRecovery(mShiftController.mDefaultParameters.mWorkoutParameters.recoveryPower.doubleValue(), pmax, getTp(), getWexp(), getHie(),
                        mShiftController.mDefaultParameters.mAthleteParameters.BaseRecovery.doubleValue(), mShiftController.mDefaultParameters.mAthleteParameters.WreplenishedLevel);
                wexpColorFormat(Util.formatTime(ttv), getWexp(), getHie(), v);
                return true;
            }

            @Override
            public String getDisplayData() {
                return "ERROR";
            }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("TTR", ttrMeasurement);

        mmpMeasurement = new Measurement() {
            @Override
            public String getTitle() {
                return mShiftController.mDefaultParameters.mWorkoutParameters.mmpDuration.intValue() + "s MMP";
            }

            @Override
            public void onClick(View v) {
                // Describe MmpParameter:
                ParameterEntry.createParameterInterface(v.getContext(), mShiftController.mDefaultParameters.mWorkoutParameters.mmpDuration, new ICallback<Double>() {
                    @Override
                    public void onResult(Exception ex, Double data) {
                        mShiftController.mDefaultParameters.mWorkoutParameters.mmpDuration.setValue(data.doubleValue());
                        notifyMeasurementChanged();
                    }
                });
            }

            @Override
            public boolean format(TextView v) {
                double pmax = mShiftController.mDefaultParameters.mAthleteParameters.Pmax.doubleValue();
                double mmp_dur = mShiftController.mDefaultParameters.mWorkoutParameters.mmpDuration.doubleValue();

                // A duration of 0 shows the current MPA directly. Any other duration goes through
                // the mean-maximal-power model with the live threshold, wexp and hie.
                double mmp = (mmp_dur == 0) ? getMpa() : ShiftController.MeanMaximalPower(mmp_dur, pmax, getTp(), getWexp(), getHie());
                wexpColorFormat(integerFormat.format(mmp), getWexp(), getHie(), v);
                return true;
            }

            @Override
            public String getDisplayData() {
                return "ERROR";
            }

            @Override
            public boolean isPublic() { return true; }
        };
        ctx.registerMeasurement("MMP", mmpMeasurement);

        mWorkoutMeasurement = new WorkoutMeasurement(ctx, mShiftController);
        summary += "Created new WorkoutMeasurement: " + mWorkoutMeasurement;

        // Five-second smoothed power that checks for a fitness breakthrough. Each smoothed second
        // whose average exceeds the stored MPA posts a notification and a NewPbEvent, so a long
        // effort above MPA raises one for every second it lasts. Nothing happens while no activity
        // Realm is loaded.
        power_buf_breakthrough = new FatigueMeasurement.PowerAvgBuffer(5) {
            @Override
            public void onAvg(long timeMillis, double duration, double p) {
                if(null == realm_config)
                    return;
                Realm realm = Realm.getInstance(realm_config);
                realm.beginTransaction();
                RealmWexp entry = RealmWexp.get(mShiftController, realm);
                realm.commitTransaction();

                // Power above MPA means a new fitness breakthrough
                if(entry.realmGet$mpa() - p < 0) {

                    MainActivity.postNotification(ctx, "NEW FITNESS BREAKTHROUGH! - MPA:" + (new DecimalFormat("0")).format(entry.realmGet$mpa()) + " Power:" + (new DecimalFormat("0")).format(p));
                    NewPbEventListener.post(new NewPbEvent());
                }

                realm.close();
            }
        };
    }

    /**
     * Posts to the view's thread so it can be called from sensor callbacks. The colour comes from
     * wexp as a share of wPrime: with wPrime 20,000, a wexp of 10,000 is green, 15,000 yellow and
     * 19,000 red.
     */
    public static void wexpColorFormat(final String txt, final double wexp, final double wPrime, final TextView v) {
        v.post(new Runnable() {
            @Override
            public void run() {
                if(wexp < 0.6 * wPrime) v.setTextColor(Util.resolveColor(v.getContext(), R.color.flatGreen)); // 0% ... 60%
                else if(wexp < 0.9 * wPrime) v.setTextColor(Util.resolveColor(v.getContext(), R.color.flatYellow)); // 60% ... 90%
                else v.setTextColor(Util.resolveColor(v.getContext(), R.color.flatRed)); // 90% ... 100%
                v.setText(txt);
            }
        });
    }

    /**
     * The wexp last stored by power_buf. It is 0 after init and before the first averaged second.
     */
    public double getWexp() {
        return wexpMeasurement.val;
    }
    public double getWexpForWorkout() {
        return (wexpCopyForWorkout != null) ? wexpCopyForWorkout.realmGet$wexp() : 0;
    }
    public double getWexpDelayed() {
        if(null == wexpCopy) {
            return getWexp(); // rather than 0 until service setup
        }
        return wexpCopy.realmGet$wexp_delayed();
    }

    /**
     * Mean maximal power for the given duration. It prefers the stored record's peak power,
     * threshold, hie and current wexp. Without an activity Realm or a record it falls back to the
     * default Pmax, critical power and wPrime with wexp 0, which describes a rider who has no
     * fatigue yet.
     */
    public double getMmp(double duration) {
        double wexp, pp, tp, hie;
        if(realm_config != null) {
            ShiftController sc = mShiftController;
            Realm realm = Realm.getInstance(realm_config);
            RealmWexp entry = RealmWexp.get(sc, realm);
            if (entry != null) {
                pp = entry.realmGet$pp();
                tp = entry.realmGet$tp();
                hie = entry.realmGet$hie();
                wexp = entry.realmGet$wexp();
                realm.close();
                return ShiftController.MeanMaximalPower(duration, pp, tp, wexp, hie);
            }
        }
        pp = mShiftController.getPmax0();
        tp = mShiftController.mDefaultParameters.mAthleteParameters.CriticalPower.doubleValue();
        hie = mShiftController.mDefaultParameters.mAthleteParameters.wPrime.doubleValue();
        wexp = 0.0;
        return ShiftController.MeanMaximalPower(duration, pp, tp, wexp, hie);
    }
    public double getMpa() { return mpaMeasurement.val; }
    public double getTp() { return wexpCopy.realmGet$tp(); }
    public double getHie() { return wexpCopy.realmGet$hie(); }

    /**
     * Starts the fatigue state again from the current athlete parameters. The stored record is
     * re-initialised when a Realm is loaded; otherwise only the in-memory copy is. Strain, XSS,
     * xEP and distance are zeroed here, and the work and carb displays follow the re-initialised
     * record on the next averaged second.
     */
    public void resetStrain(MainService ctx) {

        ShiftController shiftController = ctx.getShiftController();
        if(realm_config != null) {
            Realm realm = Realm.getInstance(realm_config);
            realm.beginTransaction();
            RealmWexp entry = RealmWexp.get(mShiftController, realm);
            entry.init(shiftController.mDefaultParameters.mAthleteParameters.Pmax.doubleValue(),
                    shiftController.mDefaultParameters.mAthleteParameters.CriticalPower.doubleValue(),
                    shiftController.mDefaultParameters.mAthleteParameters.wPrime.doubleValue(),
                    shiftController.mDefaultParameters.mAthleteParameters.carbCapacity.doubleValue(),
                    shiftController.mDefaultParameters.mAthleteParameters.carbIngestion.doubleValue() / 3600.0,
                    shiftController.mDefaultParameters.mWorkoutParameters.adjustForCHO.booleanValue());
            realm.commitTransaction();
            wexpCopy = realm.copyFromRealm(entry);
            realm.close();
        }
        else {
            wexpCopy.init(shiftController.mDefaultParameters.mAthleteParameters.Pmax.doubleValue(),
                    shiftController.mDefaultParameters.mAthleteParameters.CriticalPower.doubleValue(),
                    shiftController.mDefaultParameters.mAthleteParameters.wPrime.doubleValue(),
                    shiftController.mDefaultParameters.mAthleteParameters.carbCapacity.doubleValue(),
                    shiftController.mDefaultParameters.mAthleteParameters.carbIngestion.doubleValue() / 3600.0,
                    shiftController.mDefaultParameters.mWorkoutParameters.adjustForCHO.booleanValue());
        }
        strainMeasurement.setVal(ctx, 0);
        xssMeasurement.setVal(ctx, 0);
        xepMeasurement.setVal(ctx, 0);
        distanceTracker.val(0);
        String summary = "resetStrain() called: " + wexpCopy.toString();
    }

    /**
     * True when the best-effort row has a negative minimum, which means that smoothed power once
     * exceeded MPA, since each pushed value is MPA minus power. A transaction wraps the read
     * because the row may have to be created.
     */
    public boolean athleteHasNewPB() {
        if(realm_config == null) {
            return false;
        }
        Realm realm = Realm.getInstance(realm_config);
        realm.beginTransaction(); // For bestEffortTracker.get()
        boolean has_new_pb = bestEffortTracker.get(realm).getMin() < 0;
        realm.commitTransaction();
        realm.close();
        return has_new_pb;
    }

    /**
     * Holds four stress scores and shows the one chosen through xss_selection. Index 0 is total, 1
     * peak, 2 high and 3 low; for example, selection 2 shows the title "XHSS" with vals[2].
     */
    public static class XssMeasurement extends ValueMeasurement {
        public double vals[] = {0, 0, 0, 0};
        public String[] xss_pick_list = {"Total", "Peak", "High", "Low"};
        public String[] xss_labels = {"XSS", "XPSS", "XHSS", "XLSS"};
        public double[] xss_values = {0, 1, 2, 3};
        public ParameterType xss_selection = new ParameterType(null, 0, 0, xss_values.length-1, 1, "Xss Type", "", xss_pick_list, xss_values, 0);
        /**
         * Stores all four scores together, so changing the selection can redraw at once without
         * waiting for new data.
         */
        public void notifyMeasurementChanged(double xss, double xp_ss, double xh_ss, double xl_ss) {
            vals[0] = xss;
            vals[1] = xp_ss;
            vals[2] = xh_ss;
            vals[3] = xl_ss;
            super.notifyMeasurementChanged();
        }

        @Override
        public void onClick(View v) {
            // Describe the parameter: allow it to be changed
            ParameterPickerStandalone.createParameterInterface(v.getContext(), xss_selection, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyMeasurementChanged(); // (called after index changed)
                }
            });
        }

        @Override
        public String getTitle() {
            return xss_labels[xss_selection.intValue()];
        }

        @Override
        public String getDisplayData() {
            return integerFormat.format(vals[xss_selection.intValue()]);
        }

        @Override
        public boolean isPublic() { return true; };
    };

    /**
     * A circular buffer whose capacity is the average length plus the overflow allowance, so (5,
     * 3) gives 8 slots.
     */
    static public class AvgBuffer extends Util.CircleBuffer<Double>
    {
        public AvgBuffer(int avgLength, int overflowMaxLength) {
            super(avgLength + overflowMaxLength);
        }
    }

    public WorkoutMeasurement getCurrentWorkout() {
        return mWorkoutMeasurement;
    }

    /**
     * Resets every display to its starting value, with the time to depletion at -1, which shows as
     * blank. A null filename stops there, with no Realm and no listeners. Otherwise the activity's
     * Realm is opened, the trackers and wexp copies are loaded from it, and the sensor and food
     * listeners are registered. Each call adds a fresh set of listeners, which close then
     * unregisters.
     */
    public void init(MainService ctx, String activity_filename) {
        // Reset everything, and start out
        wexpMeasurement.setVal(ctx, 0);
        // MPA starts at the default Pmax. A loaded activity replaces it with its stored MPA
        // further down.
        mpaMeasurement.setVal(ctx, mShiftController.getPmax0());
        energyMeasurement.setVal(ctx, 0);
        calorieMeasurement.setVal(ctx, 0);
        liwMeasurement.setVal(ctx, 0);
        hiwMeasurement.setVal(ctx, 0);
        piwMeasurement.setVal(ctx, 0);
        trainingMixMeasurement.notifyMeasurementChanged(mShiftController.getPmax0(), mShiftController.getFtp(), mShiftController.getWprime(), 0, 0);
        fatMeasurement.setVal(ctx, 0);
        fatMeasurementG.setVal(ctx, 0);
        fatRateMeasurement.setVal(ctx, 0);
        choMeasurement.setVal(ctx, 0);
        choMeasurementG.setVal(ctx, 0);
        choRateMeasurement.setVal(ctx, 0);
        timeToDepletionMeasurement.setVal(ctx, -1);
        // While realm_config is still null, this sets the carbs display to -1, which shows as
        // blank.
        carbsRemainingMeasurement.notifyMeasurementChanged();
        strainRateMeasurement.setVal(ctx, 0);
        strainMeasurement.setVal(ctx, 0);
        xssMeasurement.notifyMeasurementChanged( 0, 0, 0, 0);
        xepMeasurement.setVal(ctx, 0);
        distanceTracker.val(0);

        // Rest of the function loads the .realm file named by activity_filename
        if(null == activity_filename) {
            return; // do not initialize in this case
        }

        realm_config = buildRealmConfig(activity_filename);
        Realm realm = Realm.getInstance(realm_config);
        {
            // Loads or creates the session tracker for this activity. Unlike the lap tracker, it
            // also receives the body mass.
            session_tracker = RealmFatigueTracker.get(realm,
                    "session",
                    mShiftController.mDefaultParameters.mAthleteParameters.Pmax.doubleValue(),
                    mShiftController.mDefaultParameters.mAthleteParameters.CriticalPower.doubleValue(),
                    mShiftController.mDefaultParameters.mAthleteParameters.wPrime.doubleValue(),
                    mShiftController.mDefaultParameters.mAthleteParameters.BodyMass.doubleValue());
            lap_tracker = RealmFatigueTracker.get(realm,
                    "lap",
                    mShiftController.mDefaultParameters.mAthleteParameters.Pmax.doubleValue(),
                    mShiftController.mDefaultParameters.mAthleteParameters.CriticalPower.doubleValue(),
                    mShiftController.mDefaultParameters.mAthleteParameters.wPrime.doubleValue());


            cadence_optimizer.save();
            realm.beginTransaction();
            RealmWexp entry = RealmWexp.get(mShiftController, realm);
            realm.commitTransaction();
            // Two separate detached copies of the same record, because the workout copy is later
            // advanced with a different threshold.
            wexpCopy = realm.copyFromRealm(entry);
            wexpCopyForWorkout = realm.copyFromRealm(entry);
            // Recomputed now because both of these read the wexpCopy that has just been assigned.
            carbsRemainingMeasurement.notifyMeasurementChanged();
            tpMeasurement.notifyMeasurementChanged();
            // A resumed activity keeps its stored MPA instead of the default set earlier.
            mpaMeasurement.setVal(ctx, entry.realmGet$mpa());
        }
        realm.close();

        {
            // The order matters: the cadence optimizer pairs this power with the last known
            // cadence, then the power tracker is updated, and then both averaging buffers receive
            // the sample. power_buf is the buffer that drives persistence.
            mListeners.add(new RxListener<Parser.PowerDataEvent>(ctx.filteredPowerData) {
                @Override
                public void onEvent(Parser.PowerDataEvent event) {
                    cadence_optimizer.push(event.getData(), cadenceTracker.val());
                    powerTracker.val(event.getData());
                    power_buf.push(event.getTimestamp(), event.getData());
                    power_buf_breakthrough.push(event.getTimestamp(), event.getData());
                }
            });
            mListeners.add(new HeartRateDataEventListener() {
                @Override
                public void onEvent(Parser.HeartRateDataEvent event) {
                    heartTracker.val(event.getData());
                }
            });
            mListeners.add(new CadenceDataEventListener() {
                @Override
                public void onEvent(Parser.CadenceDataEvent event) {
                    cadenceTracker.val(event.getData());
                }
            });
            mListeners.add(new SpeedDataEventListener() {
                // The three-slot smoothing is unused here, since onAvg is empty; only the
                // one-second callback integrates distance.
                public PowerAvgBuffer speedBuf = new PowerAvgBuffer(3) {
                    @Override
                    public void onAvg(long t, double duration, final double speed) {

                    }
                    @Override
                    public void onOneSecondAvg(final long t, double duration, final double speed) {
                        // Speed in km/h divided by 3600 gives km per second, times the elapsed
                        // seconds. At 36 km/h for 1 s this adds 0.01 km.
                        final double km = distanceTracker.val + speed / 3600.0 * duration;
                        distanceTracker.val(km);

                        // Send a DataEvent to the Parser, for forwarding to .fit files.
                        new Parser.DistanceDataEvent() {
                            @Override
                            public long getTimestamp() { return t; }
                            @Override
                            public double getData() { return km; }
                        }.post(ctxRef);
                    }
                };
                @Override
                public void onEvent(Parser.SpeedDataEvent event) {
                    speedTracker.val(event.getData());
                    speedBuf.push(event.getTimestamp(), event.kph());
                }
            });
        }

        // Each food event subtracts one serving of carbsPerEvent grams from the stored depletion.
        // It reports the grams remaining to the event, refreshes wexpCopy and the carbs display,
        // and posts the new state.
        mListeners.add(new FoodIngestionEventListener() {

            @Override
            public void onEvent(FoodIngestionEvent event) {
                // Push carbs ...
                if(realm_config != null) {
                    Realm realm = Realm.getInstance(realm_config);
                    realm.beginTransaction(); // For copyFromRealm
                    {
                        RealmWexp entry = RealmWexp.get(mShiftController, realm);
                        entry.adjustCarbs(-mShiftController.mDefaultParameters.mAthleteParameters.carbsPerEvent.doubleValue());
                        realm.commitTransaction();
                        event.onCarbsRemaining(entry.realmGet$carb_store() - entry.realmGet$carbs_depleted());
                        wexpCopy = realm.copyFromRealm(entry);
                        carbsRemainingMeasurement.notifyMeasurementChanged();
                    }
                    realm.close();
                    postEvent();
                }
            }
        });

        // Cadence Measurement:
        mListeners.add(new CadenceDataEventListener() {
            @Override
            public void onEvent(Parser.CadenceDataEvent event) {
                OptimalCadenceEventListener.post(new RealmCadenceOptimizer.OptimalCadenceEvent(event.getData(), FatigueMeasurement.this.get_optimal_cadence(
                        mWorkoutMeasurement.isEmpty() ? FatigueMeasurement.this.getPower() : FatigueMeasurement.this.mWorkoutMeasurement.getTargetPower())));
            }
        });

        mWorkoutMeasurement.reset(activity_filename);
    }


    /**
     * Replaces the lap tracker with a fresh one built from the given controller's athlete
     * parameters. It is stored on the next one-second average, which inserts or updates it.
     */
    public void resetLap(ShiftController sc) {
        lap_tracker = new RealmFatigueTracker("lap",
                sc.mDefaultParameters.mAthleteParameters.Pmax.doubleValue(),
                sc.mDefaultParameters.mAthleteParameters.CriticalPower.doubleValue(),
                sc.mDefaultParameters.mAthleteParameters.wPrime.doubleValue());
    }


    /**
     * A measurement backed by one double. setVal stores it and notifies; the context is unused
     * here but is passed on by subclasses.
     */
    public static abstract class ValueMeasurement extends Measurement {
        @Override
        public double doubleValue() { return val; }
        public double val = 0;
        public void setVal(Context context, double v) {
            val = v;
            super.notifyMeasurementChanged();
        }
    };
    /**
     * A value that can also be written as a .fit developer field. Whether the field is enabled is
     * recorded only as the presence of a RealmDeveloperField row with def's id in the default
     * Realm.
     */
    public static abstract class DevFieldMeasurement extends ValueMeasurement {

        public final RealmDeveloperField.Definition def;

        public DevFieldMeasurement(RealmDeveloperField.Definition def) {
            this.def = def;
        }

        @Override
        public void onClick(View v) {
            // Shows a dialog with a checkbox that reflects and changes the enabled state. Each
            // toggle writes at once, so dismissing the dialog has nothing left to save. If the
            // layout has no checkbox, no dialog is shown.
            ConstraintLayout custom = (ConstraintLayout) LayoutInflater.from(v.getContext()).inflate(R.layout.dialog_devfield_checkbox, null);
            View checkbox_view = custom.findViewById(R.id.field_enabled_checkbox);
            if (checkbox_view == null)
                return;
            final CheckBox checkbox = (CheckBox) checkbox_view;
            checkbox.setChecked(isEnabled());
            checkbox.setText("Enable " + getTitle() + " field in .fit file");
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(checkbox.isChecked()) {
                        enable();
                    }
                    else {
                        disable();
                    }
                }
            });

            Util.genericDialog(v.getContext(), getTitle(), custom, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            }, -1, /*WRAP_CONTENT*/ -2).show();
        }

        @Override
        public void setVal(Context context, double v)
        {
            // Every new value is also posted as a float developer-field event. The context comes
            // from the caller and may be the null from a cleared weak reference.
            super.setVal(context, v);
            new Parser.DeveloperFieldFloat32DataEvent(def, (float)v).post(context);
        }

        /**
         * Writes a row for this definition with insertOrUpdate in its own transaction on the
         * default Realm.
         */
        public final void enable() {
            RealmDeveloperField entry = new RealmDeveloperField(def);
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            realm.insertOrUpdate(entry);
            realm.commitTransaction();
            realm.close();
        }

        /**
         * Deletes the first row with this id, if one exists; disabling a field that is already off
         * only opens and commits an empty transaction.
         */
        public final void disable() {
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            RealmQuery<RealmDeveloperField> query = realm.where(RealmDeveloperField.class);
            query.equalTo("id", def.id);
            RealmDeveloperField entry = query.findFirst();
            if(entry != null)
                entry.deleteFromRealm();
            realm.commitTransaction();
            realm.close();
        }

        public final boolean isEnabled() {
            Realm realm = Realm.getDefaultInstance();
            RealmQuery<RealmDeveloperField> query = realm.where(RealmDeveloperField.class);
            query.equalTo("id", def.id);
            boolean enabled = query.count() > 0;
            realm.close();
            return enabled;
        }
    }
    /**
     * The Focus field, whose five-argument notify derives its text from the two work totals
     * instead of receiving a ready value.
     */
    public static abstract class TrainingMixMeasurement extends DevFieldMeasurement {

        public TrainingMixMeasurement() {
            super(RealmDeveloperField.Definition.FOCUS);
        }

        public abstract void notifyMeasurementChanged(double pmax, double ftp, double w_prime, double liw, double piw);
    }

    /**
     * The main update loop. It receives a three-second smoothed power once for each elapsed whole
     * second, with a duration of 1, advances the stored fatigue record in one transaction,
     * refreshes wexpCopy, and then pushes every derived value into the displays. Nothing runs
     * while no activity Realm is loaded.
     */
    public FatigueMeasurement.PowerAvgBuffer power_buf = new FatigueMeasurement.PowerAvgBuffer(3) {

        @Override
        public void onAvg(long timeMillis, double duration, double avg) {
            if(null == realm_config)
                return;

            Realm realm = Realm.getInstance(realm_config);
            realm.beginTransaction();

            // Persists the latest raw sensor values once per averaged second, inside the same
            // transaction as the fatigue update.
            cadenceTracker.push(realm);
            speedTracker.push(realm);
            heartTracker.push(realm);
            powerTracker.push(realm);
            distanceTracker.push(realm);

            RealmWexp entry = RealmWexp.get(mShiftController, realm);

            entry.next(duration, avg);

            if(wexpCopyForWorkout != null && mWorkoutMeasurement != null) {
                // The workout copy's threshold is ftp0 scaled by the workout intensity, so ftp0
                // 250 at intensity 90 gives 225 before the copy is advanced.
                wexpCopyForWorkout.realmSet$tp(wexpCopyForWorkout.realmGet$ftp0() * (getCurrentWorkout().workoutIntensity.doubleValue() / 100.0));
                wexpCopyForWorkout.next(duration, avg);
            }

            // The stored delayed wexp is whatever wexp_queue returns for the newest wexp, and MPA
            // below is computed from that delayed value rather than the current one.
            entry.realmSet$wexp_delayed(wexp_queue.pushDelay(entry.realmGet$wexp()));

            double mpa = ShiftController.FatigueAdjustedPmax(entry.realmGet$pp(), entry.realmGet$tp(), entry.realmGet$wexp_delayed(), entry.realmGet$hie());
            entry.realmSet$mpa(mpa);


            double pmax;
            pmax = mpa;

            // Negative whenever smoothed power beats MPA; MPA 600 with power 650 pushes -50, which
            // athleteHasNewPB later detects.
            double best_effort = pmax - avg;
            bestEffortTracker.val(best_effort);
            bestEffortTracker.push(realm);

            // Power times seconds gives joules: 250 W for 1 s is 250 J. High work is whatever is
            // left after the low and peak parts, floored at zero, so energy 250 with low work 200
            // and peak work 0 gives a high work of 50.
            double energy = avg * duration;
            work[0] = 0;
            work[1] = 0;

            ShiftController.InterpolateEnergy(work, duration, avg, avg, entry.realmGet$tp(), entry.realmGet$pp());
            double sample_liw = work[0];
            double sample_piw = work[1];
            double sample_hiw = Math.max(0, energy - sample_liw - sample_piw);
            double strain_rate = ProximityMeasurement.rate(avg, entry.realmGet$mpa(), entry.realmGet$tp(), entry.realmGet$pp());
            double strain_proximity = ProximityMeasurement.proximity(avg, entry.realmGet$mpa(), entry.realmGet$tp(), entry.realmGet$pp());
            double carb_density = 17.0; // 1g = 17 kJ
            double fat_density = 37.0; // 1g = 37 kJ
            double eff = mShiftController.mDefaultParameters.mAthleteParameters.PeakGrossEfficiency.doubleValue() / 100.0;

            entry.realmSet$total_work(entry.realmGet$total_work() + energy);
            entry.realmSet$liw(entry.realmGet$liw() + sample_liw);
            entry.realmSet$piw(entry.realmGet$piw() + sample_piw);
            // The total high work is rederived from the running totals instead of being summed per
            // sample, so the three totals always add up to the total work unless the floor at zero
            // applies.
            entry.realmSet$hiw(Math.max(0.0, entry.realmGet$total_work() - entry.realmGet$liw() - entry.realmGet$piw()));
            entry.realmSet$total_strain(entry.realmGet$total_strain() + strain_rate * duration);
            entry.realmSet$total_proximity(entry.realmGet$total_proximity() + strain_proximity * duration);
            // Per-second rates for this sample. The duration here is always 1 from the buffer, so
            // these divisions see no zero.
            entry.realmSet$lip(sample_liw / duration);
            entry.realmSet$hip(sample_hiw / duration);
            entry.realmSet$pip(sample_piw / duration);
            // Each work class is accumulated weighted by the sample's strain proximity; the peak,
            // high and low XSS values below are derived from these sums.
            entry.realmSet$lws(entry.realmGet$lws() + sample_liw * strain_proximity);
            entry.realmSet$hws(entry.realmGet$hws() + sample_hiw * strain_proximity);
            entry.realmSet$pws(entry.realmGet$pws() + sample_piw * strain_proximity);

            entry.adjustSignatureForCarbDepletion(mShiftController.mDefaultParameters.mWorkoutParameters.adjustForCHO.booleanValue()); // adjust signature for carbs here as well

            // Stores this second's power against the current MPA, peak power and threshold in the
            // maximal-effort record for this timestamp.
            RealmMaximalEffortData ent = RealmMaximalEffortData.get(realm, timeMillis);
            ent.push(timeMillis, avg, entry.realmGet$mpa(), entry.realmGet$pp(), entry.realmGet$tp());

            // The XSS rate is the strain rate times pp over ftp0 squared, times 100,000. A strain
            // rate of 0.001 with pp 1000 and ftp0 250 gives 100000 × 0.001 × 1000 / 62500 = 1.6.
            double xi_scale_factor = 100000;
            double xssr = xi_scale_factor * strain_rate * entry.realmGet$pp() / (entry.realmGet$ftp0() * entry.realmGet$ftp0());
            entry.updateXssr(xssr);


            realm.commitTransaction();

            // Refreshed after the commit so that the getters and the threshold and carbs displays
            // see this second's state. entry is still read below, so the Realm is closed only at
            // the end.
            wexpCopy = realm.copyFromRealm(entry);

            Context ctx = ctxRef.get();
            wexpMeasurement.setVal(ctx, entry.realmGet$wexp());
            mpaMeasurement.setVal(ctx, entry.realmGet$mpa());
            energyMeasurement.setVal(ctx, entry.realmGet$total_work() / 1000.0); // kJ
            // Calories are reported as the total kJ times 1.1, so 1000 kJ shows 1100.
            calorieMeasurement.setVal(ctx, (entry.realmGet$total_work() / 1000.0) * 1.1); // Cal
            liwMeasurement.setVal(ctx, entry.realmGet$liw() / 1000.0); // kJ
            hiwMeasurement.setVal(ctx, entry.realmGet$hiw() / 1000.0); // kJ
            piwMeasurement.setVal(ctx, entry.realmGet$piw() / 1000.0); // kJ
            trainingMixMeasurement.notifyMeasurementChanged(entry.realmGet$pp(), entry.realmGet$tp(), entry.realmGet$hie(), entry.realmGet$liw(), entry.realmGet$piw());
            // Grams are converted to kJ through the gross efficiency and the energy density. 10 g
            // of fat at 22% efficiency gives 10 × 0.22 × 37 = 81.4, and the same 10 g of carbs
            // gives 10 × 0.22 × 17 = 37.4.
            fatMeasurement.setVal(ctx, entry.realmGet$fat_used() * eff * fat_density);
            fatMeasurementG.setVal(ctx, entry.realmGet$fat_used()); // g
            fatRateMeasurement.setVal(ctx, entry.fat_rate);
            choMeasurement.setVal(ctx, entry.realmGet$total_carbs_used() * eff * carb_density);
            choMeasurementG.setVal(ctx, entry.realmGet$total_carbs_used()); // g
            choRateMeasurement.setVal(ctx, entry.carb_rate);
            tpMeasurement.notifyMeasurementChanged();
            carbsRemainingMeasurement.notifyMeasurementChanged();
            strainRateMeasurement.setVal(ctx, 1000 * strain_rate);
            strainMeasurement.setVal(ctx, entry.realmGet$total_strain());
            // Total XSS scales the total strain by pp over ftp0 squared, with a divisor of 3.6.
            // The split scores use the proximity-weighted work sums with a divisor of 36. For
            // example, total strain 50, pp 1000 and ftp0 250 give 100 × 50 × 1000 / (62500 × 3.6)
            // ≈ 22.2.
            double total_xss = 100 * entry.realmGet$total_strain() * entry.realmGet$pp() / (entry.realmGet$ftp0() * entry.realmGet$ftp0() * 3.6);
            double xphigh_xss = entry.realmGet$pws() * entry.realmGet$pp() / (entry.realmGet$ftp0() * entry.realmGet$ftp0() * 36);
            double xhigh_xss = entry.realmGet$hws() * entry.realmGet$pp() / (entry.realmGet$ftp0() * entry.realmGet$ftp0() * 36);
            double xlow_xss = entry.realmGet$lws() * entry.realmGet$pp() / (entry.realmGet$ftp0() * entry.realmGet$ftp0() * 36);
            xssMeasurement.notifyMeasurementChanged(total_xss, xphigh_xss, xhigh_xss, xlow_xss);
            xssRateMeasurement.setVal(ctx, xssr);
            MyApplication app = MyApplication.get(ctx).get();
            if(app != null)
            {
                if(app.getActivityDuration() != 0) {
                    // Time to depletion extrapolates the consumption so far: activity duration ×
                    // grams remaining / grams used / 1000. A duration of 3,600,000 with 300 g left
                    // and 100 g used gives 10,800. When no carbs have been used yet, the result is
                    // infinite, and the display shows it as blank because it exceeds the ten-hour
                    // limit.
                    timeToDepletionMeasurement.setVal(app, (app.getActivityDuration() * (entry.realmGet$carb_store() - entry.realmGet$carbs_depleted())) / entry.realmGet$total_carbs_used() / 1000.0);
                }

                if(app.isFitActivityStarted()) {
                    long elapsed_time = app.getSessionDuration();
                    if(elapsed_time > 0) {
                        double work_norm_per_second = 1;
                        // xEP is twice the strain over the proximity, minus the average work per
                        // elapsed session unit, then scaled by 1000. It is only computed once a
                        // fit activity has started and its elapsed time is positive.
                        double xep = (2 * entry.realmGet$total_strain() / entry.realmGet$total_proximity()) - (entry.realmGet$total_work() * work_norm_per_second / elapsed_time);
                        xepMeasurement.setVal(ctx, 1000 * xep);
                    }
                }
            }
            // These three displays read wexp and the threshold on redraw, so they are only
            // notified once every value above has been updated.
            tteMeasurement.notifyMeasurementChanged();
            ttrMeasurement.notifyMeasurementChanged();
            mmpMeasurement.notifyMeasurementChanged();

            realm.close();
        }

        // Receives the raw mean power over roughly each second. It feeds the power display and
        // both trackers, with the duration capped at 5 s for the trackers. It then stores both
        // trackers, but only when an activity Realm is loaded; without one, the trackers still
        // advance in memory.
        @Override
        public void onOneSecondAvg(long timeMillis, double duration, double p_avg_1s)
        {
            if(duration > 0) {
                powerMeasurement.add(timeMillis, p_avg_1s);
                session_tracker.push(Math.min(duration, 5.0), p_avg_1s, heartTracker.val(), cadenceTracker.val(), speedTracker.val(), mShiftController.mDefaultParameters.mAthleteParameters.BaseRecovery.doubleValue(), mWorkoutMeasurement.getGradePercent().doubleValue(), mWorkoutMeasurement.mWorkout.isScheduledWorkoutInProgress());
                lap_tracker.push(Math.min(duration, 5.0), p_avg_1s, heartTracker.val(), cadenceTracker.val(), speedTracker.val(), mShiftController.mDefaultParameters.mAthleteParameters.BaseRecovery.doubleValue());
                {
                    if(null == realm_config)
                        return;
                    Realm realm = Realm.getInstance(realm_config);
                    if (realm != null) {
                        realm.beginTransaction();
                        {
                            realm.insertOrUpdate(session_tracker);
                            realm.insertOrUpdate(lap_tracker);
                        }
                        realm.commitTransaction();
                        realm.close();
                    }
                }
            }
        }

        // Runs once for each push that crossed a second boundary, after all of its onAvg calls, so
        // observers get one event with the final state.
        @Override
        public void afterAvg() {
            // onAvg (above) sets the new wexp and mpa values;
            postEvent();
        }
    };

    public PowerAvgBuffer power_buf_breakthrough;

    /**
     * Saves the cadence optimizer and, when an activity was loaded, unregisters every listener and
     * clears realm_config so that the Realm-backed paths stop writing. Listeners are only ever
     * added after init has set realm_config, so skipping the loop when it is null leaves none
     * behind. The workout is closed in every case.
     */
    public void close(MainService ctx) {
        if(null != cadence_optimizer)
        {
            cadence_optimizer.save();
        }

        if(null != realm_config) {
            for (IListener listener : mListeners) {
                if (listener != null) {
                    listener.unregister();
                }
            }
            mListeners = new ArrayList<>();

            realm_config = null;
        }
        mWorkoutMeasurement.close();
    }



    /**
     * Source of the delayed wexp that MPA is computed from. It is constructed with a length of 4
     * and an initial value of 0.0.
     */
    public Util.DelayQueue<Double> wexp_queue = new Util.DelayQueue<Double>(4, 0.0);

    /**
     * The latest smoothed power from power_buf, read atomically so that other threads can call
     * this.
     */
    public double getPower() {
        return power_buf.p_avg_disp.get();
    }

    public double get_optimal_cadence(double p_in)
    {
        return cadence_optimizer.get_optimal_cadence(p_in);
    }

    // Averages power samples per second and smooths them over a small ring buffer
    abstract public static class PowerAvgBuffer {

        public double p_avg = 0;
        public double p_avg_1s = 0;
        public int n_avg_1s = 0;
        public AtomicReference<Double> p_avg_disp = new AtomicReference<Double>(0.0);
        public int n_avg = 0;
        public long millis = -1;
        public long sec = -1;
        public final double[] buf;
        public int i;
        public PowerAvgBuffer(int smoothing) {
            // The ring starts filled with zeros and i points at the last slot, so the first value
            // goes to slot 0 and the first averages include those zeros.
            buf = new double[smoothing];
            i = smoothing - 1;
        }

        public void push(long millis_in, double p) {
            long sec_in = millis_in / 1000;
            {
                double p_avg_time_over_1_s;
                // The first sample seeds both window starts, so it opens the windows without
                // triggering either of them.
                if (millis == -1) millis = millis_in;
                if (sec == -1) sec = sec_in;

                p_avg += p;
                p_avg_1s += p;
                n_avg++;
                n_avg_1s++;

                {
                    // A trace with three slots: pushes at 1000, 1500 and 2000 ms with 200, 220 and
                    // 240 W. The push at 2000 crosses from second 1 to second 2, with a mean of
                    // 220 that includes this sample. The ring becomes [220, 0, 0], and onAvg(1000,
                    // 1, 73.3) follows.
                    if (sec_in > sec) {
                        // After a gap, the same mean fills each missed second. A jump from second
                        // 2 to second 5 writes three slots and calls onAvg at 2000, 3000 and 4000
                        // ms; a gap longer than 10 seconds is capped at 10 calls.
                        long elapsed_sec_count = Math.min(sec_in - sec, 10);
                        double p_avg_time_over_1_s_for_duration_sec = (n_avg > 0) ? (p_avg / n_avg) : 0.0;
                        p_avg = 0; // reset between this point and return
                        n_avg = 0;

                        // smoothed over this amount:
                        for (int counter = 0; counter < elapsed_sec_count; counter++) {
                            i++;
                            if (i >= buf.length)
                                i = 0;

                            buf[i] = p_avg_time_over_1_s_for_duration_sec;
                            double sum = 0;
                            for (double d : buf) {
                                sum += d;
                            }
                            sum /= buf.length;
                            p_avg_disp.set(sum);

                            onAvg((sec + counter) * 1000, 1, sum);
                        }
                        afterAvg();
                        sec = sec_in;

                    }
                }

                {
                    // In the trace above, the push at 2000 ms is more than 850 ms after 1000 ms,
                    // so onOneSecondAvg(2000, 1.0, 220) runs. The reported duration is the real
                    // span, capped at 10 s.
                    if (millis_in > 850 + millis) {
                        p_avg_time_over_1_s = (n_avg_1s > 0) ? (p_avg_1s / n_avg_1s) : 0.0;
                        double dursec = Math.min(((double) (millis_in - millis)) / 1000, 10);
                        onOneSecondAvg(millis_in, dursec, p_avg_time_over_1_s);
                        p_avg_1s = 0;   // reset during this time
                        n_avg_1s = 0;
                        millis = millis_in;
                    }
                }

            }
        }

        public void afterAvg() { }
        public abstract void onAvg(long timeMillis, double duration, double p);
        public void onOneSecondAvg(long timeMillis, double duration, double p_avg_1s) { }

    }

    /**
     * Builds the configuration for one activity's file, named after the activity with ".realm"
     * appended and using the shared migration. A null name returns null, which callers treat as
     * having no activity Realm.
     */
    public static RealmConfiguration buildRealmConfig(String realm_filename) {
        if(realm_filename == null) {
            return null;
        }
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder()
                .schemaVersion(185);
        builder.name("" + realm_filename + ".realm");
        builder.migration(FitActivityHelper.debugMigration());
        return builder.build();
    }
    /**
     * Opens the activity's Realm, or returns null when no name is given; the caller must close it.
     */
    public static Realm buildRealm(String realm_filename) {
        RealmConfiguration realm_config = buildRealmConfig(realm_filename);
        if(realm_config == null) {
            return null;
        }
        return Realm.getInstance(realm_config);
    }

    /********************************
     * Activity Preview
     */

    public static String formatActivityName(final Context context, RealmActivity activity) {
        // Turns an activity's start time into its tag and returns that activity's focus label.
        return getActivityFocus(context, FitActivityHelper.createActivityTag(activity.realmGet$startTime()));
    }

    /**
     * Builds a focus label for a saved activity from its stored work totals. Power is derived from
     * the low and peak work; above ftp0, the label depends on the duration for which that power
     * can be held, and otherwise the default mix type is used. The text is collected inside the
     * controller callback, so if that callback has not run by the time request returns, or no
     * Realm opens, the string is empty.
     */
    public static String getActivityFocus(Context context, final String activity_tag) {
        final StringBuilder ans = new StringBuilder("");
        ShiftController.request(context, new ShiftController.ICallback() {
            @Override
            public void on_available(ShiftController sc) {
                Realm realm = FatigueMeasurement.buildRealm(activity_tag);
                if(null == realm)
                    return;
                realm.beginTransaction();
                RealmWexp entry = RealmWexp.get(sc, realm);
                realm.commitTransaction();
                // 1. Compute power from the work done in entry.
                double tp = ShiftController.getPowerFromWork(entry.realmGet$liw(), entry.realmGet$piw(), entry.realmGet$ftp0(), entry.realmGet$pp());
                // 2.
                if(tp > entry.realmGet$ftp0()) {
                    double wp_dur = ShiftController.powerDuration(tp, entry.realmGet$ftp0(), entry.realmGet$pp(), entry.realmGet$hie0());
                    ans.append(ShiftController.trainingMixType(wp_dur));
                }
                else ans.append(ShiftController.trainingMixType());
                realm.close();
            }
        });
        return ans.toString();
    }
}
