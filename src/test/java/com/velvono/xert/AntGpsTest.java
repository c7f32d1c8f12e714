package com.velvono.xert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.SimulatedAntDevices;
import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.google.android.gms.maps.model.Polyline;
import com.velvono.xert.Receiver.ExternalDevice;
import com.velvono.xert.Receiver.ExternalDevicesManager;
import com.velvono.xert.Receiver.Parser;
import com.velvono.xert.Receiver.RealmDevice;
import com.velvono.xert.Receiver.Receiver;
import com.velvono.xert.pro.R;

import io.realm.Realm;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AntGpsTest {
    MyApplication app;
    MainService service;
    FT_Device serial;

    @Before
    public void startServiceAndRecord() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.delete(RealmDevice.class));
        realm.close();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the app's sounds
        service = Robolectric.buildService(MainService.class).create().get();
        // Power, speed and distance are measured while a ride is recorded
        app.startActivity(Receiver.getPrimaryActivityType(), null);
    }

    // The simulated devices outlive the test; other tests' scans must not find them.
    @After
    public void discardAndSwitchOff() {
        app.deleteActivity();
        service.close();
        for (int number : new int[]{4242, 4343, 4444}) SimulatedAntDevices.remove(number);
        if (serial != null) D2xxManager.detach(serial);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // Scans as the sensors screen does, then pairs the device of that key from the type's list.
    void pair(Receiver.Sensor type, String key) throws InterruptedException {
        ExternalDevicesManager manager = ExternalDevicesManager.instance();
        manager.scan(app, 60000);
        waitFor(() -> listed(type, key) != null);
        ExternalDevice device = listed(type, key);
        assertNotNull(key + " listed", device);
        manager.connectToDevice(app, device, type, null);
        waitFor(() -> manager.deviceListOfType(type).hasConnectedDevice());
    }

    static ExternalDevice listed(Receiver.Sensor type, String key) {
        for (ExternalDevice d : ExternalDevicesManager.instance().deviceListOfType(type).devices()) {
            if (d.device().getDeviceKey().equals(key)) return d;
        }
        return null;
    }

    // Sends one second of riding each second, as a device does, until done holds.
    static void ride(Runnable second, BooleanSupplier done) throws InterruptedException {
        for (int s = 0; s < 10 && !done.getAsBoolean(); s++) {
            second.run();
            long next = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() >= next);
        }
    }

    double value(String measurement) {
        return service.getMeasurement(measurement).doubleValue();
    }

    @Test
    public void antPowerMeterAndHeartRateStrapReachPowerAndHr() throws Exception {
        SimulatedAntDevices.Device meter = SimulatedAntDevices.add(4242, DeviceType.BIKE_POWER);
        SimulatedAntDevices.Device strap = SimulatedAntDevices.add(4343, DeviceType.HEARTRATE);
        pair(Receiver.Sensor.POW, "4242");
        pair(Receiver.Sensor.HRM, "4343");
        ride(() -> {
            meter.send(250, 0, 90, 0);
            strap.send(0, 140, 0, 0);
        }, () -> value("Power") > 249.5);
        assertEquals(250, value("Power"), 0.5);
        assertEquals(140, value("Heart Rate"), 0.5);
    }

    @Test
    public void fecTrainerReceivesTheTargetPower() throws Exception {
        SimulatedAntDevices.Device trainer = SimulatedAntDevices.add(4444, DeviceType.FITNESS_EQUIPMENT);
        pair(Receiver.Sensor.FEC, "4444");
        new Parser.TargetPowerEvent(210).post(app);
        waitFor(() -> trainer.targetPower != null);
        assertEquals(210, trainer.targetPower.doubleValue(), 0.5);
        // let go, the trainer is asked for no power rather than left at the last target
        ExternalDevicesManager.instance().disconnectFromDevice(app, listed(Receiver.Sensor.FEC, "4444"), Receiver.Sensor.FEC, null);
        waitFor(() -> trainer.targetPower.doubleValue() == 0);
        assertEquals(0, trainer.targetPower.doubleValue(), 0);
    }

    @Test
    public void virtualSpeedSensorTurnsPowerIntoSpeed() throws Exception {
        SimulatedAntDevices.Device meter = SimulatedAntDevices.add(4242, DeviceType.BIKE_POWER);
        pair(Receiver.Sensor.POW, "4242");
        pair(Receiver.Sensor.SPD, "SPEED_FROM_POWER");
        ride(() -> meter.send(250, 0, 90, 0), () -> value("Speed") > 5); // the meter measures no speed
        assertTrue(value("Speed") > 5);
    }

    // The Computrainer's handshake and commands are empty in the code, so only its telemetry runs.
    @Test
    public void serialTrainerIsListedAndItsPowerTelemetryReachesPower() throws Exception {
        serial = D2xxManager.attach("CompuTrainer", "CT1");
        pair(Receiver.Sensor.POW, "FTDI_COMPUTRAINER");
        // 7-byte packet laid out as FtdiReceiver.postTelem reads it: kind 2 (power), 300 W
        byte[] packet = {0, 0, 0, 0, 2 << 3, (byte) (300 >> 1 & 0x7f), (byte) (0x80 | (300 >> 8 & 1) << 1)};
        ride(() -> serial.feed(packet), () -> value("Power") > 299.5);
        assertEquals(300, value("Power"), 0.5);
    }

    // After a packet out of sync the line is reset, and the command goes out again once the
    // packets that follow are read
    @Test
    public void serialTrainerGetsItsCommandAgainAfterALostSync() throws Exception {
        serial = D2xxManager.attach("CompuTrainer", "CT1");
        pair(Receiver.Sensor.POW, "FTDI_COMPUTRAINER");
        serial.feed(new byte[8]); // no sync bit in the 7th byte; the 8th waits to be purged
        waitFor(() -> serial.getQueueStatus() == 0);
        serial.feed(new byte[]{0, 0, 0, 0, 2 << 3, 0, (byte) 0x80});
        int[] written = {0};
        waitFor(() -> (written[0] += serial.takeWritten().length) > 0);
        assertTrue(written[0] > 0);
    }

    @Test
    public void gpsFixesReachDistanceAndTheMapsTrack() throws Exception {
        MainActivity ride = Robolectric.buildActivity(MainActivity.class).setup().get();
        ride.findViewById(R.id.distance_cell).performClick();
        waitFor(() -> MapFragmentWrapper.getInstance().mMap != null);
        pair(Receiver.Sensor.SPD, "GPS_SPEED");
        LocationManager gps = app.getSystemService(LocationManager.class);
        double[] lat = {45.0};
        int[] fixes = {0};
        ride(() -> {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat[0] += 0.0001); // 11 m north each second
            fix.setLongitude(10.0);
            fix.setSpeed(11.1f);
            fix.setBearing(0f);
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis());
            shadowOf(gps).simulateLocation(fix);
            fixes[0]++;
        }, () -> value("Distance") > 0.02);
        assertEquals(11.1 * 3.6, value("Speed"), 0.1);
        assertTrue(value("Distance") > 0.02);
        // The map's segment lines: every raw fix, and the filtered track following it
        Polyline raw = line(9), filtered = line(10);
        assertEquals(fixes[0], raw.getPoints().size());
        assertEquals(lat[0], raw.getPoints().get(fixes[0] - 1).latitude, 1e-9);
        assertEquals(lat[0], filtered.getPoints().get(filtered.getPoints().size() - 1).latitude, 1e-4);
    }

    static Polyline line(float zIndex) {
        for (Polyline p : MapFragmentWrapper.getInstance().mMap.getPolylines()) if (p.getZIndex() == zIndex) return p;
        return null;
    }
}
