/*
 * Finds Computrainer ergometers on FTDI USB-serial ports, then drives a connected one by streaming
 * its telemetry as app events and writing target commands back to it. startScan probes each FTDI
 * port on its own thread with a handshake and publishes the ports that answer as selectable
 * devices whose connection_type holds the port index. connect builds a Computrainer, which reopens
 * that index, and a read thread that decodes 7-byte packets into cadence, speed and power events.
 * Target power, torque and slope events are encoded into the shared ERG or slope command
 * templates, copied into a 56-byte write buffer and written out. The read thread rewrites that
 * buffer as a keepalive.
 */
package com.velvono.xert.Receiver;

import android.content.Context;

import com.velvono.xert.Fatigue.FatigueMeasurement;
import com.velvono.xert.MainService;
import com.velvono.xert.ShiftController;
import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.calvifen.observer.CadenceDataEventListener;
import com.calvifen.observer.ComputrainerControlEventListener;
import com.calvifen.observer.ComputrainerListener;
import com.calvifen.observer.IObservable;
import com.calvifen.observer.TargetPowerEventListener;
import com.calvifen.observer.TargetSlopeEventListener;
import com.calvifen.observer.TargetTorqueEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to handle FTDI devices like the Computrainer -- defaults to that for now!
 */

public class FtdiReceiver extends Receiver {
    public static final String TAG = "FtdiReceiver";

    /**
     * Weak, so the receiver does not keep the service alive; get() returns null once the service
     * has been collected.
     */
    public final WeakReference<MainService> global_context;
    public final ShiftController mShiftController;
    public static class FtdiDevice extends DeviceImpl {

    }

    /**
     * Non-null only between a successful connect and a disconnect; startScan reuses it instead of
     * probing again.
     */
    public Computrainer computrainer = null;
    public boolean computrainerConnected = false;

    public FtdiReceiver(MainService context, ShiftController mShiftController) {
        super(context);
        this.global_context = new WeakReference<>(context);
        this.mShiftController = mShiftController;
    }

    // handshake written to a device and the reply a Computrainer is expected to send back
    public static final byte[] RACER_MATE = new byte[]{};
    /**
     * Its length sets how many reply bytes each probe reads before comparing them with the
     * expected reply.
     */
    public static final byte[] LINK_UP = new byte[]{};

    // command templates sent to the Computrainer for ERG and slope modes
    public static final char[] erg_command = new char[]{};
    public static final char[] ss_command = new char[]{};


