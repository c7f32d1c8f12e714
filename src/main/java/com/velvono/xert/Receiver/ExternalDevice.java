/*
 * Pairs one device with the sensor role it is listed under, so a device with several capabilities
 * yields a separate entry for each role. Each entry answers display questions for that pairing:
 * icon, trimmed name, label, and a colour taken from connection state. An entry counts as
 * connected only when the device is in the given state and has this sensor type selected, not
 * merely supported.
 */
package com.velvono.xert.Receiver;

import com.velvono.xert.pro.R;

public class ExternalDevice {
    public Receiver.Sensor sensorType;
    public Receiver.Device device;

    public ExternalDevice(Receiver.Sensor sensorType, Receiver.Device device) {
        this.sensorType = sensorType;
        this.device = device;
    }

    /**
     * Maps a sensor type to a drawable resource id; a sensor type not covered by the switch yields
     * 0.
     */
    public static int icon(Receiver.Sensor sensorType) {
        int icon = 0;
        switch (sensorType) {
            case POW:
                icon = R.drawable.ic_power;
                break;
            case FEC:
                icon = R.drawable.ic_controllabletrainer;
                break;
            case HRM:
                icon = R.drawable.ic_heartrate;
                break;
            case CAD:
                icon = R.drawable.ic_cadence;
                break;
            case SPD:
                icon = R.drawable.ic_speedsensor;
                break;
        }
        return icon;
    }

    public Receiver.Sensor sensorType() {
        return this.sensorType;
    }

    public Receiver.Device device() {
        return this.device;
    }

    public int icon() {
        return icon(this.sensorType);
    }

    public String displayName() {
        return this.device.display_name.trim();
    }

    public String typeString() {
        return this.sensorType.toString();
    }

    public int displayColor() {
        return isConnected() ? R.color.sensorsConnected : R.color.sensorsDisconnected;
    }

    /**
     * A device that is connected only for another capability still reports false here. For
     * example, a device connected for power returns false when viewed through a cadence entry.
     */
    public boolean isConnected() {
        return this.device.getConnectionState() == Receiver.STATE.CONNECTED && this.device.hasSelectedCapability(this.sensorType);
    }

    public boolean isConnecting() {
        return this.device.getConnectionState() == Receiver.STATE.CONNECTING && this.device.hasSelectedCapability(this.sensorType);
    }

    /**
     * Calibration depends on the device's potential power capability, whatever sensor type this
     * entry was built for.
     */
    public boolean canBeCalibrated() {
        return this.device.hasPotentialCapability(Receiver.Sensor.POW);
    }

    @Override
    public String toString() {
        return typeString();
    }
}
