/*
 * Holds one named, persisted setting: a double value with either a range and step or a pick list,
 * plus the permission groups it belongs to. Each constructor registers the instance in a static
 * map keyed by its label, then load() reads the stored Realm record of that label (or creates one
 * from the default) and, on the main thread, registers the instance as that record's change
 * listener, so that writes made elsewhere update the in-memory value. setValue and save write the
 * value back to that record. enabled() compares the current user's stored auth groups with this
 * parameter's groups.
 */
package com.velvono.xert;

import android.os.Handler;
import android.os.Looper;

import com.velvono.xert.Parameters.RealmParameter;
import com.velvono.xert.web_api_interface.RealmAuth;
import com.velvono.xert.web_api_interface.RealmUserKey;
import com.velvono.xert.web_api_interface.XertAuthHelper;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Base parameter type
 *
 * Hooks to pickers and realm persistently
 */

public class ParameterType implements RealmChangeListener<RealmParameter> {

    public static final String TAG = DefaultParameters.class.getSimpleName();

    public static HashMap<String, ParameterType> parameterMap = new HashMap<>();

    /**
     * The map is filled by the constructors; a second instance with the same label replaces the
     * first, and an unknown label yields null.
     */
    public static ParameterType get(String label) {
        return parameterMap.get(label);
    }

    public boolean enabled(byte group) {
        return groups.contains(group);
    }

    /**
     * Finds the first stored user key, looks up its RealmAuth by a key derived from salt and
     * username, and is true if any of that user's groups is in this parameter's groups; it is
     * false when there is no user, no auth or no groups.
     */
    public boolean enabled() {

        Realm tRealm = Realm.getDefaultInstance();

        RealmUserKey user = tRealm.where(RealmUserKey.class).findFirst();

        boolean tResult = false;
        if (user != null) {

            RealmQuery<RealmAuth> query = tRealm.where(RealmAuth.class);
            query.equalTo("key", XertAuthHelper.getCurrentUserKey(user.realmGet$salt(), user.realmGet$username()));
            RealmAuth auth = query.findFirst();

            if (auth != null && auth.realmGet$groups() != null) {
                for (byte group : auth.realmGet$groups()) {
                    if (enabled(group)) {
                        tResult = true;
                        break;
                    }
                }
            }
        }

        tRealm.close();

        return tResult;
    }

    /**
     * Merges the given gids into the current user's stored groups through a set, so duplicates
     * collapse and the array's order follows HashSet iteration; it does nothing when there is no
     * user or auth record.
     */
    public static void addGroupPermission(Group ... pGroups) {
        Realm realm = Realm.getDefaultInstance();

        RealmUserKey user = realm.where(RealmUserKey.class).findFirst();

        if (user != null) {

            RealmQuery<RealmAuth> query = realm.where(RealmAuth.class);
            query.equalTo("key", XertAuthHelper.getCurrentUserKey(user.realmGet$salt(), user.realmGet$username()));
            RealmAuth auth = query.findFirst();

            if (auth != null) {
                HashSet<Byte> tList = new HashSet<>();
                if (auth.realmGet$groups() != null) {
                    for (byte group : auth.realmGet$groups())
                        tList.add(group);
                }

                for (Group group : pGroups)
                    tList.add(group.gid);

                byte[] tNewList = new byte[tList.size()];
                int i = 0;
                for (byte b : tList) {
                    tNewList[i] = b;
                    i++;
                }


                realm.beginTransaction();
                auth.realmSet$groups(tNewList);
                realm.commitTransaction();
            }
        }

        realm.close();
    }
    /**
     * Reads the stored value by label without needing an instance; a missing record gives false,
     * and otherwise any value above 0 is true.
     */
    public static boolean booleanValue(String label) {
        boolean result = false;

        Realm realm = Realm.getDefaultInstance();

        RealmQuery<RealmParameter> query = realm.where(RealmParameter.class);
        query.equalTo("displayLabel", label);
        RealmParameter parameter = query.findFirst();
        if (parameter != null) {
            result = booleanValue(parameter.realmGet$val());
        }

        realm.close();

        return result;
    }

    public void setValue(boolean b) {
        setValue(b ? 1 : 0);
    }

    /**
     * The record this instance is listening to, kept so that a later load() can detach from it
     * first.
     */
    public RealmParameter listenerObject;

    /**
     * Every parameter starts in the ADMIN group, and the constructors add the groups they are
     * given.
     */
    public Set<Byte> groups = new HashSet<>(Collections.singleton(Group.ADMIN.gid));

    /**
     * Copies a changed stored value into memory without calling save(), so the update does not
     * cause another write.
     */
    @Override
    public void onChange(RealmParameter params) {
        if (params.realmGet$val() != this.value) {
            String message = displayLabel + " (" + this + ") parameter is stale! new val: " + params.realmGet$val();
            this.value = params.realmGet$val();
        } else {
            String message = displayLabel + " (" + this + ") parameter is up to date!";
        }
    }

    /**
     * Booleans are kept here as 1 or 0 and pick-list entries as their double values.
     */
    public double value;
    public double min, max, unit;
    public boolean use_picker = true;
    /**
     * displayLabel is both the map key and the key of the Realm record.
     */
    public final String displayLabel, category;
    public String unitLabel;
    public String[] pickListLabels;
    public double[] pickListValues;

    public int level;

    public enum Group {
        ADMIN(0),
        USER(1000),
        TESTER_CARB_DEPLETION(101),
        TESTER_DERIVED_POWER(102);

