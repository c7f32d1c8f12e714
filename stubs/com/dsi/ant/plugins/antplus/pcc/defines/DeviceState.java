// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central):
// the states a device channel reports.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
    CLOSED,
    SEARCHING,
    TRACKING,
    PROCESSING_REQUEST,
    DEAD
}
