/*
 * Provides a synthetic speed sensor whose values come from the service's fatigue data instead of
 * hardware. Scanning emits one fixed "Speed From Power" device, and connecting it makes it the
 * active device. While SPD is selected on it, every fatigue update posts a speed event built with
 * the configured wheel diameter. Disconnect or close clears the active device, and close also
 * unregisters the fatigue subscription.
 */
package com.velvono.xert.Receiver;

import com.velvono.xert.Fatigue.FatigueMeasurement;
import com.velvono.xert.MainService;
import com.velvono.xert.ShiftController;
import com.calvifen.observer.IListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FakeSensorReceiver extends Receiver {

    public final ShiftController mShiftController;

    public static class SpeedFromPowerDevice extends DeviceImpl {
    };

    /**
     * Held weakly and passed to event.post when speed events are sent.
     */
    public WeakReference<MainService> mCtx;
    public SpeedFromPowerDevice speedFromPowerDevice = null;

    public List<IListener> listeners = new ArrayList<>();

    public FakeSensorReceiver (MainService ctx, ShiftController shiftController) {
        super(ctx);
        mShiftController = shiftController;
        mCtx = new WeakReference<>(ctx);
        listeners.add(new RxListener<FatigueMeasurement>(ctx.fatigueData) {
            @Override
            public void onEvent(FatigueMeasurement fatigueData) {
                if (speedFromPowerDevice != null && speedFromPowerDevice.hasSelectedCapability(Sensor.SPD)) {
                    // convert m/s to kph
                    double speed = fatigueData.session_tracker.nspd*3.6;
                    long timestamp = System.currentTimeMillis();
                    AntParser.Speed.AntSpeedEvent event = new AntParser.Speed.AntSpeedEvent(mShiftController.mDefaultParameters.mWorkoutParameters.wheelDiameter.doubleValue());
                    event.setKph(timestamp, speed);
                    event.post(mCtx);
                }
            }
        });
    }


    @Override
    public void startScan(MainService ctx) {
        // Reuses the connected speed device if there is one, so a rescan while connected emits the
        // same object. Otherwise a new device is built and registered in mDevices before being
        // emitted.
        SpeedFromPowerDevice device = speedFromPowerDevice;
        if (device == null) {
            device = new SpeedFromPowerDevice();
            device.device_type = "FAKE";
            device.device_key = "SPEED_FROM_POWER";
            List<Sensor> cap = new ArrayList<>();
            cap.add(Sensor.SPD);
            device.setPotentialCapabilities(cap);
            device.display_name = "Speed From Power";
            device.updateRssi(0);
            mDevices.put(device.getDeviceIdentifier(), device);
        }
        devicesFound.onNext(device);
    }

    @Override
    public void stopScan() {

    }

    @Override
    public void connect(final MainService ctx, DeviceImpl device) {
        if (device == null) {
            return;
        }
        // Only fake devices are handled here, and of those only the SPEED_FROM_POWER key leads to
        // a connection.
        if (!device.isFakeDevice()) {
            return;
        }
        if (Objects.equals(device.device_key, "SPEED_FROM_POWER")) {
            SpeedFromPowerDevice speedFromPowerDevice = (SpeedFromPowerDevice) getDeviceImpl(device);
            if (speedFromPowerDevice != null) {
                this.speedFromPowerDevice = speedFromPowerDevice;
                setDeviceConnected(ctx, speedFromPowerDevice);
            }
        }
    }

    @Override
    public void disconnect(MainService ctx, DeviceImpl device) {
        // Acts only when the given device is the current speed device; any other device is
        // ignored.
        if (this.speedFromPowerDevice != null && device.sameDevice(this.speedFromPowerDevice)) {
            this.speedFromPowerDevice = null;
            setDeviceDisconnected(ctx, device);
        }
    }

    @Override
    public void close(MainService ctx) {
        // Clearing the device and unregistering the fatigue listener stop any further speed events
        // from being posted.
        super.close(ctx);
        speedFromPowerDevice = null;
        for (IListener listener: listeners) {
            listener.unregister();
        }
    }




}
