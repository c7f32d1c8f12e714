/*
 * Coordinates device discovery for the UI. A scan obtains the MainService, subscribes to its
 * device stream, sorts each found device into five per-sensor lists by potential capability, and
 * pushes snapshots to listeners on the main thread. A Timer ends the scan after a set time, and
 * endScan stops it earlier and disposes the subscription. Update notifications are throttled to
 * one per 500 ms window plus one trailing call. Connect and disconnect change a device's selected
 * capabilities, save or forget it, and hand it back to the service, resuming the scan if it was
 * idle.
 */
package com.velvono.xert.Receiver;

import android.content.Context;

import com.velvono.libxert.ICallback;
import com.velvono.xert.MainService;
import com.velvono.xert.MyApplication;
import com.velvono.xert.Utils.MainThread;
import com.velvono.xert.Utils.XertLogger;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExternalDevicesManager {

    public interface Listener {
        void didStartScanning();

        void didUpdateExternalDevices(ArrayList<ExternalDeviceList> arrayList);

        void didStopScanning(ArrayList<ExternalDeviceList> arrayList);
    }

    /**
     * Shared instance; instance() checks and assigns it without locking.
     */
    public static ExternalDevicesManager Instance;
    public ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * Set true as soon as a scan is requested, before the service is obtained. It is cleared by
     * the timer or by endScan.
     */
    public AtomicBoolean isScanning = new AtomicBoolean(false);
    public Timer scanTimer;
    public MainService service = null;

    /**
     * Works with updatePeriodWaiting in notifyListenersOnUpdate: updatePeriodWaiting marks an open
     * 500 ms window, and this flag records that another update was requested during it.
     */
    public AtomicBoolean shouldUpdateListeners = new AtomicBoolean(false);
    public AtomicBoolean updatePeriodWaiting = new AtomicBoolean(false);

    /**
     * Recreated by resetDeviceLists at construction and at each fresh scan, so list references
     * taken from earlier snapshots stop receiving new devices.
     */
    public ExternalDeviceList powerDevices;
    public ExternalDeviceList controllableDevices;
    public ExternalDeviceList heartRateDevices;
    public ExternalDeviceList cadenceDevices;
    public ExternalDeviceList speedDevices;

    public Disposable scanDisposable;

    public static ExternalDevicesManager instance() {
        if (Instance == null) {
            Instance = new ExternalDevicesManager();
        }
        return Instance;
    }

    public ExternalDevicesManager() {
        resetDeviceLists();
    }

    public void addListener(Listener listener) {
        // Duplicates are ignored so each listener receives each event once.
        if (this.listeners.contains(listener)) {
            return;
        }
        this.listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Cancels any pending timer first, so only the latest deadline applies. When the timer fires,
     * it moves to the main thread, clears the scanning flag, and sends a final update followed by
     * the scan-ended event. The scan subscription stays in place; endScan or the next scan
     * disposes it.
     */
    public final void startScanTimer(long msTime) {
        if (this.scanTimer != null) {
            this.scanTimer.cancel();
        }
        this.scanTimer = new Timer();
        this.scanTimer.schedule(new TimerTask() {
            public void run() {
                MainThread.run(new Runnable() {
                    public void run() {
                        isScanning.set(false);
                        notifyListenersOnUpdate();
                        notifyListenersOnScanEnded();
                        scanTimer = null;
                    }
                });
            }
        }, msTime);
    }

    /**
     * Stops both the timer and the device-scan subscription before notifying. The notifications
     * are posted to the main thread, while isScanning is cleared here directly.
     */
    public void endScan() {
        if (this.scanTimer != null) {
            this.scanTimer.cancel();
            this.scanTimer = null;
        }
        if (this.scanDisposable != null) {
            this.scanDisposable.dispose();
            this.scanDisposable = null;
        }
        notifyListenersOnUpdate();
        notifyListenersOnScanEnded();
        isScanning.set(false);
    }

    public final void addDeviceList(ArrayList<ExternalDeviceList> externalDevices, ExternalDeviceList deviceList) {
        externalDevices.add(deviceList);
    }

    /**
     * The order is fixed: power, controllable trainer, heart rate, cadence, speed. Each call
     * builds a new outer list, but the ExternalDeviceList objects inside are the live ones.
     */
    public ArrayList<ExternalDeviceList> externalDevices() {
        ArrayList<ExternalDeviceList> externalDevices = new ArrayList<>();
        addDeviceList(externalDevices, this.powerDevices);
        addDeviceList(externalDevices, this.controllableDevices);
        addDeviceList(externalDevices, this.heartRateDevices);
        addDeviceList(externalDevices, this.cadenceDevices);
        addDeviceList(externalDevices, this.speedDevices);
        return externalDevices;
    }

    /**
     * Ends any scan on the old instance so its timer and subscription stop, then replaces the
     * instance. Listeners registered on the old instance are not carried over.
     */
    public static void resetInstance() {
        if (Instance != null) {
            Instance.endScan();
        }
        Instance = new ExternalDevicesManager();
    }

    public final void resetDeviceLists() {
        this.powerDevices = new ExternalDeviceList(Receiver.Sensor.POW);
        this.controllableDevices = new ExternalDeviceList(Receiver.Sensor.FEC);
        this.heartRateDevices = new ExternalDeviceList(Receiver.Sensor.HRM);
        this.cadenceDevices = new ExternalDeviceList(Receiver.Sensor.CAD);
        this.speedDevices = new ExternalDeviceList(Receiver.Sensor.SPD);
    }

    /**
     * The first call in a quiet period notifies at once and opens a 500 ms window. Calls inside
     * the window only set the flag, and when the window closes a single trailing notify runs if
     * the flag is set. For example, calls at 0, 100 and 300 ms give one notification at 0 ms and
     * one at 500 ms, and the second opens a new window.
     */
    public final void notifyListenersOnUpdate() {
        if (this.updatePeriodWaiting.get()) {
            this.shouldUpdateListeners.set(true);
            return;
        }
        this.shouldUpdateListeners.set(false);
        this.updatePeriodWaiting.set(true);
        MainThread.runAfterDelayInMillis(500, new Runnable() {
            public void run() {
                updatePeriodWaiting.set(false);
                if (shouldUpdateListeners.compareAndSet(true, false)) {
                    notifyListenersOnUpdate();
                }
            }
        });
        MainThread.run(new Runnable() {
            public void run() {
                // The snapshot is taken when this runnable runs on the main thread, not when
                // notify was called.
                ArrayList<ExternalDeviceList> externalDevices = externalDevices();
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    Listener listener = (Listener) it.next();
                    listener.didUpdateExternalDevices(externalDevices);
                }
            }
        });
    }

    public final void notifyListenersOnScanEnded() {
        MainThread.run(new Runnable() {
            public void run() {
                ArrayList<ExternalDeviceList> externalDevices = externalDevices();
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    Listener listener = (Listener) it.next();
                    listener.didStopScanning(externalDevices);
                }
            }
        });
    }

    public final void notifyListenersOnScanStarted() {
        MainThread.run(new Runnable() {
            public void run() {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    Listener listener = (Listener) it.next();
                    listener.didStartScanning();
                }
            }
        });
    }

    /**
     * A device with several potential capabilities is added to each matching list, so a trainer
     * offering POW and FEC appears in both. A device with null capabilities is skipped and
     * listeners are not notified.
     */
    public final void categorizeDevice(Receiver.Device device) {
        List<Receiver.Sensor> potentialCapabilities = device.getPotentialCapabilities();
        if (potentialCapabilities == null) {
            return;
        }
        for (Receiver.Sensor capability : potentialCapabilities) {
            switch (capability) {
                case POW:
                    this.powerDevices.addDevice(device);
                    break;
                case FEC:
                    this.controllableDevices.addDevice(device);
                    break;
                case HRM:
                    this.heartRateDevices.addDevice(device);
                    break;
                case CAD:
                    this.cadenceDevices.addDevice(device);
                    break;
                case SPD:
                    this.speedDevices.addDevice(device);
                    break;
            }
        }
        notifyListenersOnUpdate();
    }

    /**
     * Disconnects every device in the sensor's list except the one matching excludingDevice by
     * sameDevice; a null exclusion disconnects them all. Each disconnect is its own asynchronous
     * service request.
     */
    public final void disconnectDevicesInSameCategory(Context ctx, Receiver.Sensor sensorType, Receiver.Device excludingDevice) {
        ExternalDeviceList deviceList = deviceListOfType(sensorType);
        if (deviceList != null) {
            for (ExternalDevice externalDevice : deviceList.devices()) {
                if (excludingDevice == null || !externalDevice.device().sameDevice(excludingDevice)) {
                    disconnectFromDevice(ctx, externalDevice, sensorType, null);
                }
            }
        }
    }

    /**
     * categorizeDevice has already notified, so this second call usually lands inside the 500 ms
     * window and only sets the trailing flag.
     */
    public final void discoverCapabilities(Receiver.Device device) {
        if (device == null) {
            return;
        }
        categorizeDevice(device);
        notifyListenersOnUpdate();
    }

    public final void setMainService(MainService service) {
        this.service = service;
    }


    /**
     * Before the service is set, the listener waits in MainService.stickyListeners.
     */
    public void registerMeasurementListener(String type, Measurement.OnChangeListener listener) {
        if (this.service == null) {
            MainService.stickyListeners.put(type, listener);
            return;
        }
        this.service.registerMeasurementListener(type, listener);
    }

    public void deregisterMeasurementListener(String type, Measurement.OnChangeListener listener) {
        if (this.service == null) {
            MainService.stickyListeners.remove(type, listener);
            return;
        }
        this.service.unregisterMeasurementListener(type, listener);
    }

    public boolean isScanning() {
        return this.isScanning.get();
    }

    /**
     * The default scan length is 120000 ms, two minutes.
     */
    public void scan(Context ctx) {
        scan(ctx, 120000);
    }

    /**
     * An active scan is ended first, so listeners get scan-ended before the new scan-started. The
     * flag and the start event are emitted immediately. Everything else waits for the service
     * callback and runs only when it delivers a non-null service with no error.
     */
    public final void scan(final Context ctx, final long msTime) {
        if (isScanning()) {
            endScan();
        }
        this.isScanning.set(true);
        notifyListenersOnScanStarted();
        MyApplication.requestService(ctx, new ICallback<MainService>() {
            public void onResult(Exception e, final MainService service) {
                if (service != null && e == null) {
                    setMainService(service);
                    // The lists are emptied so the new scan starts from nothing, and stopScan
                    // followed by startScan restarts discovery on the service.
                    resetDeviceLists();
                    service.stopScan();
                    service.startScan();
                    // Drops the previous subscription so found devices are not handled twice.
                    if (scanDisposable != null) scanDisposable.dispose();
                    scanDisposable = service.observeDeviceScan(new Receiver.ScanCallback() {
                        public void onScanEvent(Receiver.Device record) {
                            XertLogger.log("Device found: " + record.toString());
                            discoverCapabilities(record);
                        }
                    });
                    startScanTimer(msTime);
                }
            }
        });
    }


    /**
     * Works like scan but keeps the existing device lists and does not restart the service's
     * discovery. It only resubscribes and starts a fresh 120000 ms timer.
     */
    public final void resumeScan(final Context ctx) {
        if (isScanning()) {
            endScan();
        }
        this.isScanning.set(true);
        notifyListenersOnScanStarted();
        MyApplication.requestService(ctx, new ICallback<MainService>() {
            public void onResult(Exception e, final MainService service) {
                if (service != null && e == null) {
                    if (scanDisposable != null) scanDisposable.dispose();
                    scanDisposable = service.observeDeviceScan(new Receiver.ScanCallback() {
                        public void onScanEvent(Receiver.Device record) {
                            XertLogger.log("Device found: " + record.toString());
                            discoverCapabilities(record);
                        }
                    });
                    startScanTimer(120000);
                }
            }
        });
    }

    /**
     * Order matters: the other devices in this entry's sensor list are disconnected first, then
     * this device gets the capability selected, is saved, and is passed to the service.
     * startedConnecting runs only if the device still reports DISCONNECTED after updateDevice.
     */
    public void connectToDevice(final Context ctx, final ExternalDevice externalDevice, final Receiver.Sensor sensorCapability, final Runnable startedConnecting) {
        MyApplication.requestService(ctx, new ICallback<MainService>() {
            public void onResult(Exception e, final MainService service) {
                if (service != null && e == null) {
                    if (!isScanning()) {
                        resumeScan(ctx);
                    }
                    disconnectDevicesInSameCategory(ctx, externalDevice.sensorType(), externalDevice.device());
                    Receiver.Device device = externalDevice.device();
                    device.setCapability(sensorCapability, true);
                    device.save();
                    service.updateDevice(device);
                    if (device.getConnectionState() == Receiver.STATE.DISCONNECTED && startedConnecting != null) {
                        startedConnecting.run();
                    }
                }
            }
        });
    }

    /**
     * Clearing the last selected capability forgets the device and runs didDisconnect. If other
     * capabilities remain selected, the device is saved instead and didDisconnect does not run;
     * for example, a device used for power and cadence that loses cadence.
     */
    public void disconnectFromDevice(final Context ctx, final ExternalDevice externalDevice, final Receiver.Sensor sensorCapability, final Runnable didDisconnect) {
        MyApplication.requestService(ctx, new ICallback<MainService>() {
            public void onResult(Exception e, final MainService service) {
                if (service != null && e == null) {
                    if (!isScanning()) {
                        resumeScan(ctx);
                    }
                    Receiver.Device device = externalDevice.device();
                    device.setCapability(sensorCapability, false);
                    if (device.selectedCapabilitiesCount() == 0) {
                        device.forget();
                        if (didDisconnect != null) {
                            didDisconnect.run();
                        }
                    } else {
                        device.save();
                    }
                    service.updateDevice(device);
                }
            }
        });
    }

    /**
     * Returns null for any sensor type outside the five lists, and disconnectDevicesInSameCategory
     * checks for that null.
     */
    public final ExternalDeviceList deviceListOfType(Receiver.Sensor sensorType) {
        ExternalDeviceList deviceList;
        switch (sensorType) {
            case POW:
                deviceList = this.powerDevices;
                break;
            case FEC:
                deviceList = this.controllableDevices;
                break;
            case HRM:
                deviceList = this.heartRateDevices;
                break;
            case CAD:
                deviceList = this.cadenceDevices;
                break;
            case SPD:
                deviceList = this.speedDevices;
                break;
            default:
                deviceList = null;
                break;
        }
        return deviceList;
    }

}
