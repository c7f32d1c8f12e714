// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central): stride
// sensor plugin over a device of SimulatedAntDevices (cadence as strides a minute).
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.dsi.ant.plugins.antplus.pccbase.SimulatedAntDevices;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Passes each simulated sample's speed and cadence to the last subscribed receivers, with the
 * device's rpm given unchanged as the cadence; requestAccess ignores context and
 * searchProximityThreshold, which the real plugin uses.
 */
public class AntPlusStrideSdmPcc extends AntPluginPcc {

    public interface IInstantaneousSpeedReceiver {
        void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence);
    }

    public interface IDistanceReceiver {
        void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal distance);
    }

    public interface IStrideCountReceiver {
        void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides);
    }

    private volatile IInstantaneousSpeedReceiver speedReceiver;
    private volatile IInstantaneousCadenceReceiver cadenceReceiver;

    private AntPlusStrideSdmPcc(int antDeviceNumber) {
        super(antDeviceNumber);
    }

    public static PccReleaseHandle<AntPlusStrideSdmPcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return openChannel(new AntPlusStrideSdmPcc(antDeviceNumber), DeviceType.STRIDE_SDM, resultReceiver, stateReceiver);
    }

    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver) {
        speedReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        cadenceReceiver = receiver;
    }

    // Speed in m/s
    @Override
    protected void onSample(SimulatedAntDevices.Device d, long estTimestamp, EnumSet<EventFlag> eventFlags) {
        IInstantaneousSpeedReceiver s = speedReceiver;
        if (s != null) s.onNewInstantaneousSpeed(estTimestamp, eventFlags, BigDecimal.valueOf(d.kph / 3.6));
        IInstantaneousCadenceReceiver c = cadenceReceiver;
        if (c != null) c.onNewInstantaneousCadence(estTimestamp, eventFlags, BigDecimal.valueOf(d.rpm));
    }
}
