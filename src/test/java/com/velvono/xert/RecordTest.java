/*
 * Robolectric tests of recording a ride from start to upload against a local account server. The
 * server is started once per class, and each test logs in as "rider" after clearing stored
 * activities, then starts MainService as the system would and builds MainActivity. ride() starts
 * an activity through the Time panel and posts three seconds of sensor events. The tests then
 * save, discard or resume that activity and check the Realm record, the decoded FIT file and the
 * files the server stored. The @After hook closes the service, so no test sees another test's
 * service.
 */
package com.velvono.xert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garmin.fit.Decode;
import com.garmin.fit.DeveloperField;
import com.garmin.fit.FitDecoder;
import com.garmin.fit.FitMessages;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.velvono.xert.Fatigue.FatigueMeasurement;
import com.velvono.xert.Model.RealmActivity;
import com.velvono.xert.Receiver.Parser;
import com.velvono.xert.pro.R;
import com.velvono.xert.web_api_interface.RealmDataPoint;
import com.velvono.xert.web_api_interface.XertAuthHelper;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.server.AccountServer;

// Records from the ride screen: the Time cell opens the activity panels, events are recorded, the
// saved ride becomes a FIT file that is uploaded.
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    MyApplication app;
    MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        AccountServer.start();
    }

    @After
    public void closeService() {
        // getMainService can return null, and the guard keeps teardown from throwing in that case.
        if (app.getMainService() != null) app.getMainService().close();
    }

    @AfterClass
    public static void stopServer() {
        AccountServer.stop();
    }

    @Before
    public void rideScreen() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Clearing all activity records means activity(tag) and the save paths only see rides from
        // this test.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.delete(RealmActivity.class);
        realm.commitTransaction();
        realm.close();
        // The reference stays null until the login callback runs; waitFor polls until it is set,
        // so the service starts signed in. Whether the login succeeded is not asserted here.
        AtomicReference<Boolean> signedIn = new AtomicReference<>();
        new XertAuthHelper().loginAsync(app, "rider", "pedal123", (e, ok) -> signedIn.set(ok));
        LoginTest.waitFor(() -> signedIn.get() != null);
        // Location and Bluetooth permissions are granted before the service and activity are built
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // MediaPlayer.create finds the raw sounds' media
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        startService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // A started service is not created under Robolectric: create it as the system would.
    static MainService startService() {
        // startCommand(0, 1) delivers the "foreground" intent with no flags and start id 1, after
        // create() has run onCreate.
        return Robolectric.buildService(MainService.class, new Intent().setAction("foreground")).create().startCommand(0, 1).get();
    }

    // Taps the Time cell, then the panel's button with that text.
    void tap(int panel, String text) {
        // The Time cell is found by its view tag anywhere in the window, and clicking it opens the
        // activity panels.
        main.getWindow().getDecorView().findViewWithTag("Time").performClick();
        press(panel, text);
    }

    void press(int panel, String text) {
        // Idling the main looper for one second runs queued and delayed tasks, so the panel is
        // shown before the search. performClick returns true only when a click listener ran, and
        // the second idle lets the click's work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(button(main.findViewById(panel), text).performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static View button(View v, String text) {
        // Depth-first search for the first Button whose text equals the given text; it returns
        // null when none matches.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = button(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    // Starts an activity from the panel, then three seconds of power, heart rate, cadence and
    // target power, one second apart, as the sensors and the workout post them.
    String ride() {
        tap(R.id.player_new_activity_layout, "Start");
        // Target power is enabled before the first developer-field event is posted, so the target
        // values are recorded with the samples.
        Parser.TargetPowerEvent.enable();
        long start = app.mFitActivityHelper.startTime;
        for (int i = 0; i < 3; i++) {
            // Samples fall at start+1000, +2000 and +3000: power 200, 210 and 220 W, heart rate
            // 140 to 142, cadence 90 to 88, and target 250 W each second.
            final long t = start + 1000 * (i + 1);
            // A final copy of the loop index, which the anonymous event classes can capture.
            final int n = i;
            new Parser.PowerDataEvent(app, Parser.PowerDataEvent.PowerSource.Both) {
                public double getData() { return 200 + 10 * n; }
                public long getSystemTimestamp() { return t; }
            }.post(app);
            new Parser.HeartRateDataEvent() {
                public double getData() { return 140 + n; }
                public long getSystemTimestamp() { return t; }
            }.post(app);
            new Parser.CadenceDataEvent() {
                public double getData() { return 90 - n; }
                public long getSystemTimestamp() { return t; }
            }.post(app);
            new Parser.DeveloperFieldFloat32DataEvent(Parser.TargetPowerEvent.def, 250) {
                public long getSystemTimestamp() { return t; }
            }.post(app);
        }
        return app.getActivityTag();
    }

    static RealmActivity activity(String tag) {
        Realm realm = Realm.getDefaultInstance();
        RealmActivity a = realm.where(RealmActivity.class).equalTo("activity_tag", tag).findFirst();
        // copyFromRealm returns a detached object, so its fields stay readable after the Realm is
        // closed; a missing tag yields null.
        a = (a == null) ? null : realm.copyFromRealm(a);
        realm.close();
        return a;
    }

    // okhttp's calls, and so their callbacks, have all ended
    static void uploadsDone() throws InterruptedException {
        // Polls until the shared OkHttp client's dispatcher has no running calls, which is when
        // the upload callbacks have finished.
        LoginTest.waitFor(() -> XertAuthHelper.client.dispatcher().runningCallsCount() == 0);
    }

    @Test
    public void savedRideIsWrittenAsFitAndUploaded() throws Exception {
        String tag = ride();
        // "Save and start new" finishes this activity and begins another, so the current tag
        // changes.
        tap(R.id.player_save_discard_layout, "Save and start new");
        uploadsDone();
        assertNotEquals(tag, app.getActivityTag());
        RealmActivity saved = activity(tag);
        assertTrue(saved.uploadedXert);

        // The fatigue measurement adds records of its own values; the sensors' seconds hold power.
        assertEquals("fit", new File(saved.outputFitFilename).getParentFile().getName());
        // The file must pass the FIT SDK's integrity check before it is decoded.
        assertTrue(new Decode().checkFileIntegrity(new FileInputStream(saved.outputFitFilename)));
        FitMessages fit = new FitDecoder().decode(new FileInputStream(saved.outputFitFilename));
        List<RecordMesg> records = new ArrayList<>();
        // Only records that carry power are kept, which leaves exactly the three sensor seconds.
        for (RecordMesg r : fit.getRecordMesgs()) if (r.getPower() != null) records.add(r);
        assertEquals(3, records.size());
        for (int i = 0; i < 3; i++) {
            RecordMesg record = records.get(i);
            assertEquals(200 + 10 * i, (int) record.getPower());
            assertEquals(140 + i, (int) record.getHeartRate());
            assertEquals(90 - i, (int) record.getCadence());
            float target = 0;
            // The target is read from the developer field named "tgt"; it stays 0 if that field is
            // absent.
            for (DeveloperField field : record.getDeveloperFields()) if ("tgt".equals(field.getName())) target = field.getFloatValue();
            assertEquals(250f, target, 0f);
        }
        SessionMesg session = fit.getSessionMesgs().get(0);
        assertEquals(Sport.CYCLING, session.getSport());
        // Worked values: average power (200+210+220)/3 = 210 W, max power 220 W, max heart rate
        // 142, and total work 200+210+220 = 630 J over three one-second samples.
        assertEquals(210, (int) session.getAvgPower());
        assertEquals(220, (int) session.getMaxPower());
        assertEquals(142, (int) session.getMaxHeartRate());
        assertEquals(630L, (long) session.getTotalWork());
        String held = "";
        // Every JSON file in the rider's activities directory on the server is concatenated, and
        // the saved activity's name must appear among them.
        for (File f : new File(AccountServer.userDir("rider"), "activities").listFiles((d, n) -> n.endsWith(".json")))
            held += new String(Files.readAllBytes(f.toPath()));
        assertTrue(held.contains("\"name\":\"" + saved.name + "\""));
    }

    @Test
    public void refusedUploadLeavesTheActivityUnsent() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Replacing the stored access token makes the server refuse the upload; the activity is
        // still generated but stays unsent.
        XertAuthHelper.currentAuth(realm).realmSet$access_token("revoked");
        realm.commitTransaction();
        realm.close();
        String tag = ride();
        tap(R.id.player_save_discard_layout, "Save");
        uploadsDone();
        assertTrue(activity(tag).generated);
        assertFalse(activity(tag).uploadedXert);
    }

    @Test
    public void discardRemovesTheActivityAndItsData() throws Exception {
        String tag = ride();
        // Writes the pending data points to the activity's own Realm before they are counted.
        app.mFitActivityHelper.syncRealm(true);
        assertTrue(FatigueMeasurement.buildRealm(tag).where(RealmDataPoint.class).count() >= 13);
        tap(R.id.player_save_discard_layout, "Discard");
        // Discard asks for confirmation, and the data is only removed after "Yes, discard".
        press(R.id.player_confirm_layout, "Yes, discard");
        assertNull(activity(tag));
        // The per-activity Realm built from the tag must be left with no data points.
        assertEquals(0, FatigueMeasurement.buildRealm(tag).where(RealmDataPoint.class).count());
        assertFalse(app.isFitActivityStarted());
    }

    @Test
    public void unfinishedActivityIsResumedWhenTheServiceStarts() throws Exception {
        String tag = ride();
        // Closing the service and dropping the helper leaves only the stored activity record. The
        // new service must resume the same tag and mark the app as started.
        app.getMainService().close(); // the process ended mid-ride
        app.mFitActivityHelper = null;
        startService();
        assertEquals(tag, app.getActivityTag());
        assertTrue(app.isStarted.get());
        // Choosing "Continue as this type" keeps recording under the resumed tag instead of
        // starting a new one.
        tap(R.id.player_save_discard_layout, "Continue as this type");
        assertEquals(tag, app.getActivityTag());
    }
}
