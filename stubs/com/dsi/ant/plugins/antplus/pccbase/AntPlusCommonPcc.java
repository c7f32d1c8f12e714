// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central): base
// of the plugins that take commands.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

public abstract class AntPlusCommonPcc extends AntPluginPcc {

    public interface IRequestFinishedReceiver {
        void onNewRequestFinished(RequestStatus requestStatus);
    }

    protected AntPlusCommonPcc(int antDeviceNumber) {
        super(antDeviceNumber);
    }

    /**
     * A command reaches the device only on an open channel (false otherwise); the device then
     * reports it done on the main thread.
     */
    protected boolean sent(final IRequestFinishedReceiver receiver) {
        if (device == null || released) return false;
        if (receiver != null) {
            SimulatedAntDevices.post(new Runnable() {
                @Override
                public void run() {
                    receiver.onNewRequestFinished(RequestStatus.SUCCESS);
                }
            });
        }
        return true;
    }
}
