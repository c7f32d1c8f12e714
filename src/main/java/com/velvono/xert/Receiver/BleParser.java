/*
 * Decodes Bluetooth LE notifications from cycling power meters, speed and cadence sensors,
 * heart-rate straps, FTMS trainers and framed trainer channels into app events, and encodes
 * control commands for several trainer types. Each parser gets raw characteristic bytes in
 * parseBle, reads them with a little-endian ByteBuffer, keeps rollover state that turns wrapping
 * counters into rates, and posts events to the MainService context, gated by the device's sensor
 * capabilities. Outgoing packets go through Send.sendBle to the IParserCallbackInterface given by
 * setInterface. Trainer subclasses create their target listeners in init and unregister them in
 * close. Measured power reaches a Trainer's histogram through postTrainerPower.
 */
package com.velvono.xert.Receiver;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;

import com.velvono.libxert.ICallback;
import com.velvono.xert.DefaultParameters;
import com.velvono.xert.MainActivity;
import com.velvono.xert.MainService;
import com.velvono.xert.ParameterType;
import com.velvono.xert.Rollover;
import com.velvono.xert.ShiftController;
import com.velvono.xert.Util;
import com.velvono.xert.pro.R;
import com.calvifen.observer.CalibrationEventListener;
import com.calvifen.observer.IListener;
import com.calvifen.observer.TargetPowerEventListener;
import com.calvifen.observer.TargetResistanceEventListener;
import com.calvifen.observer.TargetSlopeEventListener;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.BitSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lorvevo.IParserCallbackInterface;

public abstract class BleParser extends Parser {
    /**
     * Callback into the BLE transport, used by Read.read to request reads and by Send.sendBle to
     * write packets; while it is null both of those calls do nothing.
     */
    public IParserCallbackInterface iface1;

    public void setInterface(IParserCallbackInterface iface1) {
        this.iface1 = iface1;
    }

    public IParserCallbackInterface getInterface() {
        return iface1;
    }

    public BleParser(MainService ctx) {
        super(ctx);
    }

    /**
     * Final so every parser names itself the same way; the two-argument init delegates here and
     * ignores the UUID at this level.
     */
    public final void init(String device_name) {
        setName(device_name);
    }

    /**
     * Override point for parsers that need setup beyond the name; Trainer overrides it to build
     * its event listeners.
     */
    public void init(String device_name, UUID data_uuid) {
        init(device_name);
    }

    /**
     * Called when the BLE link comes up; empty here, and trainer subclasses override it to send
     * setup packets or start their send pipeline.
     */
    public void on_ble_connect() {
    }

    /**
     * Forwards a measured power to the same device's Trainer parser, but only when one exists and
     * has the FEC capability. It records the value in the trainer's histogram, which Trainer's
     * target-power listener later uses to adjust requested targets, and also posts a raw trainer
     * power event. The histogram entry and the event each read the calendar time separately.
     */
    public void postTrainerPower(double power) {
        Trainer t = getDevice().get_parser(Trainer.class);
        if (t != null && t.hasCapability(Receiver.Sensor.FEC)) {
            long now = NormalizedTimestamp.getCalendarTime();
            t.hist.add_trainer_power(now, power);

            AntParser.FitnessEquipment.TrainerRawPowerEvent ev = new AntParser.FitnessEquipment.TrainerRawPowerEvent();
            ev.setPower(NormalizedTimestamp.getCalendarTime(), power);
            ev.post(t.mCtx);
        }
    }

    /**
     * Each subclass decodes one characteristic payload; ByteBuffer throws BufferUnderflowException
     * if the payload is shorter than the fields its flags announce.
     */
    abstract public void parseBle(byte[] data);

    /**
     * Default has nothing to release; subclasses that register listeners or subscriptions override
     * it and call super.close().
     */
    public void close() { }

    public static class Power extends BleParser {
        /**
         * Power event whose value and timestamp are filled in after construction; setPower returns
         * the event so creation, filling and posting can be chained.
         */
        public static class BlePowerDataEvent extends PowerDataEvent {
            public long timestamp;
            public double power;

            public BlePowerDataEvent(Context ctx, PowerSource s) {
                super(ctx, s);
            }

            /**
             * Takes power first and timestamp second, the reverse of BleSpeedEvent.setSpeed.
             */
            public final BlePowerDataEvent setPower(double power, long timestamp) {
                this.power = power;
                this.timestamp = timestamp;
                return this;
            }

            @Override
            public double getData() {
                return power;
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }
        }

        public static class BleTorqueDataEvent extends TorqueDataEvent {
            public long timestamp;
            public double torque;
            /**
             * Private, so only Power's own parsing code creates these events.
             */
            private BleTorqueDataEvent(PowerDataEvent.PowerSource s) {
                super(s);
            }
            public final void setTorque(double torque, long timestamp) {
                this.torque = torque;
                this.timestamp = timestamp;
            }

            @Override
            public double getData() {
                return torque;
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }
        }

        /**
         * Read from the workout parameters once in the constructor; a later change to the setting
         * does not reach an existing parser.
         */
        public double wheel_diameter;

        /**
         * sided and is_left are set only when power_source is first resolved from the location,
         * and stay fixed afterwards.
         */
        public boolean sided = false;
        /**
         * Becomes true the first time an associated device is seen and is never reset inside this
         * class.
         */
        public boolean is_double_sided_powermeter = false;
        public boolean is_left = false;

        /**
         * Turns the 16-bit wrapping accumulated-torque counter into an accumulated-torque rate per
         * second, using the Rollover to unwrap it.
         */
        public class TorqueRollover {
            public BigInteger accuTorqueLast = BigInteger.ZERO;
            public short torqueLast = Short.MIN_VALUE;
            public double tLast = 0.0;
            public Rollover accu = new Rollover(16);

            /**
             * Worked example: if accu.push returns 420 after a previous 100, with t going from 10
             * to 12, dat is 320 and dt is 2, giving 160; the caller then divides by 32. A raw
             * value equal to torqueLast returns 0.0 and leaves all state untouched. On the first
             * accepted call accuTorqueLast is still zero, so the result is the whole value
             * returned by accu.push divided by dt.
             */
            public double push(int torque, double t) {
                if (torque == torqueLast) {
                    return 0.0;
                }

                BigInteger at = accu.push(torque);
                double dat = at.subtract(accuTorqueLast).doubleValue();
                // Clamping dt to at least one second keeps two samples in the same second, or a
                // clock step backwards, from dividing by zero or flipping the sign.
                double dt = Math.max(1.0, t - tLast);
                accuTorqueLast = at;
                tLast = t;
                torqueLast = (short)torque;
                return dat / dt;
            }
        }

