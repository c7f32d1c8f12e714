/*
 * Stores workout progress in a Realm opened for a given path. Each static helper opens that Realm
 * with FatigueMeasurement.buildRealmConfig, works on the first RealmWorkout it finds, and closes
 * it. get returns a detached copy. next_interval and save_progress change fields inside a
 * transaction. None of them creates a record, so when none is stored, get returns null and the
 * updates do nothing.
 */
package com.velvono.xert.Model;

import com.velvono.xert.Fatigue.FatigueMeasurement;
import com.velvono.xert.Receiver.WorkoutMeasurement;
import com.velvono.xert.ShiftController;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.com_velvono_xert_Model_RealmWorkoutRealmProxyInterface;

public class RealmWorkout extends RealmObject implements com_velvono_xert_Model_RealmWorkoutRealmProxyInterface {

    public String path;
    public String workout;
    public int interval_index;
    public int interval_progress;
    public int total_progress;
    public int elapsed_time;
    public long start_time;
    public String chat_channel;

    /**
     * Each call builds a new Workout from the stored path and workout string, with null as the
     * last argument.
     */
    public WorkoutMeasurement.Workout get_workout(ShiftController shiftController) {
        return new WorkoutMeasurement.Workout( shiftController, this.path, this.workout, null );
    }

    /**
     * The path chooses the Realm configuration, so each path has its own stored record.
     */
    static public RealmWorkout get( String path ){

        Realm realm = Realm.getInstance( FatigueMeasurement.buildRealmConfig( path ) );

        if( realm == null ){
            return null;
        }

        RealmWorkout workout = realm.where( RealmWorkout.class ).findFirst();

        if( workout != null ){
            // copyFromRealm detaches the object. Realm rejects reads of a managed object once its
            // Realm is closed, so without the copy the caller could not use the result after the
            // close below.
            workout = realm.copyFromRealm( workout );
        }

        realm.close();

        return workout;

    }

    /**
     * Moving to a new interval sets interval_progress back to 0 and replaces total_progress.
     * executeTransaction runs synchronously, so the write is committed before close. set_index and
     * total_progress are final because the anonymous transaction captures them.
     */
    static public void next_interval( String realm_name, final int set_index, final int total_progress ) {

        final Realm realm = Realm.getInstance( FatigueMeasurement.buildRealmConfig( realm_name ) );

        if( realm == null ){
            return;
        }

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm r) {

                RealmWorkout realm_workout = r.where( RealmWorkout.class ).findFirst();

                if( realm_workout != null ){

                    realm_workout.interval_index = set_index;
                    realm_workout.interval_progress = 0;
                    realm_workout.total_progress = total_progress;

                }

            }
        } );


        realm.close();

    }

    /**
     * Writes only interval_progress and elapsed_time and leaves interval_index unchanged. It is
     * meant for repeated saves inside the current interval, which next_interval started.
     */
    static public void save_progress( String realm_name, final int interval_progress, final int elapsed_time ) {

        final Realm realm = Realm.getInstance( FatigueMeasurement.buildRealmConfig( realm_name ) );

        if( realm == null ){
            return;
        }

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm r) {

                RealmWorkout workout = r.where( RealmWorkout.class ).findFirst();

                if( workout != null ){

                    workout.interval_progress = interval_progress;
                    workout.elapsed_time = elapsed_time;

                }

            }
        } );


        realm.close();


    }

    @Override
    public String toString() {
        return "RealmWorkout{" +
                "path='" + path + '\'' +
                ", workout='" + workout + '\'' +
                ", interval_index=" + interval_index +
                ", interval_progress=" + interval_progress +
                ", total_progress=" + total_progress +
                ", start_time=" + start_time +
                ", chat_channel='" + chat_channel + '\'' +
                '}';
    }

    /**
     * These accessors implement the Realm proxy interface with direct field reads and writes.
     */
    public String realmGet$path() { return path; }
    public String realmGet$workout() { return workout; }
    public int realmGet$interval_index() { return interval_index; }
    public int realmGet$interval_progress() { return interval_progress; }
    public int realmGet$total_progress() { return total_progress; }
    public int realmGet$elapsed_time() { return elapsed_time; }
    public long realmGet$start_time() { return start_time; }
    public String realmGet$chat_channel() { return chat_channel; }
    public void realmSet$path(String path) { this.path = path; }
    public void realmSet$workout(String workout) { this.workout = workout; }
    public void realmSet$interval_index(int interval_index) { this.interval_index = interval_index; }
    public void realmSet$interval_progress(int interval_progress) { this.interval_progress = interval_progress; }
    public void realmSet$total_progress(int total_progress) { this.total_progress = total_progress; }
    public void realmSet$elapsed_time(int elapsed_time) { this.elapsed_time = elapsed_time; }
    public void realmSet$start_time(long start_time) { this.start_time = start_time; }
    public void realmSet$chat_channel(String chat_channel) { this.chat_channel = chat_channel; }
}