    /**
     * The port threads started here are never joined, so devices reach devicesFound asynchronously
     * and in no fixed order.
     */
    @Override
    public void startScan(final MainService context) {
        // determine if computrainer was already connected and give us the object already
        if (computrainerConnected && computrainer != null) {
            // An already open port cannot be probed again, so the existing device is re-announced
            // instead.
            final DeviceImpl device = computrainer.d;
            devicesFound.onNext(device);
            return;
        }

        try {
            // start detection of ftdi devices to try speculatively connecting to
            final D2xxManager ftD2xx = D2xxManager.getInstance(global_context.get());


            // Builds the driver's device list first; getDeviceInfoList fills the array with one
            // node per port, in index order.
            int devCount = ftD2xx.createDeviceInfoList(global_context.get());
            D2xxManager.FtDeviceInfoListNode[] devInfoList = new D2xxManager.FtDeviceInfoListNode[devCount];
            ftD2xx.getDeviceInfoList(devCount, devInfoList);
            String dev_msg = "Found " + devCount + " FTDI devices.";

            for (int i = 0; i < devCount; i++) {
                // for each found device, use the device type info to display option to the user
                final D2xxManager.FtDeviceInfoListNode devInfo = devInfoList[i];

                // launch a new thread per device to try to connect to communicate on
                final int port_num = i;
                // Probing each port on its own thread keeps a slow or silent port from delaying
                // the others.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Opens by position in the list built above, so port_num must still match
                        // that list when this thread runs.
                        FT_Device ft = ftD2xx.openByIndex(global_context.get(), port_num);

                        if (ft != null && ft.isOpen()) {
                            // The port is configured before anything is written, so the handshake
                            // goes out at 2400 baud.
                            setConfig(ft);

                            ft.restartInTask();

                            int written = ft.write(RACER_MATE);
                            byte[] written_bytes = new byte[LINK_UP.length];

                            int read = ft.read(written_bytes);
                            // Only ports that return exactly the expected bytes become selectable;
                            // any other port is just closed again.
                            if (Arrays.equals(LINK_UP, written_bytes)) {
                                // register the Computrainer as a device that can be selected
                                DeviceImpl new_device = new FtdiDevice();
                                new_device.device_key = "FTDI_COMPUTRAINER";
                                new_device.device_type = "FAKE";
                                // The port index is stored as text; Computrainer.ftConnect parses
                                // it back to reopen the same port.
                                new_device.connection_type = Integer.toString(port_num);
                                List<Sensor> capabilities = new ArrayList<>();
                                capabilities.add(Sensor.POW);
                                capabilities.add(Sensor.SPD);
                                capabilities.add(Sensor.CAD);
                                capabilities.add(Sensor.FEC);
                                new_device.setPotentialCapabilities(capabilities);

                                new_device.display_name = "Computrainer (" + devInfo.description + ")";
                                // FTDI devices are wired, so a fixed signal strength of 0 is
                                // reported.
                                new_device.updateRssi(0);
                                mDevices.put(new_device.getDeviceIdentifier(), new_device);

                                devicesFound.onNext(new_device);
                            }

                            // Closing after the probe frees the port so that connect can open it
                            // again by index.
                            ft.close();
                        }
                    }
                });
                t.start();
            }
        } catch (D2xxManager.D2xxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bit mode 0 with mask 0 resets the chip to plain serial mode, and a 2 ms latency timer makes
     * the small 7-byte packets arrive quickly.
     */
    public static void setConfig(FT_Device ft, int baudRate, byte dataBits, byte stopBits, byte parity, short flowControl) {
        ft.setBitMode((byte) 0, (byte) 0);
        ft.setLatencyTimer((byte) 2);
        ft.setBaudRate(baudRate);
        ft.setDataCharacteristics(dataBits, stopBits, parity);
        // XON / XOFF characters
        ft.setFlowControl(flowControl, (byte) 17, (byte) 19);
    }

    /**
     * Computrainer defaults: 2400 baud, 8 data bits, one stop bit, no parity and no flow control,
     * in the D2xx constant values.
     */
    public static void setConfig(FT_Device ft) {
        setConfig(ft, 2400, (byte) 8, (byte) 0, (byte) 0, (short) 0);
    }

    /**
     * Probes run once and cannot be cancelled, so there is nothing to stop.
     */
    @Override
    public void stopScan() {
    }

    /**
     * Only devices carrying the probe's key are handled, and the cast relies on startScan having
     * created them as FtdiDevice.
     */
    @Override
    public void connect(MainService context, DeviceImpl selected_device) {
        if (selected_device != null) {
            if ("FTDI_COMPUTRAINER".equals(selected_device.device_key)) {
                try {
                    // The constructor opens the port and starts the read thread; if it throws,
                    // computrainer keeps its old value and the flag stays unchanged.
                    computrainer = new Computrainer(global_context, (FtdiDevice) selected_device, mShiftController);
                    computrainerConnected = true;
                } catch (D2xxManager.D2xxException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void disconnect(MainService context, DeviceImpl selected_device) {
        // Only the device currently driven is torn down, matched by sameDevice against the
        // Computrainer's own device.
        if (computrainerConnected && selected_device.sameDevice(computrainer.d)) {
            computrainerConnected = false;
            try {
                computrainer.close(context);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            computrainer = null;
        }
    }

    @Override
    public void close(MainService context) {
        super.close(context);

        if (computrainer != null) {
            try {
                computrainer.close(context);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The flag is cleared even if no Computrainer existed, so the next startScan probes the
        // ports again.
        computrainerConnected = false;
    }

    /**
     * Posted to request pause, resume, toggle or a status report;
     * Computrainer.controlEventListener carries out each action.
     */
    public static class ComputrainerControlEvent implements IObservable {
        public enum Type {
            PAUSE,
            RESUME,
            PAUSE_TOGGLE,
            GET_STATUS
        }

        public Type action;

        @Override
        public void notifyListeners() {
            ComputrainerControlEventListener.post(this);
        }
    }

    /**
     * Class to handle computrainer device connected via FTDI chip
     */
    public static class Computrainer implements IObservable {

        public final FtdiDevice d;
        public final D2xxManager mgr;
        /**
         * Loop condition of the read thread; it is volatile so that a false written by pause,
         * unpause or close ends the loop, and the join that follows can return.
         */
        public volatile boolean connected;
        public Thread read_thread;
        /**
         * One Computrainer packet: byte 4 carries the 5-bit type and the top telemetry bits, byte
         * 5 the middle bits, and byte 6 the sync flag (0x80) and two low bits.
         */
        public final byte[] read_packet = new byte[7];
        /**
         * Last command sent; the read thread writes it again as a keepalive, so it must always
         * hold a complete command.
         */
        public final byte[] write_packet = new byte[56];
        public FT_Device ft;
        public WeakReference<MainService> global_context;
        public double target_power;
        /**
         * Cadence in rpm used to turn torque into watts; it starts at 30 and never drops below 30.
         */
        public double cad = 30;
        public double target_torque = -1;
        public double target_slope = 0.0;

        public enum Mode {
            ERG,
            TORQUE,
            SLOPE
        }

        /**
         * Chooses which template refreshTarget encodes: ERG and TORQUE both send erg_command,
         * SLOPE sends ss_command.
         */
        public Mode mode = Mode.ERG;

        public final ShiftController mShiftController;

        @Override
        public void notifyListeners() {
            ComputrainerListener.post(this);
        }

        public final AtomicBoolean paused = new AtomicBoolean(false);

        /**
         * A closed or never-opened port also counts as paused, so a toggle on such a device tries
         * to reconnect.
         */
        public boolean isPaused() {
            return ft == null || paused.get();
        }

        /**
         * If ftConnect cannot open the port, connected stays false and the read thread started
         * below exits at once.
         */
        public Computrainer(WeakReference<MainService> global_context, FtdiDevice device, ShiftController sh) throws D2xxManager.D2xxException {
            this.global_context = global_context;
            mShiftController = sh;

            mgr = D2xxManager.getInstance(global_context.get());

            this.d = device;
            String dev_msg = this.d.display_name;

            ftConnect(global_context.get());

            // start registered thread to listen to device and update values
            read_thread = new ReadThread();
            read_thread.start();
        }

        public class ReadThread extends Thread {
            public ReadThread() {
                super(new Runnable() {
                    int keepalive = 0;

                    @Override
                    public void run() {
                        // The outer loop polls the queue and runs until connected turns false.
                        while (connected) {
                            // main read loop
                            while (connected && ft != null && ft.getQueueStatus() >= 7) {
                                // Reads only when a whole 7-byte packet is queued, so packets are
                                // never split across reads.
                                ft.read(read_packet, 7);

                                // A clear high bit in byte 6 means the stream is out of step; the
                                // device is reset, the receive buffer purged (mask 1), and after
                                // two 500 ms pauses reading starts again.
                                if ((read_packet[6] & 0x80) != 0x80) {
                                    // try to re-sync
                                    ft.resetDevice();
                                    // wait
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    ft.purge((byte) 1);
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    keepalive = 10; // past the threshold below, so the command is resent
                                } else {
                                    // packets of type 12 carry no telemetry
                                    if (((read_packet[4] >> 3) & 0x1F) != 12) {
                                        postTelem(read_packet);
                                    }
                                    // update this keep alive
                                    keepalive++;
                                }
                            }

                            // resend the current command as keepalive once the input queue is drained
                            if (ft != null && ft.getQueueStatus() == 0 && keepalive > 9) {
                                // Sent only when at least ten good packets (or a resync) have
                                // passed and the input queue is empty, so commands go out between
                                // bursts of telemetry.
                                ft.write(write_packet);
                                keepalive = 0;
                            }
                        }
                    }
                });
            }
        }

        /**
         * Types 6, 1 and 2 carry cadence, speed and power; each is posted only if the user
         * selected that capability, and other types are dropped.
         */
        public void postTelem(byte[] packet) {
            int param = (packet[4] >> 3) & 0x1F;
            switch (param) {
                // decode which telemetry to report
                case 6:
                    if (!d.hasSelectedCapability(Sensor.CAD)) {
                        break;
                    }
                    // Cadence uses only 8 bits: byte 5 = 0x2D and byte 6 = 0x81 give 45 << 1 | 1 =
                    // 91 rpm.
                    int rpm = get8bit(packet);
                    AntParser.Cad.AntCadenceEvent event = new AntParser.Cad.AntCadenceEvent();
                    event.setCadence(System.currentTimeMillis(), rpm);
                    event.post(global_context);
                    break;
                case 1:
                    if (!d.hasSelectedCapability(Sensor.SPD)) {
                        break;
                    }
                    // 12-bit KPH = telem * 36 *9 / 10000; // higher precision -> MPS * 100
                    int kph = get12bit(packet)*36*9; // NOTE! multiply by 100x more!
                    // Takes the wheel diameter from the workout parameters of the shift
                    // controller, which must already be loaded.
                    AntParser.Speed.AntSpeedEvent aevent = new AntParser.Speed.AntSpeedEvent(mShiftController.mDefaultParameters.mWorkoutParameters.wheelDiameter.doubleValue());
                    // A raw value of 1000 becomes 1000 * 324 = 324000, and 324000 / 10000 = 32.4
                    // kph.
                    aevent.setKph(System.currentTimeMillis(), kph/10000.);
                    aevent.post(global_context);
                    break;
                case 2:
                    // The value is decoded before the capability check, but it is only posted when
                    // power is selected.
                    int power = get12bit(packet);
                    if (!d.hasSelectedCapability(Sensor.POW)) {
                        break;
                    }
                    AntParser.Power.AntPowerEvent pevent = new AntParser.Power.AntPowerEvent((Context) global_context.get(), Parser.PowerDataEvent.PowerSource.Wheel);
                    pevent.setPower(System.currentTimeMillis(), power);
                    pevent.post(global_context);
                    break;
                default:
                    break;
            }
        }

        /**
         * Adds bit 8 from bit 1 of byte 6 and bits 9 to 11 from the low three bits of byte 4: byte
         * 4 = 0x11, byte 5 = 0x2D and byte 6 = 0x83 give 91 | 256 | 512 = 859.
         */
        public static int get12bit(byte[] packet) {
            int telem;
            telem = get8bit(packet);
            int extra = ((packet[6] & 0x02) << 7);
            int telem2 = packet[4] & 0x07;
            telem = telem | extra | (telem2 << 9);
            return telem;
        }

        /**
         * Bit 0 comes from bit 0 of byte 6 and bits 1 to 7 from byte 5, so the result is 0 to 255.
         */
        public static int get8bit(byte[] packet) {
            int telem;
            telem = packet[6] & 0x01;
            telem |= ((packet[5] & 0x7f) << 1);
            return telem;
        }

        /**
         * Leaves ft as it was if connection_type is not a number, and sets ft to null if the port
         * index is gone.
         */
        public void ftConnect(MainService context) {
            int devNum = -1;
            try {
                devNum = Integer.parseInt(d.connection_type);
                int devCount = mgr.createDeviceInfoList(context);
                if (devNum >= devCount) {
                    // saved device index is no longer present
                    ft = null;
                    return;
                }
                // Indices can shift when devices are plugged or unplugged, so the wrong port could
                // be opened here.
                ft = mgr.openByIndex(context, devNum);
                if (ft != null) {
                    connected = true;
                    // The receiver is told the device is connected before the port is configured.
                    context.mFtdiReceiver.setDeviceConnected(context, d);
                    setConfig(ft);
                } else {
                    return;
                }
            } catch (NumberFormatException e) {
                return;
            }
        }

        /**
         * Clamps the target to 50..950 W and encodes it into erg_command; set_packet must then
         * copy and send it.
         */
        public void setTargetPower(int target_power) {
            if (target_power < 50) {
                target_power = 50;
            } else if (target_power > 950) {
                target_power = 950;
            }

            // The checksum is 107 minus the low and high bytes of the target, cut to 8 bits: 200 W
            // gives 107 - 200 = -93, and & 0xff gives 163.
            int checksum = 107 - (target_power & 0x00FF) - ((target_power & 0xFF00) >> 8);
            checksum &= 0xff; // make sure is byte storable
            synchronized (erg_command) {
                // store it 1 bit to the right so need to adjust written data 1-bit right to accommodate
                erg_command[49] = (char) (checksum >> 1);
                // For 200 W: byte 49 = 163 >> 1 = 81, byte 53 = 0x40 (bits 9 to 11 are zero), byte
                // 54 = 200 >> 1 = 100, and byte 55 = 0xC0 | 0x20 for the odd checksum = 0xE0.
                erg_command[53] = (char) 0x40;
                erg_command[53] |= ((target_power & 0x0E00) >> 9);
                erg_command[54] = (char) 0x00;
                erg_command[54] |= ((target_power & 0x00FE) >> 1);
                erg_command[55] = (char) 0xC0;
                erg_command[55] |= ((checksum & 1) > 0 ? 0x20 : 0x00);
                erg_command[55] |= ((target_power & 0x0100) > 0 ? 0x02 : 0x00);
                erg_command[55] |= (target_power & 1);
            }
        }

        /**
         * Grade in percent, clamped to -9.9..15 and sent in tenths: 2.5 becomes 25.
         */
        public void setTargetSlope(double grade) {
            if (grade < -9.9) {
                grade = -9.9;
            } else if (grade > 15.0) {
                grade = 15.;
            }

            int target = (int)(grade*10);

            // Negative grades subtract the sign-extended high byte: -5.0 gives target -50, so 107
            // - 206 - 255 = -354, which & 0xff makes 158.
            int checksum = 107 - (target & 0x00FF) - ((target & 0xFF00) >> 8);
            checksum &= 0xff; // make sure is byte storable
            synchronized (ss_command) {
                // Same bit layout as the ERG template at offsets 0 and 4 to 6: for 25, byte 0 = 82
                // >> 1 = 41, byte 5 = 12, and byte 6 = 0xC0 | 1 = 0xC1.
                ss_command[0] = (char) (checksum >> 1);
                ss_command[4] = (char) 0x08;
                ss_command[4] |= ((target & 0x0E00) >> 9);
                ss_command[5] = (char) 0x00;
                ss_command[5] |= ((target & 0x00FE) >> 1);
                ss_command[6] = (char) 0xC0;
                ss_command[6] |= ((checksum & 1) > 0 ? 0x20 : 0x00);
                ss_command[6] |= ((target & 0x0100) > 0 ? 0x02 : 0x00);
                ss_command[6] |= (target & 1);
            }
        }

        /**
         * Unregisters the event listeners first so that no target can be written to a port that is
         * closing, then stops the read thread before closing the port.
         */
        public void close(MainService context) throws InterruptedException {
            cadenceDataEventListener.unregister();
            targetPowerEventListener.unregister();
            targetTorqueEventListener.unregister();
            targetSlopeEventListener.unregister();
            controlEventListener.unregister();

            connected = false;
            if (read_thread != null && read_thread.isAlive()) {
                read_thread.join();
            }
            if (ft != null) {
                ft.close();
            }
            // Fires even when the port never opened, so the receiver always sees the device as
            // disconnected.
            context.mFtdiReceiver.setDeviceDisconnected(context, d);
        }

        /**
         * The lock on the template matches the lock held by setTargetPower and setTargetSlope, so
         * a half-written command is never copied; each char is cut to its low byte.
         */
        public void set_packet(char[] command) {
            synchronized (command) {
                for (int ii = 0; ii < command.length; ii++) {
                    write_packet[ii] = (byte)command[ii];
                }
            }

            if (ft != null) {
                ft.write(write_packet);
            }
        }

        /**
         * Also closes the port, so the device stays free until unpause reopens it by index.
         */
        public void pause() {
            if (!isPaused()) {
                // sever the connection; unpause() reconnects
                connected = false;
                paused.set(true);
                if (read_thread != null && read_thread.isAlive()) {
                    try {
                        read_thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared so that unpause knows a new read thread must be started.
                read_thread = null;
                if (ft != null) {
                    ft.close();
                    ft = null;
                }
            }
        }

        /**
         * ftConnect sets connected to true, so it is set to false and any old thread is joined
         * before the single new thread starts.
         */
        public void unpause() {
            if (isPaused()) {
                paused.set(false);
                if (ft == null) {
                    ftConnect(global_context.get());
                }
                if (ft != null) {
                    // stop any read thread that is still running
                    connected = false;
                    if (read_thread != null && read_thread.isAlive()) {
                        try {
                            read_thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // restart the receive on the open device
                    connected = true;
                    read_thread = new ReadThread();
                    read_thread.start();
                }
            }
        }

        public ComputrainerControlEventListener controlEventListener = new ComputrainerControlEventListener() {
            @Override
            public void onEvent(ComputrainerControlEvent event) {
                // Actions are compared by equals, so an event whose action is null does nothing.
                if (ComputrainerControlEvent.Type.PAUSE.equals(event.action)) {
                    pause();
                } else if (ComputrainerControlEvent.Type.RESUME.equals(event.action)) {
                    unpause();
                } else if (ComputrainerControlEvent.Type.PAUSE_TOGGLE.equals(event.action)) {
                    if (isPaused()) {
                        unpause();
                    } else {
                        pause();
                    }
                } else if (ComputrainerControlEvent.Type.GET_STATUS.equals(event.action)) {
                    // Reports status by posting this Computrainer to ComputrainerListener.
                    notifyListeners();
                }
            }
        };

        public CadenceDataEventListener cadenceDataEventListener = new CadenceDataEventListener() {
            private int size = 5;
            private FatigueMeasurement.AvgBuffer avg = new FatigueMeasurement.AvgBuffer(0, size);

            @Override
            public void onEvent(Parser.CadenceDataEvent event) {
                avg.push(event.getData());

                // The 30 rpm floor keeps torque mode above zero watts when pedalling is slow or
                // stopped.
                cad = Math.max(30, event.getData());
            }
        };

        public TargetPowerEventListener targetPowerEventListener = new TargetPowerEventListener() {
            @Override
            public void onEvent(Parser.TargetPowerEvent event) {
                target_power = event.power;
                mode = Mode.ERG;
                // ERG targets go to the device only if the FEC capability was selected, but target
                // and mode are stored either way.
                if (d.hasSelectedCapability(Sensor.FEC)) {
                    refreshTarget(event.power);
                }
            }
        };

        public TargetTorqueEventListener targetTorqueEventListener = new TargetTorqueEventListener() {
            @Override
            public void onEvent(Parser.TargetTorqueEvent event) {
                target_torque = event.torque;
                mode = Mode.TORQUE;
                // Torque targets are sent even if FEC was not selected.
                refreshTarget(event.torque);
            }
        };

        public TargetSlopeEventListener targetSlopeEventListener = new TargetSlopeEventListener() {
            @Override
            public void onEvent(Parser.TargetSlopeEvent event) {
                target_slope = event.slope;
                mode = Mode.SLOPE;
                refreshTarget(event.slope);
            }
        };

        /**
         * ERG uses the argument it is given, while TORQUE and SLOPE read the stored fields, so
         * those fields must be set before this is called.
         */
        public void refreshTarget(double mTarget) {
            if (Mode.ERG.equals(mode)) {
                setTargetPower((int)mTarget);
                set_packet(erg_command);
            } else if (Mode.TORQUE.equals(mode)) {
                // 20 Nm at 90 rpm gives 20 * 90 / 60 * 2π ≈ 188.5, which is sent as 188 W.
                double watts = (target_torque*cad/60)*(2*Math.PI);
                setTargetPower((int)watts);
                set_packet(erg_command);
            } else if (Mode.SLOPE.equals(mode)) {
                setTargetSlope(target_slope);
                set_packet(ss_command);
            }
        }
    }
}
