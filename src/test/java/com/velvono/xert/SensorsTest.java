/*
 * Drives sensor pairing and data flow end to end under Robolectric. A built advertisement is fed
 * to every registered scan callback. The settings screens' sensor lists are then tapped through,
 * and the sandboxed process service's GATT connection is answered by shadowed Bluetooth objects.
 * openSettings stores the MainActivity and the MainService it starts in the two fields, and later
 * assertions read them. Some tests skip the screens and call the receiver directly, then read its
 * process-slot tracker, device map or parser executor. processSlot0 has to run before a connection
 * is attempted, so that binding to slot 0 returns the in-test service.
 */
package com.velvono.xert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velvono.xert.Receiver.BleMultiprocessReceiver;
import com.velvono.xert.Receiver.RealmDevice;
import com.velvono.xert.Receiver.Receiver;
import com.velvono.xert.UI.ClickFilter;
import com.velvono.xert.UI.SendLogsFragment;
import com.velvono.xert.Utils.XertLogger;
import com.velvono.xert.home.ExternalDevicesByTypeFragment;
import com.velvono.xert.home.ExternalDevicesFragment;
import com.velvono.xert.pro.R;
import com.velvono.xert.sensors.SensorsActivity;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import lorvevo.BleReceiverService;
import lorvevo.IParserCallbackInterface;
import lorvevo.IReceiverCallbackInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// Bluetooth comes from Robolectric's shadows: scan results go to the app's scan callback, and the
// sensor's GATT server answers through ShadowBluetoothGatt.
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    /**
     * Set by openSettings; the power-meter test later uses it to start a ride from the ride
     * screen.
     */
    MainActivity main;
    /**
     * Either built from the start intent the app issued (openSettings) or built directly by tests
     * that never open the screens.
     */
    MainService service;

    @Before
    public void bluetoothOnAndNoStoredDevices() {
        // Marks the device as supporting Bluetooth LE for any code that checks the package
        // manager's feature list.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Realm realm = Realm.getDefaultInstance();
        // Deleting every stored RealmDevice means no test starts with a paired sensor left by
        // another; the instance is closed again after use.
        realm.executeTransaction(r -> r.delete(RealmDevice.class));
        realm.close();
    }

    /**
     * Polls up to 300 rounds. Each round moves the main looper on by 100 ms of fake time, then
     * sleeps 10 ms of real time so background threads can progress. A condition met on round 5 has
     * seen 500 ms of looper time; at most 30 s pass. It returns quietly on timeout, so the
     * caller's next assertion reports the failure.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * Depth-first over the manager's fragments and each one's child manager, returning the first
     * instance of the type, or null when none is attached anywhere.
     */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            T found = type.isInstance(f) ? type.cast(f) : find(f.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * ClickFilter.Instance is static and shared, so it is cleared before every click to keep state
     * from an earlier tap out of this one.
     */
    static void tap(View v) {
        ClickFilter.Instance = null;
        v.performClick();
    }

    // The ride screen's settings button; the main service starts as the app starts it.
    FragmentLauncherActivity openSettings() throws InterruptedException {
        // setup runs the activity through create, start and resume, so its views exist for the
        // call below.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.goToSettings(main.findViewById(android.R.id.content));
        // Robolectric only records a started service and does not run it, so the intent is taken
        // from the record and the service is built from it, with flags 0 and start id 1.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(MainService.class, start).create().startCommand(0, 1).get();
        // The settings screen is also only recorded as a started activity; it is built from that
        // intent and returned.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(FragmentLauncherActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    // What the system does for bindService on process slot 0: it runs the sandboxed service and
    // hands over its binder as seen from another process, so calls go through parcels.
    static BleReceiverService processSlot0() throws Exception {
        // Robolectric's bindService returns whatever binder is registered for the intent; the
        // service is created here and its onBind result is wrapped.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), lorvevo.SandboxedProcessService0.class);
        BleReceiverService s = Robolectric.buildService(lorvevo.SandboxedProcessService0.class, intent).create().get();
        IBinder local = s.onBind(intent);
        // The wrapper holds no local interface and only forwards transact. Because of this,
        // queryLocalInterface gives null, AIDL's asInterface builds a proxy, and every argument is
        // marshalled through a Parcel as between processes.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), remote);
        return s;
    }

    // An advertisement with flags, one 16-bit service UUID and the complete local name.
    static void advertise(String mac, String name, int uuid16) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Three length-prefixed AD structures: flags, the 16-bit service UUID list with the UUID
        // low byte first (0x180D gives 0x0D, 0x18), and the complete local name. The name's length
        // byte counts its characters plus the type byte ("HRM-Strap" gives 10), so one byte per
        // character is assumed.
        b.writeBytes(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) uuid16, (byte) (uuid16 >> 8), (byte) (name.length() + 1), 0x09});
        b.writeBytes(name.getBytes());
        // A fixed RSSI of -60 and timestamp 0.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(b.toByteArray()), -60, 0);
        // The callback list is copied first, so a callback that starts or stops a scan while
        // handling the result does not change the list being walked. Type 1 is
        // CALLBACK_TYPE_ALL_MATCHES.
        for (ScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            cb.onScanResult(1, result);
        }
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService s, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ);
        // Each characteristic carries the writable client configuration descriptor, which a client
        // writes to turn notifications or indications on.
        c.addDescriptor(new BluetoothGattDescriptor(BleMultiprocessReceiver.UUID_CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(c);
        return c;
    }

    // Sensors tab -> the type's list -> tap the found device; returns the type's list.
    ExternalDevicesByTypeFragment pair(FragmentLauncherActivity settings, int typeRow, String mac, String name, int uuid16) throws InterruptedException {
        ExternalDevicesFragment sensors = find(settings.getSupportFragmentManager(), ExternalDevicesFragment.class);
        advertise(mac, name, uuid16);
        // The advertisement is sent before this wait, and the row count reaching 1 shows the scan
        // result was classified under that type.
        waitFor(() -> sensors.devices.get(typeRow).count() == 1);
        tap(sensors.devicesListView.findViewHolderForAdapterPosition(typeRow).itemView);
        // Tapping the type row starts SensorsActivity; like other started activities it is only
        // recorded, so it is built here from the recorded intent.
        ExternalDevicesByTypeFragment list = Robolectric.buildActivity(SensorsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get().sensorsFragment;
        waitFor(() -> list.listViewAdapter.getItemCount() == 1);
        // Tapping the single listed device is what pairs it, and the heart-rate test checks the
        // stored device right after this returns.
        tap(list.devicesListView.findViewHolderForAdapterPosition(0).itemView);
        return list;
    }

    // The sensor accepts the connection made in the process service and offers its GATT service.
    static BluetoothGatt connect(BleReceiverService process, String mac, BluetoothGattService gattService) throws InterruptedException {
        // mGatt becomes non-null once the process service has opened its GATT client; only then is
        // there a shadow to give a service to.
        waitFor(() -> process.mGatt != null);
        BluetoothGatt gatt = process.mGatt.get();
        // The service is registered before the connection change, so a discovery started on
        // connecting finds it.
        shadowOf(gatt).addDiscoverableService(gattService);
        // The connection change is reported to the GATT callback registered for that device
        // address.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    // The sensor notifies again on each call, as it does every second.
    static boolean notified(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte... value) {
        // The value is set, then the callback is called directly with it. It always returns true
        // so it can sit inside a waitFor condition: each poll round sends the notification again
        // until the check after it holds.
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        return true;
    }

    /**
     * Text of the first device row's subtitle, where the tests expect the sensor's latest reading.
     */
    static String subtitle(ExternalDevicesByTypeFragment list) {
        View row = list.devicesListView.findViewHolderForAdapterPosition(0).itemView;
        return ((TextView) row.findViewById(R.id.listItemSubtitle)).getText().toString();
    }

    @Test
    public void heartRateStrapIsFoundPairedConnectedAndFeedsHeartRate() throws Exception {
        // Registered first so that the binding made when the strap is paired reaches this service.
        BleReceiverService process = processSlot0();
        ExternalDevicesByTypeFragment list = pair(openSettings(), 2, "00:11:22:33:44:55", "HRM-Strap", 0x180D);
        Realm realm = Realm.getDefaultInstance();
        RealmDevice stored = realm.where(RealmDevice.class).findFirst();
        assertEquals("HRM-Strap", stored.realmGet$display_name());
        assertTrue(stored.realmGet$selected_capabilities().contains("HRM"));
        realm.close();

        BluetoothGattService hr = new BluetoothGattService(BleMultiprocessReceiver.Services.heart_rate, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = characteristic(hr, BleMultiprocessReceiver.Characteristics.heart_rate_measurement, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGatt gatt = connect(process, "00:11:22:33:44:55", hr);
        // The && chain only notifies once the device shows as connected. Flags byte 0 selects an
        // 8-bit rate, so the second byte, 72, is the heart rate expected in the row.
        waitFor(() -> list.deviceList.devices().get(0).isConnected() && notified(gatt, measurement, (byte) 0, (byte) 72) && subtitle(list).equals("72"));
        assertEquals("72", subtitle(list));
        // The same reading reaches the main service's "Heart Rate" measurement, not only the list
        // row.
        assertEquals("72", service.getMeasurement("Heart Rate").getDisplayData());

        // tapped again, the strap is forgotten and its process slot let go
        tap(list.devicesListView.findViewHolderForAdapterPosition(0).itemView);
        // Slots are released asynchronously, so this waits until no device holds one; 16 free
        // afterwards means the whole pool is back.
        waitFor(() -> service.mBleMultiprocessReceiver.mChildProcessTracker.usedProcesses.isEmpty());
        assertEquals(16, service.mBleMultiprocessReceiver.mChildProcessTracker.freeProcesses.size());
        realm = Realm.getDefaultInstance();
        assertEquals(0, realm.where(RealmDevice.class).count());
        realm.close();
        assertTrue(list.deviceList.devices().get(0).device().isDisconnected());
    }

    @Test
    public void powerMeterFeedsPowerAndOpensItsCalibrationMenu() throws Exception {
        BleReceiverService process = processSlot0();
        ExternalDevicesByTypeFragment list = pair(openSettings(), 0, "00:11:22:33:44:66", "PowerMeter", 0x1818);
        BluetoothGattService cp = new BluetoothGattService(BleMultiprocessReceiver.Services.cycling_power, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = characteristic(cp, BleMultiprocessReceiver.Characteristics.cycling_power_measurement, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // A writable, indicating control characteristic sits next to the measurement; the
        // calibration dialog below belongs to this power meter.
        characteristic(cp, BleMultiprocessReceiver.Characteristics.cycling_power_control, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        BluetoothGatt gatt = connect(process, "00:11:22:33:44:66", cp);
        // flags 0, then 250 W; Power is measured while a ride is recorded, started on the ride screen
        waitFor(() -> list.deviceList.devices().get(0).isConnected() && notified(gatt, measurement, (byte) 0, (byte) 0, (byte) 250, (byte) 0)
                && service.filteredPowerData.blockingFirst().getData() == 250);
        // The row shows Power only once a ride is recording, so the measurement is sent again in
        // the next loop until the subtitle reads 250. The bytes are 16-bit flags 0, then 250 + 0 ×
        // 256 = 250 W.
        main.doStartNewActivity(main.findViewById(android.R.id.content));
        waitFor(() -> notified(gatt, measurement, (byte) 0, (byte) 0, (byte) 250, (byte) 0) && subtitle(list).equals("250"));
        assertEquals("250", subtitle(list)); // the row shows the Power measurement

        // The tap goes to the row's settings view rather than the row, and opens the calibration
        // dialog whose title is read next.
        tap(list.devicesListView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sensorItemSettingsView));
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Calibration: PowerMeter", title.getText().toString());
    }

    // A sensor let go while its process is still starting frees its process slot
    @Test
    public void sensorLetGoWhileItsProcessStartsFreesTheSlot() throws Exception {
        // Only the bind registration is needed, so the returned service is not kept.
        processSlot0();
        // Built without a start command, so only what onCreate sets up exists.
        service = Robolectric.buildService(MainService.class).create().get();
        BleMultiprocessReceiver receiver = service.mBleMultiprocessReceiver;
        BleMultiprocessReceiver.BleDevice strap = new BleMultiprocessReceiver.BleDevice("00:11:22:33:44:99", "HRM-Strap");
        strap.setPotentialCapabilities(Collections.singletonList(Receiver.Sensor.HRM));
        // Put straight into the device map, as a scan result would be, so that connect can act on
        // it.
        receiver.mDevices.put(strap.getDeviceIdentifier(), strap);
        receiver.connect(service, strap);
        // Let go before the looper has run, while the slot's process is still starting. Idling
        // afterwards runs that pending start, which must not leave a connection entry or an
        // occupied slot.
        receiver.disconnect(service, strap);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(receiver.connectionManagementMap.isEmpty());
        assertEquals(16, receiver.mChildProcessTracker.freeProcesses.size());
    }

    // A sensor found while every process slot is taken connects once a slot is free again
    @Test
    public void sensorFoundWithEverySlotTakenConnectsOnceOneIsFree() throws Exception {
        service = Robolectric.buildService(MainService.class).create().get();
        BleMultiprocessReceiver receiver = service.mBleMultiprocessReceiver;
        BleMultiprocessReceiver.BleDevice strap = new BleMultiprocessReceiver.BleDevice("00:11:22:33:44:99", "HRM-Strap");
        strap.setPotentialCapabilities(Collections.singletonList(Receiver.Sensor.HRM));
        strap.setCapability(Receiver.Sensor.HRM, true);
        strap.save();
        receiver.mDevices.put(strap.getDeviceIdentifier(), strap);
        // The pool is emptied so the first connect finds no slot; its contents are kept to be
        // restored before the second connect.
        List<String> slots = new ArrayList<>(receiver.mChildProcessTracker.freeProcesses);
        receiver.mChildProcessTracker.freeProcesses.clear();
        receiver.connect(service, strap);
        receiver.mChildProcessTracker.freeProcesses.addAll(slots);
        receiver.connect(service, strap);
        // usedProcesses maps the device address to its slot. The strap holds the first restored
        // slot, so the second connect took a slot as soon as one was free.
        assertEquals(slots.get(0), receiver.mChildProcessTracker.usedProcesses.get("00:11:22:33:44:99"));
    }

    // Notifications that wait for the busy parser thread each keep their own value
    @Test
    public void notificationsWaitingForTheParserKeepTheirValues() throws Exception {
        BleReceiverService process = processSlot0();
        // Registered directly on the binder object rather than through a parcel;
        // requestParserCallbackInterface returns null because the parser is put into
        // parserInterfaceMap by hand below.
        process.mBinder.register("00:11:22:33:44:55", new IReceiverCallbackInterface.Stub() {
            public IParserCallbackInterface requestParserCallbackInterface(String service, String characteristic, IParserCallbackInterface listener) { return null; }
            public void onConnectionStateChange(int status, int newState) { }
        });
        BluetoothGattService hr = new BluetoothGattService(BleMultiprocessReceiver.Services.heart_rate, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = characteristic(hr, BleMultiprocessReceiver.Characteristics.heart_rate_measurement, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGatt gatt = connect(process, "00:11:22:33:44:55", hr);
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        process.parserInterfaceMap.put(measurement, new IParserCallbackInterface.Stub() {
            public void onData(byte[] data) { got.add(Arrays.toString(data)); }
            public boolean requestRead() { return false; }
        });
        CountDownLatch busy = new CountDownLatch(1);
        // A task blocked on the latch holds the parser executor, so both notifications are queued
        // behind it. Both reuse one characteristic object whose value the second setValue
        // overwrites. A queued task that read the characteristic only when it ran would report 80
        // twice.
        process.parserExecutor.submit(() -> { busy.await(); return null; });
        notified(gatt, measurement, (byte) 0, (byte) 72);
        notified(gatt, measurement, (byte) 0, (byte) 80);
        busy.countDown();
        // Waits for an empty task queued after the two notifications. The assertion relies on the
        // parser's tasks running in submission order.
        process.parserExecutor.submit(() -> null).get();
        assertEquals(Arrays.asList("[0, 72]", "[0, 80]"), got);
    }

    @Test
    public void storedStrapReconnectsWhenTheServiceStarts() throws Exception {
        BleMultiprocessReceiver.BleDevice strap = new BleMultiprocessReceiver.BleDevice("00:11:22:33:44:77", "HRM-Strap");
        strap.setPotentialCapabilities(Collections.singletonList(Receiver.Sensor.HRM));
        strap.setCapability(Receiver.Sensor.HRM, true);
        // Saved before any service exists, so the service finds it as a stored, selected device
        // when it starts.
        strap.save();
        BleReceiverService process = processSlot0();
        // Only starts the service; the returned settings screen is not used.
        openSettings();
        // nothing is tapped: the service's scan sees the stored strap and connects it
        advertise("00:11:22:33:44:77", "HRM-Strap", 0x180D);
        waitFor(() -> process.mGatt != null);
        assertEquals("00:11:22:33:44:77", process.mGatt.get().getDevice().getAddress());
        // The strap's map entry reports CONNECTING because the test never simulates the
        // connection.
        assertEquals(Receiver.STATE.CONNECTING, service.mBleMultiprocessReceiver.mDevices.values().iterator().next().getConnectionState());
    }

    @Test
    public void loggingTurnedOnInOptionsIsKeptAndTheLogsTabSharesTheLines() throws Exception {
        FragmentLauncherActivity settings = openSettings();
        PreferenceFragmentStandalone options = find(settings.getSupportFragmentManager(), PreferenceFragmentStandalone.class);
        // Parameters are only clickable once the fragment has built its adapter.
        waitFor(() -> options.mAdapter != null);
        int row = 0;
        while (!options.mParameters.get(row).displayLabel.equals("Enable Logging")) row++;
        ((AbsListView) options.getView()).performItemClick(null, row, row);
        // A fresh DefaultParameters reads the setting back, which shows the click stored it rather
        // than only changing the screen.
        assertTrue(new DefaultParameters().mWorkoutParameters.enableLogging.booleanValue());

        advertise("00:11:22:33:44:88", "HRM-Logged", 0x180D);
        // XertLogger.last(1) must name the advertised device before the logs are shared, so the
        // shared text can contain it.
        waitFor(() -> XertLogger.last(1).contains("HRM-Logged"));
        // Page 2 of the settings tabs holds the logs fragment, which is created only once the
        // pager shows it.
        find(settings.getSupportFragmentManager(), TabbedFragmentLollipop.class).viewPager.setCurrentItem(2);
        waitFor(() -> find(settings.getSupportFragmentManager(), SendLogsFragment.class) != null);
        tap(find(settings.getSupportFragmentManager(), SendLogsFragment.class).getView().findViewById(R.id.sendLogsButton));
        // The shared intent is wrapped in a chooser, so the intent with the log text is read from
        // its EXTRA_INTENT extra.
        Intent shared = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Device found: HRM-Logged"));
        // Logging is turned off again, so later tests do not start with the value this test
        // stored.
        ParameterType.get("Enable Logging").setValue(0);
    }
}
