// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central):
// fitness equipment (FE-C trainer) plugin over a device of SimulatedAntDevices. The trainer
// records the commands it gets on the device (targetPower, basicResistance, trackGrade) and sends
// the general data, power, cadence and speed of each second sent; it sends no capabilities,
// equipment state or torque pages.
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
 * Writes trainer commands into fields of the simulated device and reports general, power, raw and
 * speed data from that device on each sample, where the real plugin talks to an FE-C trainer over
 * ANT+.
 */
public class AntPlusFitnessEquipmentPcc extends AntPlusCommonPcc {

    public enum TrainerDataSource {
        TRAINER_DATA
    }

    public enum HeartRateDataSource {
        UNKNOWN
    }

    /**
     * Empty in this stub, unlike the library's enum, so no value of this type or of EquipmentState
     * exists to report.
     */
    public enum EquipmentType {
    }

    public enum EquipmentState {
    }

    public static class Capabilities {
        public boolean basicResistanceModeSupport;
        public Integer maximumResistance;
        public boolean simulationModeSupport;
        public boolean targetPowerModeSupport;
    }

    public static class UserConfiguration {
        public BigDecimal userWeight;
        public BigDecimal bicycleWeight;
        public BigDecimal bicycleWheelDiameter;
    }

    public interface IFitnessEquipmentStateReceiver {
        void onNewFitnessEquipmentState(long estTimestamp, EnumSet<EventFlag> eventFlags, EquipmentType equipmentType, EquipmentState equipmentState);
    }

    public interface ICapabilitiesReceiver {
        void onNewCapabilities(long estTimestamp, EnumSet<EventFlag> eventFlags, Capabilities capabilities);
    }

