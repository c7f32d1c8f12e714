// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central): base
// of the device plugins. Here each plugin is a channel to a device of SimulatedAntDevices.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumSet;

public abstract class AntPluginPcc {

    public interface IPluginAccessResultReceiver<T> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    private final int antDeviceNumber;
    // The device once access is granted; null before
    protected volatile SimulatedAntDevices.Device device;
    volatile boolean released;
    // The app's receiver of this channel's state changes
    volatile IDeviceStateChangeReceiver stateReceiver;

    protected AntPluginPcc(int antDeviceNumber) {
        this.antDeviceNumber = antDeviceNumber;
    }

    public int getAntDeviceNumber() {
        return antDeviceNumber;
    }

    // No more data reaches this plugin's receivers; a pending access request is dropped.
    public void releaseAccess() {
        released = true;
    }

    /**
     * Asks for the device of this plugin's number and the given type. The result comes on the main
     * thread: SUCCESS and TRACKING with the plugin if such a device has been added, else
     * SEARCH_TIMEOUT and DEAD with null. Later state changes go to stateReceiver.
     */
    protected static <T extends AntPluginPcc> PccReleaseHandle<T> openChannel(final T pcc, final DeviceType type, final IPluginAccessResultReceiver<T> receiver, IDeviceStateChangeReceiver stateReceiver) {
        pcc.stateReceiver = stateReceiver;
        SimulatedAntDevices.post(new Runnable() {
            @Override
            public void run() {
                if (pcc.released) return;
                SimulatedAntDevices.Device d = SimulatedAntDevices.devices.get(pcc.getAntDeviceNumber());
                if (d != null && d.type == type) {
                    pcc.device = d;
                    d.channels.add(pcc);
                    receiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
                } else {
                    receiver.onResultReceived(null, RequestAccessResult.SEARCH_TIMEOUT, DeviceState.DEAD);
                }
            }
        });
        return new PccReleaseHandle<>(pcc);
    }

    protected static void post(Runnable r) {
        SimulatedAntDevices.post(r);
    }

    /** Tells the app's state receiver, on the main thread, of the channel's new state. */
    protected void reportState(final DeviceState state) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!released && stateReceiver != null) stateReceiver.onDeviceStateChange(state);
            }
        });
    }

    /** Hands one second of the device's data to the receivers subscribed to this plugin. */
    protected abstract void onSample(SimulatedAntDevices.Device d, long estTimestamp, EnumSet<EventFlag> eventFlags);
}
