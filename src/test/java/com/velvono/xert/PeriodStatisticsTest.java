/*
 * Before each test the rider's files on AccountServer are removed, the rider signs in, and two
 * rides are uploaded as FIT files holding only a session message, 2 and 4 days old. openStatistics
 * creates the dashboard without starting it, presses its Statistics handler, builds
 * PeriodStatistics from the intent that was started and waits until its response text arrives. The
 * detail screens are built the same way from the intents PeriodStatistics starts, so they receive
 * its answer. Tests compare the shown sums, the detail values and how a period change made on any
 * screen redraws both.
 */
package com.velvono.xert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garmin.fit.BufferEncoder;
import com.garmin.fit.DateTime;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.SessionMesg;
import com.velvono.xert.pro.R;
import com.velvono.xert.web_api_interface.XertAuthHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.AccountServer;

// From the dashboard's Statistics button: the period's sums of the rides stored on the server,
// another period, and the detail pages of the same answer.
@RunWith(RobolectricTestRunner.class)
public class PeriodStatisticsTest {
    /**
     * One day in milliseconds, used to date each ride back from now.
     */
    static final long DAY = 86400000L;

    @BeforeClass
    public static void startServer() throws Exception {
        AccountServer.start();
    }

    @AfterClass
    public static void stopServer() {
        AccountServer.stop();
    }

    @Before
    public void signedInWithTwoRides() throws Exception {
        File[] stored = new File(AccountServer.userDir("rider"), "activities").listFiles();
        for (File file : stored == null ? new File[0] : stored) file.delete();
        // Stays null until the login answer comes, which waitFor polls for.
        AtomicReference<Boolean> signedIn = new AtomicReference<>();
        new XertAuthHelper().loginAsync(RuntimeEnvironment.getApplication(), "rider", "pedal123", (e, ok) -> signedIn.set(ok));
        LoginTest.waitFor(() -> signedIn.get() != null);
        // Together, 3600 s + 1800 s make 1.5 h and 30000 m + 15500 m make 45,500 m, the sums the
        // month screen shows.
        upload(2, 3600, 30000, 200);
        upload(4, 1800, 15500, 300);
    }

    // A FIT file with one session of the given values, started days ago, sent as the app sends rides.
    static void upload(int daysAgo, float seconds, float metres, int watts) throws Exception {
        SessionMesg session = new SessionMesg();
        // daysAgo × DAY is computed in long, so it can't overflow.
        session.setStartTime(new DateTime(new Date(System.currentTimeMillis() - daysAgo * DAY)));
        session.setTotalTimerTime(seconds);
        session.setTotalDistance(metres);
        session.setAvgPower(watts);
        session.setMaxPower(watts + 200);
        // Encoded in memory; close returns the bytes, which go to a temporary file for the upload.
        BufferEncoder encoder = new BufferEncoder();
        encoder.write(new FileIdMesg());
        encoder.write(session);
        File fit = File.createTempFile("ride", ".fit");
        Files.write(fit.toPath(), encoder.close());
        AtomicReference<Boolean> sent = new AtomicReference<>();
        new XertAuthHelper().uploadFit("ride " + daysAgo, fit, RuntimeEnvironment.getApplication(), (e, ok) -> sent.set(ok));
        LoginTest.waitFor(() -> sent.get() != null);
        // A refused or failed upload fails the setup here instead of leaving fewer rides to count.
        assertEquals(true, sent.get());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static PeriodStatistics openStatistics() throws Exception {
        // created only: the activity list below the button is the dashboard test's
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).create().get();
        // The handler gets no view; it only starts the statistics screen.
        dashboard.doPeriodStatistics(null);
        // Consumes the started intent, so the later intents read from the statistics screen are
        // the detail pages' own.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        PeriodStatistics stats = Robolectric.buildActivity(PeriodStatistics.class, intent).setup().get();
        // responseTxt is set once the server's answer arrives; the sums are read only after that.
        LoginTest.waitFor(() -> stats.responseTxt != null);
        return stats;
    }

