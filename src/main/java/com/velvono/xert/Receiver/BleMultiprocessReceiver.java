/*
 * Finds Bluetooth LE sensors by scanning and serves each connected device through one of a pool of
 * BleReceiverService.N_PROCESSES sandboxed services, one device per slot, while its parsers run
 * here. Scan results become BleDevice entries whose potential capabilities come from their
 * advertised service UUIDs. connect asks ChildProcessTracker for a free slot and starts and binds
 * that service. On binding, a callback is registered through which the child asks for one parser
 * per characteristic, chosen via UUID_SERVICE_MAP, and then sends that parser raw bytes. A slot is
 * taken in requestNewProcess and returned only by its ConnectionManagementInterface.disconnect,
 * which connect, disconnect and close post to mHandler. A periodic runnable asks each used slot in
 * turn to reconnect.
 */
package com.velvono.xert.Receiver;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import androidx.collection.ArraySet;

import com.velvono.xert.BluetoothHelper;
import com.velvono.xert.MainService;
import com.velvono.xert.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lorvevo.BleReceiverService;
import lorvevo.ChildProcessConnection;
import lorvevo.IParserCallbackInterface;
import lorvevo.IReceiverCallbackInterface;
import lorvevo.IReceiverInterface;

public class BleMultiprocessReceiver extends Receiver {
    public static final String TAG = "BleMultiprocessReceiver";
    /**
     * Descriptor that NotifyCharacteristic and SendCharacteristic write to turn on notifications
     * or indications; a characteristic lacking it gets no descriptor write.
     */
    public static final UUID UUID_CLIENT_CONFIGURATION = BluetoothHelper
            .sixteenBitUuid(0x2902);
    /**
     * Filled once by the static initializer and read by requestParserCallbackInterface to match a
     * service and characteristic pair reported by a child; a pair not listed here gets no parser.
     */
    public static final HashMap<UUID, List<Characteristic>> UUID_SERVICE_MAP = new HashMap<>();

    /**
     * One known GATT characteristic: the subclass decides how configure prepares it, and each
     * concrete entry in the static initializer supplies the parser factory.
     */
    static public abstract class Characteristic {

        /**
         * Compared with the characteristic UUID sent by the child; only an exact match within the
         * right service selects this entry.
         */
        public UUID mUuid;

        public Characteristic(UUID uuid) {
            mUuid = uuid;
        }

        /**
         * Descriptor writes are issued through the BleReceiverService passed in, via
         * write_descriptor.
         */
        public abstract void configure(BluetoothGatt gatt, BluetoothGattCharacteristic gatt_characteristic, BleReceiverService ctx);

        /**
         * Returns a new parser on each call; requestParserCallbackInterface closes any earlier
         * parser for the same characteristic before installing the new one.
         */
        public abstract BleParser getParser(MainService ctx);
    }

    public static abstract class NotifyCharacteristic extends Characteristic {
        public NotifyCharacteristic(UUID mUuid) {
            super(mUuid);
        }

        @Override
        public void configure(BluetoothGatt gatt, BluetoothGattCharacteristic gatt_characteristic, BleReceiverService ctx) {
            // Notifications are enabled only when the descriptor exists: local notification is
            // switched on, then ENABLE_NOTIFICATION_VALUE is written through ctx; without the
            // descriptor nothing is changed. The descriptor's previous value is logged first.
            BluetoothGattDescriptor bluetoothGattDescriptor = gatt_characteristic.getDescriptor(
                    UUID_CLIENT_CONFIGURATION);

            if (bluetoothGattDescriptor != null) {
                Log.d(TAG, "receiveConfigDescriptor: " + Arrays.toString(bluetoothGattDescriptor
                        .getValue()));

                gatt.setCharacteristicNotification(gatt_characteristic, true);
                bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                ctx.write_descriptor(gatt, bluetoothGattDescriptor);
            }
        }
    }

    public static abstract class SendCharacteristic extends Characteristic {
        public SendCharacteristic(UUID mUuid) {
            super(mUuid);
        }

        @Override
        public void configure(BluetoothGatt gatt, BluetoothGattCharacteristic gatt_characteristic, BleReceiverService ctx) {
            // Writes use the acknowledged write type and replies come back as indications: local
            // notification is always enabled, but ENABLE_INDICATION_VALUE is written only when the
            // descriptor exists.
            gatt_characteristic.setWriteType(BluetoothGattCharacteristic
                    .WRITE_TYPE_DEFAULT);
            gatt.setCharacteristicNotification(gatt_characteristic, true);

            BluetoothGattDescriptor config_des = gatt_characteristic.getDescriptor(
                    UUID_CLIENT_CONFIGURATION);
            if (config_des != null) {
                config_des.setValue(
                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                ctx.write_descriptor(gatt, config_des);
            }
        }
    }

    public static abstract class WriteWithoutResponseCharacteristic extends Characteristic {
        public WriteWithoutResponseCharacteristic(UUID mUuid) {
            super(mUuid);
        }

