package com.velvono.xert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calvifen.observer.CadenceDataEventListener;
import com.calvifen.observer.HeartRateDataEventListener;
import com.calvifen.observer.IListener;
import com.calvifen.observer.LeftPowerBalanceDataEventListener;
import com.calvifen.observer.LeftPowerDataEventListener;
import com.calvifen.observer.RightPowerDataEventListener;
import com.calvifen.observer.SpeedDataEventListener;
import com.calvifen.observer.TorqueDataEventListener;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.velvono.xert.Receiver.AntParser;
import com.velvono.xert.Receiver.BleMultiprocessReceiver;
import com.velvono.xert.Receiver.BleParser;
import com.velvono.xert.Receiver.GpsReceiver;
import com.velvono.xert.Receiver.Measurement;
import com.velvono.xert.Receiver.Parser;
import com.velvono.xert.Receiver.Receiver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import lorvevo.IParserCallbackInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

// Parsers fed straight with the bytes or plugin values a sensor sends; the values they post are read back.
@RunWith(RobolectricTestRunner.class)
public class SensorRulesTest {
    MainService service;
    final Map<String, Double> last = new HashMap<>();
    final List<byte[]> sent = new ArrayList<>();
    List<IListener<?>> listeners;
    final EnumSet<EventFlag> none = EnumSet.noneOf(EventFlag.class);