    @Test
    public void monthSumsTheStoredRidesAndTheMonthBeforeHasNone() throws Exception {
        PeriodStatistics stats = openStatistics();
        assertEquals("2 Activities", text(stats, R.id.activityNum));
        assertEquals("1.5", text(stats, R.id.totalTime));
        assertEquals("45,500", text(stats, R.id.totalDist));

        // One period back; no ride lies in it, and the wait ends when the count starts with 0.
        stats.leftArrowClick(null);
        LoginTest.waitFor(() -> text(stats, R.id.activityNum).startsWith("0"));
        assertEquals("0 Activities", text(stats, R.id.activityNum));
        assertEquals("0.0", text(stats, R.id.totalTime));
        assertEquals("0", text(stats, R.id.totalDist));
    }

    // With the server gone, a period changed on either screen stops waiting for its answer
    @Test
    public void periodChangeWithTheServerGoneStopsWaiting() throws Exception {
        PeriodStatistics stats = openStatistics();
        stats.goToThresholdPowerStats(null);
        ThresholdPowerStats power = Robolectric.buildActivity(ThresholdPowerStats.class, shadowOf(stats).getNextStartedActivity()).setup().get();
        // Both spinners are taken before the server stops, so their state after the failed request
        // can be checked.
        View spinner = stats.findViewById(R.id.progressBar2), detailSpinner = power.findViewById(R.id.progressBarChild);
        AccountServer.stop();
        try {
            // A period change on the detail page with no server must also hide the statistics
            // screen's spinner.
            power.leftArrowClick(null);
            LoginTest.waitFor(() -> detailSpinner.getVisibility() == View.GONE);
            assertEquals(View.GONE, detailSpinner.getVisibility());
            assertEquals(View.GONE, spinner.getVisibility());
            // Then the same case is checked from the statistics screen itself.
            stats.leftArrowClick(null);
            LoginTest.waitFor(() -> spinner.getVisibility() == View.GONE);
            assertEquals(View.GONE, spinner.getVisibility());
        } finally {
            AccountServer.start();
        }
    }

    @Test
    public void detailPagesShowTheSameAnswerAndChangeItsPeriod() throws Exception {
        PeriodStatistics stats = openStatistics();
        // The answer that PeriodStatistics received is parsed here to check the train load page
        // against it.
        JSONObject answer = new JSONObject(stats.responseTxt).getJSONObject("activity_statistics");
        stats.goToTrainLoadStats(null);
        TrainLoadStats load = Robolectric.buildActivity(TrainLoadStats.class, shadowOf(stats).getNextStartedActivity()).setup().get();
        assertEquals("2 Activities", text(load, R.id.activityNum));
        assertEquals("" + Math.round(answer.getDouble("start_tl")), text(load, R.id.tlTotalStart));
        assertEquals("" + Math.round(answer.getDouble("end_ltl")), text(load, R.id.tlLowEnd));
        // The end value shown on the statistics screen must match the detail page's total.
        assertEquals(text(stats, R.id.trainLoadEnd), text(load, R.id.tlTotalEnd));

        stats.goToThresholdPowerStats(null);
        ThresholdPowerStats power = Robolectric.buildActivity(ThresholdPowerStats.class, shadowOf(stats).getNextStartedActivity()).setup().get();
        // The rider's threshold of 265 W and the other signature values come from the same answer.
        assertEquals("265", text(power, R.id.tpTotalStart));
        assertEquals("21.5", text(power, R.id.tpHieEnd));
        assertEquals("1,050", text(power, R.id.tpPeakStart));

        // a period changed on a detail page is asked again and redraws both screens
        power.leftArrowClick(null);
        LoginTest.waitFor(() -> text(power, R.id.activityNum).startsWith("0"));
        assertEquals("0 Activities", text(power, R.id.activityNum));
        assertEquals("0 Activities", text(stats, R.id.activityNum));
        // Both screens now show the same new range.
        assertEquals(text(stats, R.id.dateRange), text(power, R.id.dateRange));
    }
}
