// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central): base
// of the bike speed and cadence plugins.
package com.dsi.ant.plugins.antplus.pccbase;

public abstract class AntPlusBikeSpdCadCommonPcc extends AntPlusCommonPcc {

    private final boolean combined;

    protected AntPlusBikeSpdCadCommonPcc(int antDeviceNumber, boolean combined) {
        super(antDeviceNumber);
        this.combined = combined;
    }

    // True when the channel was opened to a combined speed and cadence sensor
    public boolean isSpeedAndCadenceCombinedSensor() {
        return combined;
    }
}