        /**
         * Per-parser rollover state; the wheel counter here uses a resolution of 2048 ticks per
         * second, whereas the Csc parser uses 1024.
         */
        public TorqueRollover tor = new TorqueRollover();
        public Csc.SpeedRollover speed = new Csc.SpeedRollover(2048);
        public Csc.CadenceRollover cad = new Csc.CadenceRollover();

        /**
         * Stays null until a PowerLocation parser on the same device reports a location, and
         * events built before then carry a null source.
         */
        public PowerDataEvent.PowerSource power_source = null;
        /**
         * Kept as a field because the associated meter's Power parser reads it to compute the
         * left/right split.
         */
        public int instantaneousPower = 0;

        /**
         * Created on the first crank sample and reused afterwards, so its internal history spans
         * packets.
         */
        public CadenceCalculator cadCalc;

        public Power(MainService ctx) {
            super(ctx);
            ShiftController sc = ctx.getShiftController();
            wheel_diameter = sc.mDefaultParameters.mWorkoutParameters.wheelDiameter.doubleValue();
        }

        /**
         * Layout as read here: two flag bytes, a 16-bit power, then optional fields in flag-bit
         * order. Every present field must be read, even when its value is not used, so the fields
         * after it line up.
         */
        public void parseBle(byte[] data) {
            ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

            String power_text = "Power: " + Arrays.toString(bb.array());

            // BitSet.valueOf numbers bits from the least significant bit of the first byte, so
            // bits 0–7 come from the first flag byte and bits 8–15 from the second.
            BitSet flags = BitSet.valueOf(new byte[]{bb.get(), bb.get()});

            // Masked so it reads as 0..65535 rather than as a signed short.
            instantaneousPower = 0xffff & bb.getShort();

            double left_percent, right_percent;
            boolean symmetric_balance_data = true;
            // Bit 0 marks a balance byte in half-percent units; raw 104 gives 52.0. Bit 1 makes
            // that reading the left share, so right becomes 48.0; without bit 1 it is taken as the
            // right share.
            if (flags.get(0)) {
                right_percent = 0.5 * (0xff & bb.get());
                if (flags.get(1)) {
                    left_percent = right_percent;
                    right_percent = 100.0 - left_percent;
                } else {
                    left_percent = 100.0 - right_percent;
                }
                symmetric_balance_data = false;
            } else {
                // With no balance byte both sides default to 50 and symmetric_balance_data stays
                // true, which later allows deriving balance from an associated meter.
                left_percent = right_percent = 50.0;
            }

            double torque_last = -1.0;
            // Whole seconds, matching the per-second rate TorqueRollover.push computes.
            long tNow = NormalizedTimestamp.getCalendarTime() / 1000;
            // Bit 2 marks accumulated torque; bit 3 only picks the crank or wheel label for the
            // text.
            if (flags.get(2)) {

                int accuTorque = 0xffff & bb.getShort();
                Boolean is_crank_torque = flags.get(3);
                power_text += "" + (is_crank_torque ? "Crank" : "Wheel") + " AccTorque: " + accuTorque;

                // A zero counter is skipped, which leaves torque_last at -1 so no torque event is
                // posted for this packet. Otherwise the rollover rate is divided by 32 to get
                // torque_last.
                if (accuTorque != 0) {
                    // pushTorque
                    torque_last = tor.push(accuTorque, tNow) / 32.0;

                    if (is_crank_torque) {
                    } else {
                    }
                }
            }

            // Resolved lazily and only once; until the location characteristic has delivered a
            // value this block runs again on every packet.
            if (power_source == null) {
                PowerLocation lx = getDevice().get_parser(PowerLocation.class);

                if (lx != null && lx.location != -1) {
                    String stat = getDevice().toString() + " location: " + lx.location;

                    // Codes as named by PowerLocation.toString: 5 and 7 are left crank or pedal, 6
                    // and 8 right crank or pedal, 15, 16 and 9 (spider, chain ring, front hub) map
                    // to Both, and every other code maps to Wheel.
                    switch (lx.location) {
                        // single sided
                        case 5:
                        case 7:
                            is_left = true;
                            sided = true;
                            power_source = PowerDataEvent.PowerSource.Left;
                            break;
                        case 6:
                        case 8:
                            is_left = false;
                            sided = true;
                            power_source = PowerDataEvent.PowerSource.Right;
                            break;

                        case 15:
                        case 16:
                            power_source = PowerDataEvent.PowerSource.Both;
                            break;

                        case 9:
                            power_source = PowerDataEvent.PowerSource.Both;
                            break;

                        default:
                            power_source = PowerDataEvent.PowerSource.Wheel;
                    }
                }
            }

            // Torque is posted only when this packet produced a rate, and only if TOR is a
            // high-priority capability; single-sided meters post a per-side event, others a
            // BleTorqueDataEvent tagged with power_source.
            if (torque_last >= 0.0 && hasCapabilityHighPriority(Receiver.Sensor.TOR)) {
                if (sided) {
                    if (is_left) {
                        new LeftTorqueDataEvent(torque_last).post(mCtx);
                    } else {
                        new RightTorqueDataEvent(torque_last).post(mCtx);
                    }
                } else {
                    BleTorqueDataEvent ev = new BleTorqueDataEvent(power_source);
                    ev.setTorque(torque_last, NormalizedTimestamp.getCalendarTime());
                    ev.post(mCtx);
                }
            }

            // Wheel data is a 4-byte revolution count followed by a 16-bit event time.
            if (flags.get(4)) { // wheel revolution data present

                long revWheel = ~0L & bb.getInt();
                int evtWheel = 0xffff & bb.getShort();

                speed.push(revWheel, evtWheel);

                if (hasCapability(Receiver.Sensor.SPD)) {
                    Csc.BleSpeedEvent ev = new Csc.BleSpeedEvent(wheel_diameter);
                    // The timestamp is the unwrapped wheel event time from the rollover, not the
                    // wall clock.
                    ev.setSpeed(speed.time.value().longValue(), speed.doubleValue());
                    ev.post(mCtx);
                }
            }

            // Crank data is two 16-bit values, revolutions and event time; the time is scaled by
            // 1000/1024 before CadenceCalculator gets it, so 2048 ticks become 2000.
            if (flags.get(5)) { // crank revolution data present

                int revCrank = 0xffff & bb.getShort();
                int evtCrank = 0xffff & bb.getShort();

                cad.push(revCrank, evtCrank);

                if (hasCapability(Receiver.Sensor.CAD)) {
                    // Created lazily on the first crank sample; Csc.parseBle does the same.
                    if (cadCalc == null)
                        cadCalc = new CadenceCalculator(3);

                    cadCalc.getCadence(mCtx.get(), cad.time.value().longValue() * 1000 / 1024, cad.rev.value().longValue());
                }
            }

            String force_text = null;
            // Both force values are read even though they only feed text, so that the torque,
            // angle and dead-spot fields after them stay aligned.
            if (flags.get(6)) { // force
                short force2 = bb.getShort();
                short force1 = bb.getShort();
                force_text = "Force: [" + force1 + ", " + force2 + "]";
            }

            String torque_text = "";
            int torque_x32;
            // Two 16-bit torque values; torque2 times 32 is posted as torque only when bit 2 is
            // clear, so a packet never posts torque from both sources.
            if (flags.get(7)) {
                int torque2 = bb.getShort();
                int torque1 = bb.getShort();
                torque_x32 = torque2 * 32;
                torque_text = "Torque: [" + torque1 * 32 + ", " + torque2 * 32 + "]";
                if (!flags.get(2)) { // accumulated torque not present
                    BleTorqueDataEvent ev = new BleTorqueDataEvent(power_source);
                    ev.setTorque(torque_x32, NormalizedTimestamp.getCalendarTime());
                    ev.post(mCtx);
                }
            }

            // Consumes three bytes so that the dead-spot field which may follow is read from the
            // right place.
            if (flags.get(8)) {
                int b0 = bb.get();
                int b1 = bb.get();
                int b2 = bb.get();
                int angle2 = (b1 & 0xf) << 4 | b0;
                int angle1 = b2 << 4 | (b1 & 0xf0) >> 4;
                String angle_text = "Angle: [" + angle1 + ", " + angle2 + "]";
            }

            // Consumes four bytes; nothing follows in this parser.
            if (flags.get(9)) {
                short deadSpot2 = bb.getShort();
                short deadSpot1 = bb.getShort();
                String dead_text = "Dead Spot: [" + deadSpot1 + ", " + deadSpot2 + "]";
            }

            // Coasting means the crank count stayed the same on three consecutive crank pushes.
            // The cadence state changes only in packets with bit 5, so without crank data the last
            // state keeps applying.
            instantaneousPower = cad.isCoasting() ? 0 : instantaneousPower;

            // While coasting the balance is reset to 50/50 before posting, so a stale split is not
            // reported at zero power.
            if (flags.get(0)) {
                if (cad.isCoasting()) {
                    left_percent = right_percent = 50.0;
                }
                new RightPowerBalanceDataEvent(right_percent).post(mCtx);
                new LeftPowerBalanceDataEvent(left_percent).post(mCtx);
            }

            // Trainer power is forwarded whether or not this parser holds the POW capability.
            postTrainerPower(instantaneousPower);
            // Sided meters post a per-side power event plus a BlePowerDataEvent for the total;
            // other meters post only the total.
            if (hasCapabilityHighPriority(Receiver.Sensor.POW)) {
                if (sided) {
                    power_text = power_source.name() + ": " + instantaneousPower;
                    if (is_left) {
                        new LeftPowerDataEvent(instantaneousPower).post(mCtx);
                    } else {
                        new RightPowerDataEvent(instantaneousPower).post(mCtx);
                    }

                    BlePowerDataEvent ev = new BlePowerDataEvent(getContext(), power_source);
                    // The assignment inside the condition latches is_double_sided_powermeter on
                    // the first packet that finds an associated device. From then on this branch
                    // is always taken and the total is reported as twice this side's power, e.g.
                    // 120 W on the left gives 240 W.
                    if (!is_double_sided_powermeter &&
                            (is_double_sided_powermeter = getDevice().getAssociatedDevice() != null)
                            || is_double_sided_powermeter) {

                        ev.setPower(instantaneousPower*2, NormalizedTimestamp.getCalendarTime());

                        // no balance data sent but
                        if (symmetric_balance_data) {
                            // there's another power meter associated with this one
                            Power pOther = getDevice().getAssociatedDevice().get_parser(Power.class);
                            // Balance is derived from both meters only when neither reported a
                            // balance byte. Example: this left side at 120 W and the other at 80 W
                            // gives a total of 200 and lp 60, so left 60 and right 40; a total of
                            // 0 keeps 50/50.
                            if (pOther != null) {
                                int totalPower = pOther.instantaneousPower + instantaneousPower;
                                double lp=50.0;
                                if (totalPower > 0) {
                                    lp = 100.0*instantaneousPower/totalPower;
                                }
                                if (is_left) {
                                    new LeftPowerBalanceDataEvent(lp).post(mCtx);
                                    new RightPowerBalanceDataEvent(100.0-lp).post(mCtx);
                                } else {
                                    new LeftPowerBalanceDataEvent(100.0-lp).post(mCtx);
                                    new RightPowerBalanceDataEvent(lp).post(mCtx);
                                }
                            }
                        }
                    } else {
                        // A single-sided meter with no partner reports its own reading as the
                        // total.
                        ev.setPower(instantaneousPower, NormalizedTimestamp.getCalendarTime());
                    }

                    ev.post(mCtx);
                } else {
                    // Non-sided meters report the whole value tagged with the resolved source,
                    // which may still be null.
                    BlePowerDataEvent ev = new BlePowerDataEvent(getContext(), power_source);
                    ev.setPower(instantaneousPower, NormalizedTimestamp.getCalendarTime());
                    ev.post(mCtx);
                }
            }

            // When the meter sent a balance byte, per-side power is also posted by splitting the
            // total. For example, 200 W at 52% left gives 104 W left and 96 W right; while
            // coasting both are 0 because power was zeroed above.
            if (!symmetric_balance_data) {
                new LeftPowerDataEvent(instantaneousPower * left_percent/100.0).post(mCtx);
                new RightPowerDataEvent(instantaneousPower * right_percent/100.0).post(mCtx);
            }
        }
    }

