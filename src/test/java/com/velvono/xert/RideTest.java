/*
 * Robolectric tests of the ride screen reached from the dashboard's Ride button. The service is
 * built from the intent the dashboard actually started, and MainActivity is built from the
 * dashboard's next started activity. Helpers locate data cells by tag, find views by type, fetch
 * the latest dialog, start an activity and post power samples the way the BLE parser does. The
 * tests cover cell display, metric choice, the ERG picker reaching a trainer, decimal entry under
 * a comma locale, service hand-off to cells, carbs entry and the breakthrough alert. The service
 * is closed after each test.
 */
package com.velvono.xert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.calvifen.observer.NewPbEventListener;
import com.calvifen.observer.TargetPowerEventListener;
import com.dsi.ant.plugins.antplus.pccbase.SimulatedAntDevices;
import com.velvono.xert.Events.NewPbEvent;
import com.velvono.xert.Model.RealmWexp;
import com.velvono.xert.Receiver.BleParser;
import com.velvono.xert.Receiver.Parser;
import com.velvono.xert.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import io.reactivex.rxjava3.observers.TestObserver;

@RunWith(RobolectricTestRunner.class)
public class RideTest {
    MainService service;
    MainActivity main;

    // From the dashboard's Ride button: the service the app starts is built the way Android would
    @Before
    public void openRide() throws Exception {
        // cell_2 is set to Power before the dashboard is built, so the cell tagged "Power" exists;
        // the long-press test expects this entry to change to MPA.
        RealmDataCellReference.set("cell_2", "Power");
        // The raw sounds play as on a device
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The first Button found under the content view is Ride.
        find(dash.findViewById(android.R.id.content), Button.class).performClick(); // Ride
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // peekNextStartedService does not consume the intent, so getNextStartedService below still
        // returns it.
        LoginTest.waitFor(() -> app.peekNextStartedService() != null);
        Intent started = app.getNextStartedService();
        assertNotNull(started);
        service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1).get();
        // Idling here runs what the service's start posted to the main thread before the ride
        // screen is built.
        shadowOf(Looper.getMainLooper()).idle();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(dash).getNextStartedActivity()).setup().get();
    }

    @After
    public void closeService() {
        service.close();
    }

    DataCell cell(String reference) {
        // Cells are tagged with their metric reference inside container_view.
        return main.findViewById(R.id.container_view).findViewWithTag(reference);
    }

    /**
     * Depth-first search that returns the first view of the type, checking v itself first; it
     * returns null when there is none.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    AlertDialog dialog() {
        // Idling lets a dialog requested by a click be shown; getLatestDialog returns the most
        // recently shown one.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Tap the Time cell, then Start: the activity the fatigue model records into
    void startActivity() {
        cell("Time").performClick();
        // The first Button in the new-activity panel is Start.
        find(main.findViewById(R.id.player_new_activity_layout), Button.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A power meter's samples, one a second, posted the way BleParser posts them
    void pedal(double watts, int seconds) throws Exception {
        // Timestamps are back-dated so the last sample lands about now. The loop is inclusive, so
        // pedal(250, 4) posts 5 samples, from now-4000 ms to now.
        long t = System.currentTimeMillis() - seconds * 1000L;
        for (int i = 0; i <= seconds; i++)
            new BleParser.Power.BlePowerDataEvent(service, Parser.PowerDataEvent.PowerSource.Both).setPower(watts, t + i * 1000L).post(service);
    }

    @Test
    public void powerFromASensorFillsThePowerCell() throws Exception {
        startActivity();
        pedal(250, 4);
        // The cell may update after later main-thread work, so the test waits for the label before
        // asserting.
        LoginTest.waitFor(() -> "250".equals(cell("Power").dataLabel().getText().toString()));
        assertEquals("250", cell("Power").dataLabel().getText().toString());
        assertEquals(250, ((PowerGauge) main.findViewById(R.id.power_gauge)).speedForNumberDisplay, 1e-9);
        // The service's notification opens the ride screen
        Notification running = shadowOf(service).getLastForegroundNotification();
        // The content intent of the foreground notification must target MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void longPressPicksAnotherMetricAndKeepsIt() {
        DataCell power = cell("Power");
        power.performLongClick();
        ListView items = dialog().getListView();
        int mpa = 0;
        while (!items.getAdapter().getItem(mpa).toString().equals("MPA")) mpa++;
        items.performItemClick(null, mpa, mpa);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MPA", power.titleLabel().getText().toString());
        assertEquals(service.getMeasurement("MPA").getDisplayData(), power.dataLabel().getText().toString());
        // The choice is stored under cell_2, so the cell keeps MPA.
        assertEquals("MPA", RealmDataCellReference.get("cell_2", null));
    }

    void pickErg(int tens) {
        cell("SetErgModePower").performClick();
        AlertDialog picker = dialog();
        // The picker counts in tens of watts: 31 sets 310 W and 14 sets 140 W.
        find(picker.getWindow().getDecorView(), NumberPicker.class).setValue(tens);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A second target soon after the first reaches the paired trainer too
    @Test
    public void ergPickerSendsTheTargetWatts() throws Exception {
        SimulatedAntDevices.Device trainer = WorkoutTest.pairTrainer((MyApplication) RuntimeEnvironment.getApplication());
        List<Double> targets = new ArrayList<>();
        TargetPowerEventListener listener = new TargetPowerEventListener() {
            // Collects the watts of every TargetPowerEvent; it is unregistered at the end so it
            // stops collecting.
            @Override public void onEvent(Parser.TargetPowerEvent event) { targets.add(event.power); }
        };
        pickErg(31);
        WorkoutTest.targetIs(trainer, 310);
        pickErg(14);
        // Both picks must be announced, in order, as 310 and 140 W.
        assertEquals(List.of(310.0, 140.0), targets);
        assertEquals("140", cell("SetErgModePower").dataLabel().getText().toString());
        WorkoutTest.targetIs(trainer, 140);
        listener.unregister();
    }

    // A value with decimals is set under a locale that writes a decimal comma too
    @Test
    public void decimalEntryKeepsItsValueUnderACommaLocale() {
        Locale locale = Locale.getDefault();
        // Germany writes 72.5 as "72,5"; the value must still come back as 72.5. The old default
        // locale is restored in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            double[] set = {0};
            // The entry ranges from 40 to 150 kg and starts at 72.5; pressing OK unchanged must
            // report that value.
            ParameterEntry.createParameterInterface(main, "Weight", "kg", 40, 150, 72.5, (e, value) -> set[0] = value);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(72.5, set[0], 1e-9);
        } finally {
            Locale.setDefault(locale);
        }
    }

    // A cell attached once the last service has been collected waits for the next service
    @Test
    public void cellAttachedAfterTheServiceWasCollectedGetsTheNextOne() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Pushes a cleared weak reference as the replayed value. The observer must then get the
        // next service without an error.
        app.pMainService.onNext(new WeakReference<>(null)); // the replayed reference, cleared
        TestObserver<MainService> cell = app.mainService.test();
        app.notifyServiceListeners(service);
        cell.assertNoErrors().assertValue(service);
    }

    @Test
    public void carbsEntryReachesTheFatigueModel() {
        startActivity();
        cell("CarbsRemaining").performClick();
        AlertDialog carbs = dialog();
        carbs.findViewById(R.id.deplete_carbs).performClick();
        carbs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DefaultParameters.AthleteParameters athlete = service.mDefaultParameters.mAthleteParameters;
        RealmWexp wexp = service.getShiftController().getFatigueMeasurement().wexpCopy;
        // The fatigue model's depleted carbs must equal one carbs-per-event amount.
        assertEquals(athlete.carbsPerEvent.doubleValue(), wexp.realmGet$carbs_depleted(), 1e-9);
        // The remaining percentage is derived this way; for instance 50 g used of a 500 g capacity
        // gives round(100 - 10) = 90%.
        long left = Math.round(100 - 100 * athlete.carbsPerEvent.doubleValue() / athlete.carbCapacity.doubleValue());
        assertEquals(left + "%", cell("CarbsRemaining").dataLabel().getText().toString());
    }

    @Test
    public void powerAboveMpaRaisesTheBreakthrough() throws Exception {
        startActivity();
        List<NewPbEvent> alerts = new ArrayList<>();
        NewPbEventListener listener = new NewPbEventListener() {
            @Override public void onEvent(NewPbEvent event) { alerts.add(event); }
        };
        // Nine samples at 500 W above pmax0 must show the medal and raise at least one NewPbEvent.
        pedal(service.getShiftController().getPmax0() + 500, 8);
        View medal = main.findViewById(R.id.pbmedal);
        // The medal appears after the fatigue model's later work, so the test waits for it.
        LoginTest.waitFor(() -> medal.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, medal.getVisibility());
        assertTrue(!alerts.isEmpty());
        listener.unregister();
    }
}
