/*
 * Stores one activity per tag in the default Realm, with start and end times, upload and
 * generation flags, an output file path and the current session. create makes or extends the
 * record for a tag and returns an Item, a tag and timestamp pair that later re-queries the record
 * by tag. Callback methods run the callback while their Realm is open and close it afterward, so
 * the managed object passed in must not be used once the callback returns; the returning methods
 * either detach a copy or leave the Realm to the caller.
 */
package com.velvono.xert.Model;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.Sort;
import io.realm.com_velvono_xert_Model_RealmActivityRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RealmActivity extends RealmObject implements com_velvono_xert_Model_RealmActivityRealmProxyInterface {
    public String activity_tag;

    public long startTime, endTime;

    public boolean uploadedXert, uploadedStrava, finalized, generated;
    public String outputFitFilename;

    public long sessionStart;

    public String sessionType;

    public String name;

    public String getSessionType() {
        return realmGet$sessionType();
    }

    /**
     * Elapsed time since sessionStart in the caller's unit, e.g. start 1000 and now 61000 give
     * 60000.
     */
    public long getSessionDuration(long currentTime) {
        return currentTime - realmGet$sessionStart();
    }

    public void setFinalized() {
        realmSet$finalized(true);
    }

    /**
     * Marks the output generated and records the file's absolute path; like the other setters,
     * this needs an open write transaction when the object is managed.
     */
    public void setGenerated(File f) {
        realmSet$generated(true);
        realmSet$outputFitFilename(f.getAbsolutePath());
    }

    public void setUploadedXert() { realmSet$uploadedXert(true); }

    public void setUploadedStrava() { realmSet$uploadedStrava(true); }

    public boolean finalized() { return realmGet$finalized(); }

    /**
     * Holds only tag and timestamp, so it can outlive any Realm; each getInfo call opens and
     * closes its own Realm.
     */
    public static class Item {
        public String tag;
        public long timestamp;

        public Item(String tag, long timestamp) {
            this.tag = tag;
            this.timestamp = timestamp;
        }

        public Item(RealmActivity a) {
            this.tag = a.realmGet$activity_tag();
            this.timestamp = a.realmGet$startTime();
        }

        /**
         * The callback gets null when no activity has this tag.
         */
        public void getInfo(IRealmCallback<RealmActivity> callback) {
            Realm realm = Realm.getDefaultInstance();
            RealmActivity realmActivity = realm.where(RealmActivity.class).equalTo("activity_tag", tag).findFirst();
            callback.onResult(realm, realmActivity);
            realm.close();
        }

        /**
         * Returns an unmanaged copy, usable after the Realm closes, or null when no activity has
         * this tag.
         */
        public RealmActivity getInfo() {
            Realm realm = Realm.getDefaultInstance();
            RealmActivity realmActivity = realm.where(RealmActivity.class).equalTo("activity_tag", tag).findFirst();
            if (realmActivity != null) {
                RealmActivity detached = realm.copyFromRealm(realmActivity);
                realm.close();
                return detached;
            }
            realm.close();
            return null;
        }

        /**
         * Requires an activity with this tag to exist, as the callback writes to the item without
         * checking for null.
         */
        public void session(final String type, final long t) {
            getInfo(new IRealmCallback<RealmActivity>() {
                @Override
                public void onResult(Realm realm, RealmActivity item) {
                    realm.beginTransaction();
                    item.realmSet$sessionType(type);
                    item.realmSet$sessionStart(t);
                    realm.commitTransaction();
                }
            });
        }

    }

    public RealmActivity() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Starts outputFitFilename empty rather than null until setGenerated fills it.
        realmSet$outputFitFilename("");
    }

    /**
     * Only the first call for a tag sets startTime and name; every call moves endTime to
     * currentTime. Example: calls at 100 then 200 leave startTime 100 and endTime 200, and the
     * second Item carries 200.
     */
    public static Item create(final String activityId, final String name, final long currentTime) {
        Realm realm = Realm.getDefaultInstance();
        RealmActivity realmActivity = realm.where(RealmActivity.class).equalTo("activity_tag", activityId).findFirst();


        realm.beginTransaction();
        if (realmActivity == null) {
            realmActivity = realm.createObject(RealmActivity.class);
            realmActivity.realmSet$startTime(currentTime);
            realmActivity.realmSet$activity_tag(activityId);
            realmActivity.realmSet$name(name);
        }
        realmActivity.realmSet$endTime(currentTime);
        realm.commitTransaction();
        realm.close();

        return new Item(activityId, currentTime);
    }

    public static List<Item> getAllUnSaved() {
        Realm realm = Realm.getDefaultInstance();
        List<Item> allSaved = new ArrayList<>();
        // Newest start first; the snapshot keeps iteration stable, and values are copied into
        // Items because managed objects are unusable after close.
        for (RealmActivity a : realm.where(RealmActivity.class).equalTo("uploadedXert", false).sort("startTime", Sort.DESCENDING).findAll().createSnapshot()) {
            allSaved.add(new Item(a.realmGet$activity_tag(), a.realmGet$startTime()));
        }
        realm.close();

        return allSaved;
    }

    // Fetch the unfinalized activity which has the latest endTime
    public static void getMostRecent(IRealmCallback<RealmActivity> callback) {
        Realm realm = Realm.getDefaultInstance();

        OrderedRealmCollection<RealmActivity> recent = realm.where(RealmActivity.class).equalTo("finalized", false).sort("endTime", Sort.DESCENDING).findAll();
        if (recent.size() > 0)
            callback.onResult(realm, recent.first());
        else
            callback.onResult(realm, null);
        realm.close();
    }

    // fetch the unfinalized activity with the highest endtime
    public static RealmActivity getMostRecent(Realm realm) {
        OrderedRealmCollection<RealmActivity> recent = realm.where(RealmActivity.class).equalTo("finalized", false).sort("endTime", Sort.DESCENDING).findAll();
        if (recent.size() > 0)
            return recent.first();
        else
            return null;
    }

    public String realmGet$activity_tag() {
        return activity_tag;
    }

    public long realmGet$endTime() {
        return endTime;
    }

    public boolean realmGet$finalized() {
        return finalized;
    }

    public boolean realmGet$generated() {
        return generated;
    }

    public String realmGet$name() {
        return name;
    }

    public String realmGet$outputFitFilename() {
        return outputFitFilename;
    }

    public long realmGet$sessionStart() {
        return sessionStart;
    }

    public String realmGet$sessionType() {
        return sessionType;
    }

    public long realmGet$startTime() {
        return startTime;
    }

    public boolean realmGet$uploadedStrava() {
        return uploadedStrava;
    }

    public boolean realmGet$uploadedXert() {
        return uploadedXert;
    }

    public void realmSet$activity_tag(String activity_tag) {
        this.activity_tag = activity_tag;
    }

    public void realmSet$endTime(long endTime) {
        this.endTime = endTime;
    }

    public void realmSet$finalized(boolean finalized) {
        this.finalized = finalized;
    }

    public void realmSet$generated(boolean generated) {
        this.generated = generated;
    }

    public void realmSet$name(String name) {
        this.name = name;
    }

    public void realmSet$outputFitFilename(String outputFitFilename) {
        this.outputFitFilename = outputFitFilename;
    }

    public void realmSet$sessionStart(long sessionStart) {
        this.sessionStart = sessionStart;
    }

    public void realmSet$sessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public void realmSet$startTime(long startTime) {
        this.startTime = startTime;
    }

    public void realmSet$uploadedStrava(boolean uploadedStrava) {
        this.uploadedStrava = uploadedStrava;
    }

    public void realmSet$uploadedXert(boolean uploadedXert) {
        this.uploadedXert = uploadedXert;
    }
}
