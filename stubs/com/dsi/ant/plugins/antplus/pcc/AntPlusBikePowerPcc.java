// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central): bike
// power meter plugin over a device of SimulatedAntDevices. The simulated meter sends power,
// crank cadence, the torque they give and wheel speed; it has no pedal balance.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.dsi.ant.plugins.antplus.pccbase.SimulatedAntDevices;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Reports power, cadence, torque and wheel speed on each sample from the simulated device's
 * fields, not from pages an ANT+ power meter sends, and answers calibration and auto-zero requests
 * without asking a sensor. The raw crank torque, wheel torque, CTF, torque effectiveness and pedal
 * smoothness receivers have no subscribe method here, so they never get data, unlike in the real
 * plugin.
 */
public class AntPlusBikePowerPcc extends AntPlusCommonPcc {

    public enum DataSource {
        POWER_ONLY_DATA,
        CRANK_TORQUE_DATA
    }

    public enum AutoZeroStatus {
        OFF,
        ON
    }

    public enum CalibrationId {
        GENERAL_CALIBRATION_SUCCESS
    }

    public static class CalibrationMessage {
        public final CalibrationId calibrationId;
        public final Integer calibrationData;

        CalibrationMessage(CalibrationId calibrationId, Integer calibrationData) {
            this.calibrationId = calibrationId;
            this.calibrationData = calibrationData;
        }
    }

