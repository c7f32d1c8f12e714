/*
 * Plain data holder for one fitness entry: date, scores and their deltas, power, heart rate,
 * speed, energy figures, several URLs and a few state flags. Fields are public and set directly,
 * with only a handful of accessors.
 */
package com.velvono.xert.Model;

import java.util.Date;

public class MyFitness {
    public Date date;
    public String path;
    public int index;
    public String difficultyScoreDelta;
    public Double difficultyScore;
    public Double thresholdPower;
    public Double thresholdPowerDelta;
    public String freshness;
    public Double highIntensityEnergy;
    public Double highIntensityEnergyDelta;
    public Double peakPower;
    public Double peakPowerDelta;
    public String focusDelta;
    public Double focus;
    public Integer breakthrough;
    public Integer medal;
    public Double trainingStatus;
    public Double strainScore;
    public Double averageSpeed;
    public Double totalCalories;
    public Double totalFat;
    public Double totalCarbs;
    public Double maxSpeed;
    public boolean uploadToXertActivity;
    public String streetViewUrl;
    public String chartViewUrl;
    public String activityMapUrl;
    public String activityType;
    public Double avgPower;
    public Double avgHeartRate;
    public Double equivalentPower;
    public Double maxEffortTime;
    public Double maxHeartRate;
    public Double duration;
    public Double distance;
    public Double totalElevation;
    public boolean moreDataOnServer;
    public Double maxPower;
    /**
     * Tag and timestamp handle for the matching stored activity; its getInfo methods fetch the
     * record from Realm.
     */
    public RealmActivity.Item activity;
    public String name;
    /**
     * Starts false; the other booleans also start false as Java field defaults.
     */
    public boolean isHRDM = false;

    public boolean activityDetailLoaded;
    public boolean expanded;
    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }

    public void setDescription(String x) {
    }
}