    @Before
    public void startService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the app's sounds
        service = Robolectric.buildService(MainService.class).create().get();
        service.rawPowerDataInput.subscribe(e -> last.put("W", e.getData()));
        listeners = Arrays.asList(
                new SpeedDataEventListener() { public void onEvent(Parser.SpeedDataEvent e) { last.put("kph", e.kph()); } },
                new CadenceDataEventListener() { public void onEvent(Parser.CadenceDataEvent e) { last.put("rpm", e.getData()); } },
                new HeartRateDataEventListener() { public void onEvent(Parser.HeartRateDataEvent e) { last.put("bpm", e.getData()); } },
                new LeftPowerBalanceDataEventListener() { public void onEvent(Parser.LeftPowerBalanceDataEvent e) { last.put("left%", e.getData()); } },
                new LeftPowerDataEventListener() { public void onEvent(Parser.LeftPowerDataEvent e) { last.put("leftW", e.getData()); } },
                new RightPowerDataEventListener() { public void onEvent(Parser.RightPowerDataEvent e) { last.put("rightW", e.getData()); } });
    }

    @After
    public void stop() {
        for (IListener<?> l : listeners) l.unregister();
        service.close();
    }

    // A device with every sensor type selected, and the parser attached to it
    <T extends Parser> T attach(T parser) {
        Receiver.DeviceImpl device = new BleMultiprocessReceiver.BleDevice("00:11:22:33:44:99", "Rig");
        device.setPotentialCapabilities(Arrays.asList(Receiver.Sensor.values()));
        for (Receiver.Sensor s : Receiver.Sensor.values()) device.setCapability(s, true);
        parser.setDevice(device);
        if (parser instanceof BleParser) ((BleParser) parser).setInterface(new IParserCallbackInterface.Stub() {
            public void onData(byte[] data) { sent.add(data); }
            public boolean requestRead() { return true; }
        });
        return parser;
    }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    double kphAtWheelRpm(double wheelDiameterMm, double rpm) {
        return Math.PI * wheelDiameterMm / 1e6 * rpm * 60;
    }

    @Test
    public void heartRateAndCyclingPowerFieldsDecode() {
        // heart rate as uint16 (flag bit 0), followed by an RR interval (bit 4)
        attach(new BleParser.Hrm(service)).parseBle(bytes(0x11, 0x2C, 0x01, 0x00, 0x04));
        assertEquals(300, last.get("bpm"), 0);

        // flags: balance present, referenced to the left pedal, wheel and crank data; 200 W at 60 % left.
        // Wheel revolutions (uint32, 1/2048 s) and crank revolutions (uint16, 1/1024 s) roll over.
        BleParser.Power power = attach(new BleParser.Power(service));
        power.parseBle(bytes(0x33, 0, 200, 0, 120, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0xF8, 0xFF, 0xFF, 0xE8, 0xFD));
        power.parseBle(bytes(0x33, 0, 200, 0, 120, 1, 0, 0, 0, 0x00, 0x00, 1, 0, 0x3D, 0x03));
        assertEquals(60, last.get("left%"), 0);
        assertEquals(120, last.get("leftW"), 1e-9);
        assertEquals(80, last.get("rightW"), 1e-9);
        assertEquals(200, last.get("W"), 0);
        assertEquals(kphAtWheelRpm(power.wheel_diameter, 120), last.get("kph"), 1e-6); // 2 revs in 1 s
        assertEquals(90, last.get("rpm"), 0); // 2 revs in 1365/1024 s
    }

    @Test
    public void torqueAndFitnessMachineFieldsDecode() {
        // accumulated torque without a sided location, stamped in ms like every other event
        long[] torqueTime = {0};
        TorqueDataEventListener torque = new TorqueDataEventListener() { public void onEvent(Parser.TorqueDataEvent e) { torqueTime[0] = e.getTimestamp(); } };
        attach(new BleParser.Power(service)).parseBle(bytes(0x04, 0, 200, 0, 64, 0));
        torque.unregister();
        assertEquals(System.currentTimeMillis(), torqueTime[0], 5000);

        // Indoor Bike Data with speed (30 km/h), cadence (90 rpm in half rpm) and power, from a
        // bike that is the cadence source but not the power source
        BleParser.FtmsReceive bike = attach(new BleParser.FtmsReceive(service));
        bike.getDevice().setCapability(Receiver.Sensor.POW, false);
        bike.parseBle(bytes(0x44, 0, 0xB8, 0x0B, 180, 0, 200, 0));
        assertEquals(30, last.get("kph"), 1e-6);
        assertEquals(90, last.get("rpm"), 0);
    }

    @Test
    public void cscRevolutionsGiveSpeedAndCadenceAndCoastingGivesZero() {
        BleParser.Csc csc = attach(new BleParser.Csc(service));
        csc.parseBle(bytes(0x03, 100, 0, 0, 0, 0xE8, 0x03, 10, 0, 0xD0, 0x07));
        byte[] second = bytes(0x03, 102, 0, 0, 0, 0xE8, 0x07, 12, 0, 0x25, 0x0D);
        csc.parseBle(second);
        assertEquals(kphAtWheelRpm(csc.wheel_diameter, 120), last.get("kph"), 1e-6); // 2 revs in 1024/1024 s
        assertEquals(90, last.get("rpm"), 0); // 2 revs in 1365/1024 s
        // the same crank event again and again: no new value, then 0 once the allowed repeats are used up
        for (int i = 0; i < 4; i++) csc.parseBle(second);
        assertEquals(90, last.get("rpm"), 0);
        csc.parseBle(second);
        assertEquals(0, last.get("rpm"), 0);
    }

    @Test
    public void tacxAndKickrPacketsAndPages() {
        // FE-C over BLE: the user configuration page goes out as an ANT message whose checksum
        // covers every byte from the sync byte, so all bytes XOR to 0
        attach(new BleParser.TacxTransmit(service)).on_ble_connect();
        byte[] config = sent.get(0);
        int xor = 0;
        for (byte b : config) xor ^= b;
        assertEquals(0, xor);
        assertEquals(0x37, config[4]);

        // page 25: cadence 95, 12-bit power 0x1F4 split over a byte and a nibble; page 16: 8.333 m/s
        BleParser.TacxReceive tacx = attach(new BleParser.TacxReceive(service));
        tacx.parseBle(bytes(0xA4, 9, 0x4E, 5, 0x19, 1, 95, 0, 0, 0xF4, 0x31, 0, 0));
        assertEquals(500, last.get("W"), 0);
        assertEquals(95, last.get("rpm"), 0);
        tacx.parseBle(bytes(0xA4, 9, 0x4E, 5, 0x10, 0x19, 0, 0, 0x8D, 0x20, 0, 0, 0));
        assertEquals(30, last.get("kph"), 0.01);

        // the Kickr takes grades from -100 % to 100 %, offset by 1 and scaled to 16 bits
        sent.clear();
        BleParser.Kickr kickr = attach(new BleParser.Kickr(service));
        kickr.on_ble_connect();
        kickr.set_target_grade(-5);
        assertArrayEquals(bytes(0x46, 0x99, 0x79), sent.get(sent.size() - 1));
    }

    @Test
    public void antStrideSpeedTrainerSpeedAndPedalBalance() {
        AntParser.Stride stride = attach(new AntParser.Stride(service));
        stride.onNewInstantaneousSpeed(0, none, BigDecimal.valueOf(5)); // m/s
        assertEquals(18, last.get("kph"), 1e-9);

        // Given a circumference of 1000/60 m, the plugin's km/h are the wheel's rpm
        AntParser.FitnessEquipment trainer = attach(new AntParser.FitnessEquipment(service));
        trainer.calculatedWheelSpeedReceiver.onNewCalculatedTrainerSpeed(0, none, AntPlusFitnessEquipmentPcc.TrainerDataSource.TRAINER_DATA, BigDecimal.valueOf(90));
        assertEquals(kphAtWheelRpm(trainer.wheel_diameter, 90), last.get("kph"), 1e-6);
        trainer.close();

        // 55 % on the right pedal splits 200 W into 110 W right and 90 W left
        AntParser.Power meter = attach(new AntParser.Power(service));
        meter.onNewPedalPowerBalance(0, none, true, 55);
        assertEquals(45, last.get("left%"), 0);
        meter.onNewRawPowerOnlyData(0, none, 1, 200, 200);
        assertEquals(110, last.get("rightW"), 1e-9);
        assertEquals(90, last.get("leftW"), 1e-9);
        meter.close();
    }

    static Location fix(double lat, boolean moving) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(10.0);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        if (moving) {
            l.setSpeed(5f);
            l.setBearing(0f);
        }
        return l;
    }

    @Test
    public void gpsFixWithoutSpeedDropsTheFilterAndJumpsAreIgnored() {
        GpsReceiver.LocationEvent.lastLocationEvent = null;
        GpsReceiver gps = new GpsReceiver(service, service.getShiftController());
        gps.onLocationChanged(fix(45.0, true));
        assertEquals(45.0, GpsReceiver.LocationEvent.getLastLocation().getLatitude(), 0);
        // 0.02 degrees away: the filter is dropped and the fix is not posted
        gps.onLocationChanged(fix(45.02, false));
        assertNull(gps.gpsFilter);
        assertEquals(45.0, GpsReceiver.LocationEvent.getLastLocation().getLatitude(), 0);
        gps.onLocationChanged(fix(45.0005, false));
        assertEquals(45.0005, GpsReceiver.LocationEvent.getLastLocation().getLatitude(), 0);
    }

    // The third fix, 10 m north and 16 m east of the first, measured to 5 m, is taken within that
    // 5 m though the filter expected only 5 m north
    @Test
    public void gpsFilterTakesAFixWithinItsAccuracy() {
        GpsReceiver.LocationEvent.lastLocationEvent = null;
        GpsReceiver gps = new GpsReceiver(service, service.getShiftController());
        long t = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            Location l = fix(45.0 + i * 5 / 111132.0, true);
            l.setLongitude(i == 2 ? 10.0002 : 10.0);
            l.setTime(t + i * 1000L);
            gps.onLocationChanged(l);
        }
        Location taken = GpsReceiver.LocationEvent.getLastLocation();
        assertEquals(45.0 + 10 / 111132.0, taken.getLatitude(), 5 / 111132.0);
        assertEquals(10.0002, taken.getLongitude(), 5 / 78847.0);
    }

    // GPS switched on again far from its last fix, from the retry's pool thread: its fixes count
    @Test
    public void gpsStartedAgainFromThePoolFarFromTheLastFixTakesItsFixes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GpsReceiver.LocationEvent.lastLocationEvent = new GpsReceiver.LocationEvent(fix(45.0, false));
        GpsReceiver gps = new GpsReceiver(service, service.getShiftController());
        Executors.newSingleThreadExecutor().submit(() -> gps.reconnect(service)).get();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix(45.02, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45.02, GpsReceiver.LocationEvent.getLastLocation().getLatitude(), 0);
        gps.close(service);
    }

    @Test
    public void measurementAveragesBackToTheFirstSampleAtTheWindowEdge() {
        Measurement.Basic<Object> m = new Measurement.Basic<Object>("Test") { }; // 3 s period: 2000 ms window
        long now = System.currentTimeMillis();
        m.add(now - 5000, 100);
        m.add(now - 3000, 10);
        m.add(now - 1500, 20);
        m.add(now - 500, 30);
        assertEquals(20, m.getData(), 1e-9);
        assertEquals(40, m.getSessionAvg(), 1e-9);
        assertEquals(100, m.getSessionMax(), 0);
        m.T_AVG = 0; // a 1 s period: the newest sample only
        assertEquals(30, m.getData(), 0);
        m.close();
    }
}