        @Override
        public void configure(BluetoothGatt gatt, BluetoothGattCharacteristic gatt_characteristic, BleReceiverService ctx) {
            // Commands go out without acknowledgment and no updates are wanted, so local
            // notification is turned off and no descriptor is written.
            gatt_characteristic.setWriteType(BluetoothGattCharacteristic
                    .WRITE_TYPE_NO_RESPONSE);
            gatt.setCharacteristicNotification(gatt_characteristic, false);
        }
    }

    public static abstract class ReadCharacteristic extends Characteristic {
        public ReadCharacteristic(UUID mUuid) {
            super(mUuid);
        }

        @Override
        public void configure(final BluetoothGatt gatt, final BluetoothGattCharacteristic gatt_characteristic, BleReceiverService ctx) {
            // The read is posted on the main looper half a second later instead of issued at once;
            // the boolean from readCharacteristic is only logged, so a rejected read is not
            // retried here.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean result = gatt.readCharacteristic
                            (gatt_characteristic);

                    Log.i(TAG, "Reading characteristic for " +
                            gatt_characteristic.getUuid() + ": " + result);
                }
            }, 500);

        }
    }

    /**
     * Service UUIDs matched against advertisements in discover_capabilities and used as keys of
     * UUID_SERVICE_MAP; the short ones are built with BluetoothHelper.sixteenBitUuid.
     */
    static public class Services {
        public static final UUID tacx = UUID.fromString(
                "6E40FEC1-B5A3-F393-E0A9-E50E24DCCA9E"
        );
        public static final UUID ftms = BluetoothHelper.sixteenBitUuid(0x1826);
        public static final UUID cycling_speed_cadence = BluetoothHelper.sixteenBitUuid(0x1816);
        public static final UUID cycling_power = BluetoothHelper.sixteenBitUuid(0x1818);
        public static final UUID heart_rate = BluetoothHelper
                .sixteenBitUuid(0x180d);
    }

    /**
     * Characteristic UUIDs, each placed under exactly one service in the static initializer below.
     */
    static public class Characteristics {
        public static final UUID wahoo_power = UUID.fromString(
                "a026e005-0a7d-4ab3-97fa-f1500f9feb8b"
        );
        public static final UUID csc_measurement =
                BluetoothHelper.sixteenBitUuid(0x2a5b);
        public static final UUID cycling_power_measurement =
                BluetoothHelper.sixteenBitUuid(0x2a63);
        public static final UUID cycling_power_location =
                BluetoothHelper.sixteenBitUuid(0x2a5d);
        public static final UUID cycling_power_control =
                BluetoothHelper.sixteenBitUuid(0x2a66);
        public static final UUID ftms_control =
                BluetoothHelper.sixteenBitUuid(0x2ad9);
        public static final UUID indoor_bike_data =
                BluetoothHelper.sixteenBitUuid(0x2ad2);
        public static final UUID tacx_data = UUID.fromString(
                "6E40FEC2-B5A3-F393-E0A9-E50E24DCCA9E"
        );
        public static final UUID tacx_control = UUID.fromString(
                "6E40FEC3-B5A3-F393-E0A9-E50E24DCCA9E"
        );
        public static final UUID heart_rate_measurement = BluetoothHelper
                .sixteenBitUuid(0x2a37);
    }

    static {
        // A new ArrayList is made before each put, so every service keeps its own list even though
        // the variable is reused.
        List<Characteristic> characteristics;

        characteristics = new ArrayList<>();
        characteristics.add(new NotifyCharacteristic(Characteristics.csc_measurement) {
            @Override
            public BleParser getParser(MainService ctx) {
                return new BleParser.Csc(ctx);
            }
        });
        UUID_SERVICE_MAP.put(Services.cycling_speed_cadence, characteristics);

        // Cycling power gets four handlers: measurement by notification, sensor location read once
        // after a delay, and two control characteristics set up for indications.
        characteristics = new ArrayList<>();
        characteristics.add(new NotifyCharacteristic(Characteristics.cycling_power_measurement) {
            @Override
            public BleParser getParser(MainService ctx) {
                return new BleParser.Power(ctx);
            }
        });
        characteristics.add(new ReadCharacteristic(Characteristics.cycling_power_location) {
            @Override
            public BleParser getParser(MainService ctx) {
                return new BleParser.PowerLocation(ctx);
            }
        });
        // This 128-bit characteristic is matched only when the child reports it under the cycling
        // power service, because lookup goes by service first.
        characteristics.add(new SendCharacteristic(Characteristics.wahoo_power) {
            @Override
            public BleParser getParser(MainService ctx) {
                return new BleParser.Kickr(ctx);
            }
        });
        characteristics.add(new SendCharacteristic(Characteristics.cycling_power_control) {
            @Override
            public BleParser getParser(MainService ctx) {
                return new BleParser.PowerControlPoint(ctx);
            }
        });
        UUID_SERVICE_MAP.put(Services.cycling_power, characteristics);

        characteristics = new ArrayList<>();
        characteristics.add(new NotifyCharacteristic(Characteristics.indoor_bike_data) {
            @Override
            public BleParser getParser(MainService ctx) {
                return new BleParser.FtmsReceive(ctx);
            }
        });
        characteristics.add(new SendCharacteristic(Characteristics.ftms_control) {
            @Override
            public BleParser getParser(MainService ctx) {
                return new BleParser.FtmsTransmit(ctx);
            }
        });
        UUID_SERVICE_MAP.put(Services.ftms, characteristics);

        // The 128-bit custom service pairs a notifying data characteristic with a control
        // characteristic written without response.
        characteristics = new ArrayList<>();
        characteristics.add(new NotifyCharacteristic(Characteristics.tacx_data) {
            @Override
            public BleParser getParser(MainService ctx) {
                return new BleParser.TacxReceive(ctx);
            }
        });
        characteristics.add(new WriteWithoutResponseCharacteristic(Characteristics.tacx_control) {
            @Override
            public BleParser getParser(MainService ctx) {
                return new BleParser.TacxTransmit(ctx);
            }
        });
        UUID_SERVICE_MAP.put(Services.tacx, characteristics);

        characteristics = new ArrayList<>();
        characteristics.add(new NotifyCharacteristic(Characteristics.heart_rate_measurement) {
            @Override
            public BleParser getParser(MainService ctx) {
                return new BleParser.Hrm(ctx);
            }
        });

        UUID_SERVICE_MAP.put(Services.heart_rate, characteristics);
    }

    /**
     * A scanned peripheral identified by its MAC address, whose potential capabilities are derived
     * once from its advertised services.
     */
    static public class BleDevice extends DeviceImpl {

        /**
         * Returns at once when capabilities were already set; a null or empty list leaves them
         * null, which makes both scan callbacks skip the device. Matches go into a set so a sensor
         * given by several services appears once: heart rate plus cycling power yields POW, TOR,
         * CAD, SPD and HRM, then ordered by Sensor.sort_order.
         */
        public void discover_capabilities(List<UUID> advertised_services) {
            if (getPotentialCapabilities() != null) return;
            if (advertised_services == null || advertised_services.isEmpty())
                return;

            Set<Sensor> found_capabilities = new ArraySet<>();

            for (UUID service : advertised_services) {
                if (service.equals(Services.cycling_speed_cadence)) {
                    found_capabilities.add(Sensor.CAD);
                    found_capabilities.add(Sensor.SPD);
                } else if (service.equals(Services.cycling_power)) {
                    // For cycling power, FEC is added only when the lower-cased display name
                    // contains one of these substrings; any other power service still gets POW,
                    // TOR, CAD and SPD.
                    String[] powers = new String[]{"kickr", "wahoo", "stages", "magnus"};
                    String lowDeviceName = display_name.toLowerCase();

                    if (Util.containsAny(lowDeviceName, powers)) {
                        found_capabilities.add(Sensor.POW);
                        found_capabilities.add(Sensor.TOR);
                        found_capabilities.add(Sensor.CAD);
                        found_capabilities.add(Sensor.SPD);
                        found_capabilities.add(Sensor.FEC);
                    } else {
                        found_capabilities.add(Sensor.POW);
                        found_capabilities.add(Sensor.TOR);
                        found_capabilities.add(Sensor.CAD);
                        found_capabilities.add(Sensor.SPD);
                    }
                } else if (service.equals(Services.heart_rate)) {
                    found_capabilities.add(Sensor.HRM);
                } else if (service.equals(Services.tacx) || service.equals(Services.ftms)) {
                    // Both fitness machine services give the same set, which lacks TOR.
                    found_capabilities.add(Sensor.POW);
                    found_capabilities.add(Sensor.CAD);
                    found_capabilities.add(Sensor.SPD);
                    found_capabilities.add(Sensor.FEC);
                }
            }

            // Rebuilding the list in Sensor.sort_order makes the result independent of
            // advertisement order and of the set's iteration order.
            List<Sensor> sorted_capabilities = new ArrayList<>();
            for (Sensor sensor : Sensor.sort_order) {
                if (found_capabilities.contains(sensor))
                    sorted_capabilities.add(sensor);
            }

            setPotentialCapabilities(sorted_capabilities);
        }

        public BleDevice(String macAddress, String name) {
            device_key = macAddress;
            device_type = "MAC";
            display_name = name;
        }
    }

    /**
     * Created on the thread that builds the receiver, which therefore needs a Looper; it runs the
     * reconnect pass and every posted teardown. close sets it to null, and the scheduling paths
     * check for that.
     */
    public Handler mHandler = new Handler();

    /**
     * Owns the slot pool and records which MAC address holds each slot.
     */
    public ChildProcessTracker mChildProcessTracker = new ChildProcessTracker();

    /**
     * MAC address to the handle of the child serving it; an entry is added only after the child
     * binds and passes the checks in onServiceConnected, and removed by connect and disconnect.
     */
    public HashMap<String, ConnectionManagementInterface> connectionManagementMap = new HashMap<>();

    /**
     * Periodic pass over used slots, first scheduled ten seconds after construction.
     */
    public final Runnable mReconnectRunnable;

    public BleMultiprocessReceiver(MainService ctx) {
        super(ctx);

        // Stops each sandboxed service class that may still be running from an earlier run before
        // any slot is handed out; a class missing from the app is logged and skipped, and
        // stopService reports false when nothing was running.
        for (int i = 0; i < BleReceiverService.N_PROCESSES; ++i) {
            String className = "lorvevo" + ".SandboxedProcessService" + i;

            Intent service = null;
            try {
                service = new Intent(ctx, Class.forName(className));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            if (service != null) {
                boolean result = ctx.stopService(service);
                Log.i(TAG, "Attempting to stop " + className + ": " + result);
            }
        }

        // The counter i persists between runs, so each run handles the next used slot after the
        // previous one. With three slots and only slot 1 used: getMac(0) is null, getMac(1) gives
        // the MAC and i becomes 2; the next run tries getMac(2) and getMac(3), both null, i
        // reaches 4, above the slot count, so i resets and the pass restarts five seconds later.
        mReconnectRunnable = new Runnable() {
            int i = 0;

            @Override
            public void run() {

                String mac = null;
                do {
                    mac = mChildProcessTracker.getMac(i++);
                } while (mac == null && i <= BleReceiverService.N_PROCESSES);

                if (i > BleReceiverService.N_PROCESSES) {
                    i = 0;
                    if (mHandler != null)
                        mHandler.postDelayed(this, 5000);
                    return;
                }

                // A slot whose child has not finished binding has no handle yet and is passed over
                // at once.
                if (mac == null || connectionManagementMap.get(mac) == null) {
                    if (mHandler != null)
                        mHandler.post(this);
                    return;
                }

                Log.i(TAG, "Reconnecting process: " +
                        mChildProcessTracker.usedProcesses.get(mac));

                if (mHandler != null) {
                    ConnectionManagementInterface iface = connectionManagementMap.get(mac);
                    if (iface != null) {
                        // A false result means the child was found disconnected and asked to
                        // reconnect, so the pass waits five seconds before the next slot; true
                        // lets it continue immediately.
                        if (iface.reconnect())
                            mHandler.post(this);
                        else
                            mHandler.postDelayed(this, 5000);
                    }
                }

            }
        };

        mHandler.postDelayed(mReconnectRunnable, 10000);
    }

    /**
     * Stops the same sandboxed service classes as the constructor, without needing a receiver
     * instance.
     */
    public static void killProcesses(Context context) {
        for (int i = 0; i < BleReceiverService.N_PROCESSES; ++i) {
            String className = "lorvevo" + ".SandboxedProcessService" + i;

            Intent service = null;
            try {
                service = new Intent(context, Class.forName(className));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            if (service != null) {
                boolean result = context.stopService(service);
                Log.i(TAG, "Attempting to stop " + className + ": " + result);
            }
        }
    }

    @Override
    public void connect(MainService ctx, DeviceImpl dev) {

        // Only a device in DISCONNECTED state is connected; a device that getDeviceImpl cannot
        // resolve is ignored.
        BleDevice device = (BleDevice) getDeviceImpl(dev);
        if (device == null || device.getConnectionState() != STATE.DISCONNECTED) return;

        // The state becomes connecting before a slot is requested, and parsers left from any
        // earlier connection are closed.
        setDeviceConnecting(ctx, device);
        device.closeRegisteredParsers();

        // An old child still assigned to this MAC is torn down in a posted task, so its slot
        // returns to the pool only after this call and cannot serve the request below; once a new
        // slot is mapped, that teardown leaves the device state alone.
        final ConnectionManagementInterface management =
                connectionManagementMap.remove(device.getMacAddress());

        if (management != null) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        management.disconnect();
                    }
                });
            }
        }

        // With no slot free the device goes back to disconnected without a notice, which would
        // connect it again at once; its next advertisement tries again.
        if (!mChildProcessTracker.requestNewProcess(ctx, device))
            device.setConnectionState(STATE.DISCONNECTED);
    }

    @Override
    public void disconnect(MainService ctx, DeviceImpl dev) {

        // Nothing happens for unknown or already disconnected devices, or at all once close has
        // cleared mHandler.
        BleDevice device = (BleDevice) getDeviceImpl(dev);
        if (device == null || device.isDisconnected())
            return;

        if (mHandler != null) {

            // The device is marked disconnected and its parsers closed before teardown is posted;
            // when the handle's disconnect runs, the MAC still points to its slot, so it marks the
            // device disconnected again and drops the mapping.
            setDeviceDisconnected(ctx, device);
            device.closeRegisteredParsers();

            final ConnectionManagementInterface management =
                    connectionManagementMap.remove(device.getMacAddress());
            if (management != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        management.disconnect();
                    }
                });
            }

            // The device is pushed to devicesFound again after its state change.
            devicesFound.onNext(device);
        }
    }

    /**
     * Each of the N_PROCESSES slots is named by its service class name and sits either in
     * freeProcesses or as the value of one usedProcesses entry (MAC to class name); both
     * collections are changed under the freeProcesses lock.
     */
    public class ChildProcessTracker {
        public final List<String> freeProcesses = new ArrayList<>();
        public final HashMap<String, String> usedProcesses = new HashMap<>();

        public ChildProcessTracker() {
            for (int i = 0; i < BleReceiverService.N_PROCESSES; ++i) {
                String processName =
                        "lorvevo" + ".SandboxedProcessService" + i;
                synchronized (freeProcesses) {
                    freeProcesses.add(processName);
                }
            }
        }

        /**
         * Reverse lookup from slot index to the MAC holding it by a linear search; an index with
         * no holder, including N_PROCESSES itself, gives null, which ends the reconnect pass's
         * scan.
         */
        public String getMac(int i) {
            String processName =
                    "lorvevo" + ".SandboxedProcessService" + i;

            for (Map.Entry<String, String> device : usedProcesses.entrySet()) {
                if (device.getValue().equals(processName))
                    return device.getKey();
            }

            return null;
        }

        /**
         * Returns false and starts nothing when every slot is in use.
         */
        public final boolean requestNewProcess(final MainService ctx, final BleDevice device) {
            // The whole request holds the freeProcesses lock, so two concurrent requests cannot
            // take the same free slot.
            synchronized (freeProcesses) {

                final String mac = device.getMacAddress();

                if (freeProcesses.isEmpty())
                    return false;

                // Slots are taken from the front of the list and returned at the back, so a slot
                // just freed is reused last.
                final String processName = freeProcesses.remove(0);

                // The mapping is recorded before the service starts; onServiceConnected and the
                // handle's disconnect compare against it to tell whether this slot is still the
                // device's current one.
                usedProcesses.put(mac, processName);

                Intent service = null;
                try {
                    service = new Intent(ctx, Class.forName(processName));
                } catch (ClassNotFoundException e) {
                    return false;
                }

                final Intent finalService = service;

                // Runs when the child binds, which may be after the device was disconnected or
                // moved to a newer slot.
                ChildProcessConnection connection = new ChildProcessConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.d(TAG, "onServiceConnected: " + name.toShortString());

                        final ChildProcessConnection connection = this;

                        // Parsers of this connection only, keyed by the characteristic UUID string
                        // from the child; binder callbacks and the teardown both use it, hence the
                        // lock on it.
                        final HashMap<String, Parser> parsers = new HashMap<>();

                        // Parsers from an earlier connection of the device are closed before new
                        // ones are created.
                        device.closeRegisteredParsers();

                        try {
                            final IReceiverInterface iface = IReceiverInterface
                                    .Stub.asInterface(service);

                            // getPid is a remote call; a RemoteException here or from register is
                            // only logged, and no handle is stored for the connection.
                            int pid = iface.getPid();

                            // The handle captures this connection, slot name and parser map, so
                            // each handle acts only on its own slot.
                            final ConnectionManagementInterface management = new ConnectionManagementInterface() {
                                @Override
                                public void disconnect() {


                                    synchronized (freeProcesses) {

                                        try {
                                            // unbindService throws IllegalArgumentException when
                                            // the connection is no longer bound, for example on a
                                            // repeated disconnect; that is logged and teardown
                                            // goes on.
                                            ctx.unbindService(connection);
                                            Log.i(TAG, "Unbinding service " + processName);
                                        } catch (IllegalArgumentException e) {
                                            e.printStackTrace();
                                        }

                                        Log.i(TAG, "Disconnecting service " + processName);

                                        // A device that has since moved to another slot keeps its state.
                                        boolean current = processName.equals(usedProcesses.get(mac));
                                        if (current)
                                            setDeviceDisconnected(ctx, device);

                                        // Every parser of this connection is closed, whether or
                                        // not the slot is still current.
                                        synchronized (parsers) {
                                            for (Parser parser : parsers.values()) {
                                                parser.close();
                                            }
                                        }

                                        synchronized (freeProcesses) {
                                            // The slot always goes back to the free list, but the
                                            // MAC mapping is removed only when it still names this
                                            // slot, so a newer connection's mapping survives.
                                            freeProcesses.add(processName);
                                            if (current)
                                                usedProcesses.remove(mac);
                                        }

                                        // The service was started as well as bound, so after
                                        // unbinding it is also stopped here.
                                        ctx.stopService(finalService);
                                    }
                                }

                                // Returns false only after finding the child disconnected and
                                // asking it to reconnect; a connected child or a failed remote
                                // call gives true.
                                @Override
                                public boolean reconnect() {
                                    try {
                                        if (!iface.isConnected()) {
                                            iface.reconnect();
                                            return false;
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                }
                            };

                            // A process whose device was disconnected or moved to another slot
                            // before this point is torn down instead of registered.
                            if (device.isDisconnected() || !processName.equals(usedProcesses.get(mac))) {
                                management.disconnect();
                                return;
                            }

                            // Stored only after the checks above, so the reconnect pass, connect
                            // and disconnect see handles only for slots that were current at bind
                            // time.
                            connectionManagementMap.put(mac, management);

                            Log.i(TAG, "pid: " + pid);

                            // Passes the MAC to the child together with this callback; its methods
                            // are invoked on binder threads, which is why the parser map is
                            // locked.
                            iface.register(mac, new IReceiverCallbackInterface.Stub() {
                                @Override
                                public IParserCallbackInterface requestParserCallbackInterface(
                                        String uuidService, String uuid, IParserCallbackInterface listener)
                                        throws RemoteException {

                                    // Both strings must be valid UUIDs, as UUID.fromString throws
                                    // IllegalArgumentException otherwise; the characteristic is
                                    // then searched only within its reported service's list.
                                    UUID service_uuid = UUID.fromString(uuidService);
                                    UUID char_uuid = UUID.fromString(uuid);

                                    if (UUID_SERVICE_MAP.containsKey(service_uuid)) {
                                        for (Characteristic characteristic : UUID_SERVICE_MAP
                                                .get(service_uuid)) {
                                            if (characteristic.mUuid.compareTo(char_uuid) == 0) {

                                                String display_name = device.display_name;

                                                // A repeated request for the same characteristic
                                                // string replaces the earlier parser, which is
                                                // closed and unregistered from the device first.
                                                synchronized (parsers) {
                                                    if (parsers.containsKey(uuid)) {
                                                        Parser parser = parsers.get(uuid);
                                                        if (parser != null) {
                                                            parser.close();
                                                            device.unregister_parser(parser);
                                                        }
                                                    }
                                                }

                                                // The new parser gets the display name and UUID, is
                                                // tied to the device, stored under the same key and
                                                // registered on the device, then given the child's
                                                // listener; on_ble_connect runs before the stub is
                                                // returned, so all this precedes any onData call.
                                                BleParser parser = characteristic.getParser(ctx);

                                                Log.d(TAG, "Creating " +
                                                        parser.getClass().getSimpleName() + " for " + char_uuid);

                                                parser.init(display_name, char_uuid);
                                                parser.setDevice(device);

                                                synchronized (parsers) {
                                                    parsers.put(uuid, parser);
                                                }

                                                device.register_parser(parser);
                                                parser.setInterface(listener);

                                                // Every data packet from the child goes straight to
                                                // parseBle; requestRead always answers false.
                                                IParserCallbackInterface.Stub callbackInterfaceStub = new IParserCallbackInterface.Stub() {
                                                    @Override
                                                    public void onData(byte[] data) throws RemoteException {
                                                        parser.parseBle(data);
                                                    }

                                                    @Override
                                                    public boolean requestRead() throws RemoteException {
                                                        return false;
                                                    }
                                                };

                                                parser.on_ble_connect();

                                                return callbackInterfaceStub;
                                            }
                                        }
                                    }

                                    // An unknown pair still gets a stub so the child has a
                                    // callback, but any data sent to it is rejected with a
                                    // RemoteException.
                                    return new IParserCallbackInterface.Stub() {
                                        @Override
                                        public void onData(byte[] data) throws RemoteException {
                                            throw new RemoteException(
                                                    "No parser available for this characteristic.");
                                        }

                                        @Override
                                        public boolean requestRead() throws RemoteException {
                                            return false;
                                        }
                                    };
                                }

                                @Override
                                public void onConnectionStateChange(int status, int newState) throws RemoteException {
                                    // Only two transitions are acted on: a GATT disconnect of a
                                    // connected device moves it back to connecting, keeping its
                                    // slot and handle for the reconnect pass, and a GATT connect
                                    // of a connecting device marks it connected; every other
                                    // combination is ignored.
                                    if (newState == BluetoothProfile.STATE_DISCONNECTED &&
                                            device.isConnected()) {
                                        setDeviceConnecting(ctx, device);
                                    } else if (newState == BluetoothProfile.STATE_CONNECTED &&
                                            device.isConnecting()) {
                                        setDeviceConnected(ctx, device);
                                    }
                                }
                            });

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };

                // Starting as well as binding means unbinding alone does not stop the service; the
                // handle's disconnect stops it. The bind result is only logged and the request
                // reports true either way.
                ctx.startService(service);

                boolean result = ctx.bindService(service, connection,
                        Context.BIND_ABOVE_CLIENT);
                Log.i(TAG, "Binding service " + processName + ": " + result);

                return true;
            }
        }
    }

    /**
     * disconnect tears down one slot and returns it to the pool; reconnect returns false when it
     * had to ask the child to reconnect.
     */
    public interface ConnectionManagementInterface {
        void disconnect();

        boolean reconnect();
    }

    /**
     * True when another connected, saved Bluetooth power device reports a left or right location,
     * accepts association, and its name first differs from this one, ignoring digits, at a
     * character that is l, L, r or R.
     */
    public boolean isDeviceDualSidedPowermeter(Device device) {
        final BleDevice bleDevice = (BleDevice) getDeviceImpl(device);

        if (bleDevice == null) {
            return false;
        }

        if (bleDevice.hasPotentialCapability(Sensor.POW)) {
            for (final DeviceImpl secondDevice : mDevices.values()) {
                if (secondDevice.isConnected() && secondDevice.isSaved() &&
                        !secondDevice.sameDevice(bleDevice) &&
                        secondDevice.hasPotentialCapability(Sensor.POW) &&
                        secondDevice.isBluetoothDevice()) {

                    final BleParser.PowerLocation parser =
                            secondDevice.get_parser(BleParser.PowerLocation.class);
                    if (parser != null && parser.isLeftOrRight() && bleDevice.canBeAssociatedDevice(secondDevice)) {

                        final String part1 = bleDevice.display_name;
                        final String part2 = secondDevice.display_name;

                        // Positions holding a digit in either name, or the same character in both,
                        // are skipped and the scan stops at the first other position. "Crank L
                        // 1234" against "Crank R 5678" stops at index 6, L against R, giving 1;
                        // "Crank A" against "Crank L" also gives 1 since one side suffices; "Crank
                        // A" against "Crank B" gives 0, and a name that prefixes the other never
                        // sets it.
                        int countDiff = 0;

                        for (int i = 0, n = Math.min(part1.length(), part2
                                .length()); i < n; ++i) {

                            final char c1 = part1.charAt(i);
                            final char c2 = part2.charAt(i);

                            if (Character.isDigit(c1) || Character.isDigit(c2)) {
                                continue;
                            }

                            if (c1 == c2) {
                                continue;
                            }
                            if ("lLrR".indexOf(c1) != -1 || "lLrR".indexOf(c2) != -1) {
                                countDiff = 1;
                            }
                            break;
                        }

                        if (countDiff == 1) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Runs for a power device not already saved with an associated device, using the same pairing
     * test as isDeviceDualSidedPowermeter minus the isBluetoothDevice check. On a match a saved
     * device becomes the second device's associated one; an unsaved one first copies the second
     * device's selected capabilities and is saved, then is stored as its associated device;
     * updateDevice follows either way, and the loop continues over the remaining devices.
     */
    public final synchronized void connectIfDeviceIsDualSidedPowermeter(BleDevice bleDevice) {
        if (!(bleDevice.isSaved() && bleDevice.getAssociatedDevice() != null) && bleDevice
                .hasPotentialCapability(Sensor.POW)) {

            for (final DeviceImpl secondDevice : mDevices.values()) {
                if (secondDevice.isConnected() && secondDevice.isSaved() &&
                        !secondDevice.sameDevice(bleDevice) &&
                        secondDevice.hasPotentialCapability(Sensor.POW)) {

                    final BleParser.PowerLocation parser =
                            secondDevice.get_parser(BleParser.PowerLocation.class);
                    if (parser != null && parser.isLeftOrRight() && bleDevice.canBeAssociatedDevice(secondDevice)) {

                        final String part1 = bleDevice.display_name;
                        final String part2 = secondDevice.display_name;

                        int countDiff = 0;

                        for (int i = 0, n = Math.min(part1.length(), part2
                                .length()); i < n; ++i) {

                            final char c1 = part1.charAt(i);
                            final char c2 = part2.charAt(i);

                            if (Character.isDigit(c1) || Character.isDigit(c2)) {
                                continue;
                            }

                            if (c1 == c2) {
                                continue;
                            }
                            if ("lLrR".indexOf(c1) != -1 || "lLrR".indexOf(c2) != -1) {
                                countDiff = 1;
                            }
                            break;
                        }

                        if (countDiff == 1) {

                            if (bleDevice.isSaved()) {
                                secondDevice.setAssociatedDevice(bleDevice);
                            } else {
                                bleDevice.setSelectedCapabilities(secondDevice.getSelectedCapabilities());
                                bleDevice.save();
                                secondDevice.saveAssociatedDevice(bleDevice);
                            }

                            updateDevice(bleDevice);
                        }
                    }
                }
            }
        }
    }

    @Override
    public Device onDeviceFound(MainService ctx, DeviceImpl dev) {

        // Pair detection runs before super.onDeviceFound, so any association is already set when
        // the base class sees the device.
        BleDevice device = (BleDevice) dev;

        connectIfDeviceIsDualSidedPowermeter(device);

        return super.onDeviceFound(ctx, device);
    }

    @Override
    public void close(MainService ctx) {
        // Scanning stops, the reconnect pass is removed and each remaining handle's disconnect is
        // posted; those posts still run after mHandler is cleared because the Handler keeps them.
        // A null mHandler stops disconnect and the reconnect pass from scheduling more work.
        super.close(ctx);

        stopScan();

        if (mHandler != null) {
            mHandler.removeCallbacks(mReconnectRunnable);

            for (final ConnectionManagementInterface connection :
                    connectionManagementMap.values()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connection.disconnect();
                    }
                });
            }
            mHandler.removeCallbacks(mReconnectRunnable);
        }
        mHandler = null;
    }

    @Override
    public void stopScan() {
        // The callback stopped matches the scanner that startScan chose for this API level;
        // without an adapter nothing is stopped.
        BluetoothAdapter mBluetoothAdapter =
                BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (customAPI21BleCallback != null) {
                customAPI21BleCallback.stop();
            }
        } else {
            if (mLeScanCallback != null) {
                mLeScanCallback.stop();
            }
        }
    }

    /**
     * Pre-API-21 scan callback; BleUtil parses the raw scan record for the name and service UUIDs.
     */
    public class CustomLeScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[]
                scan_record) {

            // Results delivered after stop are dropped.
            if (!isScanning) return;

            BleUtil.BleAdvertisedData data = BleUtil.parseAdvertisedData(scan_record);

            String macAddress = bluetoothDevice.getAddress();
            String deviceName = null;

            // The advertised name wins over the device's cached name, and results with neither are
            // ignored because the name is part of the lookup key.
            if (data.getName() != null) {
                deviceName = data.getName();
            } else {
                deviceName = bluetoothDevice.getName();
            }
            if (deviceName == null) {
                return;
            }

            // The lookup key is the address followed by the name, so a device advertising under a
            // new name is not found as the same entry.
            BleDevice device = (BleDevice) mDevices.get(macAddress + deviceName);
            if (device == null) {
                final BleDevice newDevice = new BleDevice(macAddress, deviceName);
                newDevice.discover_capabilities(data.getUuids());
                newDevice.updateRssi(rssi);
                // A new device with no recognised service is not stored, so each of its
                // advertisements is parsed again; a known device is re-emitted only when
                // updateRssi returns true.
                if (newDevice.getPotentialCapabilities() == null || newDevice.getPotentialCapabilities()
                        .isEmpty()) {
                    return;
                }
                mDevices.put(newDevice.getDeviceIdentifier(), newDevice);
                devicesFound.onNext(newDevice);
            } else if (device.updateRssi(rssi)) {
                devicesFound.onNext(device);
            }
        }

        public boolean isScanning = true;

        /**
         * Self reference handed to stopLeScan; stop clears it and isScanning, and startScan then
         * builds a new callback instead of reusing this one.
         */
        public CustomLeScanCallback mCustomLeScanCallback = this;

        public void stop() {
            Log.i(TAG, "Stopping scan");
            BluetoothAdapter.getDefaultAdapter().stopLeScan(mCustomLeScanCallback);
            mCustomLeScanCallback = null;
            isScanning = false;
        }
    }

    public CustomLeScanCallback mLeScanCallback = null;


    @SuppressLint("NewApi")
    public class CustomAPI21BleCallback extends android.bluetooth.le.ScanCallback {

        /**
         * Results without advertised service UUIDs are dropped at once, since capabilities come
         * only from them; the rest follows the same steps as the pre-API-21 callback.
         */
        public final void processResult(ScanResult result) {

            if ((result.getScanRecord() == null || result.getScanRecord().getServiceUuids()
                    == null
                    || result.getScanRecord().getServiceUuids().isEmpty())) {
                return;
            }

            final BluetoothDevice device = result.getDevice();

            String macAddress = device.getAddress();
            int rssi = result.getRssi();
            String deviceName = null;

            if (result.getScanRecord().getDeviceName() != null) {
                deviceName = result.getScanRecord().getDeviceName();
            } else {
                deviceName = device.getName();
            }
            if (deviceName == null) {
                return;
            }

            BleDevice bleDevice = (BleDevice) mDevices.get(macAddress + deviceName);
            if (bleDevice == null) {
                final BleDevice newDevice = new BleDevice(macAddress, deviceName);
                // ParcelUuid values are unwrapped to plain UUIDs before capability discovery.
                newDevice.discover_capabilities(
                        Util.map(result.getScanRecord().getServiceUuids(),
                                new Util.FunctionTU<UUID, ParcelUuid>() {
                                    @Override
                                    public UUID eval(ParcelUuid arg) {
                                        return arg.getUuid();
                                    }
                                })
                );
                newDevice.updateRssi(rssi);
                if (newDevice.getPotentialCapabilities() == null || newDevice.getPotentialCapabilities()
                        .isEmpty()) {
                    return;
                }
                mDevices.put(newDevice.getDeviceIdentifier(), newDevice);
                devicesFound.onNext(newDevice);
            } else if (bleDevice.updateRssi(rssi)) {
                devicesFound.onNext(bleDevice);
            }
        }

        public boolean isScanning = true;

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            if (!isScanning) return;

            processResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            if (!isScanning) return;

            for (ScanResult sr : results) {
                processResult(sr);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        /**
         * Stops the scan when the LE scanner is still available, then clears isScanning and the
         * receiver's customAPI21BleCallback field so the next startScan builds a new callback.
         */
        public void stop() {

            BluetoothLeScanner scanner =
                    BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            Log.i(TAG, "Stopping scan");
            if (scanner != null) scanner.stopScan(this);
            isScanning = false;
            customAPI21BleCallback = null;
        }
    }

    public CustomAPI21BleCallback customAPI21BleCallback = null;

    @Override
    public void startScan(MainService ctx) {
        // No scan starts without BLE support, while the receiver is closing, without an adapter
        // or, on API 21 and later, without an LE scanner.
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager
                .FEATURE_BLUETOOTH_LE) || closing.get()) {
            return;
        }

        BluetoothAdapter mBluetoothAdapter =
                BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner =
                    BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

            if (scanner == null) return;
            // A scan starts only when no callback is active, so repeated calls do not stack scans.
            if (customAPI21BleCallback == null || !customAPI21BleCallback.isScanning) {
                customAPI21BleCallback = new CustomAPI21BleCallback();
                scanner.startScan(customAPI21BleCallback);
            }
        } else {

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mLeScanCallback == null || !mLeScanCallback.isScanning) {
                // The new callback is assigned inside the stopLeScan argument, so that call
                // targets a callback not yet started; startLeScan then starts it.
                bluetoothAdapter.stopLeScan(mLeScanCallback = new CustomLeScanCallback());
                bluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
    }
}
