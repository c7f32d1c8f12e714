/*
 * Checks the model code directly with the fixed PP, TP and HIE below, building screens only where
 * the statistics date logic needs an activity. The ShiftController and XertMath rules are checked
 * against each other and against the RealmWexp step model: work split at threshold, MPA, MMP, time
 * to exhaustion and recovery, and fat and carbohydrate use. Then come the workout interval totals,
 * the speed model's independence from sample length, power smoothing, the cadence optimizer that
 * persists through Realm, period arithmetic on the statistics screens, and how activities are
 * named and typed. Each test starts from a deleted default Realm, so stored trackers and optimizer
 * counts never carry over.
 */
package com.velvono.xert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.velvono.libxert.XertMath;
import com.velvono.xert.Fatigue.FatigueMeasurement;
import com.velvono.xert.Fatigue.RealmCadenceOptimizer;
import com.velvono.xert.Model.RealmActivity;
import com.velvono.xert.Model.RealmFatigueTracker;
import com.velvono.xert.Model.RealmWexp;
import com.velvono.xert.Receiver.WorkoutMeasurement;
import com.velvono.xert.pro.R;
import com.velvono.xert.web_api_interface.CalendarHelper;
import com.velvono.xert.web_api_interface.FitActivityHelper;
import com.velvono.xert.web_api_interface.RealmDataPoint;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The rules under the ride metrics, the fatigue model, the statistics page and the activity record.
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    /**
     * PP, TP and HIE appear in every model call; TP, 250 W, is the threshold the test comments
     * refer to.
     */
    static final double PP = 1000, TP = 250, HIE = 20000;

    @Before
    public void emptyDefaultRealm() {
        // Deleting the default Realm clears state that get_default and save in the cadence test
        // would otherwise carry between tests.
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
    }

    @Test
    public void workSplitsAlikeOnFallingAndRisingRampsAndGivesTheFocus() {
        double[] up = new double[2], down = new double[2];
        // A 10 s ramp from 200 to 300 W and the same ramp falling, both crossing TP at 250 W after
        // 5 s.
        ShiftController.InterpolateEnergy(up, 10, 200, 300, TP, 350);
        ShiftController.InterpolateEnergy(down, 10, 300, 200, TP, 350);
        // Falling 300 to 200: the first 5 s count 250 W, capped at TP, for 1250, and the next 5 s
        // average 225 W for 1125, giving 2375.
        assertEquals(2375, down[0], 1e-9);
        assertEquals(up[1], down[1], 1e-9);

        // a steady ride's low and peak work give its power back, and the focus of that power
        double[] work = new double[2];
        // 600 s steady at 300 W gives the low and peak work pair that getPowerFromWork turns back
        // into 300 W.
        ShiftController.InterpolateEnergy(work, 600, 300, 300, TP, PP);
        assertEquals(300, ShiftController.getPowerFromWork(work[0], work[1], TP, PP), 1e-9);
        assertEquals("Rouleur", ShiftController.trainingMixType(ShiftController.powerDuration(300, TP, PP, HIE)));
        // With no low work the power is undefined, and trainingMixType maps NaN to Endurance.
        assertTrue(Double.isNaN(ShiftController.getPowerFromWork(0, 10, TP, PP)));
        assertEquals("Endurance", ShiftController.trainingMixType(Double.NaN));
        // The boundary between Power Sprinter and Road Sprinter lies between 70.9 and 71, and 6000
        // lands in Endurance.
        assertEquals("Power Sprinter", ShiftController.trainingMixType(70.9));
        assertEquals("Road Sprinter", ShiftController.trainingMixType(71));
        assertEquals("Endurance", ShiftController.trainingMixType(6000));
    }

    @Test
    public void mmpTteAndTtrAgreeWithMpaAndTheModel() {
        double wexp = 5000;
        // With wexp 5000 the expected 953.125 equals 1000 − 750 × 0.0625, where 0.0625 is (5000 /
        // 20000)².
        double mpa = ShiftController.FatigueAdjustedPmax(PP, TP, wexp, HIE);
        assertEquals(953.125, mpa, 1e-9);
        // A duration of 0.01 s gives an MMP within 0.5 W of the MPA itself.
        assertEquals(mpa, ShiftController.MeanMaximalPower(0.01, PP, TP, wexp, HIE), 0.5);
        // holding 400 W for its time to exhaustion brings MPA down to 400 W
        double tte = ShiftController.TimeToExhaustion(400, PP, TP, wexp, HIE);
        // Holding 400 W for tte adds (400 − TP) × tte to wexp, which brings MPA down to exactly
        // 400 W.
        assertEquals(400, ShiftController.FatigueAdjustedPmax(PP, TP, wexp + (400 - TP) * tte, HIE), 1e-6);
        assertEquals(400, ShiftController.MeanMaximalPower(tte, PP, TP, wexp, HIE), 1e-6);
        // the activity list's MMP and the ride cell's agree for a fresh athlete
        assertEquals(ShiftController.MeanMaximalPower(300, PP, TP, 0, HIE), XertMath.meanMaximalPower(300, PP, TP, 0, HIE), 1e-9);

        // resting for the time to recovery brings Wexp to the replenished level
        double ttr = ShiftController.TimeToRecovery(0, PP, TP, wexp, HIE, 0, 0.03);
        RealmWexp model = new RealmWexp().init(PP, TP, HIE, 500, 0, false);
        model.wexp = wexp;
        model.next(ttr, 0);
        assertEquals(0.03 * HIE, model.wexp, 1e-6);
        // A wexp of 500 is already below 600, so no recovery time is needed.
        assertEquals(0, ShiftController.TimeToRecovery(0, PP, TP, 500, HIE, 0, 0.03), 0);
    }

    @Test
    public void wexpSpendsAboveThresholdRecoversBelowAndRestartsWholeForANewSession() {
        RealmWexp model = new RealmWexp().init(PP, TP, HIE, 500, 0, false);
        // 10 s at 350 W spends (350 − 250) × 10 = 1000, and fat and carb rates together equal the
        // 350 W power.
        model.next(10, 350);
        assertEquals(1000, model.wexp, 1e-9);
        assertEquals(350, model.fat_rate + model.carb_rate, 1e-9);
        // 80 s at 0 W shrinks wexp by a factor of e, so recovery at rest here decays exponentially
        // with an 80 s time constant.
        model.next(80, 0);
        assertEquals(1000 * Math.exp(-1), model.wexp, 1e-9);
        // above threshold all of it is carbs, at 17 kJ/g and 23 % efficiency
        assertEquals(350 * 10 / 0.23 / 17000, model.total_carbs_used, 1e-9);

        // stepping through cp in one interval equals stepping to cp and on
        assertEquals(XertMath.interpolateWexp(XertMath.interpolateWexp(1000, 5, 300, 250, TP, HIE), 5, 250, 200, TP, HIE),
                XertMath.interpolateWexp(1000, 10, 300, 200, TP, HIE), 1e-9);
        // A rising ramp through TP, split at 250 W, must agree with the single 10 s step in the
        // same way.
        assertEquals(XertMath.interpolateWexp(XertMath.interpolateWexp(1000, 5, 200, 250, TP, HIE), 5, 250, 300, TP, HIE),
                XertMath.interpolateWexp(1000, 10, 200, 300, TP, HIE), 1e-9);
        // fat carries rest and none of the power above threshold
        assertTrue(XertMath.fatRatio(0, TP, HIE) > 0.99);
        // The fat ratio falls between 200 W and TP, and at 300 W it is zero.
        assertTrue(XertMath.fatRatio(200, TP, HIE) > XertMath.fatRatio(TP, TP, HIE));
        assertEquals(0, XertMath.fatRatio(300, TP, HIE), 0);

        // Sets the totals to non-zero values so the second init can be seen resetting them along
        // with wexp and total_strain.
        model.lws = 10;
        model.hws = 20;
        model.pws = 3600;
        model.init(PP, TP, HIE, 500, 0, false);
        assertEquals(0, model.wexp + model.total_strain + model.lws + model.hws + model.pws, 0);
        assertEquals(PP, model.mpa, 0);
    }

    // A workout's totals: a ramp that holds one power strains as that steady power does, and an
    // easy steady interval's strain is all low work
    @Test
    public void rampAndSteadyIntervalsSumStrainAndWorkAlike() {
        // A ramp from 300 to 300 W over 600 s holds one power, so its totals should match the
        // fixed 300 W interval.
        WorkoutMeasurement.TestTargetPower ramp = new WorkoutMeasurement.RampTargetPower(300, 300, 600, PP, TP, HIE, 0);
        WorkoutMeasurement.TestTargetPower steady = new WorkoutMeasurement.AboveThresholdFixedTargetPower(300, PP, TP, HIE, 0);
        WorkoutMeasurement.TestTargetPower easy = new WorkoutMeasurement.BelowThresholdFixedTargetPower(200, PP, TP, HIE, 0);
        for (WorkoutMeasurement.TestTargetPower interval : List.of(ramp, steady, easy)) {
            // Each interval gets the same targets and is calculated and evaluated before its
            // totals are read.
            interval.set_targets(600, 0, -1);
            interval.calcIfNeeded();
            interval.eval();
        }
        // Each comparison allows 0.1 % of the steady interval's value.
        assertEquals(steady.total_strain, ramp.total_strain, 1e-3 * steady.total_strain);
        assertEquals(steady.lws, ramp.lws, 1e-3 * steady.lws);
        assertEquals(steady.pws, ramp.pws, 1e-3 * steady.pws);
        assertTrue(steady.pws > 0);
        // At 200 W, below TP, all of the strain lands in lws.
        assertEquals(easy.total_strain, easy.lws, 1e-9);
        assertTrue(easy.lws > 0);
    }

    // The rider's modelled speed follows the time ridden, whatever the length of each sample
    @Test
    public void speedModelGivesTheSameSpeedForHalfSecondSamples() {
        RealmFatigueTracker seconds = new RealmFatigueTracker("seconds", PP, TP, HIE, 70);
        RealmFatigueTracker halves = new RealmFatigueTracker("halves", PP, TP, HIE, 70);
        // Both trackers cover 20 s at 200 W, one in 20 one-second samples and the other in 40
        // half-second samples.
        for (int i = 0; i < 20; i++) seconds.push(1.0, 200, 0, 0, 0, 0.0, 0.0, false);
        for (int i = 0; i < 40; i++) halves.push(0.5, 200, 0, 0, 0, 0.0, 0.0, false);
        assertTrue(seconds.nspd > 1);
        // The two speeds may differ by at most 3 %.
        assertEquals(seconds.nspd, halves.nspd, 0.03 * seconds.nspd);
    }

    @Test
    public void carbsStayWithinTheStoreAndLowerTheSignature() {
        // The fourth argument, 400, is the store; setCarbsRemaining(0.25) below leaves 300 of it
        // depleted.
        RealmWexp model = new RealmWexp().init(PP, TP, HIE, 400, 0.02, true);
        assertEquals(TP, model.tp, 0);
        model.setCarbsRemaining(0.25);
        assertEquals(300, model.carbs_depleted, 1e-9);
        // The expected drops match the depleted fraction squared: 0.75² = 0.5625, so tp falls 50 ×
        // 0.5625 and hie keeps 1 − 0.5625 of HIE.
        model.adjustSignatureForCarbDepletion(true);
        assertEquals(TP - 50 * 0.5625, model.tp, 1e-9);
        assertEquals(HIE * (1 - 0.5625), model.hie, 1e-9);

        // Depletion caps at 99.55 % of the store, and a remaining share above 1 clamps to no
        // depletion.
        model.setCarbsRemaining(0);
        assertEquals(400 * 0.9955, model.carbs_depleted, 1e-9);
        model.setCarbsRemaining(1.5);
        assertEquals(0, model.carbs_depleted, 0);
        // A negative adjustment can't push depletion below zero.
        model.adjustCarbs(-30);
        assertEquals(0, model.carbs_depleted, 0);
        // Total use grows by 0.05 × 10 = 0.5, while depletion grows only by 0.3.
        model.adjustCarbs(0.05, 10);
        assertEquals(0.3, model.carbs_depleted, 1e-9);
        assertEquals(0.5, model.total_carbs_used, 1e-9);
    }

    @Test
    public void powerIsSmoothedPerSecondAndADropoutReplaysAtMostTenSeconds() {
        List<double[]> seconds = new ArrayList<>();
        List<Double> windows = new ArrayList<>();
        // A window of 3: onAvg gets each second's smoothed power and onOneSecondAvg gets each
        // window's length.
        FatigueMeasurement.PowerAvgBuffer buffer = new FatigueMeasurement.PowerAvgBuffer(3) {
            @Override public void onAvg(long t, double duration, double p) { seconds.add(new double[]{t, duration, p}); }
            @Override public void onOneSecondAvg(long t, double duration, double p) { windows.add(duration); }
        };
        // The first second averages 300 with two empty slots to 100, and the second averages to
        // 200.
        buffer.push(10000, 300);
        buffer.push(11000, 300);
        // The jump from 11 s to 41 s replays seconds 12 to 20 only, nine entries, so eleven in
        // all, ending at 20000 with the full 300.
        buffer.push(41000, 300);
        assertEquals(11, seconds.size());
        assertEquals(100, seconds.get(0)[2], 1e-9);
        assertEquals(200, seconds.get(1)[2], 1e-9);
        assertEquals(300, seconds.get(10)[2], 1e-9);
        assertEquals(11000, seconds.get(1)[0], 0);
        assertEquals(20000, seconds.get(10)[0], 0);
        // One 1 s window, then a single 10 s window for the gap.
        assertEquals(List.of(1.0, 10.0), windows);
    }

    @Test
    public void cadenceOptimizerLearnsTheCommonRatioAndKeepsIt() {
        RealmCadenceOptimizer optimizer = RealmCadenceOptimizer.get_default();
        for (int i = 0; i < 5; i++) optimizer.push(125, 90);
        for (int i = 0; i < 3; i++) optimizer.push(125, 100);
        optimizer.push(0.5, 200);
        // 96.25 is 5 × (5 × 18.5 + 3 × 20.5) / 8, with the counts of the two groups weighting 18.5
        // and 20.5; the 0.5 push adds no count.
        assertEquals(96.25, optimizer.get_optimal_cadence(125), 1e-9);
        assertEquals(0, optimizer.get_optimal_cadence(0), 0);

        // After save, get_default reads the stored counts back, so one more 90 push makes them 6
        // and 3.
        optimizer.save();
        RealmCadenceOptimizer stored = RealmCadenceOptimizer.get_default();
        stored.push(125, 90);
        assertEquals((6 * 18.5 + 3 * 20.5) / 9 * 5, stored.get_optimal_cadence(125), 1e-9);
    }

    @Test
    public void statisticsWeekSpansSevenDaysAndJsonValuesFallBackToZero() throws Exception {
        PeriodStatistics stats = Robolectric.buildActivity(PeriodStatistics.class).setup().get();
        // The week runs from six days ago to today, seven days counted inclusively, so numWeeks is
        // 1.
        stats.selectByWeek(null);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -6);
        assertEquals(stats.formatDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DATE)) + " - Today",
                ((TextView) stats.findViewById(R.id.dateRange)).getText().toString());
        assertEquals(1.0, stats.numWeeks, 0.01);
        // One step back shifts both ends by seven days, so the days become 13 and 7 days ago.
        stats.leftArrowClick(null);
        start.add(Calendar.DATE, -7);
        assertEquals(start.get(Calendar.DATE), stats.startDay);
        start.add(Calendar.DATE, 6);
        assertEquals(start.get(Calendar.DATE), stats.endDay);
        assertEquals(1.0, stats.numWeeks, 0.01);

        // a month arrow from a month of 31 days shows and asks for the shorter month's last day
        Intent month = new Intent(RuntimeEnvironment.getApplication(), ThresholdPowerStats.class)
                .putExtra("SelectedButton", "Month").putExtra("ResponseText", "{}")
                .putExtra("StartYear", 2025).putExtra("StartMonth", 3).putExtra("StartDay", 1)
                .putExtra("EndYear", 2025).putExtra("EndMonth", 3).putExtra("EndDay", 31);
        // Built from an intent holding March 1 to 31, 2025, as the statistics screen passes it.
        ThresholdPowerStats detail = Robolectric.buildActivity(ThresholdPowerStats.class, month).setup().get();
        detail.leftArrowClick(null);
        // February 2025 has 28 days, so the range ends on the 28th and numWeeks is 28 / 7 = 4.
        assertEquals("February 1, 2025 - February 28, 2025", detail.dateRange);
        assertEquals(4.0, detail.numWeeks, 0.01);
        detail.leftArrowClick(null);
        assertEquals("January 1, 2025 - January 31, 2025", detail.dateRange);
        stats.selectedButton = "Month";
        // The same month stepping is applied to PeriodStatistics after its fields are set to
        // March.
        stats.updateDateFields(null, 2025, 3, 1, 2025, 3, 31, "");
        stats.leftArrowClick(null);
        assertEquals("February 1, 2025 - February 28, 2025", stats.dateRange);
        stats.rightArrowClick(null);
        assertEquals("March 1, 2025 - March 31, 2025", stats.dateRange);

        // None of null, a non-numeric string, a boolean or JSON null is a number, so each converts
        // to 0.
        for (Object value : new Object[]{null, "abc", Boolean.TRUE, JSONObject.NULL}) {
            assertEquals(0, PeriodStatistics.convertJsonToDouble(value), 0);
            assertEquals(0, DateControl.convertJsonToDouble(value), 0);
        }
        assertEquals(12.5, PeriodStatistics.convertJsonToDouble("12.5"), 0);
        assertEquals(3, DateControl.convertJsonToDouble(3), 0);
    }

    @Test
    public void activityIsNamedByTheHourAndRecordsItsSessionType() {
        CalendarHelper when = new CalendarHelper();
        // The day part switches at 12:00 and by 18:00: 11:59 is still Morning.
        assertEquals("Morning", when.whenToday(new GregorianCalendar(2024, 0, 1, 11, 59)));
        assertEquals("Afternoon", when.whenToday(new GregorianCalendar(2024, 0, 1, 12, 0)));
        assertEquals("Evening", when.whenToday(new GregorianCalendar(2024, 0, 1, 18, 0)));

        // Creating the helper stores an activity whose name starts from the start time's day part.
        FitActivityHelper helper = new FitActivityHelper("RUNNING", RuntimeEnvironment.getApplication());
        GregorianCalendar started = new GregorianCalendar();
        started.setTimeInMillis(helper.startTime);
        RealmActivity stored = new RealmActivity.Item(helper.getActivityTag(), 0).getInfo();
        assertEquals(when.whenToday(started) + " Ride (in progress)", stored.realmGet$name());
        assertEquals("RUNNING", helper.getActivityType());
        assertEquals(RealmDataPoint.Type.SESSION_RUNNING, helper.sessionType("RUNNING"));
        assertEquals(RealmDataPoint.Type.SESSION_CYCLING, helper.sessionType("CYCLING"));
        assertEquals(RealmDataPoint.Type.SESSION_SWIMMING, helper.sessionType("SWIMMING"));
        // A null type maps to the generic session.
        assertEquals(RealmDataPoint.Type.SESSION_GENERIC, helper.sessionType(null));
    }

    @Test
    public void parameterFlipsOnlyZeroAndOneAndKeepsTheStoredValue() {
        // An option starting at 0 in the range 0 to 2.
        ParameterType option = new ParameterType("Options", 0, 0, 2, 1, "Rules flip", "", 0);
        option.flip();
        assertTrue(option.equals(Boolean.TRUE));
        assertEquals(1, new ParameterType("Options", 0, 0, 2, 1, "Rules flip", "", 0).doubleValue(), 0);
        option.flip();
        assertTrue(option.equals(Boolean.FALSE));
        // At 2, flip leaves the value as it is; only 0 and 1 swap.
        option.setValue(2);
        option.flip();
        assertEquals(2, option.doubleValue(), 0);
        assertTrue(option.booleanValue() && !ParameterType.booleanValue(-1));
        // booleanValue is true for 2 and false for −1.
        assertTrue(option.enabled(ParameterType.Group.ADMIN.gid) && !option.enabled(ParameterType.Group.USER.gid));
    }
}