    public interface IGeneralFitnessEquipmentDataReceiver {
        void onNewGeneralFitnessEquipmentData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal elapsedTime, long cumulativeDistance, BigDecimal instantaneousSpeed, boolean heartRatePresent, int heartRate, HeartRateDataSource heartRateDataSource);
    }

    public interface ICalculatedTrainerPowerReceiver {
        void onNewCalculatedTrainerPower(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedPower);
    }

    public interface ICalculatedTrainerTorqueReceiver {
        void onNewCalculatedTrainerTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedTorque);
    }

    public interface IRawTrainerDataReceiver {
        void onNewRawTrainerData(long estTimestamp, EnumSet<EventFlag> eventFlags, long updateEventCount, int instantaneousCadence, int instantaneousPower, long accumulatedPower);
    }

    public interface IRawTrainerTorqueDataReceiver {
        void onNewRawTrainerTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long updateEventCount, long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedTorque);
    }

    /** Speed, in km/h, from wheel revolutions and the given circumference in metres. */
    public abstract static class CalculatedTrainerSpeedReceiver {
        final BigDecimal wheelCircumference;

        public CalculatedTrainerSpeedReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedTrainerSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedSpeed);
    }

    public class TrainerMethods {
        private volatile ICalculatedTrainerPowerReceiver powerReceiver;
        private volatile CalculatedTrainerSpeedReceiver speedReceiver;
        private volatile IRawTrainerDataReceiver rawReceiver;

        public boolean requestSetTargetPower(BigDecimal targetPower, IRequestFinishedReceiver finishedReceiver) {
            if (!sent(finishedReceiver)) return false;
            device.targetPower = targetPower;
            return true;
        }

        public boolean requestSetBasicResistance(BigDecimal totalResistance, IRequestFinishedReceiver finishedReceiver) {
            if (!sent(finishedReceiver)) return false;
            device.basicResistance = totalResistance;
            return true;
        }

        /**
         * Only the grade reaches the device; the rolling resistance coefficient is ignored.
         */
        public boolean requestSetTrackResistance(BigDecimal grade, BigDecimal rollingResistanceCoefficient, IRequestFinishedReceiver finishedReceiver) {
            if (!sent(finishedReceiver)) return false;
            device.trackGrade = grade;
            return true;
        }

        public void subscribeCalculatedTrainerPowerEvent(ICalculatedTrainerPowerReceiver receiver) {
            powerReceiver = receiver;
        }

        public void subscribeCalculatedTrainerSpeedEvent(CalculatedTrainerSpeedReceiver receiver) {
            speedReceiver = receiver;
        }

        public void subscribeRawTrainerDataEvent(IRawTrainerDataReceiver receiver) {
            rawReceiver = receiver;
        }

        public void subscribeRawTrainerTorqueDataEvent(IRawTrainerTorqueDataReceiver receiver) {
        }
    }

    private final TrainerMethods trainerMethods = new TrainerMethods();
    private volatile IGeneralFitnessEquipmentDataReceiver generalReceiver;

    private AntPlusFitnessEquipmentPcc(int antDeviceNumber) {
        super(antDeviceNumber);
    }

    /**
     * Context, searchProximityThreshold and equipmentStateReceiver are all ignored, so equipment
     * state is never reported.
     */
    public static PccReleaseHandle<AntPlusFitnessEquipmentPcc> requestNewOpenAccess(Context context, int antDeviceNumber, int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver, IFitnessEquipmentStateReceiver equipmentStateReceiver) {
        return openChannel(new AntPlusFitnessEquipmentPcc(antDeviceNumber), DeviceType.FITNESS_EQUIPMENT, resultReceiver, stateReceiver);
    }

    public TrainerMethods getTrainerMethods() {
        return trainerMethods;
    }

    public void subscribeCapabilitiesEvent(ICapabilitiesReceiver receiver) {
    }

    public void subscribeGeneralFitnessEquipmentDataEvent(IGeneralFitnessEquipmentDataReceiver receiver) {
        generalReceiver = receiver;
    }

    /**
     * The user configuration is ignored, so the weights and the wheel diameter affect nothing.
     */
    public boolean requestSetUserConfiguration(UserConfiguration userConfiguration, IRequestFinishedReceiver finishedReceiver) {
        return sent(finishedReceiver);
    }

    // General data has elapsed seconds, metres and m/s; heart rate only when above 0.
    @Override
    protected void onSample(SimulatedAntDevices.Device d, long estTimestamp, EnumSet<EventFlag> eventFlags) {
        IGeneralFitnessEquipmentDataReceiver g = generalReceiver;
        if (g != null) {
            g.onNewGeneralFitnessEquipmentData(estTimestamp, eventFlags, BigDecimal.valueOf(d.seconds), (long) d.distance,
                    BigDecimal.valueOf(d.kph / 3.6), d.bpm > 0, d.bpm, HeartRateDataSource.UNKNOWN);
        }
        ICalculatedTrainerPowerReceiver p = trainerMethods.powerReceiver;
        if (p != null) p.onNewCalculatedTrainerPower(estTimestamp, eventFlags, TrainerDataSource.TRAINER_DATA, BigDecimal.valueOf(d.watts));
        IRawTrainerDataReceiver r = trainerMethods.rawReceiver;
        if (r != null) r.onNewRawTrainerData(estTimestamp, eventFlags, d.powerEvents, (int) Math.round(d.rpm), (int) Math.round(d.watts), d.accumulatedPower);
        CalculatedTrainerSpeedReceiver s = trainerMethods.speedReceiver;
        if (s != null) {
            // Speed is the device's kph scaled by the receiver's circumference over
            // WHEEL_CIRCUMFERENCE, so equal circumferences give the kph back unchanged.
            double revsPerSecond = d.kph / 3.6 / SimulatedAntDevices.WHEEL_CIRCUMFERENCE;
            s.onNewCalculatedTrainerSpeed(estTimestamp, eventFlags, TrainerDataSource.TRAINER_DATA,
                    BigDecimal.valueOf(revsPerSecond * s.wheelCircumference.doubleValue() * 3.6));
        }
    }
}
