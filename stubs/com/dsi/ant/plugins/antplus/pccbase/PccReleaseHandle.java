// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central): handle
// of an access request.
package com.dsi.ant.plugins.antplus.pccbase;

public class PccReleaseHandle<T extends AntPluginPcc> {

    private final T pcc;

    PccReleaseHandle(T pcc) {
        this.pcc = pcc;
    }

    // Drops the request if still pending, else releases the plugin.
    public void close() {
        pcc.releaseAccess();
    }
}
