/*
 * Stores log entries in their own Realm file and periodically uploads and clears them. log and
 * logToRealm each add one entry stamped with the current time, in its own transaction. uploadLogs
 * runs from init and from a timer every five minutes. It reads all entries oldest first as JSON,
 * deletes them in the same transaction and posts them through XertAuthHelper when there are any.
 * Uploads do nothing until init supplies the Application, or while no network is active.
 */
package com.velvono.xert.Utils;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvono.xert.Model.RealmLogEntry;
import com.velvono.xert.web_api_interface.XertAuthHelper;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Database {
    public static Database Instance = null;

    // Synchronized: the upload timer's first run calls this from its thread during the constructor.
    public static synchronized final Database instance() {
        if (Instance==null)
            Instance = new Database();
        return Instance;
    }

    public final RealmConfiguration realmConfig;
    public Application app;
    public Timer uploadTimer;

    public Database() {
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        // The file is deleted and recreated whenever its schema no longer matches, so entries not
        // yet uploaded are lost on such a change rather than migrated.
        builder.schemaVersion(185);
        builder.name("logs.realm");
        builder.deleteRealmIfMigrationNeeded();
        realmConfig = builder.build();

        // The timer's first run starts at once, with no delay, and then repeats every 300000 ms (5
        // x 60 x 1000).
        uploadTimer = new Timer();
        uploadTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                uploadLogs();
            }
        },0,5*60*1000);
    }

    /**
     * Until this runs, isNetworkConnected returns false and every timed upload returns at once.
     */
    static public void init(Application app) {
        instance().app = app;
        uploadLogs();
    }

    static public void log(final String tag,final String message) {
        instance().logToRealm(tag,message);
    }

    static public JSONArray getLogsAsJSON() {
        Database db = instance();
        JSONArray array = new JSONArray();

        // Reading and deleting share one write transaction, so entries are removed only after
        // being copied into the array. An entry whose toJson fails is still deleted.
        Realm realm = Realm.getInstance(db.realmConfig);
        realm.beginTransaction();

        RealmQuery<RealmLogEntry> query = realm.where(RealmLogEntry.class);

        query.sort("timestamp", Sort.ASCENDING);

        RealmResults<RealmLogEntry> results = query.findAll();

        for (RealmLogEntry entry : results) {
            try {
                array.put(entry.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        realm.delete(RealmLogEntry.class);
        realm.commitTransaction();
        realm.close();

        return array;
    }

    public final void logToRealm(String tag,String message) {
        logToRealm(tag,message,new JSONObject());
    }

    /**
     * Opens the Realm and closes it again on every call instead of holding an instance, and writes
     * exactly one entry per transaction.
     */
    public final void logToRealm(final String tag,final String message,final JSONObject metadata) {
        Realm realm = Realm.getInstance(realmConfig);

        realm.beginTransaction();
        RealmLogEntry entry = realm.createObject(RealmLogEntry.class);
        entry.set(new Date(),tag,message,metadata);
        realm.commitTransaction();
        realm.close();
    }

    public static boolean isNetworkConnected() {
        Application app = instance().app;

        if (app==null)
            return false;

        ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    static public void uploadLogs() {
        // While offline, returns before reading anything, so stored logs stay in place for a later
        // timer run.
        if (!isNetworkConnected())
            return;

        JSONArray logs = getLogsAsJSON();

        if (logs.length()>0) {
            XertAuthHelper helper = new XertAuthHelper();
            helper.postLogs(logs);
        }
    }
}
