// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central):
// ANT+ device profiles with their device type numbers and display names.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceType {
    BIKE_POWER(11, "Bike Power Sensors"),
    FITNESS_EQUIPMENT(17, "Fitness Equipment Devices"),
    HEARTRATE(120, "Heart Rate Monitors"),
    BIKE_SPDCAD(121, "Bike Speed and Cadence Sensors"),
    BIKE_CADENCE(122, "Bike Cadence Sensors"),
    BIKE_SPD(123, "Bike Speed Sensors"),
    STRIDE_SDM(124, "Stride-Based Speed and Distance Monitors"),
    UNKNOWN(-1, "Unknown");

    private final int intValue;
    private final String displayName;

    DeviceType(int intValue, String displayName) {
        this.intValue = intValue;
        this.displayName = displayName;
    }

    public int getIntValue() {
        return intValue;
    }

    // Numbers no profile has give UNKNOWN.
    public static DeviceType getValueFromInt(int intValue) {
        for (DeviceType t : values()) {
            if (t.intValue == intValue) return t;
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
