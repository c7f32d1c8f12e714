// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central): the
// search's result type, and the search's side of the simulated radio (SimulatedAntDevices).
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.EnumSet;

public abstract class MultiDeviceSearch {

    public static class MultiDeviceSearchResult {
        public final int resultID;
        private final int antDeviceNumber;
        private final DeviceType antDeviceType;

        MultiDeviceSearchResult(int resultID, int antDeviceNumber, DeviceType antDeviceType) {
            this.resultID = resultID;
            this.antDeviceNumber = antDeviceNumber;
            this.antDeviceType = antDeviceType;
        }

        public int getAntDeviceNumber() {
            return antDeviceNumber;
        }

        public DeviceType getAntDeviceType() {
            return antDeviceType;
        }
    }

    private final EnumSet<DeviceType> types;
    private int nextResultId = 1;

    protected MultiDeviceSearch(EnumSet<DeviceType> types) {
        this.types = EnumSet.copyOf(types);
    }

    // Every device added, before or during the search, is reported on the main thread.
    protected void start() {
        SimulatedAntDevices.searches.add(this);
        for (SimulatedAntDevices.Device d : SimulatedAntDevices.devices.values()) {
            SimulatedAntDevices.report(this, d);
        }
    }

    public void close() {
        SimulatedAntDevices.searches.remove(this);
    }

    protected abstract void deviceFound(MultiDeviceSearchResult result);

    // A type not searched for is reported as UNKNOWN when UNKNOWN is searched for.
    void found(SimulatedAntDevices.Device d) {
        DeviceType t = types.contains(d.type) ? d.type : types.contains(DeviceType.UNKNOWN) ? DeviceType.UNKNOWN : null;
        if (t != null) {
            deviceFound(new MultiDeviceSearchResult(nextResultId++, d.deviceNumber, t));
        }
    }
}
