package com.velvono.xert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.SimulatedAntDevices;
import com.google.android.gms.maps.model.Polyline;
import com.velvono.xert.Receiver.ExternalDevice;
import com.velvono.xert.Receiver.ExternalDeviceList;
import com.velvono.xert.Receiver.ExternalDevicesManager;
import com.velvono.xert.Receiver.Parser;
import com.velvono.xert.Receiver.RealmDevice;
import com.velvono.xert.Receiver.Receiver;

import com.velvono.xert.pro.R;

import io.realm.Realm;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AntGpsTest {
    MyApplication app;
    MainService service;

    @Before
    public void startService() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.delete(RealmDevice.class));
        realm.close();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        service = Robolectric.buildService(MainService.class).create().get();
        app.startActivity(Receiver.getPrimaryActivityType(), null);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // Scans as the sensors screen does, then pairs the device of that name from the type's list.
    ExternalDevice pair(Receiver.Sensor type, String name) throws InterruptedException {
        ExternalDevicesManager manager = ExternalDevicesManager.instance();
        manager.scan(app, 60000);
        waitFor(() -> find(manager.deviceListOfType(type), name) != null);
        ExternalDevice device = find(manager.deviceListOfType(type), name);
        assertNotNull(name + " listed", device);
        manager.connectToDevice(app, device, type, null);
        waitFor(() -> manager.deviceListOfType(type).hasConnectedDevice());
        return device;
    }

    static ExternalDevice find(ExternalDeviceList list, String name) {
        for (ExternalDevice d : list.devices()) if (d.displayName().contains(name)) return d;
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
        pair(Receiver.Sensor.POW, "Power Meter");
        pair(Receiver.Sensor.HRM, "Heart");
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
        pair(Receiver.Sensor.FEC, "Controllable Trainer");
        new Parser.TargetPowerEvent(210).post(app);
        waitFor(() -> trainer.targetPower != null);
        assertEquals(210, trainer.targetPower.doubleValue(), 0.5);
    }

    @Test
    public void virtualSpeedSensorTurnsPowerIntoSpeed() throws Exception {
        SimulatedAntDevices.Device meter = SimulatedAntDevices.add(4545, DeviceType.BIKE_POWER);
        pair(Receiver.Sensor.POW, "Power Meter");
        pair(Receiver.Sensor.SPD, "Speed From Power");
        ride(() -> meter.send(250, 0, 90, 0), () -> value("Speed") > 0);
        assertEquals(service.mShiftController.getFatigueMeasurement().session_tracker.nspd * 3.6, value("Speed"), 0.5);
    }

    @Test
    public void gpsFixesReachDistanceAndTheMapsTrack() throws Exception {
        MainActivity ride = Robolectric.buildActivity(MainActivity.class).setup().get();
        ride.findViewById(R.id.distance_cell).performClick();
        waitFor(() -> MapFragmentWrapper.getInstance().mMap != null);
        pair(Receiver.Sensor.SPD, "Speed From GPS");
        LocationManager gps = app.getSystemService(LocationManager.class);
        double[] lat = {45.0};
        ride(() -> {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat[0] += 0.0001); // 11 m north each second
            fix.setLongitude(10.0);
            fix.setSpeed(11.1f);
            fix.setBearing(0f);
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis());
            shadowOf(gps).simulateLocation(fix);
        }, () -> value("Distance") > 0.02);
        assertEquals(40, value("Speed"), 1);
        List<Polyline> track = MapFragmentWrapper.getInstance().mMap.getPolylines();
        assertEquals(4, track.size());
    }
}