    /**
     * Holds the sensor-location code from a readable characteristic; -1 means no value has been
     * delivered yet.
     */
    public static class PowerLocation extends Read {
        public int location = -1;

        public PowerLocation(MainService ctx) {
            super(ctx);
        }

        public void parseBle(byte[] data) {
            if (data != null && data.length > 0) {
                // Stored as a signed byte, so codes above 127 would come out negative; a null or
                // empty payload leaves the previous value.
                location = data[0];
            }
        }

        /**
         * Asks for a read when the location is unknown but answers from the value held now; the
         * read only changes location once a later parseBle delivers it. Codes 5 to 8 are the crank
         * and pedal positions in toString.
         */
        public boolean isLeftOrRight() {
            if (location == -1) {
                read();
            }
            return location == 5 || location == 6 || location == 7 || location == 8;
        }

        public String toString() {
            switch (location) {
                case 1: return "Top of shoe";
                case 2: return "In shoe";
                case 3: return "";
                case 4: return "Front Wheel";
                case 5: return "Left Crank";
                case 6: return "Right Crank";
                case 7: return "Left Pedal";
                case 8: return "Right Pedal";
                case 9: return "Front Hub";
                case 10: return "Rear Dropout";
                case 11: return "Chainstay";
                case 12: return "Rear Wheel";
                case 13: return "";
                case 14: return "Chest";
                case 15: return "Spider";
                case 16: return "Chain Ring";
                default: return "Other";
            }
        }
    }

