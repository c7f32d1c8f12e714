package com.velvono.xert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velvono.xert.Receiver.BleMultiprocessReceiver;
import com.velvono.xert.Receiver.RealmDevice;
import com.velvono.xert.UI.ClickFilter;
import com.velvono.xert.home.ExternalDevicesByTypeFragment;
import com.velvono.xert.home.ExternalDevicesFragment;
import com.velvono.xert.pro.R;
import com.velvono.xert.sensors.SensorsActivity;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import lorvevo.BleReceiverService;
import lorvevo.SandboxedProcessService0;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    static final String HRM_MAC = "00:11:22:33:44:55";
    MainActivity main;
    MainService service;

    @Before
    public void bluetoothOnAndNoStoredDevices() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.delete(RealmDevice.class));
        realm.close();
        ClickFilter.Instance = null;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    // The ride screen's settings button, with the main service started as the app starts it.
    FragmentLauncherActivity openSettings() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("A " + System.currentTimeMillis());
        main.goToSettings(main.findViewById(android.R.id.content));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("B " + System.currentTimeMillis());
        service = Robolectric.buildService(MainService.class, start).create().startCommand(0, 1).get();
        System.out.println("C " + System.currentTimeMillis());
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        System.out.println("D " + System.currentTimeMillis());
        FragmentLauncherActivity a = Robolectric.buildActivity(FragmentLauncherActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        System.out.println("E " + System.currentTimeMillis());
        return a;
    }

    // Serves bindService for process slot i with the binder of that sandboxed service.
    static BleReceiverService processService(int i) throws Exception {
        Class<? extends BleReceiverService> type = (Class<? extends BleReceiverService>) Class.forName("lorvevo.SandboxedProcessService" + i);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        BleReceiverService s = Robolectric.buildService(type, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), s.onBind(intent));
        return s;
    }

    static ScanResult advert(String mac, String name, int service) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) service, (byte) (service >> 8)});
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        b.write(n.length + 1);
        b.write(0x09);
        b.writeBytes(n);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        return new ScanResult(device, ScanRecord.parseFromBytes(b.toByteArray()), -60, 0);
    }

    static void deliver(ScanResult result) {
        for (ScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            cb.onScanResult(ScanSettingsCallbackType(), result);
        }
    }

    static int ScanSettingsCallbackType() { return android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES; }

    static BluetoothGattCharacteristic notifying(BluetoothGattService s, UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(BleMultiprocessReceiver.UUID_CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(c);
        return c;
    }

    static boolean notified(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        return true;
    }

    @Test
    public void heartRateStrapIsFoundPairedAndFeedsHeartRate() throws Exception {
        System.out.println("T0 " + System.currentTimeMillis());
        BleReceiverService process = processService(0);
        FragmentLauncherActivity settings = openSettings();
        ExternalDevicesFragment sensors = find(settings.getSupportFragmentManager(), ExternalDevicesFragment.class);
        assertNotNull(sensors);

        System.out.println("T1 " + System.currentTimeMillis());
        deliver(advert(HRM_MAC, "HRM-Strap", 0x180D));
        waitFor(() -> sensors.devices.get(2).count() == 1);
        System.out.println("LISTS " + sensors.devices.get(2).primaryDeviceName() + " / " + sensors.devices.get(2).sensorTypeString());
        sensors.devicesListView.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        SensorsActivity byType = Robolectric.buildActivity(SensorsActivity.class, open).setup().get();
        ExternalDevicesByTypeFragment list = byType.sensorsFragment;
        waitFor(() -> list.listViewAdapter.getItemCount() == 1);
        ClickFilter.Instance = null;
        list.devicesListView.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> process.mGatt != null);
        System.out.println("GATT " + process.mGatt);
        BluetoothDevice strap = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HRM_MAC);
        BluetoothGatt gatt = process.mGatt.get();
        BluetoothGattService hr = new BluetoothGattService(BleMultiprocessReceiver.Services.heart_rate, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = notifying(hr, BleMultiprocessReceiver.Characteristics.heart_rate_measurement);
        shadowOf(gatt).addDiscoverableService(hr);
        shadowOf(strap).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        waitFor(() -> list.deviceList.devices().get(0).isConnected());
        measurement.setValue(new byte[]{0, 72});
        TextView row = list.devicesListView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.listItemSubtitle);
        // the strap notifies each second until the row shows its value
        waitFor(() -> notified(gatt, measurement) && row.getText().toString().equals("72"));
        assertEquals("72", service.getMeasurement("Heart Rate").getDisplayData());
        System.out.println("ROW " + row.getText() + " T " + System.currentTimeMillis());
        Realm realm = Realm.getDefaultInstance();
        System.out.println("STORED " + realm.where(RealmDevice.class).count());
        realm.close();
    }
}
