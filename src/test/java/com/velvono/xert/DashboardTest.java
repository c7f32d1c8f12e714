/*
 * Drives the dashboard under Robolectric against AccountServer, which runs for the whole class, so
 * signIn resets shared state before every test: it deletes the rider's stored activity files on
 * the server and every local RealmActivity, then signs in and waits for the login answer. Each
 * test builds DashboardActivity, takes the MyFitnessItemRecyclerViewAdapter from the list fragment
 * and polls it through LoginTest.waitFor, which pumps the main looper while network answers arrive
 * on other threads. uploadRide writes a FIT ride file and sends it through
 * XertAuthHelper.uploadFit. row forces a layout so that view holders exist before their text is
 * read.
 */
package com.velvono.xert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.squareup.picasso.PicassoProvider;
import com.velvono.xert.Model.MyFitness;
import com.velvono.xert.Model.RealmActivity;
import com.velvono.xert.pro.R;
import com.velvono.xert.web_api_interface.ActivityItemView;
import com.velvono.xert.web_api_interface.MyFitnessFragment;
import com.velvono.xert.web_api_interface.MyFitnessItemRecyclerViewAdapter;
import com.velvono.xert.web_api_interface.XertAuthHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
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
import org.robolectric.android.controller.ActivityController;

import io.realm.Realm;
import standin.server.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Started once for the class, so files the server stores outlive each test; that is why signIn
     * empties the rider's activities directory.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AccountServer.start();
    }

    @AfterClass
    public static void stopServer() {
        AccountServer.stop();
    }

    // Signed in as rider with no activity on the server or on the device
    @Before
    public void signIn() throws Exception {
        Robolectric.buildContentProvider(PicassoProvider.class).create(); // as Android does at start
        // listFiles returns null when the directory does not exist, and the loop then walks an
        // empty array instead.
        File[] stored = new File(AccountServer.userDir("rider"), "activities").listFiles();
        for (File f : stored == null ? new File[0] : stored) f.delete();
        // A local activity would add a row of its own, so every RealmActivity is deleted in one
        // transaction before any dashboard loads; the instance is closed because this thread
        // opened it.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.delete(RealmActivity.class);
        realm.commitTransaction();
        realm.close();
        // The callback counts down whether login succeeded or not, so the latch only makes the
        // test wait for the answer, not for a success.
        CountDownLatch done = new CountDownLatch(1);
        new XertAuthHelper().loginAsync(RuntimeEnvironment.getApplication(), "rider", "pedal123", (e, ok) -> done.countDown());
        done.await();
        new XertAuthHelper().updateSignature();
    }

    // A 30 s lead-in without power, then five minutes at 200 W and five at 300 W at 10 m/s; the
    // session says 250 W on average. Uploaded the way the app uploads a ride.
    static void uploadRide(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ride.fit");
        // One day (86,400,000 ms) back, so the ride falls inside the seven-day window that the
        // period statistics request below asks for.
        long start = System.currentTimeMillis() - 86400000L;
        FileEncoder encoder = new FileEncoder(file, Fit.ProtocolVersion.V2_0);
        FileIdMesg id = new FileIdMesg();
        id.setType(com.garmin.fit.File.ACTIVITY);
        encoder.write(id);
        // One record per second: i 0 to 29 have no power, 30 to 329 have 200 W and 330 to 629 have
        // 300 W, 630 records in all, which the row shows as 10:30.
        for (int i = 0; i < 630; i++) {
            RecordMesg r = new RecordMesg();
            r.setTimestamp(new DateTime(new Date(start + i * 1000L)));
            if (i >= 30) r.setPower(i < 330 ? 200 : 300);
            r.setHeartRate((short) 140);
            r.setSpeed(10f);
            encoder.write(r);
        }
        SessionMesg s = new SessionMesg();
        s.setStartTime(new DateTime(new Date(start)));
        s.setSport(Sport.CYCLING);
        // These session totals of 630 s, 250 W and 6000 m are the values the row is expected to
        // show as 10:30, 250 and 6.0 km.
        s.setTotalTimerTime(630f);
        s.setAvgPower(250);
        s.setTotalDistance(6000f);
        s.setTotalAscent(40);
        s.setAvgSpeed(10f);
        encoder.write(s);
        // Closing finishes the file on disk before uploadFit reads it.
        encoder.close();
        CountDownLatch done = new CountDownLatch(1);
        // As in signIn, the latch is released on success and on error alike.
        new XertAuthHelper().uploadFit(name, file, RuntimeEnvironment.getApplication(), (e, ok) -> done.countDown());
        done.await();
    }

    static DashboardActivity dashboard() {
        // setup runs the lifecycle through resume and makes the screen visible, so the list
        // fragment and its adapter exist when this returns.
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    static MyFitnessItemRecyclerViewAdapter adapter(DashboardActivity d) {
        // Reads the fragment's adapter field directly, so tests can check its status, row types
        // and values without going through views.
        return ((MyFitnessFragment) d.getSupportFragmentManager().findFragmentById(R.id.activity_list)).mAdapter;
    }

    // Lays the list out tall enough for every row and gives the row at position
    static View row(DashboardActivity d, int position) {
        RecyclerView list = d.findViewById(R.id.myfitness_list);
        // The list is measured 1080 by 20000 px so every row is laid out and bound;
        // findViewHolderForAdapterPosition returns null for a position without a bound holder, and
        // the itemView read would then throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // A ride uploaded while the user is away from the dashboard is listed on return
    @Test
    public void listShowsTheAthleteAndEachActivityWithItsValues() throws Exception {
        // The controller is kept so the same screen can be moved through stop and restart.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity d = controller.get();
        MyFitnessItemRecyclerViewAdapter adapter = adapter(d);
        // With nothing stored, the adapter settles on NO_ACTIVITY; waiting for it makes sure the
        // first load finished before the ride exists.
        LoginTest.waitFor(() -> adapter.dataStatus == MyFitnessItemRecyclerViewAdapter.Status.NO_ACTIVITY);
        controller.pause().stop();
        uploadRide("Morning Ride");
        // Only restart and resume follow the upload, so a listed ride shows that the screen
        // reloads when the user comes back.
        controller.restart().resume();
        // Two items: the header at position 0 and the ride at 1; the wait ends once position 1 has
        // view type 1, the type ride rows have here.
        LoginTest.waitFor(() -> adapter.getItemCount() == 2 && adapter.getItemViewType(1) == 1);
        View header = row(d, 0);
        assertEquals("Alex Moreau", text(header, R.id.name));
        assertEquals("265", text(header, R.id.thresholdPower));
        View ride = row(d, 1);
        assertEquals("Morning Ride", text(ride, R.id.name));
        assertEquals("10:30", text(ride, R.id.duration));
        assertEquals("6.0 km", text(ride, R.id.distance));
        assertEquals("250", text(ride, R.id.averagePower)); // the session's
        assertEquals("17 XSS", text(ride, R.id.strainScore)); // 10.5 min at 263 W equivalent, 265 W threshold
        // the period statistics count the same strain
        AtomicReference<JSONObject> stats = new AtomicReference<>();
        long now = System.currentTimeMillis() / 1000;
        // now is in seconds, and 604800 s is seven days, so the window reaches back past the ride
        // started one day ago.
        new XertAuthHelper().getJson("oauth/period_statistics?period=" + (now - 604800) + "&before=" + now, (e, a) -> stats.set(a));
        LoginTest.waitFor(() -> stats.get() != null);
        // The server's total_xss, rounded, must match the 17 the row shows.
        assertEquals("17", String.valueOf(Math.round(stats.get().getJSONObject("activity_statistics").getDouble("total_xss"))));
    }

    @Test
    public void activityOpensWithItsValues() throws Exception {
        // Uploaded before the dashboard is built, so its first load already includes the ride.
        uploadRide("Hill Repeats");
        DashboardActivity d = dashboard();
        MyFitnessItemRecyclerViewAdapter adapter = adapter(d);
        LoginTest.waitFor(() -> adapter.getItemCount() == 2 && adapter.getItemViewType(1) == 1);
        row(d, 1).performClick();
        // The intent the click started is taken from the dashboard and used to build the detail
        // screen.
        ActivityItemView detail = Robolectric.buildActivity(ActivityItemView.class, shadowOf(d).getNextStartedActivity()).setup().get();
        assertEquals("Hill Repeats", text(detail.getWindow().getDecorView(), R.id.name));
        assertEquals("10:30", text(detail.getWindow().getDecorView(), R.id.duration));
        assertEquals("263W", text(detail.getWindow().getDecorView(), R.id.equivalentPower));
        // mValues index 0 backs list position 1, because the header takes position 0.
        assertEquals(new XertAuthHelper().getServer() + "oauth/redirect/activities/" + adapter.mValues.get(0).path, detail.url);
    }

    // Rides added at the top of the shown list: a row's detail button still opens its own ride
    @Test
    public void detailButtonOpensItsOwnRideAfterRidesAreAddedAbove() throws Exception {
        uploadRide("Hill Repeats");
        DashboardActivity d = dashboard();
        MyFitnessItemRecyclerViewAdapter adapter = adapter(d);
        LoginTest.waitFor(() -> adapter.getItemCount() == 2 && adapter.getItemViewType(1) == 1);
        // The only ride's path, kept to check which ride the button opens after the list shifts.
        String path = adapter.mValues.get(0).path;
        // Binds the ride's row before the new items are added, so the holder that gets moved down
        // already shows this ride.
        row(d, 1);
        AtomicReference<JSONObject> detail = new AtomicReference<>();
        // The ride's detail JSON fills both new items, so they differ from it only by name.
        new XertAuthHelper().getActivity(path, (e, a) -> detail.set(a));
        LoginTest.waitFor(() -> detail.get() != null);
        List<MyFitness> added = new ArrayList<>();
        for (String name : new String[]{"Recovery", "Tempo"}) {
            MyFitness item = new MyFitness();
            MyFitnessFragment.setValues(item, detail.get());
            item.name = name;
            item.activityDetailLoaded = true;
            added.add(item);
        }
        // Both items are added at the top in one call; idling the main looper runs any work posted
        // to the main thread before rows are read.
        adapter.insertItemAtTop(added);
        shadowOf(Looper.getMainLooper()).idle();
        // Header at 0, Recovery at 1 and Tempo at 2, so the uploaded ride moved from position 1 to
        // 3.
        assertEquals("Tempo", text(row(d, 2), R.id.name));
        row(d, 3).findViewById(R.id.activity_detail_button).performClick();
        LoginTest.waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
        // The query is cleared first, so only server, route and path have to match.
        String opened = shadowOf(d).getNextStartedActivity().getData().buildUpon().clearQuery().build().toString();
        assertEquals(new XertAuthHelper().getServer() + "oauth/redirect/activities/" + path, opened);
    }

    @Test
    public void unsentActivityShowsItsUploadButton() throws Exception {
        // A local activity that is finalized in a transaction inside the getInfo callback and is
        // never uploaded.
        RealmActivity.create("local-1", "Evening Ride", System.currentTimeMillis()).getInfo((realm, a) -> {
            realm.beginTransaction();
            a.setFinalized();
            realm.commitTransaction();
        });
        DashboardActivity d = dashboard();
        MyFitnessItemRecyclerViewAdapter adapter = adapter(d);
        LoginTest.waitFor(() -> adapter.getItemCount() == 2);
        // The local activity's row has view type 6, unlike the type 1 of an uploaded ride.
        assertEquals(6, adapter.getItemViewType(1));
        View local = row(d, 1);
        assertEquals("Evening Ride", text(local, R.id.name));
        assertEquals(View.VISIBLE, local.findViewById(R.id.shareButton).getVisibility());
    }

    @Test
    public void serverOutageShowsItsRow() throws Exception {
        // Stopped before the dashboard is built, so its first load fails; finally restarts it
        // because the remaining tests share the class's server.
        AccountServer.stop();
        try {
            DashboardActivity d = dashboard();
            MyFitnessItemRecyclerViewAdapter adapter = adapter(d);
            LoginTest.waitFor(() -> adapter.dataStatus == MyFitnessItemRecyclerViewAdapter.Status.ERROR);
            // The error row takes position 0 with view type 4 and holds a retry button.
            assertEquals(4, adapter.getItemViewType(0));
            assertTrue(row(d, 0).findViewById(R.id.retry_btm) != null);
        } finally {
            AccountServer.start();
        }
    }
}
