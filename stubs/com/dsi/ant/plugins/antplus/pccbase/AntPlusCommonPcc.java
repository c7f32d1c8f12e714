// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central): base
// of the plugins that take commands.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

public abstract class AntPlusCommonPcc extends AntPluginPcc {

    public interface IRequestFinishedReceiver {
        void onNewRequestFinished(RequestStatus requestStatus);
    }

    protected AntPlusCommonPcc(int antDeviceNumber) {
        super(antDeviceNumber);
    }

    /**
     * A command reaches the device only on an open channel (false otherwise). As the plugin does
     * while it carries out a request, the channel reports PROCESSING_REQUEST, then the request
     * done, then TRACKING again, on the main thread.
     */
    protected boolean sent(final IRequestFinishedReceiver receiver) {
        if (device == null || released) return false;
        reportState(DeviceState.PROCESSING_REQUEST);
        if (receiver != null) {
            SimulatedAntDevices.post(new Runnable() {
                @Override
                public void run() {
                    receiver.onNewRequestFinished(RequestStatus.SUCCESS);
                }
            });
        }
        reportState(DeviceState.TRACKING);
        return true;
    }
}
