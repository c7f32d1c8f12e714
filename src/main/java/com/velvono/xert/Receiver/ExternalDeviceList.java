/*
 * Holds the devices found for one sensor type and derives UI summaries from them: a connected flag
 * and colour, a primary device and its label, and a measurement id. Devices are matched by
 * sameDevice, so a device seen again on a rescan replaces its entry instead of adding a duplicate.
 * devices() wraps each stored device in an ExternalDevice bound to this list's sensor type, and
 * callers use it to walk the entries.
 */
package com.velvono.xert.Receiver;

import com.velvono.xert.pro.R;

import java.util.ArrayList;
import java.util.Iterator;

public class ExternalDeviceList {
    public Receiver.Sensor sensorType;
    /**
     * Insertion order is kept, and addDevice overwrites in place, so a device keeps its position
     * across rescans.
     */
    public ArrayList<Receiver.Device> devices = new ArrayList<>();

    public ExternalDeviceList(Receiver.Sensor sensor) {
        this.sensorType = sensor;
    }

    public int count() {
        return this.devices.size();
    }

    public int icon() {
        return ExternalDevice.icon(this.sensorType);
    }

    public int displayColor() {
        return hasConnectedDevice() ? R.color.sensorsConnected : R.color.sensorsDisconnected;
    }

    public boolean hasConnectedDevice() {
        Iterator<Receiver.Device> it = this.devices.iterator();
        while (it.hasNext()) {
            Receiver.Device next = it.next();
            if (next.getConnectionState() == Receiver.STATE.CONNECTED && next.hasSelectedCapability(this.sensorType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan that returns the first index whose device matches by sameDevice, or -1 if none
     * does.
     */
    public final int indexOfDevice(Receiver.Device targetDevice) {
        for (int i = 0; i < this.devices.size(); i++) {
            Receiver.Device device = this.devices.get(i);
            if (device.sameDevice(targetDevice)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replacing with the newer object refreshes the stored state without moving it. For example,
     * [A, B] receiving a fresh A becomes [A', B].
     */
    public void addDevice(Receiver.Device device) {
        int indexOfDevice = indexOfDevice(device);
        if (indexOfDevice == -1) {
            this.devices.add(device);
        } else {
            this.devices.set(indexOfDevice, device);
        }

    }

    public Receiver.Sensor sensorType() {
        return this.sensorType;
    }

    public String sensorTypeString() {
        return this.sensorType.display_string;
    }

    /**
     * Works in two passes: first any device connected with this sensor type selected, otherwise
     * any saved device with it selected. Each loop keeps overwriting, so the last match in list
     * order wins, not the first. Returns null when neither pass matches.
     */
    public final Receiver.Device getPrimaryDevice() {
        Receiver.Device deviceToReturn = null;
        for (Receiver.Device device : this.devices) {
            if (device.getConnectionState() == Receiver.STATE.CONNECTED && device.hasSelectedCapability(this.sensorType)) {
                deviceToReturn = device;
            }
        }

        if (deviceToReturn == null) {
            for (Receiver.Device device : this.devices) {
                if (device.isSaved() && device.hasSelectedCapability(this.sensorType)) {
                    deviceToReturn = device;
                }
            }
        }

        return deviceToReturn;
    }

    /**
     * With no primary device, a list of 3 devices shows "(3)" and an empty list shows "".
     */
    public String primaryDeviceName() {
        String returnValue;
        Receiver.Device primaryDevice = getPrimaryDevice();
        if (primaryDevice != null) {
            returnValue = deviceDisplayName(primaryDevice);
        } else {
            int count = this.devices.size();
            returnValue = count == 0 ? "" : String.format("(%d)", count);
        }
        return returnValue;
    }

    /**
     * Any sensor type outside the five cases gives an empty id.
     */
    public String measurementId() {
        String measurementId;
        switch (this.sensorType) {
            case HRM:
                measurementId = "Heart Rate";
                break;
            case POW:
                measurementId = "Power";
                break;
            case CAD:
                measurementId = "Cadence";
                break;
            case SPD:
                measurementId = "Speed";
                break;
            case FEC:
                measurementId = "TrainerPower";
                break;
            default:
                measurementId = "";
                break;
        }
        return measurementId;
    }

    /**
     * ANT devices are labelled by their ANT number instead of their name. Other devices use
     * display_name untrimmed, unlike ExternalDevice.displayName.
     */
    public static String deviceDisplayName(Receiver.Device device) {
        String returnValue;
        if (device.isANTDevice()) {
            returnValue = "ANT: " + device.getAntNumber();
        } else {
            returnValue = device.display_name;
        }
        return returnValue;
    }

    public ArrayList<ExternalDevice> devices() {
        ArrayList<ExternalDevice> returnValue = new ArrayList<>();
        for (Receiver.Device device : this.devices) {
            returnValue.add(new ExternalDevice(this.sensorType, device));
        }
        return returnValue;
    }

    /**
     * Builds the whole wrapper list on every call. An index outside 0 to size-1 returns null
     * instead of throwing.
     */
    public ExternalDevice deviceAtIndex(int index) {
        ArrayList<ExternalDevice> devices = devices();
        return (index < 0 || index >= devices.size()) ? null : devices.get(index);
    }
}
