/*
 * Robolectric tests of the Realm-backed model in the app's default Realm. They cover finding
 * activity records by tag, the query that picks activities to finalize, a tester group permission
 * kept for a stored user, and log entries read back as JSON. Each test begins with the default
 * Realm deleted, so records left by one test never reach the next.
 */
package com.velvono.xert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvono.xert.Model.RealmActivity;
import com.velvono.xert.Utils.Database;
import com.velvono.xert.web_api_interface.RealmAuth;
import com.velvono.xert.web_api_interface.RealmUserKey;
import com.velvono.xert.web_api_interface.XertAuthHelper;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealmModelTest {
    @Before
    public void emptyDefaultRealm() {
        // Deleting the default Realm before each test lets tags such as "ride-1" start out absent
        // and keeps the log empty for the JSON test.
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
    }

    @Test
    public void activityIsFoundAgainByTag() {
        // The assertions below expect a repeated tag not to add a second record: the first call's
        // name and start time stay, and the later call's 5000 becomes the end time.
        RealmActivity.create("ride-1", "Morning", 1000);
        RealmActivity.create("ride-1", "Ignored", 5000);

        // getInfo returns the stored record for the tag, or null when no record has that tag, as
        // the ride-2 lookup shows.
        RealmActivity found = new RealmActivity.Item("ride-1", 0).getInfo();
        assertEquals("Morning", found.realmGet$name());
        assertEquals(1000, found.realmGet$startTime());
        assertEquals(5000, found.realmGet$endTime());
        assertNull(new RealmActivity.Item("ride-2", 0).getInfo());
    }

    @Test
    public void finalizeAllActivitiesPicksFinalizedUngeneratedByStartTime() {
        RealmActivity.create("late", "Late", 3000);
        RealmActivity.create("early", "Early", 1000);
        RealmActivity.create("open", "Open", 2000);
        RealmActivity.create("done", "Done", 500);
        // Only "open" stays unfinalized, and only "done" is also marked generated; each change
        // runs inside a transaction because Realm writes require one.
        for (String tag : new String[]{"late", "early", "done"}) {
            new RealmActivity.Item(tag, 0).getInfo((realm, a) -> {
                realm.beginTransaction();
                a.setFinalized();
                if (tag.equals("done")) a.setGenerated(new File("done.fit"));
                realm.commitTransaction();
            });
        }

        // The query of FitActivityHelper.finalizeAllActivities
        Realm realm = Realm.getDefaultInstance();
        // Tracing the four records: "open" fails the finalized filter, "done" fails the generated
        // filter, and the rest sort by start time, early (1000) before late (3000).
        RealmQuery<RealmActivity> query = realm.where(RealmActivity.class);
        query.equalTo("finalized", Boolean.TRUE);
        query.equalTo("generated", Boolean.FALSE);
        query.sort("startTime", Sort.ASCENDING);
        List<String> tags = new ArrayList<>();
        // The tags are copied out as plain strings, so the list is still usable after the Realm is
        // closed on the next line.
        for (RealmActivity a : query.findAll().createSnapshot()) tags.add(a.realmGet$activity_tag());
        realm.close();

        assertEquals(List.of("early", "late"), tags);
    }

    @Test
    public void groupPermissionIsKeptForTheStoredUser() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        RealmUserKey user = realm.createObject(RealmUserKey.class);
        user.realmSet$username("rider");
        user.realmSet$salt("salt");
        // The auth record's key is derived from the same salt and username stored in the user
        // record above.
        realm.createObject(RealmAuth.class, XertAuthHelper.getCurrentUserKey("salt", "rider"));
        realm.commitTransaction();
        realm.close();

        // A parameter in the TESTER_DERIVED_POWER group stays disabled until that group's
        // permission is added.
        ParameterType tester = new ParameterType("Options", false, "Test only", 9, ParameterType.Group.TESTER_DERIVED_POWER);
        assertFalse(tester.enabled());
        ParameterType.addGroupPermission(ParameterType.Group.TESTER_DERIVED_POWER);
        assertTrue(tester.enabled());
    }

    @Test
    public void logEntriesComeBackOnceAsJsonOldestFirst() throws Exception {
        // This first call drains any earlier entries; the final assertion shows that each entry is
        // returned only once.
        Database.getLogsAsJSON();
        // The instance call and the static call both store entries, and both come back in the
        // order they were logged, with "event" and "message" fields.
        Database.instance().logToRealm("first", "one");
        Database.log("second", "two");

        JSONArray logs = Database.getLogsAsJSON();
        assertEquals(2, logs.length());
        assertEquals("first", logs.getJSONObject(0).getString("event"));
        assertEquals("two", logs.getJSONObject(1).getString("message"));
        assertEquals(0, Database.getLogsAsJSON().length());
    }
}
