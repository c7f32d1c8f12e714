// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central):
// outcome of an access request or search.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
    SUCCESS,
    SEARCH_TIMEOUT,
    CHANNEL_NOT_AVAILABLE
}
