// Part of the stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven
// Central), not of the library itself: the simulated radio. A test or the start command adds
// devices here; a MultiDeviceSearch finds them, an access request opens a channel to one, and each
// send() hands one second of the device's data to its open channels, which pass it to the
// receivers the app subscribed.
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimulatedAntDevices {

    // Metres a wheel revolution covers, for turning speed into wheel revolutions
    public static final double WHEEL_CIRCUMFERENCE = 2.096;

    static final Map<Integer, Device> devices = new ConcurrentHashMap<>();
    static final List<MultiDeviceSearch> searches = new CopyOnWriteArrayList<>();

    private SimulatedAntDevices() {
    }

    /** Adds the device (replacing one of the same number); running searches find it. */
    public static Device add(int deviceNumber, DeviceType type) {
        Device d = new Device(deviceNumber, type);
        devices.put(deviceNumber, d);
        for (MultiDeviceSearch s : searches) {
            report(s, d);
        }
        return d;
    }

    /** Takes the device away, as if switched off: searches no longer find it. */
    public static void remove(int deviceNumber) {
        devices.remove(deviceNumber);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void report(final MultiDeviceSearch s, final Device d) {
        post(new Runnable() {
            @Override
            public void run() {
                if (searches.contains(s)) s.found(d);
            }
        });
    }

    public static final class Device {
        public final int deviceNumber;
        public final DeviceType type;
        // Readings of the last second sent
        public double watts;
        public int bpm;
        public double rpm;
        public double kph;
        // Totals since the device was added; the device's clock goes one second a send
        public long seconds;
        public long powerEvents;
        public long accumulatedPower;
        public double distance;
        public final Revolutions crank = new Revolutions();
        public final Revolutions wheel = new Revolutions();
        public final Revolutions beats = new Revolutions();
        // Last fitness equipment commands the app sent; null until one is sent
        public volatile BigDecimal targetPower;
        public volatile BigDecimal basicResistance;
        public volatile BigDecimal trackGrade;
        final List<AntPluginPcc> channels = new CopyOnWriteArrayList<>();

        Device(int deviceNumber, DeviceType type) {
            this.deviceNumber = deviceNumber;
            this.type = type;
        }

        /** One second of riding as the device measures it: power W, heart rate bpm, cadence rpm, speed km/h. */
        public synchronized void send(double watts, int bpm, double rpm, double kph) {
            this.watts = watts;
            this.bpm = bpm;
            this.rpm = rpm;
            this.kph = kph;
            seconds++;
            powerEvents++;
            accumulatedPower += Math.round(watts);
            distance += kph / 3.6;
            crank.advance(rpm / 60.0, seconds);
            wheel.advance(kph / 3.6 / WHEEL_CIRCUMFERENCE, seconds);
            beats.advance(bpm / 60.0, seconds);
            long now = System.currentTimeMillis();
            for (AntPluginPcc c : channels) {
                if (c.released) {
                    channels.remove(c);
                } else {
                    c.onSample(this, now, EnumSet.noneOf(EventFlag.class));
                }
            }
        }
    }

    /** Whole revolutions (or beats) so far and the device time, in seconds, of the last one. */
    public static final class Revolutions {
        public long count;
        public BigDecimal eventTime = BigDecimal.ZERO.setScale(3);
        private double total;

        void advance(double perSecond, long now) {
            if (perSecond <= 0) return;
            total += perSecond;
            if ((long) total > count) {
                count = (long) total;
                eventTime = BigDecimal.valueOf(now - (total - count) / perSecond).setScale(3, RoundingMode.HALF_UP);
            }
        }
    }
}
