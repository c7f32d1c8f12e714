// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central): heart
// rate monitor plugin over a device of SimulatedAntDevices.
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
 * Passes each simulated sample's bpm, beat count and beat time to the last subscribed receiver,
 * always as LIVE_DATA; requestAccess ignores context and searchProximityThreshold, which the real
 * plugin uses.
 */
public class AntPlusHeartRatePcc extends AntPluginPcc {

    public enum DataState {
        LIVE_DATA
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    private volatile IHeartRateDataReceiver heartRateReceiver;

    private AntPlusHeartRatePcc(int antDeviceNumber) {
        super(antDeviceNumber);
    }

    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return openChannel(new AntPlusHeartRatePcc(antDeviceNumber), DeviceType.HEARTRATE, resultReceiver, stateReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        heartRateReceiver = receiver;
    }

    @Override
    protected void onSample(SimulatedAntDevices.Device d, long estTimestamp, EnumSet<EventFlag> eventFlags) {
        IHeartRateDataReceiver r = heartRateReceiver;
        if (r != null) r.onNewHeartRateData(estTimestamp, eventFlags, d.bpm, d.beats.count, d.beats.eventTime, DataState.LIVE_DATA);
    }
}
