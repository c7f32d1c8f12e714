// Stands in for Realm (in-memory): the accessor interface Realm generates for RealmWorkout.
package io.realm;

/**
 * The in-memory store reaches these fields by reflection, never through these accessors.
 */
public interface com_velvono_xert_Model_RealmWorkoutRealmProxyInterface {
    String realmGet$path();
    String realmGet$workout();
    int realmGet$interval_index();
    int realmGet$interval_progress();
    int realmGet$total_progress();
    int realmGet$elapsed_time();
    long realmGet$start_time();
    String realmGet$chat_channel();
    void realmSet$path(String path);
    void realmSet$workout(String workout);
    void realmSet$interval_index(int interval_index);
    void realmSet$interval_progress(int interval_progress);
    void realmSet$total_progress(int total_progress);
    void realmSet$elapsed_time(int elapsed_time);
    void realmSet$start_time(long start_time);
    void realmSet$chat_channel(String chat_channel);
}
