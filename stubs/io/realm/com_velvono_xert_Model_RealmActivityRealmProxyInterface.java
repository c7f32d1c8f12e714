// Stands in for Realm (in-memory): the accessor interface Realm generates for RealmActivity.
package io.realm;

/**
 * Declares accessors only; the in-memory store reads and writes model fields by reflection, not
 * through these methods.
 */
public interface com_velvono_xert_Model_RealmActivityRealmProxyInterface {
    String realmGet$activity_tag();
    long realmGet$endTime();
    boolean realmGet$finalized();
    boolean realmGet$generated();
    String realmGet$name();
    String realmGet$outputFitFilename();
    long realmGet$sessionStart();
    String realmGet$sessionType();
    long realmGet$startTime();
    boolean realmGet$uploadedStrava();
    boolean realmGet$uploadedXert();
    void realmSet$activity_tag(String activity_tag);
    void realmSet$endTime(long endTime);
    void realmSet$finalized(boolean finalized);
    void realmSet$generated(boolean generated);
    void realmSet$name(String name);
    void realmSet$outputFitFilename(String outputFitFilename);
    void realmSet$sessionStart(long sessionStart);
    void realmSet$sessionType(String sessionType);
    void realmSet$startTime(long startTime);
    void realmSet$uploadedStrava(boolean uploadedStrava);
    void realmSet$uploadedXert(boolean uploadedXert);
}
