// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central): bike
// cadence sensor plugin (alone or the cadence side of a combined sensor) over a device of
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
 * On each sample of the simulated device, calls whichever receivers are set with its rpm and crank
 * counter, where the real plugin decodes the pages an ANT+ sensor sends over the radio.
 */
public class AntPlusBikeCadencePcc extends AntPlusBikeSpdCadCommonPcc {

    public interface ICalculatedCadenceReceiver {
        void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence);
    }

    public interface IRawCadenceDataReceiver {
        void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }

    public interface IMotionAndCadenceDataReceiver {
        void onNewMotionAndCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean isPedallingStopped);
    }

    private volatile ICalculatedCadenceReceiver calculatedReceiver;
    private volatile IRawCadenceDataReceiver rawReceiver;
    private volatile IMotionAndCadenceDataReceiver motionReceiver;

    private AntPlusBikeCadencePcc(int antDeviceNumber, boolean combined) {
        super(antDeviceNumber, combined);
    }

    /**
     * Context and searchProximityThreshold are ignored here, while the real plugin uses them when
     * it searches for and connects to a sensor.
     */
    public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold, boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return openChannel(new AntPlusBikeCadencePcc(antDeviceNumber, isSpdCadCombinedSensor),
                isSpdCadCombinedSensor ? DeviceType.BIKE_SPDCAD : DeviceType.BIKE_CADENCE, resultReceiver, stateReceiver);
    }

    public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) {
        calculatedReceiver = receiver;
    }

    public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver) {
        rawReceiver = receiver;
    }

    public void subscribeMotionAndCadenceDataEvent(IMotionAndCadenceDataReceiver receiver) {
        motionReceiver = receiver;
    }

    @Override
    protected void onSample(SimulatedAntDevices.Device d, long estTimestamp, EnumSet<EventFlag> eventFlags) {
        IMotionAndCadenceDataReceiver m = motionReceiver;
        if (m != null) m.onNewMotionAndCadenceData(estTimestamp, eventFlags, d.rpm <= 0);
        ICalculatedCadenceReceiver c = calculatedReceiver;
        if (c != null) c.onNewCalculatedCadence(estTimestamp, eventFlags, BigDecimal.valueOf(d.rpm));
        IRawCadenceDataReceiver r = rawReceiver;
        if (r != null) r.onNewRawCadenceData(estTimestamp, eventFlags, d.crank.eventTime, d.crank.count);
    }
}
