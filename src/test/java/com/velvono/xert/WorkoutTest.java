package com.velvono.xert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.SimulatedAntDevices;
import com.jjoe64.graphview.GraphView;
import com.velvono.xert.Model.RealmWorkout;
import com.velvono.xert.Receiver.AntParser;
import com.velvono.xert.Receiver.AudioReceiver;
import com.velvono.xert.Receiver.ExternalDevice;
import com.velvono.xert.Receiver.ExternalDevicesManager;
import com.velvono.xert.Receiver.Receiver;
import com.velvono.xert.Receiver.WorkoutMeasurement;
import com.velvono.xert.UI.ClickFilter;
import com.velvono.xert.pro.R;
import com.velvono.xert.web_api_interface.SelectedWorkoutFragment;
import com.velvono.xert.web_api_interface.XertAuthHelper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import standin.server.AccountServer;

// The workout tabs of the ride screen, and the server's selected workout ridden on a simulated
// ANT+ trainer; time passes on Robolectric's clock.
// The app's classes are instrumented so that their System.currentTimeMillis is that clock too.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velvono.xert")
public class WorkoutTest {
    MyApplication app;
    MainService service;
    MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        AccountServer.start();
    }

    @AfterClass
    public static void stopServer() {
        AccountServer.stop();
    }

    @Before
    public void rideScreen() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        ClickFilter.Instance = null;
        AtomicReference<Boolean> signedIn = new AtomicReference<>();
        new XertAuthHelper().loginAsync(app, "rider", "pedal123", (e, ok) -> signedIn.set(ok));
        LoginTest.waitFor(() -> signedIn.get() != null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Robolectric's players need to be told of the media they play (the interval beep).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // A started service is not created under Robolectric: create it as the system would.
        service = Robolectric.buildService(MainService.class).create().get();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.doStartNewWorkout(main.findViewById(R.id.container_view));
    }

    // Discards the ride, or the next test's service would resume it with its workout.
    @After
    public void discard() {
        app.deleteActivity();
        service.close();
    }

    static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    // The "Selected" tab, nested in the ride screen's tabs.
    static SelectedWorkoutFragment selected(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof SelectedWorkoutFragment) return (SelectedWorkoutFragment) f;
            SelectedWorkoutFragment inner = selected(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    // Waits for the "Selected" tab to show the workout of that name and length (ms) in its graph.
    GraphView shown(String name, int length) throws Exception {
        LoginTest.waitFor(() -> {
            SelectedWorkoutFragment s = selected(main.getSupportFragmentManager());
            return s != null && s.selectedWorkout != null && name.equals(s.selectedWorkout.name)
                    && ((GraphView) s.getView().findViewById(R.id.graph_view)).getViewport().getScrollMaxX() == length;
        });
        GraphView graph = selected(main.getSupportFragmentManager()).getView().findViewById(R.id.graph_view);
        assertEquals(length, graph.getViewport().getScrollMaxX(), 0);
        return graph;
    }

    @Test
    public void selectedWorkoutShowsItsNameAndGraph() throws Exception {
        GraphView graph = shown("Tempo Builder", 2160000); // 36 min of sets
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertNotNull(find(selected(main.getSupportFragmentManager()).getView(), "Tempo Builder"));
        assertEquals(110, graph.getViewport().getMinY(true), 1); // the cool down's power
    }

    // A countdown tick while the selected workout is fetched again leaves the tab as it is
    @Test
    public void countdownTickWhileTheWorkoutIsFetchedAgain() throws Exception {
        shown("Tempo Builder", 2160000);
        SelectedWorkoutFragment tab = selected(main.getSupportFragmentManager());
        tab.refresh();
        tab.updateAutostartCountdownTimer(tab.selectedWorkout);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(tab.getView());
    }

    // The interval beep still queued when the service closes is dropped with its player
    @Test
    public void beepQueuedWhenTheServiceClosesIsDropped() {
        AudioReceiver audio = (AudioReceiver) service.mAudioReceiver;
        shadowOf(audio.intervalStartBeep).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        new AudioReceiver.BeepEvent(1, 1).post(app);
        service.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, service.mAudioReceiver);
    }

    // Each workout picked fills the graph, a longer one after a shorter one too
    @Test
    public void pickingFromAllSelectsTheWorkout() throws Exception {
        shown("Tempo Builder", 2160000);
        View screen = main.getWindow().getDecorView();
        ((View) find(screen, "All").getParent()).performClick();
        LoginTest.waitFor(() -> find(screen, "Sprint Openers") != null);
        ListView list = (ListView) find(screen, "Sprint Openers").getParent().getParent();
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, shown("Sprint Openers", 1200000).getVisibility());
        list.performItemClick(null, 1, 1);
        shown("Threshold Ladder", 2040000);
    }

    // Pairs a simulated ANT+ trainer from the sensor list's scan.
    static SimulatedAntDevices.Device pairTrainer(MyApplication app) throws Exception {
        SimulatedAntDevices.Device trainer = SimulatedAntDevices.add(5151, DeviceType.FITNESS_EQUIPMENT);
        ExternalDevicesManager manager = ExternalDevicesManager.instance();
        manager.scan(app, 60000);
        LoginTest.waitFor(() -> !manager.deviceListOfType(Receiver.Sensor.FEC).devices().isEmpty());
        ExternalDevice device = manager.deviceListOfType(Receiver.Sensor.FEC).devices().get(0);
        manager.connectToDevice(app, device, Receiver.Sensor.FEC, null);
        LoginTest.waitFor(() -> manager.deviceListOfType(Receiver.Sensor.FEC).hasConnectedDevice());
        return trainer;
    }

    // Pairs the trainer and starts the selected workout with the play button.
    SimulatedAntDevices.Device rideSelected() throws Exception {
        SimulatedAntDevices.Device trainer = pairTrainer(app);
        workout().workoutIntensity.setValue(100.0); // kept with the settings
        // The workout graph asks for every frame, and each frame would move the clock on.
        ShadowChoreographer.setPaused(true);
        ((View) shown("Tempo Builder", 2160000).getParent()).findViewById(R.id.play_button).performClick();
        return trainer;
    }

    WorkoutMeasurement workout() {
        return service.getWorkoutMeasurement();
    }

    // Lets seconds pass, then steps the workout as each second of fatigue data does. The trainer
    // command of the step before has gone out first, as it has a second later on a real ride.
    void ride(int seconds) throws Exception {
        AntParser.mReceiver.mExecutor.submit(() -> { }).get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        shadowOf(Looper.getMainLooper()).idle();
        service.getShiftController().getFatigueMeasurement().postEvent();
    }

    static void targetIs(SimulatedAntDevices.Device trainer, double watts) throws Exception {
        LoginTest.waitFor(() -> trainer.targetPower != null && Math.abs(trainer.targetPower.doubleValue() - watts) < 0.5);
        assertEquals(watts, trainer.targetPower.doubleValue(), 0.5);
    }

    @Test
    public void ridingSendsEachIntervalsTargetToTheTrainer() throws Exception {
        SimulatedAntDevices.Device trainer = rideSelected();
        targetIs(trainer, 150);

        ride(301); // the warm up is over: the pop-up tells of the tempo interval
        LoginTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(WorkoutPopupActivity.class.getName(), popup.getComponent().getClassName());
        WorkoutPopupActivity shownPopup = Robolectric.buildActivity(WorkoutPopupActivity.class, popup).setup().get();
        assertEquals("Tempo", ((TextView) shownPopup.findViewById(R.id.title_view)).getText().toString());
        targetIs(trainer, 220);

        shownPopup.findViewById(R.id.skip).performClick(); // on to the recovery at once
        assertEquals(2, workout().mWorkout.interval_index);
        ride(1); // the trainer takes a new target as soon as it has carried out the last one
        targetIs(trainer, 130);

        for (int i = 0; i < 10; i++) service.getMeasurement("IntensityPlus").onClick(main.findViewById(R.id.container_view));
        ride(1); // 110 %: a tenth of threshold power more
        double tenth = 0.1 * workout().mWorkout.tp;
        targetIs(trainer, 130 + tenth);

        RealmWorkout kept = RealmWorkout.get(app.getActivityTag());
        assertEquals("a1f3c9e07b2d4c58", kept.path);
        assertEquals(2, kept.interval_index);
        assertEquals(900000, kept.total_progress);

        ride(181);
        ride(601);
        ride(181); // the cool down
        assertEquals(5, workout().mWorkout.interval_index);
        targetIs(trainer, 110 + tenth);
        ride(298);
        ride(2);
        ride(1); // the end: the trainer is let go at 50 W
        targetIs(trainer, 50);
    }

    // The first post the server kept for that interval, or null (also while a line is half written).
    static JSONObject posted(File sent, String setName) {
        try {
            for (String line : Files.readAllLines(sent.toPath())) {
                if (setName.equals(new JSONObject(line).optString("set_name"))) return new JSONObject(line);
            }
        } catch (Exception e) {
            // not there yet
        }
        return null;
    }

    @Test
    public void remotePlayerGetsTheCurrentInterval() throws Exception {
        File sent = new File(AccountServer.userDir("rider"), "telemetry.json");
        sent.delete();
        service.getShiftController().mDefaultParameters.mWorkoutParameters.telemetry.setValue(true);
        rideSelected();
        ride(301); // into the tempo interval
        LoginTest.waitFor(() -> posted(sent, "Tempo") != null);
        JSONObject post = posted(sent, "Tempo");
        assertEquals("2", post.getString("int"));
        assertEquals(220, post.getDouble("tgt"), 0.5);
        assertEquals("a1f3c9e07b2d4c58", post.getString("id"));
    }
}