        public byte gid;

        Group(int pGid) {
            // The narrowing cast keeps the low 8 bits, so 101 and 102 stay the same while 1000
            // becomes -24.
            this.gid = (byte)pGid;
        }
    }

    public ParameterType(String category, double value, double min, double max, double step, String labels, String unitLabel, int level, Group ... pGroups) {
        this(category, value, min, max, step, labels, unitLabel, null, null, level, pGroups);
    }

    /**
     * The value given here is only a default, because load() replaces it with a stored value when
     * one exists.
     */
    public ParameterType(String category, double value, double min, double max, double step, String labels, String unitLabel, String[] pickListLabels, double[] pickListValues, int level, Group ... pGroups) {
        this.value = value;
        this.min = min;
        this.max = max;
        this.unit = step;
        this.displayLabel = labels;
        this.category = category;
        this.unitLabel = unitLabel;
        this.pickListLabels = pickListLabels;
        this.pickListValues = pickListValues;
        this.level = level;

        parameterMap.put(labels, this);

        for (Group g : pGroups) {
            groups.add(g.gid);
        }

        load();
    }

    /**
     * Boolean parameters leave min, max and unit at 0 and have no pick list.
     */
    public ParameterType(String category, Boolean value, String label, int level, Group ... pGroups) {
        this.displayLabel = label;
        this.level = level;
        this.category = category;
        this.value = value ? 1 : 0;

        parameterMap.put(label, this);
        for (Group g : pGroups) {
            groups.add(g.gid);
        }

        load();
    }

    public ParameterType noPicker() {
        use_picker = false;
        return this;
    }

    /**
     * Truncates toward zero, e.g. 2.9 gives 2.
     */
    public int intValue() {
        return (int) value;
    }

    public double doubleValue() {
        return value;
    }
    public double doubleValueForPicker() {
        return value;
    }
    public boolean booleanValue() {
        return booleanValue(value);
    }

    public static boolean booleanValue(double pValue) {
        return pValue > 0;
    }

    public String toString() {
        if (Math.floor(value) == Math.ceil(value)) {
            return "" + (int) Math.round(value);
        } else {
            // Non-whole values are formatted with the pattern "0.00", e.g. 4.5 as "4.50".
            return Util.getDecimalFormat("0.00").format(value);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setValue(double value) {
        this.value = value;
        save();
    }


    @Override
    public boolean equals(Object obj) {
        // Equal only to itself or to a Boolean, where true matches a value of exactly 1 and false
        // a value of exactly 0.
        if (obj == this)
            return true;
        if (obj instanceof Boolean) {
            boolean b = (Boolean) obj;
            if (b)
                return this.value == 1;
            else
                return this.value == 0;
        }

        return false;
    }

    public void flip() {
        // Only toggles exact 0 and 1; any other value is left as it is and not saved.
        if (value == 0)
            setValue(1);
        else if (value == 1)
            setValue(0);
    }

    /**
     * Save value
     */
    @SuppressWarnings("WeakerAccess")
    public void save() {
        // Finds or creates the record keyed by displayLabel and writes val in one transaction;
        // category is set only when the record is created.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        RealmQuery<RealmParameter> query = realm.where(RealmParameter.class);
        query.equalTo("displayLabel", displayLabel);
        RealmParameter parameter = query.findFirst();

        if (parameter == null) {
            parameter = realm.createObject(RealmParameter.class, displayLabel);
            parameter.realmSet$category(category);
        }

        parameter.realmSet$val(value);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Load from realm
     */
    @SuppressWarnings("WeakerAccess")
    public void load() {
        Realm realm = Realm.getDefaultInstance();

        RealmQuery<RealmParameter> query = realm.where(RealmParameter.class);
        query.equalTo("displayLabel", displayLabel);

        RealmParameter parameter = query.findFirst();
        // With no stored record, one is created from the current value so that later lookups find
        // it.
        if (parameter == null) {
            realm.beginTransaction();
            parameter = realm.createObject(RealmParameter.class, displayLabel);
            parameter.realmSet$category(category);
            parameter.realmSet$val(this.value);
            realm.commitTransaction();
        } else {
            // If the parameter is loaded, then set the value
            this.value = parameter.realmGet$val();

            // The stored category is rewritten whenever it differs from this instance's category.
            if(! Objects.equals(category, parameter.realmGet$category())) {
                realm.beginTransaction();
                parameter.realmSet$category(category);
                realm.commitTransaction();
            }
        }


        // Listen for changes to the stored parameter, registered on the main thread
        Handler tHandler = new Handler(Looper.getMainLooper());
        // Realm change listeners need a looper thread, so the registration runs later on the main
        // thread with its own Realm, which stays open for the listener on its managed object.
        tHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Realm r = Realm.getDefaultInstance();
                    RealmQuery<RealmParameter> query = r.where(RealmParameter.class);
                    query.equalTo("displayLabel", displayLabel);
                    RealmParameter parameter = query.findFirst();

                    if (parameter != null) {
                        // Detaches from the earlier record and removes before adding, so repeated
                        // load() calls leave only one listener.
                        if (listenerObject != null)
                            listenerObject.removeChangeListener(ParameterType.this);
                        listenerObject = parameter;
                        parameter.removeChangeListener(ParameterType.this);
                        parameter.addChangeListener(ParameterType.this);
                    }
                } catch (Exception pE) {
                    // Any failure is only printed, and the value then gets no live updates.
                    pE.printStackTrace();
                }
            }
        });
        realm.close();
    }




}