    public interface IRawPowerOnlyDataReceiver {
        void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount, int instantaneousPower, long accumulatedPower);
    }

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedPower);
    }

    public interface ICalculatedTorqueReceiver {
        void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedTorque);
    }

    public interface ICalculatedCrankCadenceReceiver {
        void onNewCalculatedCrankCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedCrankCadence);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, int instantaneousCadence);
    }

    public interface IPedalPowerBalanceReceiver {
        void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator, int pedalPowerPercentage);
    }

    public interface IRawCrankTorqueDataReceiver {
        void onNewRawCrankTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long crankTorqueUpdateEventCount, long accumulatedCrankTicks, BigDecimal accumulatedCrankPeriod, BigDecimal accumulatedCrankTorque);
    }

    public interface IRawWheelTorqueDataReceiver {
        void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long wheelTorqueUpdateEventCount, long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedWheelTorque);
    }

    public interface IRawCtfDataReceiver {
        void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags, long ctfUpdateEventCount, BigDecimal instantaneousSlope, BigDecimal accumulatedTimeStamp, long accumulatedTorqueTicksStamp);
    }

    public interface ITorqueEffectivenessReceiver {
        void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount, BigDecimal leftTorqueEffectiveness, BigDecimal rightTorqueEffectiveness);
    }

    public interface IPedalSmoothnessReceiver {
        void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount, boolean separatePedalSmoothnessSupport, BigDecimal leftOrCombinedPedalSmoothness, BigDecimal rightPedalSmoothness);
    }

    public interface ICalibrationMessageReceiver {
        void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationMessage calibrationMessage);
    }

    public interface IAutoZeroStatusReceiver {
        void onNewAutoZeroStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, AutoZeroStatus autoZeroStatus);
    }

    /** Wheel speed, in km/h, from wheel revolutions and the given circumference in metres. */
    public abstract static class CalculatedWheelSpeedReceiver {
        final BigDecimal wheelCircumference;

        public CalculatedWheelSpeedReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedWheelSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedWheelSpeed);
    }

    private volatile IRawPowerOnlyDataReceiver rawPowerReceiver;
    private volatile ICalculatedPowerReceiver powerReceiver;
    private volatile ICalculatedTorqueReceiver torqueReceiver;
    private volatile ICalculatedCrankCadenceReceiver crankCadenceReceiver;
    private volatile IInstantaneousCadenceReceiver cadenceReceiver;
    private volatile CalculatedWheelSpeedReceiver wheelSpeedReceiver;
    private volatile boolean autoZero;

    private AntPlusBikePowerPcc(int antDeviceNumber) {
        super(antDeviceNumber);
    }

    /**
     * Context and searchProximityThreshold are ignored, unlike the real plugin, which uses them in
     * its sensor search.
     */
    public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return openChannel(new AntPlusBikePowerPcc(antDeviceNumber), DeviceType.BIKE_POWER, resultReceiver, stateReceiver);
    }

    public void subscribeRawPowerOnlyDataEvent(IRawPowerOnlyDataReceiver receiver) {
        rawPowerReceiver = receiver;
    }

    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver) {
        powerReceiver = receiver;
    }

    public void subscribeCalculatedTorqueEvent(ICalculatedTorqueReceiver receiver) {
        torqueReceiver = receiver;
    }

    public void subscribeCalculatedCrankCadenceEvent(ICalculatedCrankCadenceReceiver receiver) {
        crankCadenceReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        cadenceReceiver = receiver;
    }

    // The simulated meter sends no pedal balance.
    public void subscribePedalPowerBalanceEvent(IPedalPowerBalanceReceiver receiver) {
    }

    public void subscribeCalculatedWheelSpeedEvent(CalculatedWheelSpeedReceiver receiver) {
        wheelSpeedReceiver = receiver;
    }

    // The simulated meter has no offset to find, so a calibration always succeeds with 0.
    public boolean requestManualCalibration(IRequestFinishedReceiver finishedReceiver, final ICalibrationMessageReceiver calibrationReceiver, final IAutoZeroStatusReceiver autoZeroReceiver) {
        if (!sent(finishedReceiver)) return false;
        post(new Runnable() {
            @Override
            public void run() {
                EnumSet<EventFlag> none = EnumSet.noneOf(EventFlag.class);
                if (calibrationReceiver != null) {
                    calibrationReceiver.onNewCalibrationMessage(System.currentTimeMillis(), none, new CalibrationMessage(CalibrationId.GENERAL_CALIBRATION_SUCCESS, 0));
                }
                if (autoZeroReceiver != null) {
                    autoZeroReceiver.onNewAutoZeroStatus(System.currentTimeMillis(), none, autoZero ? AutoZeroStatus.ON : AutoZeroStatus.OFF);
                }
            }
        });
        return true;
    }

    /**
     * Only stores the flag and echoes it back to autoZeroReceiver; calibrationReceiver is never
     * called and no sensor is asked.
     */
    public boolean requestSetAutoZero(final boolean autoZeroEnable, IRequestFinishedReceiver finishedReceiver, ICalibrationMessageReceiver calibrationReceiver, final IAutoZeroStatusReceiver autoZeroReceiver) {
        if (!sent(finishedReceiver)) return false;
        autoZero = autoZeroEnable;
        post(new Runnable() {
            @Override
            public void run() {
                if (autoZeroReceiver != null) {
                    autoZeroReceiver.onNewAutoZeroStatus(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class), autoZero ? AutoZeroStatus.ON : AutoZeroStatus.OFF);
                }
            }
        });
        return true;
    }

    // Torque (N m) is the power over the crank's angular speed, 0 while not pedalling.
    @Override
    protected void onSample(SimulatedAntDevices.Device d, long estTimestamp, EnumSet<EventFlag> eventFlags) {
        IRawPowerOnlyDataReceiver raw = rawPowerReceiver;
        if (raw != null) raw.onNewRawPowerOnlyData(estTimestamp, eventFlags, d.powerEvents, (int) Math.round(d.watts), d.accumulatedPower);
        ICalculatedPowerReceiver p = powerReceiver;
        if (p != null) p.onNewCalculatedPower(estTimestamp, eventFlags, DataSource.POWER_ONLY_DATA, BigDecimal.valueOf(d.watts));
        ICalculatedTorqueReceiver t = torqueReceiver;
        if (t != null) {
            // For 200 W at 90 rpm the crank turns at 2π·90/60 ≈ 9.42 rad/s, so the torque is about
            // 21.2 N m.
            double torque = d.rpm > 0 ? d.watts / (2 * Math.PI * d.rpm / 60.0) : 0;
            t.onNewCalculatedTorque(estTimestamp, eventFlags, DataSource.CRANK_TORQUE_DATA, BigDecimal.valueOf(torque));
        }
        ICalculatedCrankCadenceReceiver cc = crankCadenceReceiver;
        if (cc != null) cc.onNewCalculatedCrankCadence(estTimestamp, eventFlags, DataSource.CRANK_TORQUE_DATA, BigDecimal.valueOf(d.rpm));
        IInstantaneousCadenceReceiver c = cadenceReceiver;
        if (c != null) c.onNewInstantaneousCadence(estTimestamp, eventFlags, DataSource.POWER_ONLY_DATA, (int) Math.round(d.rpm));
        CalculatedWheelSpeedReceiver w = wheelSpeedReceiver;
        if (w != null) {
            // Speed comes from the device's kph, not from counted wheel revolutions, and is scaled
            // by the receiver's circumference over WHEEL_CIRCUMFERENCE. At 36 km/h a receiver
            // using that same circumference gets 36 back, and one using a wheel 10% larger gets
            // 39.6.
            double revsPerSecond = d.kph / 3.6 / SimulatedAntDevices.WHEEL_CIRCUMFERENCE;
            w.onNewCalculatedWheelSpeed(estTimestamp, eventFlags, DataSource.CRANK_TORQUE_DATA,
                    BigDecimal.valueOf(revsPerSecond * w.wheelCircumference.doubleValue() * 3.6));
        }
    }
}
