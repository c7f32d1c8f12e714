// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central): bike
// speed sensor plugin (alone or the speed side of a combined sensor) over a device of
// SimulatedAntDevices.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.dsi.ant.plugins.antplus.pccbase.SimulatedAntDevices;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Passes the simulated wheel counter and the time of its last event to the raw receiver on each
 * sample. The motion receiver has no subscribe method here, so unlike in the real plugin it is
 * never called.
 */
public class AntPlusBikeSpeedDistancePcc extends AntPlusBikeSpdCadCommonPcc {

    public interface IRawSpeedAndDistanceDataReceiver {
        void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }

    public interface IMotionAndSpeedDataReceiver {
        void onNewMotionAndSpeedData(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean isStopped);
    }

    private volatile IRawSpeedAndDistanceDataReceiver rawReceiver;

    private AntPlusBikeSpeedDistancePcc(int antDeviceNumber, boolean combined) {
        super(antDeviceNumber, combined);
    }

    public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold, boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return openChannel(new AntPlusBikeSpeedDistancePcc(antDeviceNumber, isSpdCadCombinedSensor),
                isSpdCadCombinedSensor ? DeviceType.BIKE_SPDCAD : DeviceType.BIKE_SPD, resultReceiver, stateReceiver);
    }

    public void subscribeRawSpeedAndDistanceDataEvent(IRawSpeedAndDistanceDataReceiver receiver) {
        rawReceiver = receiver;
    }

    // Wheel revolutions and the time of the last one
    @Override
    protected void onSample(SimulatedAntDevices.Device d, long estTimestamp, EnumSet<EventFlag> eventFlags) {
        IRawSpeedAndDistanceDataReceiver r = rawReceiver;
        if (r != null) r.onNewRawSpeedAndDistanceData(estTimestamp, eventFlags, d.wheel.eventTime, d.wheel.count);
    }
}
