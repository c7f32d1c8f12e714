// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central):
// outcome of a command sent to a device.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestStatus {
    SUCCESS
}