    /**
     * Base for parsers that pull a characteristic value with a rate-limited read request.
     */
    public static abstract class Read extends BleParser {
        public Read(MainService ctx) {super(ctx);}

        /**
         * With -1 the first call always passes, because any current clock value is past -1 plus
         * 5000.
         */
        public long last_request_time = -1;
        public void read() {
            long now = System.currentTimeMillis();
            // At most one request per 5000 ms; calls inside that window are dropped, not queued.
            if (now < last_request_time + 5000) {
                return;
            }
            last_request_time = now;

            // A RemoteException is only printed, so a failed request still counts against the 5 s
            // window.
            if (this.getInterface() != null) {
                try {
                    getInterface().requestRead();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Base for parsers that write packets to the device through the transport callback; nothing is
     * sent while no interface is set.
     */
    public static abstract class Send extends BleParser {
        public Send(MainService ctx) {super(ctx);}

        public void sendBle(byte[] packet) {
            if (this.getInterface() != null) {
                try {
                    getInterface().onData(packet);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes requests to the power meter's control point and hands the next notification it sends
     * back to a one-shot callback.
     */
    public static class PowerControlPoint extends Send implements Calibratable {
        public PowerControlPoint(MainService ctx) {super(ctx);}

        @Override
        public void init(String device_name, UUID data_uuid) {
            super.init(device_name, data_uuid);
        }

        /**
         * Only the first notification after a request reaches the listener, which is then cleared;
         * notifications with no pending listener are dropped, and a second request before the
         * reply replaces the first listener.
         */
        public void parseBle(byte[] data) {

            if (response_listener != null) {
                response_listener.onResult(null, data);
                response_listener = null;
            }
        }

        /**
         * Unregisters the calibration listener so calibration events stop reaching a closed
         * parser.
         */
        public void close() {
            super.close();
            if (calibration_listener != null) {
                calibration_listener.unregister();
                calibration_listener = null;
            }
        }

        /**
         * The response listener is installed before the request goes out, so a fast reply still
         * finds it; the reply is shown as a notification on the given view.
         */
        public final void start_offset_compensation(final View v) {
            response_listener =
                    new ICallback<byte[]>() {
                @Override
                public void onResult(Exception exc, byte[] data) {
                    MainActivity.postNotification(v, "Calibration: " + Arrays.toString(data), -1,
                            Util.resolveColor(v.getContext(), R.color.dullGreen));
                }
            };

            byte []request = {};
            sendBle(request);
        }

        public final void start_enhanced_offset_compensation(final View v) {
            response_listener =
                    new ICallback<byte[]>() {
                @Override
                public void onResult(Exception exc, byte[] data) {
                    MainActivity.postNotification(v, "Enhanced Calibration: " + Arrays.toString(data), -1,
                            Util.resolveColor(v.getContext(), R.color.dullGreen));
                }
            };

            byte []request = {};
            sendBle(request);
        }

        public ICallback<byte[]> response_listener;
        /**
         * Created with the parser and answers each CalibrationEvent by replying with this parser
         * as the Calibratable to use.
         */
        public CalibrationEventListener calibration_listener = new CalibrationEventListener() {
            @Override public void onEvent(CalibrationEvent e) { e.reply(PowerControlPoint.this); }
        };

        /**
         * The dialog offers the two calibration requests; each button passes its own view, on
         * which the reply notification then appears.
         */
        @Override
        public void show_calibration_menu(View v) {
            Util.genericDialog(v.getContext(),
                    "Calibration: " + this.getName(),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    },
                    -2, -2,
                    new Util.GenericButton("Offset Compensation") {
                        @Override
                        public void onClick(View v) {
                            start_offset_compensation(v);
                        }
                    },
                    new Util.GenericButton("Enhanced Offset Compensation") {
                        @Override
                        public void onClick(View v) {
                            start_enhanced_offset_compensation(v);
                        }
                    }
            ).show();
        }
    }

    /**
     * Decodes speed and cadence notifications whose single flag byte marks wheel data in bit 0 and
     * crank data in bit 1.
     */
    public static class Csc extends BleParser {
        public static class BleSpeedEvent extends SpeedDataEvent {
            public long timestamp;
            public double calculatedSpeed;

            public BleSpeedEvent(double wheel_circ_m) {
                super(wheel_circ_m);
            }

            /**
             * Takes the timestamp first and the speed second, unlike BlePowerDataEvent.setPower.
             */
            public BleSpeedEvent setSpeed(long timestamp, double calculatedSpeed) {
                this.calculatedSpeed = calculatedSpeed;
                this.timestamp = timestamp;
                return this;
            }

            @Override
            public double getData() {
                return calculatedSpeed;
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }
        }

        /**
         * Turns a 32-bit wheel revolution counter and a 16-bit event timer into revolutions per
         * minute, given the timer's ticks per second as resolution.
         */
        public static class SpeedRollover {
            public Rollover rev;
            public Rollover time;

            public int resolution;
            /**
             * MIN_VALUE sentinels mean no sample has been accepted yet.
             */
            public long rLast = Long.MIN_VALUE;
            public int tLast = Integer.MIN_VALUE;
            public double val = 0.0;

            public SpeedRollover(int resolution) {
                this.resolution = resolution;
                rev = new Rollover(32);
                time = new Rollover(16);
            }

            /**
             * A repeated event time means no new wheel event, so val is set to 0 and the counters
             * are not pushed. Otherwise the previous totals are captured first and both
             * differences are previous minus current, so their ratio stays positive. Example at
             * resolution 1024: 2 revolutions over 1024 ticks gives 1024*60*2/1024 = 120.
             */
            public void push(long r, int t) {
                if (t == tLast) {
                    this.val = 0.0;
                } else {
                    BigInteger rLast_ = rev.value();
                    BigInteger tLast_ = time.value();

                    rev.push(r);
                    time.push(t);

                    // The first accepted sample only primes the counters, and val keeps its
                    // earlier value, which is 0.0 at the start.
                    if (this.rLast != Long.MIN_VALUE && this.tLast != Integer.MIN_VALUE) {
                        double dr = rLast_.subtract(rev.value()).doubleValue();
                        double dt = tLast_.subtract(time.value()).doubleValue();
                        this.val = (double) (resolution*60) * dr / dt;
                    }
                    this.rLast = r;
                    this.tLast = t;
                }
            }

            public double doubleValue() {
                return val;
            }
        }

        /**
         * Tracks crank revolution and event-time counters and counts consecutive packets whose
         * revolution count did not change.
         */
        public static class CadenceRollover {
            /**
             * Static, so changing it changes the coasting threshold for every parser at once.
             */
            public static int coastDetectMax = 3;

            public Rollover rev, time;

            public int tLast = Integer.MIN_VALUE;
            public int rLast = Integer.MIN_VALUE;
            public int coastDetectCount = 0;

            public CadenceRollover() {
                rev = new Rollover(16);
                time = new Rollover(16);
            }

            public boolean isCoasting() {
                return coastDetectCount >= coastDetectMax;
            }

            /**
             * An unchanged revolution count raises the counter by one, capped at coastDetectMax,
             * and any change resets it to 0. With the default of 3, three repeated counts in a row
             * make isCoasting true.
             */
            public void push(int r, int t) {
                if (r == rLast) {
                    coastDetectCount = Math.min(coastDetectMax, coastDetectCount + 1);
                } else {
                    coastDetectCount = 0;
                }

                // The rollovers are pushed only when the revolution count or the event time
                // differs from the last packet, so repeated notifications are not counted twice.
                if (r != rLast || t != tLast) {
                    BigInteger rLast_ = rev.value();
                    BigInteger tLast_ = time.value();

                    rev.push(r);
                    time.push(t);

                    if (rLast != Integer.MIN_VALUE && tLast != Integer.MIN_VALUE) {
                        double dr = rLast_.subtract(rev.value()).doubleValue();
                        double dt = tLast_.subtract(time.value()).doubleValue();
                    }
                    rLast = r;
                    tLast = t;
                }
            }
        }

        /**
         * Wheel events from this sensor are timed at 1024 ticks per second, half the resolution
         * used by Power.
         */
        public SpeedRollover speed = new SpeedRollover(1024);
        public CadenceRollover cad = new CadenceRollover();
        public CadenceCalculator cadCalc;

        public double wheel_diameter;

        public Csc(MainService ctx) {
            super(ctx);
            ShiftController sc = ctx.getShiftController();
            wheel_diameter = sc.mDefaultParameters.mWorkoutParameters.wheelDiameter.doubleValue();
        }

        /**
         * Wheel data is read before crank data because that is the flag-bit order; unlike Power,
         * both events here require high-priority capability.
         */
        public void parseBle(byte[] data) {
            ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

            BitSet flags = BitSet.valueOf(new byte[]{bb.get()});

            if (flags.get(0)) { // wheel revolution data present

                long revWheel = ~0L & bb.getInt();
                int evtWheel = 0xffff & bb.getShort();

                speed.push(revWheel, evtWheel);

                if (hasCapabilityHighPriority(Receiver.Sensor.SPD)) {
                    BleSpeedEvent ev = new BleSpeedEvent(wheel_diameter);
                    // As in Power, the speed event's timestamp is the unwrapped wheel event time
                    // rather than the wall clock.
                    ev.setSpeed(speed.time.value().longValue(), speed.doubleValue());
                    ev.post(mCtx);
                }

            }

            if (flags.get(1)) { // crank revolution data present

                int revCrank = 0xffff & bb.getShort();
                int evtCrank = 0xffff & bb.getShort();

                cad.push(revCrank, evtCrank);

                if (hasCapabilityHighPriority(Receiver.Sensor.CAD)) {
                    if (cadCalc == null)
                        cadCalc = new CadenceCalculator(3);

                    cadCalc.getCadence(mCtx.get(), cad.time.value().longValue() * 1000 / 1024, cad.rev.value().longValue());
                }
            }
        }
    }

    /**
     * Decodes heart-rate notifications into HeartRateDataEvents.
     */
    public static class Hrm extends BleParser {
        public Hrm(MainService ctx) {
            super(ctx);
        }

        public void parseBle(byte[] data) {
            ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

            // Only bit 0 of the flags is used: clear means an 8-bit rate, set means a 16-bit rate.
            // Any bytes after the rate are not read.
            int flags = bb.get();
            // The 8-bit path sign-extends the byte and the 0xff mask brings it back to 0..255;
            // byte 0xC8 is read as -56 and gives 200.
            double hr = (flags & 0x1) == 0 ?
                (0xff & (short)bb.get()) :
                (0xffff & bb.getShort());

            new HeartRateDataEvent() {
                @Override
                public double getData() {
                    return hr;
                }
            }.post(mCtx);
        }
    }

    /**
     * Decodes FTMS Indoor Bike Data, finding each field's offset from the flag word and caching
     * the offset table until the flags change.
     */
    public static class FtmsReceive extends BleParser {
        /**
         * One slot per flag bit; a width of zero means that field is absent from packets carrying
         * the cached flags.
         */
        public int [] positions = new int[13];
        public int [] byteWidths = new int[13];
        public short flags = 0xff;

        public double wheel_diameter;

        public FtmsReceive(MainService ctx) {
            super(ctx);

            ShiftController sc = ctx.getShiftController();
            wheel_diameter = sc.mDefaultParameters.mWorkoutParameters.wheelDiameter.doubleValue();
        }

        public void parseBle(byte []data) {
            long now = System.currentTimeMillis();
            ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

            short new_flags = bb.getShort();
            // The offset table is rebuilt only when the flag word changes, so packets with the
            // same flags reuse it.
            if (new_flags != flags) {
                // Indoor Bike Data field widths in flag-bit order; a field is present when its bit
                // is set, except speed (bit 0), which is present when bit 0 is clear.
                byteWidths = new int[]{2, 2, 2, 2, 3, 2, 2, 2, 5, 1, 1, 2, 2};
                flags = new_flags;

                // Toggling bit 0 makes speed behave like the other fields, which are present when
                // their bit is set.
                short inverse_flags = (short)(flags ^ 0x01);

                // Offsets start at 2, after the flag word. Example: flags 0x0044 become 0x0045, so
                // speed sits at 2, cadence at 4 and the bit-6 power field at 6.
                int pos = 2;
                for (int i=0; i<byteWidths.length; ++i) {
                    byteWidths[i] *= (inverse_flags >> i) & 1;
                    positions[i] = pos;
                    pos += byteWidths[i];
                }
            }

            if (byteWidths[0] > 0) {
                // An absolute getShort leaves the buffer position alone; the value is in 0.01
                // km/h, so 3000 gives 30 km/h, which is about 8.33 m/s.
                double instantSpeed = bb.getShort(positions[0]) * 0.01 / 3.60;
                if (hasCapability(Receiver.Sensor.SPD)) {
                    AntParser.Speed.AntSpeedEvent se = new AntParser.Speed.AntSpeedEvent(wheel_diameter);
                    se.setMps(now, instantSpeed);
                    se.post(mCtx);
                }
            }

            if (byteWidths[2] > 0) {
                // Raw 180 gives 90 rpm.
                double instantCadence = bb.getShort(positions[2]) * 0.5; // 0.5 rpm units

                if (hasCapability(Receiver.Sensor.CAD)) {
                    AntParser.Cad.AntCadenceEvent ce = new AntParser.Cad.AntCadenceEvent();
                    ce.setCadence(now, instantCadence);
                    ce.post(mCtx);
                }
            }

            // Power comes from the bit-6 field, otherwise from the bit-7 field; -1 marks no power,
            // and a negative reading is skipped the same way.
            double instantPower = -1;
            if (byteWidths[6] > 0) {
                instantPower = bb.getShort(positions[6]);
            } else if (byteWidths[7] > 0) {
                instantPower = bb.getShort(positions[7]);
            }

            if (instantPower >= 0) {
                postTrainerPower(instantPower);
                if (hasCapability(Receiver.Sensor.POW)) {
                    Power.BlePowerDataEvent ev = new Power.BlePowerDataEvent(getContext(), PowerDataEvent.PowerSource.Wheel);
                    ev.setPower(instantPower, now);
                    ev.post(mCtx);
                }
            }
        }
    }

    /**
     * Sends FTMS control packets through a throttled queue and keeps requesting control while
     * connected.
     */
    public static class FtmsTransmit extends Trainer {
        // queue of requests to send when ready
        public PublishSubject<byte[]> sendSubject = PublishSubject.create();
        public Disposable disposable;

        /**
         * Guards the periodic control loop; close sets it false and the loop ends at its next run.
         */
        public AtomicBoolean doReRequestControl = new AtomicBoolean(false);

        public FtmsTransmit(MainService ctx) {
            super(ctx);
        }

        /**
         * Stops the control loop and the send subscription after the base class has released its
         * listeners.
         */
        @Override
        public void close() {
            super.close();
            doReRequestControl.set(false);
            if (disposable != null) {
                disposable.dispose();
                disposable = null;
            }
        }

        @Override
        public void on_ble_connect() {
            super.on_ble_connect();

            // A reconnect disposes the old subscription first, so only one subscriber forwards
            // packets.
            if (disposable != null) { disposable.dispose(); }

            // throttle outgoing requests; devices named CABLE get a longer interval
            int milli = !getDevice().display_name.contains("CABLE") ? 850 : 1850;
            // throttleFirst passes the first packet in each window and drops the rest. Forwarding
            // through FtmsTransmit.super.sendBle avoids this class's override, which would put the
            // packet back into the subject.
            disposable = sendSubject
                    .throttleFirst(milli, TimeUnit.MILLISECONDS)
                    .subscribe(new Consumer<byte[]>() {
                        @Override
                        public void accept(byte[] bytes) throws Throwable {
                            FtmsTransmit.super.sendBle(bytes);
                        }
                    });

            // periodically re-request control and resume while connected
            doReRequestControl.set(true);
            // The loop runs on the main thread. Its two packets go straight to Send.sendBle,
            // bypassing the throttle, and it re-posts itself every 10 s while the flag stays set.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    if (doReRequestControl.get()) {
                        FtmsTransmit.super.sendBle(new byte[] {0x00}); // req ctl
                        FtmsTransmit.super.sendBle(new byte[] {0x07}); // start/resume
                        h.postDelayed(this, 10_000);
                    }
                }
            });
        }

        /**
         * Every outgoing command from this class goes through the throttled subject, so commands
         * sent close together may be dropped.
         */
        @Override
        public void sendBle(byte[] packet) {
            sendSubject.onNext(packet);
        }

        @Override
        public void set_target_power(double power) {
            // Negative targets are ignored and nothing is sent.
            if (power >= 0) {
                int req_power = (int)power;

                byte data[] = {};
                sendBle(data);
            }
        }

        @Override
        public void set_target_resistance(double resistance) {
            // Targets outside 0..100 are ignored without sending.
            if (resistance >= 0.0 && resistance <=100.0) {
                int res = (int)Math.round(resistance*10);

                byte data[] = {};
                sendBle(data);
            }
        }

        @Override
        public void set_target_grade(double grade) {
            // Grades outside ±200 are ignored without sending.
            if (grade >= -200.0 && grade <= +200.0) {
                int slope = (int)Math.round(grade * 100);

                byte data[] = {};
                sendBle(data);
            }
        }
    }

    /**
     * Trainer that sends a wheel-setup packet on connect and encodes resistance and grade targets
     * as an opcode byte followed by a little-endian 16-bit value.
     */
    public static class Kickr extends Trainer {
        public Kickr(MainService ctx) {
            super(ctx);
        }

        @Override
        public void on_ble_connect() {
            // mDefaultParameters is set only past this check, so set_target_grade depends on a
            // connect that found a context.
            MainService ctx = getContext();
            if (ctx == null) {
                return;
            }

            mDefaultParameters = ctx.getShiftController().mDefaultParameters;

            double WheelRollerRatio = 1.0;

            // π times wheelDiameter times 10, truncated; a setting of 67 gives 2104, sent low byte
            // then high byte as 0x38, 0x08.
            int circum_cm = (int)(WheelRollerRatio * Math.PI * mDefaultParameters.mWorkoutParameters.wheelDiameter.doubleValue() * 10);
            byte[] wheel_setup = {
                    (byte) 0x48,
                    (byte) (circum_cm),                             //Wheel Circumference
                    (byte) (circum_cm >> 8)
            };
            // Kickr does not override sendBle, so this goes straight to the transport.
            sendBle(wheel_setup);
        }

        public DefaultParameters mDefaultParameters;

        @Override
        public void set_target_power(double power) {
            // Negative targets are ignored and nothing is sent.
            if (power >= 0) {
                int uwatts = (int)power;

                byte[] req_power = {};
                super.sendBle(req_power);
            }
        }

        @Override
        public void set_target_resistance(double resistance) {

            // Takes a percentage, accepts 0..100, and inverts it onto 0..0x3fff: 0% gives 16383,
            // 100% gives 0, 25% gives 12287.
            double res = resistance / 100.0;
            if (res >=0 && res <=1.0) {

                int raw_resistance = (int)((1.0-res) * 0x3fff) & 0xffff;
                byte cmd[] = {0x40, (byte)raw_resistance, (byte)(raw_resistance>>8)};
                super.sendBle(cmd);
            }
        }

        @Override
        public void set_target_grade(double grade) {
            // Takes a percentage and accepts ±100%. It sends a mass packet, the wheel setup and
            // then the grade, in that order on every call.
            double decimal_grade = grade/100.0;
            if (decimal_grade >= -1.0 && decimal_grade <= +1.0) {
                int massKg = (int)((mDefaultParameters.mAthleteParameters.BodyMass.doubleValue()+9.0) * 100) & 0xffff;
                byte massCmd[] = {};
                super.sendBle(massCmd);

                double WheelRollerRatio = 1.0;

                int circum_cm = (int)(WheelRollerRatio * Math.PI * mDefaultParameters.mWorkoutParameters.wheelDiameter.doubleValue() * 10);
                byte[] wheel_setup = {
                        (byte) 0x48,
                        (byte) (circum_cm),                             //Wheel Circumference
                        (byte) (circum_cm >> 8)};
                super.sendBle(wheel_setup);

                // Maps the grade onto 0..65535 with 0% at 32768; +5% gives 1.05*32768 = 34406.
                int raw_resistance = (int)((1.0+decimal_grade)*65536/2) & 0xffff;
                byte cmd[] = {0x46, (byte)raw_resistance, (byte)(raw_resistance>>8)};
                super.sendBle(cmd);
            }
        }
    }

    /**
     * Base for controllable trainers that turns target power, resistance and slope events into the
     * abstract set_target_* calls and keeps a histogram for power matching.
     */
    public static abstract class Trainer extends Send {
        public static final String TAG = "Trainer";

        /**
         * Read on every external power event, so switching power matching takes effect without
         * rebuilding the listeners.
         */
        public ParameterType powermatch_enabled;

        /**
         * Receives trainer power from postTrainerPower and external power from the listener;
         * target-power events run through it before being sent.
         */
        public AntParser.FitnessEquipment.TargetPowerHistogram hist;

        public IListener<PowerDataEvent> external_power_listener;
        public IListener<TargetPowerEvent> target_power_listener;
        public IListener<TargetResistanceEvent> target_resistance_listener;
        public IListener<TargetSlopeEvent> target_grade_listener;

        public Trainer(MainService ctx) {
            super(ctx);
            powermatch_enabled = AntParser.FitnessEquipment.getPowermatchEnabledParameter();
            ctx.getShiftController();
            hist = new AntParser.FitnessEquipment.TargetPowerHistogram();
        }

        @Override
        public void init(String device_name, UUID data_uuid) {
            // Listeners are created here, not in the constructor, so close unregisters them only
            // when external_power_listener shows init has run.
            super.init(device_name, data_uuid);

            // subscribe to pm events
            external_power_listener = new RxCtxListener<PowerDataEvent, MainService>(mCtx) {
                @Override
                public Observable<PowerDataEvent> getObservable(MainService ctx) {
                    return ctx.rawPowerDataInput;
                }

                @Override
                public void onEvent(PowerDataEvent e) {
                    // External power from rawPowerDataInput is recorded only while power matching
                    // is enabled.
                    if (powermatch_enabled.booleanValue()) {
                        if (hist != null) {
                            hist.add_external_power(e.getTimestamp(), e.getData());
                        }
                    }
                }
            };
            target_resistance_listener = new TargetResistanceEventListener() {
                @Override
                public void onEvent(TargetResistanceEvent e) {
                    // Resistance and slope targets reset last_target_power to -1, so it holds a
                    // value only while the latest request was a power target.
                    last_target_power = -1.0;
                    set_target_resistance(e.resistance);
                }
            };
            target_grade_listener = new TargetSlopeEventListener() {
                @Override
                public void onEvent(TargetSlopeEvent e) {
                    last_target_power = -1.0;
                    set_target_grade(e.slope);
                }
            };
            target_power_listener = new TargetPowerEventListener() {
                @Override
                public void onEvent(TargetPowerEvent e) {
                    String power_text = "Target power requested: " + e.power;
                    // The requested power is always recorded, but a command is sent only with the
                    // FEC capability, after hist.eval adjusts it and the result is truncated to an
                    // int.
                    last_target_power = e.power;

                    if (hasCapability(Receiver.Sensor.FEC)) {
                        double adjusted_power = hist.eval(e.power);
                        set_target_power((int)adjusted_power);
                    }
                }
            };
        }

        /**
         * Closes the histogram first; the four listeners are unregistered only if init created
         * them, and base cleanup runs last.
         */
        public void close() {
            hist.close();
            if (external_power_listener != null) {
                external_power_listener.unregister();

                target_power_listener.unregister();
                target_resistance_listener.unregister();
                target_grade_listener.unregister();
            }
            super.close();
        }

        /**
         * Trainers only send commands and ignore any data they receive.
         */
        public void parseBle(byte[] data) {
        }

        abstract public void set_target_power(double power);
        abstract public void set_target_resistance(double resistance);
        abstract public void set_target_grade(double grade);

        /**
         * Stays 0.0 until the first target event arrives.
         */
        public double last_target_power;
    }

    /**
     * Trainer whose commands are wrapped in framed packets by prepare_ant_packet before they are
     * written.
     */
    public static class TacxTransmit extends Trainer {
        public byte [] config;

        public TacxTransmit(MainService ctx) {
            super(ctx);

            // Eight bytes built once: an opcode, body mass times 100 as a little-endian short (75
            // kg gives 7500, bytes 0x4C, 0x1D), a zero, two constant bytes, the wheel diameter
            // divided by 10 as a byte, and a closing zero.
            config = new byte[8];

            ShiftController sc = ctx.getShiftController();
            double wheel_dia_m = sc.mDefaultParameters.mWorkoutParameters.wheelDiameter.doubleValue();

            ByteBuffer bb = ByteBuffer.wrap(config).order(ByteOrder.LITTLE_ENDIAN);
            short weight_kg_x0100 = (short)(sc.mDefaultParameters.mAthleteParameters.BodyMass.doubleValue() * 100);
            bb.put((byte)0x37);
            bb.putShort(weight_kg_x0100);
            bb.put((byte)0);

            bb.put((byte)0x4F);
            bb.put((byte)0x0b);
            // Truncated to a byte, so a diameter of 700 gives 70.
            bb.put((byte)(wheel_dia_m / 10.0));

            bb.put((byte)0);
        }

        @Override
        public void on_ble_connect() {
            // The configuration built in the constructor is sent again on every connect, so
            // changes to mass or wheel size made after construction are not included.
            sendBle(prepare_ant_packet(config));
        }

        @Override
        public void set_target_power(double power) {
            if (power >= 0) {
                int X = (int)(power*4);

                byte [] req_power = {};
                super.sendBle(prepare_ant_packet(req_power));
            }
        }

        @Override
        public void set_target_resistance(double resistance) {
            byte res = (byte)(int)resistance;
            // Resistance is truncated to an int and then to a byte before the 0..100 check.
            if (res >=0 && res <= 100) {
                byte []req_res = {};
                super.sendBle(prepare_ant_packet(req_res));
            }
        }

        @Override
        public void set_target_grade(double grade) {
            // Grades within ±200 are encoded as (grade + 200) * 100 in bytes 5 and 6 of the page,
            // with the other bytes set to 0xff: grade 0 gives 20000 (0x20, 0x4E) and 2.5 gives
            // 20250 (0x1A, 0x4F).
            if (grade >= -200.0 && grade <= +200.0) {

                byte [] req_slope = {
                        (byte)0x33,
                        (byte)0xff,(byte)0xff,
                        (byte)0xff,(byte)0xff,
                        (byte)((int)(100*(grade+200))),
                        (byte)(((int)(100*(grade+200)))>>8),
                        (byte)0xff
                };
                super.sendBle(prepare_ant_packet(req_slope));
            }
        }

        /**
         * Frame layout: sync byte 0xa4, a length byte equal to data.length + 1, 0x4f, 0x00, the
         * data, then a checksum, which makes the frame five bytes longer than the data; an 8-byte
         * page becomes 13 bytes with length byte 9.
         */
        public final byte [] prepare_ant_packet(byte []data) {
            byte [] payload = new byte[data.length + 5];
            System.arraycopy(data, 0, payload, 4, data.length);

            payload[0] = (byte)0xa4;
            payload[1] = (byte)(data.length + 1);
            payload[2] = 0x4f;
            payload[3] = 0x00;

            // checksum over all bytes from the sync byte on, stored in the last byte
            byte check_sum = 0;
            // XOR of every byte before the last, header included.
            for (int idx = 0; idx < payload.length - 1; ++idx) {
                check_sum ^= payload[idx];
            }
            payload[payload.length - 1] = check_sum;
            return payload;
        }
    }

    /**
     * Decodes framed trainer pages into speed, power and cadence events.
     */
    public static class TacxReceive extends BleParser {
        public double wheel_diameter;

        public TacxReceive(MainService ctx) {
            super(ctx);

            ShiftController sc = ctx.getShiftController();
            wheel_diameter = sc.mDefaultParameters.mWorkoutParameters.wheelDiameter.doubleValue();
        }

        public void parseBle(byte[] data) {
            long now = System.currentTimeMillis();

            ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

            int AntMessageSyncByte = 0xa4;
            // This check uses an absolute get, so the relative reads below still start at index 0:
            // the four header reads consume indexes 0 to 3 and the page id comes from index 4. A
            // wrong first byte does not stop parsing.
            if ((bb.get(0) & 0xff) != AntMessageSyncByte) {
                String sync_text = "Incorrect sync byte! " + (bb.get(0) & 0xff);
            }
            int dataLen = bb.get();
            int messageType = bb.get();
            int reporterId = bb.get();
            reporterId |= (bb.get() & 0xff) << 8;

            byte data_page_id = bb.get();
            // Speed in mm/s sits at pos + 3 and pos + 4, indexes 8 and 9, low byte first; bytes
            // 0x10, 0x27 give 10000 mm/s, or 10 m/s.
            if (data_page_id == 0x10) {
                int pos = bb.position();

                int instanceSpeedMillimetersPerSecond = (0xff & bb.get(pos + 3));
                instanceSpeedMillimetersPerSecond += (0xff & bb.get(pos + 4)) << 8;

                double instanceSpeedMetersPerSecond = 1e-3 * instanceSpeedMillimetersPerSecond;

                if (hasCapability(Receiver.Sensor.SPD)) {
                    AntParser.Speed.AntSpeedEvent se = new AntParser.Speed.AntSpeedEvent(wheel_diameter);
                    se.setMps(now, instanceSpeedMetersPerSecond);
                    se.post(mCtx);
                }
            } else if (data_page_id == 0x19) {
                // This page is read in order from index 5: one byte, cadence at 6, two skipped
                // bytes at 7 and 8, and power starting at 9.
                int stridering_speed_millimeters_per_second = 0xff & bb.get();

                int instant_cadence = 0xff & bb.get();

                bb.get();
                bb.get();

                // 12-bit power: low byte plus the low nibble of the following byte
                double instant_power_watts = (0xff & bb.get()) + ((bb.get(bb.position()) & 0xf) << 8) & 0xfff;

                // Trainer power is forwarded whether or not this parser holds the POW capability.
                postTrainerPower(instant_power_watts);

                if (hasCapability(Receiver.Sensor.POW)) {
                    Power.BlePowerDataEvent ev = new Power.BlePowerDataEvent(getContext(), PowerDataEvent.PowerSource.Wheel);
                    ev.setPower(instant_power_watts, now);
                    ev.post(mCtx);
                }

                if (hasCapability(Receiver.Sensor.CAD)) {
                    AntParser.Cad.AntCadenceEvent ce = new AntParser.Cad.AntCadenceEvent();
                    ce.setCadence(now, instant_cadence);
                    ce.post(mCtx);
                }
            }
        }
    }
}
