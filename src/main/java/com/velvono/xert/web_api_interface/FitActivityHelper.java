/*
 * Records one activity's data points into a Realm database kept for that activity, and turns
 * finished activities into FIT files that are then uploaded. A helper either resumes the most
 * recent stored activity or starts a new one whose tag comes from its start time. Points given to
 * processEvent or write wait in realmQueue and syncRealm flushes them in batches. finalizeActivity
 * flushes the queue, names the activity and marks it finalized, then finalizeAllActivities runs
 * generateValidFitFile for each finalized activity not yet generated, which serializes the points
 * on a worker thread and passes them to the native FIT writer. debugMigration supplies a Realm
 * schema migration.
 */
package com.velvono.xert.web_api_interface;

import android.content.Context;
import android.util.ArrayMap;

import com.velvono.libxert.ICallback;
import com.velvono.xert.Fatigue.FatigueMeasurement;
import com.velvono.xert.MainActivity;
import com.velvono.xert.Model.IRealmCallback;
import com.velvono.xert.Model.RealmActivity;
import com.velvono.xert.Model.RealmWorkout;
import com.velvono.xert.NativeFit;
import com.velvono.xert.Receiver.WorkoutMeasurement;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.OrderedRealmCollectionImpl;
import io.realm.OrderedRealmCollectionSnapshot;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.RealmSchema;
import io.realm.Sort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the recording state of one activity: the Realm configuration it writes to, the stored
 * activity it belongs to, and a queue of points not yet written.
 */
public class FitActivityHelper {
    /**
     * Points waiting to be inserted; guarded by its own monitor in write and syncRealm, not by the
     * instance lock that processEvent and finalizeActivity take.
     */
    public final ArrayDeque<RealmDataPoint> realmQueue = new ArrayDeque<>();

    /**
     * Configuration of the Realm that holds only this activity's data points, built from the
     * activity tag.
     */
    public final RealmConfiguration realmConfig;
    /**
     * Handle on the stored activity; callbacks use it to fetch a fresh RealmActivity in their own
     * Realm instead of holding a managed object across threads.
     */
    public final RealmActivity.Item currentActivity;
    /**
     * Epoch milliseconds; for a resumed activity this is the stored start, so durations also count
     * time before the resume.
     */
    public long startTime;
    /**
     * Stays at Long.MIN_VALUE until finalizeActivity stores the current time.
     */
    public long endTime = Long.MIN_VALUE;
    /**
     * Once true, processEvent drops every further event.
     */
    public boolean finalized = false;

    public static final String TAG = "FitActivityHelper";

    /**
     * Builds the migration as a sequence of version-gated steps: a step runs only when oldVersion
     * is below its version and newVersion has reached it. An upgrade from 60 to 180 therefore runs
     * every step from 63 on, in the order written, which matters where a later step edits a class
     * an earlier one created.
     */
    public static RealmMigration debugMigration() {
        return new RealmMigration() {
            @Override
            public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
                RealmSchema schema = realm.getSchema();

                if (oldVersion < 57 && newVersion >= 57) {
                    // Every stored RealmDevice row is dropped, so devices have to be set up again
                    // after this upgrade.
                    realm.where("RealmDevice").findAll().deleteAllFromRealm();
                }

                if (oldVersion < 63 && newVersion >= 63) {
                    // Checked first so the index is only added when it is not there already.
                    if (!schema.get("RealmDataPoint").hasIndex("timestamp")) {
                        schema.get("RealmDataPoint").addIndex("timestamp");
                    }
                }

                if (oldVersion < 64 && newVersion >= 64) {
                    // Packs the old type and v0, v1, v2 columns into one byte array: a type byte
                    // followed by the values in native byte order. The transform reads the old
                    // columns, so it has to run before the removeField calls that follow it.
                    schema.get("RealmDataPoint")
                            .addField("payload", byte[].class)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    int typeInt = ((Number) obj.get("type")).intValue();
                                    RealmDataPoint.Type type = RealmDataPoint.Type.valueOf(typeInt);

                                    // These casts assume v0, v1 and v2 are stored as non-null
                                    // doubles.
                                    double v0 = (Double) obj.get("v0");
                                    double v1 = (Double) obj.get("v1");
                                    double v2 = (Double) obj.get("v2");

                                    // 25 bytes fit the largest layout, LOCATION: 1 type byte plus
                                    // three 8-byte doubles.
                                    ByteBuffer buffer = ByteBuffer.allocate(25);
                                    buffer.order(ByteOrder.nativeOrder());

                                    buffer.put((byte) typeInt);

                                    switch (type) {
                                        case LOCATION:
                                            buffer.putDouble(v0);
                                            buffer.putDouble(v1);
                                            buffer.putDouble(v2);
                                            // Only the bytes actually written are kept, e.g. 1 + 3
                                            // × 8 = 25 for a location.
                                            obj.set("payload", Arrays.copyOf(buffer.array(), 8 * 3 + 1));
                                            break;
                                        case LAP:
                                        case SESSION_CYCLING:
                                        case SESSION_RUNNING:
                                        case SESSION_SWIMMING:
                                        case SESSION_GENERIC:
                                            // Lap and session points carry no values, so their
                                            // payload is only the type byte.
                                            obj.set("payload", Arrays.copyOf(buffer.array(), 1));
                                            break;
                                        case EVENT:
                                            // Events keep two values cut down to shorts: 1 + 2 + 2
                                            // = 5 bytes.
                                            buffer.putShort((short) v0);
                                            buffer.putShort((short) v1);
                                            obj.set("payload", Arrays.copyOf(buffer.array(), 5));
                                            break;
                                        default:
                                            // Any other type keeps v0 alone: 1 + 8 = 9 bytes.
                                            buffer.putDouble(v0);
                                            obj.set("payload", Arrays.copyOf(buffer.array(), 8 + 1));
                                    }
                                }
                            })
                            .removeField("type")
                            .removeField("v0")
                            .removeField("v1")
                            .removeField("v2");


                }

                if (oldVersion < 66 && newVersion >= 66) {
                    // The primary key on id means each developer field id can appear only once.
                    schema.create("RealmDeveloperField")
                            .addField("id", byte.class)
                            .addField("base_type", byte.class)
                            .addField("field_size", byte.class)
                            .addField("name", String.class)
                            .addField("units", String.class)
                            .addPrimaryKey("id");
                }

                if (oldVersion < 73 && newVersion >= 73) {
                    schema.get("RealmWexp")
                            .addField("total_proximity", double.class)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.set("total_proximity", 0d);
                                }
                            });
                }

                if (oldVersion < 74 && newVersion >= 74) {
                    // Removes every cached row but keeps the class in the schema.
                    realm.delete("RealmCache");
                }

                if (oldVersion < 79 && newVersion >= 79) {
                    // The key column on RealmUserKey is replaced by username and salt, and all
                    // stored user keys are deleted, so none of them outlive this upgrade.
                    schema.get("RealmAuth").removeField("username");
                    schema.get("RealmUserKey")
                            .removeField("key")
                            .addField("username", String.class)
                            .addField("salt", String.class);

                    realm.delete("RealmUserKey");
                }

                if (oldVersion < 81 && newVersion >= 81) {
                    RealmQuery<DynamicRealmObject> query = realm.where("RealmParameter");
                    // Clears the category of this one parameter; if the row does not exist nothing
                    // changes.
                    query.equalTo("displayLabel", "ERG mode power offset");
                    DynamicRealmObject obj = query.findFirst();
                    if (obj != null) {
                        obj.set("category", null);
                    }
                }

                if (oldVersion < 82 && newVersion >= 82) {
                    // displayLabel is the primary key, so each label holds one string value.
                    schema.create("RealmStringParameter")
                            .addField("displayLabel", String.class)
                            .addPrimaryKey("displayLabel")
                            .addField("category", String.class)
                            .addField("val", String.class);
                }

                if (oldVersion < 84 && newVersion >= 84) {
                    RealmQuery<DynamicRealmObject> query = realm.where("RealmParameter");
                    // Sets a fixed value, replacing whatever was stored; the step at version 94
                    // later sets it to 5.
                    query.equalTo("displayLabel", "HRV Factor");
                    DynamicRealmObject obj = query.findFirst();
                    if (obj != null) {
                        obj.set("val", 10d);
                    }
                }

                if (oldVersion < 91 && newVersion >= 91) {
                    schema.get("RealmWexp")
                            .addField("lws", double.class)
                            .addField("hws", double.class)
                            .addField("pws", double.class);
                }

                // Applies to rows present at upgrade time only; new rows are unaffected.
                if (oldVersion < 94 && newVersion >= 94) {
                    // decrease HRV Correction factor
                    RealmQuery<DynamicRealmObject> query = realm.where("RealmParameter");
                    query.equalTo("displayLabel", "HRV Factor");
                    DynamicRealmObject obj = query.findFirst();
                    if (obj != null) {
                        obj.set("val", 5d);
                    }
                }

                if (oldVersion < 97 && newVersion >= 97) {
                    // All rows are deleted before key becomes the primary key, since a primary key
                    // must be unique and leftover rows could repeat a key.
                    realm.delete("RealmCache");
                    schema.get("RealmCache")
                            .addField("last_modified", long.class)
                            .addPrimaryKey("key");
                }

                if (oldVersion < 99 && newVersion >= 99) {
                    // Each tracker row is found by its string key; every other column is a double
                    // apart from the closing boolean.
                    schema.create("RealmFatigueTracker")
                            .addField("key", String.class)
                            .addPrimaryKey("key")
                            .addField("wexp", double.class)
                            .addField("t", double.class)
                            .addField("tw", double.class)
                            .addField("liw", double.class)
                            .addField("hiw", double.class)
                            .addField("piw", double.class)
                            .addField("prox", double.class)
                            .addField("tmpa", double.class)
                            .addField("ts", double.class)
                            .addField("lws", double.class)
                            .addField("hws", double.class)
                            .addField("pws", double.class)
                            .addField("xep", double.class)
                            .addField("xss", double.class)
                            .addField("xlss", double.class)
                            .addField("xhss", double.class)
                            .addField("xpss", double.class)
                            .addField("sfd", double.class)
                            .addField("fd", double.class)
                            .addField("hr", double.class)
                            .addField("cad", double.class)
                            .addField("spd", double.class)
                            .addField("hrt", double.class)
                            .addField("cadt", double.class)
                            .addField("spdt", double.class)
                            .addField("p_avg", double.class)
                            .addField("hr_avg", double.class)
                            .addField("cad_avg", double.class)
                            .addField("spd_avg", double.class)
                            .addField("pmax", double.class)
                            .addField("hr_max", double.class)
                            .addField("cad_max", double.class)
                            .addField("spd_max", double.class)
                            .addField("proximity", double.class)
                            .addField("strain_rate", double.class)
                            .addField("lip", double.class)
                            .addField("hip", double.class)
                            .addField("pip", double.class)
                            .addField("breakthrough", boolean.class);

                    // RealmAuth gets key as its primary key in the same step.
                    schema.get("RealmAuth")
                            .addPrimaryKey("key");
                }

                if (oldVersion < 100 && newVersion >= 100) {
                    // Stores its data as a raw byte array together with one int.
                    schema.create("RealmCadenceOptimizer")
                            .addField("key", String.class)
                            .addPrimaryKey("key")
                            .addField("data_bytes", byte[].class)
                            .addField("i", int.class);
                }

                if (oldVersion < 101 && newVersion >= 101) {
                    schema.create("RealmWorkout")
                            .addField("path", String.class)
                            .addField("workout", String.class)
                            .addField("interval_index", int.class)
                            .addField("interval_progress", int.class)
                            .addField("total_progress", int.class);

                }

                if (oldVersion < 106 && newVersion >= 106) {
                    realm.delete("RealmDevice");
                }

                // Removes the parameter row with this label if present; the rest of the table is
                // untouched.
                if (oldVersion < 113 && newVersion >= 113) {
                    RealmQuery<DynamicRealmObject> query = realm.where("RealmParameter");
                    query.equalTo("displayLabel", "Derived Power Moving Window Average Period (s)");
                    DynamicRealmObject obj = query.findFirst();
                    if (obj != null) {
                        obj.deleteFromRealm();
                    }
                }

                // Renames two parameters. displayLabel is the primary key and can't be changed, so
                // a new row is created under the new label, every other field is copied over, and
                // the old row is deleted. If a row with the new label already exists it is kept
                // unchanged and the old row is just deleted.
                if (oldVersion < 123 && newVersion >= 123) {
                    RealmQuery<DynamicRealmObject> query = realm.where("RealmParameter");
                    query.equalTo("displayLabel", "ERG mode power scaling");
                    DynamicRealmObject obj = query.findFirst();
                    if (obj != null) {
                        query = realm.where("RealmParameter");
                        query.equalTo("displayLabel", "Trainer power scaling");
                        if (query.findFirst() == null) {
                            DynamicRealmObject copy = realm.createObject("RealmParameter", "Trainer power scaling");
                            // displayLabel is skipped because the new row already got its label as
                            // its primary key value in createObject.
                            for (String field : obj.getFieldNames()) {
                                if ("displayLabel".equals(field)) {
                                    continue;
                                }
                                copy.set(field, obj.get(field));
                            }
                        }
                        obj.deleteFromRealm();
                    }

                    // Same rename as above, for the offset parameter.
                    query = realm.where("RealmParameter");
                    query.equalTo("displayLabel", "ERG mode power offset");
                    obj = query.findFirst();
                    if (obj != null) {
                        query = realm.where("RealmParameter");
                        query.equalTo("displayLabel", "Trainer power offset");
                        if (query.findFirst() == null) {
                            DynamicRealmObject copy = realm.createObject("RealmParameter", "Trainer power offset");
                            for (String field : obj.getFieldNames()) {
                                if ("displayLabel".equals(field)) {
                                    continue;
                                }
                                copy.set(field, obj.get(field));
                            }
                        }
                        obj.deleteFromRealm();
                    }
                }

                if (oldVersion < 140 && newVersion >= 140) {
                    // Existing rows get the two new columns set to 0 explicitly.
                    schema.get("RealmWexp")
                            .addField("xssr_ewma", double.class)
                            .addField("xssr_ewma_max", double.class)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.set("xssr_ewma", 0d);
                                    obj.set("xssr_ewma_max", 0d);
                                }
                            });
                }

                if (oldVersion < 141 && newVersion >= 141) {
                    realm.delete("RealmDevice");
                }

                if (oldVersion < 142 && newVersion >= 142) {
                    // Removes every stored row of this class.
                    realm.delete("RealmCadenceOptimizer");
                }

                // Drops the cache class completely and moves device data from the json string
                // column into separate columns, then removes json.
                if (oldVersion < 145 && newVersion >= 145) {
                    realm.delete("RealmCache");
                    schema.remove("RealmCache");
                    schema.get("RealmDevice")
                            .addField("display_name", String.class)
                            .addField("device_key", String.class)
                            .addField("device_type", String.class)
                            .addField("connection_type", String.class)
                            .addRealmListField("capabilities", String.class)
                            .addRealmListField("selected_capabilities", String.class)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    JSONObject json;
                                    try {
                                        // The capabilities and selectedCapabilities entries are
                                        // JSON arrays stored as strings, so each is parsed a
                                        // second time; each array element is an object whose name
                                        // is kept.
                                        json = new JSONObject(obj.getString("json"));
                                        JSONObject attrs = json.optJSONObject("attributeMap");
                                        JSONArray caps = new JSONArray(json.getString("capabilities"));
                                        JSONArray scaps = new JSONArray(json.getString("selectedCapabilities"));
                                        // Capability lists and keys are only filled in when an
                                        // attributeMap exists; otherwise the row gets marker
                                        // strings in its name, type and key.
                                        if (attrs != null) {
                                            RealmList<String> capsList = new RealmList<>();
                                            for (int i = 0; i < caps.length(); i++) {
                                                String capName = caps.optJSONObject(i).optString("name");
                                                capsList.add(capName);
                                            }
                                            obj.setList("capabilities", capsList);

                                            RealmList<String> scapsList = new RealmList<>();
                                            for (int i = 0; i < scaps.length(); i++) {
                                                String scapName = scaps.optJSONObject(i).optString("name");
                                                scapsList.add(scapName);
                                            }
                                            obj.setList("selected_capabilities", scapsList);

                                            obj.setString("display_name", attrs.optString("NAME"));
                                            // The key source is chosen in order MAC, then
                                            // ANT_NUMBER, then FAKE; device_type records which one
                                            // was used, and connection_type is set only for the
                                            // ANT case.
                                            if (attrs.has("MAC")) {
                                                obj.setString("device_key", attrs.optString("MAC"));
                                                obj.setString("device_type", "MAC");
                                            } else if (attrs.has("ANT_NUMBER")) {
                                                // For ANT both the number and the type are objects
                                                // whose value string is stored.
                                                obj.setString("device_key", attrs.optJSONObject("ANT_NUMBER").optString("value"));
                                                obj.setString("connection_type", attrs.optJSONObject("ANT_TYPE").optString("value"));
                                                obj.setString("device_type", "ANT_NUMBER");
                                            } else if (attrs.has("FAKE")) {
                                                obj.setString("device_key", attrs.optString("FAKE"));
                                                obj.setString("device_type", "FAKE");
                                            } else {
                                                // When none of the three attributes is present the
                                                // row gets fixed marker strings in place of a name,
                                                // type and key.
                                                obj.setString("display_name", "ERROR_0x01");
                                                obj.setString("device_type", "NULL");
                                                obj.setString("device_key", "NULL");
                                            }
                                        } else {
                                            obj.setString("display_name", "ERROR_0x00");
                                            obj.setString("device_type", "NULL");
                                            obj.setString("device_key", "NULL");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .removeField("json");
                }

                if (oldVersion < 166 && newVersion >= 166) {
                    // Rows that already exist get the four new columns set to 0.
                    schema.get("RealmFatigueTracker")
                            .addField("nspd", double.class)
                            .addField("ndist", double.class)
                            .addField("currentXds", double.class)
                            .addField("maxXds", double.class)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.set("nspd", 0d);
                                    obj.set("ndist", 0d);
                                    obj.set("currentXds", 0d);
                                    obj.set("maxXds", 0d);
                                }
                            });
                }

                if (oldVersion < 171 && newVersion >= 171) {
                    // Existing workouts get a zero start time, zero elapsed time and no chat
                    // channel.
                    schema.get("RealmWorkout")
                            .addField("start_time", long.class)
                            .addField("chat_channel", String.class)
                            .addField("elapsed_time", int.class)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.set("start_time", 0l);
                                    obj.set("chat_channel", null);
                                    obj.set("elapsed_time", 0);
                                }
                            });
                }

                // Unlike the other steps this one does not depend on the versions: it creates the
                // log class during any migration in which the schema lacks it.
                if (schema.get("RealmLogEntry") == null) {
                    schema.create("RealmLogEntry")
                            .addField("timestamp", Date.class)
                            .addIndex("timestamp")
                            .addField("json", String.class, FieldAttribute.REQUIRED);
                }

                if (oldVersion < 180 && newVersion >= 180) {
                    // Adds a link from a device to another device in the same class.
                    schema.get("RealmDevice").addRealmObjectField("associated_device", schema.get("RealmDevice"));
                }
            }

            // All instances share one hash code, so any two of them compare equal
            @Override
            public int hashCode() {
                return 12345;
            }

            @Override
            public boolean equals(Object object) {
                // Equality rests only on the hash code, so two instances built by separate
                // debugMigration calls compare equal wherever Realm compares migrations.
                return (object instanceof RealmMigration) && object.hashCode() == this.hashCode();
            }
        };
    }

    private final Map<Long, RealmDataPoint> currentTrainingBlocks = new ArrayMap<>();

    /**
     * Resumes the most recently stored activity: it takes over its start time and tag, so later
     * points go to the same per-activity Realm. The default Realm is only used to read that
     * activity and is closed before returning.
     */
    public FitActivityHelper(Context context) {
        Realm realm = Realm.getDefaultInstance();
        RealmActivity recentActivity = RealmActivity.getMostRecent(realm);
        startTime = recentActivity.realmGet$startTime();
        currentActivity = new RealmActivity.Item(recentActivity);
        realmConfig = FatigueMeasurement.buildRealmConfig(recentActivity.realmGet$activity_tag());
        realm.close();
    }

    /**
     * Starts a new activity: its tag is the start time followed by FIT, its name comes from
     * getActivityName, and a session point of the given type is queued at once.
     */
    public FitActivityHelper(String sessionType, Context context) {
        startTime = System.currentTimeMillis();
        // getActivityName reads startTime, so startTime has to be assigned before this line.
        currentActivity = RealmActivity.create(createActivityTag(startTime), getActivityName(), startTime);
        // getActivityTag reads currentActivity, which was set on the line above.
        realmConfig = FatigueMeasurement.buildRealmConfig(getActivityTag());
        session(sessionType, startTime);
    }

    /**
     * Deletes the stored activity record inside a transaction opened on the Realm the callback
     * gives; the per-activity data points are left alone.
     */
    public void deleteInfo() {
        if (currentActivity != null) {
            currentActivity.getInfo(new IRealmCallback<RealmActivity>() {
                @Override
                public void onResult(Realm realm, RealmActivity activity) {
                    realm.beginTransaction();
                    activity.deleteFromRealm();
                    realm.commitTransaction();
                }
            });
        }
    }

    /**
     * The name stays marked as in progress until finalizeActivity replaces it.
     */
    public String getActivityName() {
        GregorianCalendar current = new GregorianCalendar();
        current.setTimeInMillis(startTime);
        CalendarHelper cal = new CalendarHelper();
        return cal.whenToday(current) + " Ride (in progress)";
    }

    /**
     * true only if the newest stored activity exists and is not finalized. The answer holds only
     * if getMostRecent has run the callback by the time exist is read; the AtomicBoolean gives the
     * anonymous callback a final holder it can set.
     */
    public static boolean previousActivityExists() {
        AtomicBoolean exist = new AtomicBoolean(false);
        RealmActivity.getMostRecent(new IRealmCallback<RealmActivity>() {
            @Override
            public void onResult(Realm realm, RealmActivity activity) {
                if (activity != null && !activity.finalized()) {
                    exist.set(true);
                }
            }
        });
        return exist.get();
    }

    /**
     * E.g. a start time of 1000 ms gives the tag 1000FIT.
     */
    public static String createActivityTag(long tag) {
        return tag + "FIT";
    }

    public String getActivityTag() {
        return currentActivity.tag;
    }

    public String getActivityType() {
        return currentActivity.getInfo().getSessionType();
    }

    /**
     * Builds the FIT file for one activity in the app's fit folder. Any old file of the same name
     * is deleted first; if a new file can't be created the callback gets (null, null), or the
     * IOException if creation threw. The rest runs on a new thread, so the callback is invoked
     * from that thread later, after this method has returned.
     */
    public static void generateValidFitFile(Context context, RealmActivity activity, ICallback<File> callback) {
        final String filename = getFilename(activity.realmGet$startTime());

        File folder = new File(context.getFilesDir(), "fit");
        final File file = new File(folder, filename);
        folder.mkdirs();
        file.delete();
        try {
            if (!file.createNewFile()) { // could not create a fresh file
                callback.onResult(null, null);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onResult(e, null);
            return;
        }

        // Copied out of the managed object here because the worker thread can't read it.
        final long activity_time = activity.realmGet$startTime();

        final String activityTag = activity.realmGet$activity_tag();

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Realm fatigueRealm = FatigueMeasurement.buildRealm(activityTag);
                Realm defaultRealm = Realm.getDefaultInstance();
                // If either Realm is missing, whichever one opened is closed and the callback gets
                // (null, null) with no file written.
                if (fatigueRealm == null || defaultRealm == null) {
                    if (fatigueRealm != null) {
                        fatigueRealm.close();
                    }
                    if (defaultRealm != null) {
                        defaultRealm.close();
                    }
                    callback.onResult(null, null);
                    return;
                }

                RealmQuery<RealmDataPoint> query = fatigueRealm.where(RealmDataPoint.class);
                // Points are written in timestamp order whatever order they were inserted in.
                query.sort("timestamp", Sort.ASCENDING);
                OrderedRealmCollectionImpl<RealmDataPoint> data = query.findAll();

                ByteArrayOutputStream out = new ByteArrayOutputStream();

                // Each point is serialized into this 48-byte buffer and only the bytes up to its
                // position are copied out, so records have variable length.
                ByteBuffer buffer = ByteBuffer.allocate(48);
                buffer.order(ByteOrder.nativeOrder());

                boolean has_dev_fields = false;
                for (RealmDataPoint dp : data) {
                    // Finding any developer-field or workout-reference point switches the output
                    // to the writer that also takes the developer field table.
                    if (RealmDataPoint.Type.DEV_FIELD_FLOAT32.equals(dp.getType())
                            || RealmDataPoint.Type.WORKOUT_REFERENCE.equals(dp.getType())) {
                        has_dev_fields = true;
                    }
                    buffer.rewind();
                    dp.write(buffer);
                    out.write(buffer.array(), buffer.arrayOffset(), buffer.position());
                }

                // Size is every record plus a 9-byte terminator: an 8-byte timestamp of -1 and one
                // type byte.
                ByteBuffer payload = ByteBuffer.allocateDirect(out.size() + 8 + 1);
                payload.put(out.toByteArray());

                // terminating record
                payload.putLong(-1L);
                payload.put(RealmDataPoint.Type.SESSION_GENERIC.getVal());

                if (has_dev_fields) {
                    RealmResults<RealmDeveloperField> dev_types = defaultRealm.where(RealmDeveloperField.class).findAll();
                    // Each field takes 83 bytes: id, base type and size bytes, a 64-byte name and
                    // 16-byte units; Arrays.copyOf pads shorter strings with zeros and cuts longer
                    // ones.
                    ByteBuffer dev_buffer = ByteBuffer.allocateDirect(dev_types.size() * (1 + 1 + 1 + 64 + 16));
                    dev_buffer.order(ByteOrder.nativeOrder());
                    for (RealmDeveloperField dev_type : dev_types) {
                        dev_buffer.put(dev_type.realmGet$id());
                        dev_buffer.put(dev_type.realmGet$base_type());
                        dev_buffer.put(dev_type.realmGet$field_size());
                        dev_buffer.put(Arrays.copyOf(dev_type.realmGet$name().getBytes(), 64));
                        dev_buffer.put(Arrays.copyOf(dev_type.realmGet$units().getBytes(), 16));
                    }

                    // The start time is passed in whole seconds.
                    NativeFit.process(file.getAbsolutePath(), activity_time / 1000, payload, dev_buffer, 0xb9);
                } else {
                    NativeFit.process_v10(file.getAbsolutePath(), activity_time / 1000, payload);
                }

                fatigueRealm.close();
                defaultRealm.close();

                callback.onResult(null, file);
            }
        });
        // The notification below is posted as soon as the thread starts, not when the file is
        // done.
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
        MainActivity.postNotification(context, "Activity Post-Processing Started.");
    }

    /**
     * Generates and uploads every finalized activity not yet generated, oldest first, one at a
     * time: for each it blocks the calling thread until generateValidFitFile reports back, marks
     * the activity generated, then starts the Strava and Xert uploads without waiting for them.
     * progressListener may be null and hears only about the Xert uploads.
     */
    public static void finalizeAllActivities(Context context, final OnProgressListener progressListener) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<RealmActivity> query = realm.where(RealmActivity.class);
        query.equalTo("finalized", Boolean.TRUE);
        query.equalTo("generated", Boolean.FALSE);
        query.sort("startTime", Sort.ASCENDING);
        // A snapshot keeps the loop's list fixed even though setGenerated below changes the very
        // field the query filters on.
        OrderedRealmCollectionSnapshot<RealmActivity> activities = query.findAll().createSnapshot();

        for (final RealmActivity activity : activities) {

            final AtomicReference<File> ref = new AtomicReference<>();
            final AtomicBoolean done = new AtomicBoolean(false);

            generateValidFitFile(context, activity, new ICallback<File>() {
                @Override
                public void onResult(Exception e, File file) {
                    // The result and the done flag are set under the same monitor the waiting loop
                    // uses, so the notify can't be missed.
                    synchronized (ref) {
                        ref.set(file);
                        done.set(true);
                        ref.notify();
                    }
                }
            });

            synchronized (ref) {
                try {
                    // the result may already have been delivered before waiting
                    while (!done.get()) {
                        // The loop also guards against spurious wakeups; an interrupt ends the
                        // wait and the activity is skipped if no file has arrived yet.
                        ref.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            final File file = ref.get();

            // A failed generation leaves the activity not generated, so a later call retries it.
            if (file == null || !file.exists()) {
                continue;
            }

            realm.beginTransaction();
            activity.setGenerated(file);
            realm.commitTransaction();

            // The uploads call back later; info lets each callback fetch the activity again in its
            // own Realm.
            final RealmActivity.Item info = new RealmActivity.Item(activity);

            ICallback<Boolean> stravaCallback = new ICallback<Boolean>() {
                @Override
                public void onResult(Exception exception, Boolean aBoolean) {
                    // Only a true result marks the Strava upload; a false result leaves the flag
                    // unset.
                    if (aBoolean) {
                        info.getInfo(new IRealmCallback<RealmActivity>() {
                            @Override
                            public void onResult(Realm realm, RealmActivity activity) {
                                realm.beginTransaction();
                                activity.setUploadedStrava();
                                realm.commitTransaction();
                            }
                        });
                    }
                }
            };

            StravaAuthHelper.uploadFit(file, activity.realmGet$name() + " - Xert", context, stravaCallback, false);

            XertAuthHelper xertAuthHelper = new XertAuthHelper();

            // On success the activity is marked uploaded to Xert before the outer listener hears
            // of it; on failure only the outer listener is told.
            xertAuthHelper.uploadFit(activity.realmGet$name(), file, context, new OnProgressListener(100) {
                @Override
                public void onFail() {
                    if (progressListener != null) {
                        progressListener.onFail();
                    }
                }

                @Override
                public void onComplete() {
                    info.getInfo(new IRealmCallback<RealmActivity>() {
                        @Override
                        public void onResult(Realm realm, RealmActivity activity) {
                            realm.beginTransaction();
                            activity.setUploadedXert();
                            realm.commitTransaction();
                        }
                    });
                    if (progressListener != null) {
                        progressListener.onComplete();
                    }

                }
            });
        }

        realm.close();
    }

    /**
     * Name is xert_, the lower-cased day word from whenToday, _ride, then a timestamp. The pattern
     * puts day before month and uses a 12-hour hour with no AM/PM marker, so the same clock time
     * in the morning and the afternoon of one day gives the same timestamp part.
     */
    public static String getFilename(long activity_time) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(activity_time);
        return "xert" +
                "_" +
                new CalendarHelper().whenToday(cal).toLowerCase() +
                "_ride" +
                new SimpleDateFormat("_yyyy_d_M_h_mm_ss", Locale.getDefault()).format(cal.getTime()) +
                ".fit";
    }

    /**
     * Ends recording: stops further events, flushes queued points, stores the end time and a final
     * name, and marks the activity finalized. It then generates and uploads files on the calling
     * thread, blocking until each FIT file is written.
     */
    public synchronized void finalizeActivity(final Context context) {
        endTime = System.currentTimeMillis();
        // Set under the instance lock that processEvent also holds, so no event is queued after
        // this point.
        finalized = true;
        // A timed flush writes the queue even if it holds fewer than the usual batch size.
        syncRealm(true);
        currentActivity.getInfo(new IRealmCallback<RealmActivity>() {
            @Override
            public void onResult(Realm realm, RealmActivity activity) {
                RealmWorkout workout = RealmWorkout.get(currentActivity.tag);
                realm.beginTransaction();
                String name;
                // An activity with a workout attached is named after that workout; otherwise the
                // name is formatted from the activity itself.
                if (workout != null && !workout.realmGet$workout().isEmpty()) {
                    name = WorkoutMeasurement.Workout.get_workout_name(workout.realmGet$workout());
                } else {
                    name = FatigueMeasurement.formatActivityName(context, activity);
                }
                activity.realmSet$name(name);
                activity.realmSet$endTime(endTime);
                activity.setFinalized();
                realm.commitTransaction();
            }
        });
        // Runs after the finalized flag is committed, so this activity is among those the query
        // finds.
        finalizeAllActivities(context, null);
    }

    /**
     * Queue a data point and flush the queue to the activity Realm once it is large enough
     */
    public void write(RealmDataPoint rdp) {
        // A null point is ignored and leaves the queue unchanged.
        if (rdp == null) {
            return;
        }

        synchronized (realmQueue) {
            realmQueue.addLast(rdp);
            // The size is checked inside the lock, but syncRealm is called after releasing it and
            // takes the lock again.
            if (realmQueue.size() < 10) {
                return;
            }
        }
        // syncRealm(false) writes only when the queue holds more than 10 points, so with one
        // writer the 10th point triggers no write and the 11th flushes all 11.
        syncRealm(false);
    }

    /**
     * Returns null when no configuration was built; callers have to handle that case.
     */
    public final Realm buildRealm() {
        if (realmConfig == null) {
            return null;
        }
        return Realm.getInstance(realmConfig);
    }

    /**
     * timed forces a write of any non-empty queue; otherwise the queue is written only when it
     * holds more than 10 points. All queued points go in one transaction.
     */
    public final void syncRealm(boolean timed) {
        synchronized (realmQueue) {
            if ((timed && realmQueue.size() > 0) || realmQueue.size() > 10) {
                Realm realm = buildRealm();
                if (realm == null) {
                    // If no Realm is available the queue is kept as it is, so the points are
                    // retried on the next call.
                    return;
                }
                realm.beginTransaction();
                realm.insert(realmQueue);
                realm.commitTransaction();
                realm.close();
                // Cleared only after the commit, so points stay queued if the insert throws first.
                realmQueue.clear();
            }
        }
    }

    /**
     * Converts the event and queues it unless the activity is finalized; being synchronized, it
     * can't interleave with finalizeActivity.
     */
    public synchronized void processEvent(RealmDataPoint.IRealmDataPoint event) {
        if (!finalized) {
            write(event.toRealm());
        }
    }

    /**
     * Matches by substring, tested in order: e.g. INDOOR_CYCLING gives cycling, TRAIL_RUNNING
     * gives running, and null or any unmatched text gives the generic session.
     */
    public final RealmDataPoint.Type sessionType(String type) {
        if (type == null) {
            return RealmDataPoint.Type.SESSION_GENERIC;
        } else if (type.contains("CYCLING") || type.contains("BIOSHIFT")) {
            return RealmDataPoint.Type.SESSION_CYCLING;
        } else if (type.contains("RUNNING")) {
            return RealmDataPoint.Type.SESSION_RUNNING;
        } else if (type.contains("SWIMMING")) {
            return RealmDataPoint.Type.SESSION_SWIMMING;
        } else {
            return RealmDataPoint.Type.SESSION_GENERIC;
        }
    }

    /**
     * Set the current session type
     */
    public void session(String sport, long time) {
        // Does nothing when there is no current activity.
        if (currentActivity != null) {
            currentActivity.session(sport, time);
            // The session point is stamped with the current time, not with the time argument given
            // to the activity.
            write(new RealmDataPoint(System.currentTimeMillis(), sessionType(sport)));
        }
    }

    /**
     * Returns -1 when there is no activity or its stored record can't be found; otherwise the
     * duration up to now as reported by the stored activity.
     */
    public long getSessionDuration() {
        if (currentActivity != null) {
            RealmActivity info = currentActivity.getInfo();
            if (info != null) {
                return info.getSessionDuration(System.currentTimeMillis());
            }
        }
        return -1;
    }

    /**
     * Counts from startTime to now, so for a resumed activity it includes the time before the
     * helper was created.
     */
    public long getActivityDuration() {
        return System.currentTimeMillis() - startTime;
    }
}
