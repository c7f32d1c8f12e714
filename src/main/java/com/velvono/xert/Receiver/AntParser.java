/*
 * Turns ANT+ plugin callbacks from power meters, speed and cadence sensors, heart-rate straps,
 * stride sensors and fitness-equipment trainers into the app's data events, and sends targets to
 * trainers. Each nested parser acts as both the access-result receiver and the device-state
 * receiver. onResultReceived first routes the state through setCurrentState. That method reports
 * connects to the shared static AntReceiver, and on a DEAD state it closes the parser and then
 * either reconnects or marks the device disconnected. After that, on SUCCESS, the parser
 * subscribes its data callbacks, and each callback checks the matching capability, stamps the
 * value through a lazily created NormalizedTimestamp and posts an event to the service. The
 * trainer parser also sends target power, resistance or slope one command at a time, gated by a
 * timed busy flag, and rescales target power by a running ratio of trainer power to external
 * power.
 */
package com.velvono.xert.Receiver;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.velvono.xert.DefaultParameters;
import com.velvono.xert.MainActivity;
import com.velvono.xert.MainService;
import com.velvono.xert.ParameterType;
import com.velvono.xert.ShiftController;
import com.velvono.xert.Util;
import com.velvono.xert.Utils.XertLogger;
import com.velvono.xert.pro.R;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.calvifen.observer.CalibrationEventListener;
import com.calvifen.observer.IListener;
import com.calvifen.observer.TargetPowerEventListener;
import com.calvifen.observer.TargetResistanceEventListener;
import com.calvifen.observer.TargetSlopeEventListener;
import com.calvifen.observer.TrainerRawPowerEventListener;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AntParser<T extends AntPluginPcc> extends Parser implements AntPluginPcc.IPluginAccessResultReceiver<T>, AntPluginPcc.IDeviceStateChangeReceiver
{
    /**
     * Handle returned by the plugin access request; close() closes it once and nulls it, so a
     * second close() skips it.
     */
    public PccReleaseHandle<T> releaseHandle;
    /**
     * Last state accepted by setCurrentState; starts as CLOSED and stops changing once closing is
     * set.
     */
    public DeviceState currentState = DeviceState.CLOSED;
    /**
     * Static, so every parser of every kind shares the one receiver given to setReceiver; connect,
     * reconnect, disconnect and the trainer command executor all go through it.
     */
    public static AntReceiver mReceiver;
    /**
     * Set by close() and never cleared, so a closed parser drops all later state callbacks instead
     * of reporting or reconnecting again.
     */
    public boolean closing = false;

    public static void setReceiver(AntReceiver o) { mReceiver = o;  }

    public void setReleaseHandle(PccReleaseHandle<T> r) { releaseHandle = r; }

    public final String receiverName()
    {
        // Only used for log text; it is an empty string until a receiver has been set.
        String name = (AntParser.mReceiver != null) ? AntParser.mReceiver.toString() : "";
        return name;
    }

    /**
     * Shared state handler for both plugin callbacks below; result is null when the call comes
     * from onDeviceStateChange.
     */
    public void setCurrentState(DeviceState s, RequestAccessResult result)
    {
        // The plugin can still report states after close(); returning here keeps a closed parser
        // from triggering connect or reconnect logic again.
        if(closing)
        {
            return;
        }
        this.currentState = s;

        XertLogger.log("ANT setState");
        String msg = getDevice().toString() + ": " + s.toString();
        MainService ctx = getContext();
        // TRACKING or SEARCHING on a device that is not yet marked connected counts as a connect,
        // and the isConnected test keeps repeated TRACKING callbacks from reporting it twice.
        if(this.getDevice() != null && !this.getDevice().isConnected() && (DeviceState.TRACKING.equals(s) || DeviceState.SEARCHING.equals(s)))
        {
            XertLogger.log("ANT CONNECT " + receiverName());
            AntParser.mReceiver.setDeviceConnected(getContext(), getDevice());

            if(ctx != null)
            {
                // After this device connects, the receiver gets a chance to stop scanning; this is
                // skipped when there is no service context.
                mReceiver.stopScanIfAllSavedDevicesConnected(ctx);
            }
        } else if (DeviceState.DEAD.equals(s))
        {
            XertLogger.log("ANT DISCONNECT " + receiverName());
            if(ctx != null)
            {
                // A dead channel restarts the multi-device search before the reconnect decision is
                // made.
                mReceiver.startMultiDeviceSearch(ctx);
            }
            // A null result, as passed from onDeviceStateChange, fails both equals checks and so
            // also takes the reconnect branch; only a search timeout or an unavailable channel
            // skips it. Example: DEAD with SEARCH_TIMEOUT goes straight to the close and the
            // delayed disconnect below.
            if(
                    !RequestAccessResult.SEARCH_TIMEOUT.equals(result)
                        && !RequestAccessResult.CHANNEL_NOT_AVAILABLE.equals(result)
            )
            {
                XertLogger.log("ANT pwr RECONNECT " + receiverName());
                // close() runs before the reconnect, so this parser is marked closing and ignores
                // further callbacks while the receiver builds a new connection for the same
                // device.
                this.close();
                final AntReceiver.AntDevice d = (AntReceiver.AntDevice) mReceiver.getDeviceImpl(this.getDevice());
                // Returning here skips the disconnect report and leaves the device in the
                // connecting state. Without a context or a matching AntDevice, the code falls
                // through to the close and disconnect below.
                if (ctx != null && d != null) {
                    mReceiver.setDeviceConnecting(ctx, d);
                    mReceiver.reconnect(ctx, d);
                    return;
                }
            }
            this.close();

            // The disconnect is reported 1000 ms later on the receiver's executor, and only if the
            // device is not already marked disconnected.
            if(this.getDevice() != null && !this.getDevice().isDisconnected()) {
                mReceiver.mExecutor.schedule(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mReceiver.setDeviceDisconnected(getContext(), getDevice());
                    }
                }, 1000, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Sets closing before it closes the handle, so any state callback caused by the release is
     * dropped in setCurrentState; subclasses call this and then release their own plugin access.
     */
    @Override
    public void close()
    {
        XertLogger.log("ANT close() " + receiverName());

        closing = true;
        if(releaseHandle != null) {
            releaseHandle.close();
            releaseHandle = null;
        }
    }

    public AntParser(final MainService ctx)
    {
        super(ctx);
    }

    /**
     * Plain state updates carry no access result, so setCurrentState gets null, and a DEAD state
     * there takes the reconnect path.
     */
    public void onDeviceStateChange(final DeviceState state)
    {
        setCurrentState(state, null);
    }

    /**
     * Subclasses call this first, so state handling runs before they store the plugin object and
     * subscribe.
     */
    public void onResultReceived(T result, RequestAccessResult resultCode, DeviceState state)
    {
        setCurrentState(state, resultCode);
    }

    /**
     * Power meter parser. Besides power, torque and left/right balance, it can post cadence and
     * wheel speed, each only when the matching capability is set, and it offers auto zero and
     * manual calibration.
     */
    public static class Power extends AntParser<AntPlusBikePowerPcc> implements AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver, AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver, AntPlusBikePowerPcc.IRawCtfDataReceiver, AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver, AntPlusBikePowerPcc.ICalculatedPowerReceiver, AntPlusBikePowerPcc.ICalculatedTorqueReceiver, AntPlusBikePowerPcc.ICalculatedCrankCadenceReceiver, AntPlusBikePowerPcc.IInstantaneousCadenceReceiver, AntPlusBikePowerPcc.ITorqueEffectivenessReceiver, AntPlusBikePowerPcc.IPedalSmoothnessReceiver, AntPlusBikePowerPcc.IPedalPowerBalanceReceiver, Calibratable {
        /**
         * Stored on every access result, success or not; the calibration methods and close() use
         * it.
         */
        public AntPlusBikePowerPcc currentAntPlusBikePowerPcc;
        public final static String TAG = Power.class.getSimpleName();
        /**
         * Read once from the workout parameters at construction and handed to each speed event.
         */
        public double wheel_diameter = 0;
        /**
         * Answers each CalibrationEvent by passing this parser to reply; close() unregisters it
         * and nulls the field.
         */
        public CalibrationEventListener calibration_listener = new CalibrationEventListener()
        {
            @Override
            public void onEvent(CalibrationEvent e) {
                e.reply(Power.this);
            }
        };

        /**
         * Records which of the two cadence feeds this meter uses; the first feed to deliver a
         * value wins and the other is ignored for the life of the parser.
         */
        public enum CadenceSource
        {
            INITIAL,
            CALCULATED,
            INSTANTANEOUS
        }

        public CadenceSource cadenceSource = CadenceSource.INITIAL;
        /**
         * Speed calculated by the plugin from wheel data; it is posted with the raw estTimestamp,
         * not a normalized one, and only when SPD capability is set.
         */
        public AntPlusBikePowerPcc.CalculatedWheelSpeedReceiver calculatedWheelSpeedReceiver = new AntPlusBikePowerPcc.CalculatedWheelSpeedReceiver(BigDecimal.valueOf(16.666666666666668)) {
            @Override
            public void onNewCalculatedWheelSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedWheelSpeed) {
                if(hasCapability(Receiver.Sensor.SPD))
                {
                    Speed.AntSpeedEvent se = new Speed.AntSpeedEvent(wheel_diameter);
                    se.setSpeed(estTimestamp, calculatedWheelSpeed.doubleValue());
                    se.post(mCtx);
                }
            }
        };

        public Power(final MainService ctx)
        {
            super(ctx);

            // Needs the service's ShiftController and its parameters to exist at construction.
            wheel_diameter = ctx.getShiftController().mDefaultParameters.mWorkoutParameters.wheelDiameter.doubleValue();
        }

        public void init(String device_name)
        {
            setName(device_name);

        }

        @Override
        public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult resultCode, DeviceState state) {
            super.onResultReceived(result, resultCode, state);
            currentAntPlusBikePowerPcc = result;
            String msg = "ANT power state: " + state.name() + "; requestAccessResult: " + resultCode.name();
            // Subscriptions happen only on SUCCESS. Torque effectiveness, pedal smoothness and raw
            // crank, wheel and CTF torque are not subscribed here, and calculated wheel speed goes
            // to the separate receiver field rather than to this.
            if (resultCode.compareTo(RequestAccessResult.SUCCESS) == 0) {
                currentAntPlusBikePowerPcc.subscribeCalculatedPowerEvent(this);
                currentAntPlusBikePowerPcc.subscribeRawPowerOnlyDataEvent(this);
                currentAntPlusBikePowerPcc.subscribeCalculatedTorqueEvent(this);
                currentAntPlusBikePowerPcc.subscribeCalculatedWheelSpeedEvent(calculatedWheelSpeedReceiver);
                currentAntPlusBikePowerPcc.subscribeCalculatedCrankCadenceEvent(this);
                currentAntPlusBikePowerPcc.subscribeInstantaneousCadenceEvent(this);
                currentAntPlusBikePowerPcc.subscribePedalPowerBalanceEvent(this);
            }
        }

        @Override
        public String toString()
        {
            return Power.class.getSimpleName() + " - " + getName() + " - " + getDevice().device_key;
        }

        @Override
        public void show_calibration_menu(final View v)
        {
            String msg = "showCalibrateMenu() called from: " + this;


            if(currentAntPlusBikePowerPcc != null) {
                Util.genericDialog(
                        v.getContext(),
                        "Calibration: " + getName(),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {

                            }
                        },
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        new Util.GenericButton("Enable Auto Zero") {
                            @Override
                            public void onClick(View v) {
                                setAutoZero(v, true);
                            }
                        },
                        new Util.GenericButton("Disable Auto Zero") {
                            @Override
                            public void onClick(View v) {
                                setAutoZero(v, false);
                            }
                        },
                        new Util.GenericButton("Calibrate") {
                            @Override
                            public void onClick(View v) {
                                calibrate(v);
                            }
                        }
                ).show();
            } else {
                MainActivity.postNotification(v, "Calibration failed: device not connected.", -1, Util.resolveColor(v.getContext(), R.color.flatRed));
            }
        }

        /**
         * Reports the outcome through the status receiver: ON or OFF posts a green notice and any
         * other status posts a red one. Expects currentAntPlusBikePowerPcc to be non-null, as the
         * calling menu checks.
         */
        public void setAutoZero(final View v, boolean enable)
        {
            currentAntPlusBikePowerPcc.requestSetAutoZero(enable, new AntPlusCommonPcc.IRequestFinishedReceiver() {
                @Override
                public void onNewRequestFinished(RequestStatus requestStatus) {
                    String msg = "Auto zero request finished: " + requestStatus;
                }
            }, new AntPlusBikePowerPcc.ICalibrationMessageReceiver()
            {
                @Override
                public void onNewCalibrationMessage(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final AntPlusBikePowerPcc.CalibrationMessage calibrationMessage) {
                    String msg = "Auto zero calibration message: " + calibrationMessage;
                }
            }, new AntPlusBikePowerPcc.IAutoZeroStatusReceiver()
            {
                @Override
                public void onNewAutoZeroStatus(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final AntPlusBikePowerPcc.AutoZeroStatus autoZeroStatus) {
                    String msg = "Auto zero status: " + autoZeroStatus;

                    if (autoZeroStatus.equals(AntPlusBikePowerPcc.AutoZeroStatus.ON))
                        MainActivity.postNotification(v, "Auto zero enabled. " + autoZeroStatus, -1, Util.resolveColor(v.getContext(), R.color.dullGreen));
                    else if(autoZeroStatus.equals(AntPlusBikePowerPcc.AutoZeroStatus.OFF))
                        MainActivity.postNotification(v, "Auto zero disabled. " + autoZeroStatus, -1, Util.resolveColor(v.getContext(), R.color.dullGreen));
                    else
                        MainActivity.postNotification(v, "Auto zero failed: " + autoZeroStatus, -1, Util.resolveColor(v.getContext(), R.color.flatRed));
                }
           });
        }

        /**
         * A failure can show twice: once as a non-SUCCESS request status and once as a non-success
         * calibration message, and each posts its own red notice. No third receiver is passed.
         */
        public void calibrate(final View v)
        {
            String msg = "Calibration requested: " + this;
            currentAntPlusBikePowerPcc.requestManualCalibration(new AntPlusCommonPcc.IRequestFinishedReceiver() {
                @Override
                public void onNewRequestFinished(RequestStatus requestStatus) {
                    String msg = "Calibration request finished: " + requestStatus;

                    if (!RequestStatus.SUCCESS.equals(requestStatus)) {
                        msg = "Calibration request failed! " + requestStatus;
                        MainActivity.postNotification(v, "Calibration failed: " + requestStatus, -1, Util.resolveColor(v.getContext(), R.color.flatRed));
                    }
                }
            }, new AntPlusBikePowerPcc.ICalibrationMessageReceiver() {
                // Stays 0 until the first calibration message, then becomes 1 for success or -1
                // for anything else, and only that first message posts a notice. Example: a
                // success message followed by an error message posts only "Calibration
                // successful."
                public int success_state = 0;

                @Override
                public void onNewCalibrationMessage(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final AntPlusBikePowerPcc.CalibrationMessage calibrationMessage) {
                    String msg = "Manual calibration message: (" + calibrationMessage.calibrationId.name() + ", " + calibrationMessage.calibrationData + ")";
                    if (calibrationMessage.calibrationId.equals(AntPlusBikePowerPcc.CalibrationId.GENERAL_CALIBRATION_SUCCESS)) {
                        if (success_state == 0) {
                            success_state = 1;
                            MainActivity.postNotification(v, "Calibration successful.", -1, Util.resolveColor(v.getContext(), R.color.dullGreen));
                        }
                    } else {
                        if (success_state == 0) {
                            success_state = -1;
                            MainActivity.postNotification(v, "Calibration failed: "+calibrationMessage.calibrationId, -1, Util.resolveColor(v.getContext(), R.color.flatRed));
                        }
                    }
                }
            }, null);
        }

        @Override
        public void onNewCalculatedCrankCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedCrankCadence)
        {
            // The first cadence callback to arrive fixes the source; if calculated crank cadence
            // comes first, later instantaneous cadence callbacks are ignored.
            if(cadenceSource == CadenceSource.INITIAL)
            {
                cadenceSource = CadenceSource.CALCULATED;
            }

            if(hasCapability(Receiver.Sensor.CAD) && cadenceSource == CadenceSource.CALCULATED)
            {
                // This path uses the raw plugin timestamp, while the instantaneous cadence path
                // normalizes it.
                Cad.AntCadenceEvent ce = new Cad.AntCadenceEvent();

                ce.setCadence(estTimestamp, calculatedCrankCadence.doubleValue());
                ce.post(mCtx);
            }

        }

        @Override
        public void onNewRawCrankTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long crankRevolutions, long sumOfTorquePeriodsFromACrankRevolutions, BigDecimal crankTicksDuringTorque, BigDecimal accumulatedTorque)
        {
            // no data event
        }

        @Override
        public void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long wheelRevolutions, long sumOfTorquePeriodsFromAWheelRevolutions, BigDecimal wheelTicksDuringTorque, BigDecimal accumulatedTorque)
        {
            // no data event
        }

        @Override
        public void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags, long eventCount, BigDecimal accumulatedTorque, BigDecimal averageTorque, long averageTorqueTicks)
        {
            // no data event
        }

        @Override
        public void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedPower)
        {
            // Calculated power is only logged; posted power comes from onNewRawPowerOnlyData.
            XertLogger.log("ANT newCalculatedPower " + calculatedPower.doubleValue());
        }

        /**
         * Created from the first timestamp seen by torque, instantaneous cadence or raw power, and
         * shared by all three so their timestamps come from one base.
         */
        public NormalizedTimestamp normalizedPowerTimestamp = null;

        @Override
        public void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedTorque)
        {
            double t = calculatedTorque.doubleValue();

            if(hasCapability(Receiver.Sensor.TOR)) {
                if(normalizedPowerTimestamp == null)
                {
                    normalizedPowerTimestamp = new NormalizedTimestamp(estTimestamp);
                }

                // rightPedalIndicator stays null until a balance message arrives; until then only
                // the combined torque event is posted.
                if(rightPedalIndicator != null)
                {
                    double right_torque;
                    double left_torque;
                    if(rightPedalIndicator) {
                        // Each side gets twice its share of the total, so both sides equal t at an
                        // even split. Example: t = 10 and a right share of 0.6 give right 12 and
                        // left 8.
                        right_torque = 2*pedalPowerPercentage*t;
                        left_torque = 2*(1.0-pedalPowerPercentage)*t;
                    } else {
                        left_torque = 2*pedalPowerPercentage*t;
                        right_torque = 2*(1.0-pedalPowerPercentage)*t;
                    }

                    RightTorqueDataEvent right = new RightTorqueDataEvent(right_torque);
                    LeftTorqueDataEvent left = new LeftTorqueDataEvent(left_torque);

                    right.post(mCtx);
                    left.post(mCtx);

                    // The combined torque event is posted in both branches, so the side events are
                    // added to it and do not replace it.
                    AntTorqueEvent tqe = new AntTorqueEvent(PowerDataEvent.PowerSource.Both);
                    tqe.setTorque(normalizedPowerTimestamp.normalize(estTimestamp), t);
                    tqe.post(mCtx);
                } else {
                    AntTorqueEvent tqe = new AntTorqueEvent(PowerDataEvent.PowerSource.Both);
                    tqe.setTorque(normalizedPowerTimestamp.normalize(estTimestamp), t);
                    tqe.post(mCtx);
                }
            }
        }

        @Override
        public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, int instantaneousCadence)
        {
            // Instantaneous cadence becomes the source only if it arrives before any calculated
            // crank cadence.
            if(cadenceSource == CadenceSource.INITIAL)
            {
                cadenceSource = CadenceSource.INSTANTANEOUS;
            }

            if(hasCapability(Receiver.Sensor.CAD) && cadenceSource == CadenceSource.INSTANTANEOUS)
            {
                Cad.AntCadenceEvent ce = new Cad.AntCadenceEvent();
                if(normalizedPowerTimestamp == null)
                {
                    normalizedPowerTimestamp = new NormalizedTimestamp(estTimestamp);
                }

                ce.setCadence(normalizedPowerTimestamp.normalize(estTimestamp), instantaneousCadence);
                ce.post(mCtx);
            }
        }

        @Override
        public void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags, long sumOfTorqueTicksDuringPedalPower, BigDecimal leftTorqueEffectiveness, BigDecimal rightTorqueEffectiveness)
        {
            // no data event
        }

        @Override
        public void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, long sumOfTorqueTicksDuringPedalPower, boolean sumOfTicksUsedInMeasuringTorque, BigDecimal leftPedalSmoothness, BigDecimal rightPedalSmoothness)
        {
            // no data event
        }

        /**
         * Compared with each new accumulatedPower to detect coasting. It starts at 0, so a first
         * reading of 0 already counts as unchanged.
         */
        public long prevAccumulatedPower = 0;
        // Coasting once the accumulated power has not changed for three events in a row
        public boolean isCoasting()
        {
            // Three is also the cap set in onNewRawPowerOnlyData, so one changed reading drops the
            // parser straight back to not coasting.
            return coastDetectCount >= 3;
        }
        /**
         * Number of consecutive unchanged accumulatedPower readings, held between 0 and 3.
         */
        public int coastDetectCount = 0;

        @Override
        public void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerEventCount, int instantaneousPower, long accumulatedPower)
        {
            XertLogger.log("ANT power evt inst pwr =" + instantaneousPower);

            double power = instantaneousPower;
            // Trace for accumulated values 500, 500, 500, 500: the first differs from the earlier
            // 0 and resets the count, the next three raise it to 1, 2 and 3, and only the fourth
            // event is reported as zero power.
            if(prevAccumulatedPower == accumulatedPower)
            {
                coastDetectCount = Math.min(3, coastDetectCount+1);
            } else {
                coastDetectCount = 0;
            }

            // While coasting, the meter's instantaneous value is replaced by 0, and the balance
            // handler reports 50/50.
            if(
                    isCoasting()
            )
            {
                power = 0;
            }

            // Stored before the capability check, so coast detection keeps running even when no
            // power events are posted.
            prevAccumulatedPower = accumulatedPower;
            if(hasCapability(Receiver.Sensor.POW)) {
                if(normalizedPowerTimestamp == null)
                {
                    normalizedPowerTimestamp = new NormalizedTimestamp(estTimestamp);
                }

                AntPowerEvent pe;
                // Once balance data has arrived, the two side powers are split so they add up to
                // the total. Example: 200 W with a right share of 0.55 gives right 110 and left
                // 90.
                if(rightPedalIndicator != null)
                {
                    double right_power;
                    double left_power;
                    if(rightPedalIndicator) {
                        right_power = power * pedalPowerPercentage;
                        left_power = power * (1.0 - pedalPowerPercentage);
                    } else {
                        left_power = power * pedalPowerPercentage;
                        right_power = power * (1.0 - pedalPowerPercentage);
                    }
                    XertLogger.log(" ANT right/left pwr = (" + right_power + ", " + left_power + ")");
                    RightPowerDataEvent right = new RightPowerDataEvent(right_power);
                    LeftPowerDataEvent left = new LeftPowerDataEvent(left_power);

                    right.post(mCtx);
                    left.post(mCtx);

                    // Total power is tagged Both whether or not the balance is known.
                    pe = new AntPowerEvent(getContext(), PowerDataEvent.PowerSource.Both);
                    pe.setPower(normalizedPowerTimestamp.normalize(estTimestamp), power);
                } else
                {
                    XertLogger.log(" ANT pwr = " + power);
                    pe = new AntPowerEvent(getContext(), PowerDataEvent.PowerSource.Both);
                    pe.setPower(normalizedPowerTimestamp.normalize(estTimestamp), power);
                }

                // Post the total power event off the calling thread.
                final AntPowerEvent event = pe;
                // Only the total event goes through AsyncTask; the side events above are posted
                // directly on the callback thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        event.post(mCtx);
                    }
                });
            } else {
                XertLogger.log("ANT power no power capability");
            }
        }
        /**
         * Share for the side named by rightPedalIndicator; it is 0.5 until the first balance
         * message.
         */
        public double pedalPowerPercentage = .5;
        /**
         * Boxed so that null means no balance has been seen yet; the power and torque handlers
         * test for null before splitting.
         */
        public Boolean rightPedalIndicator = null;
        /**
         * Bit 1 is set once a right-pedal balance arrives and bit 2 once a non-right one does;
         * bits are only ever added.
         */
        public int pedal_source = 0;
        @Override
        public void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator, int pedalPowerBalance)
        {
            // A negative balance is dropped before any state changes or events are posted.
            if(pedalPowerBalance < 0)
            {
                return;
            }

            if(rightPedalIndicator) {
                pedal_source |= 1;
            } else {
                pedal_source |= 2;
            }

            this.rightPedalIndicator = rightPedalIndicator;

            // Example: a balance of 52 with the right indicator sets the share to 0.52 and posts
            // right 52 and left 48; with the indicator false it posts left 52 and right 48.
            pedalPowerPercentage = ((double) pedalPowerBalance) / 100.0;

            double left;
            double right;

            // Coasting forces an even 50/50 in the posted events, while pedalPowerPercentage still
            // takes the reported value.
            if(isCoasting())
            {
                left = right = 50;
            } else {
                if (rightPedalIndicator) {
                    right = pedalPowerBalance;
                    left = 100 - pedalPowerBalance;
                } else {
                    left = pedalPowerBalance;
                    right = 100 - pedalPowerBalance;
                }
            }
            RightPowerBalanceDataEvent pe = new RightPowerBalanceDataEvent(right);
            LeftPowerBalanceDataEvent ple = new LeftPowerBalanceDataEvent(left);

            pe.post(mCtx);
            ple.post(mCtx);
        }

        @Override
        public void close()
        {
            // super.close() marks closing and drops the release handle before plugin access is
            // released, so state changes caused by the release are ignored.
            super.close();

            String msg = "close() called from: " + this;
            if(currentAntPlusBikePowerPcc != null) {
                currentAntPlusBikePowerPcc.releaseAccess();
            }

            // Null after the first close, so a repeated close skips the unregister.
            if(calibration_listener != null)
            {
                calibration_listener.unregister();
                calibration_listener = null;
            }
        }


        /**
         * Torque event holding the value and timestamp given to setTorque; setTorque returns this,
         * so an event can be created, filled and posted in one chain.
         */
        public static class AntTorqueEvent extends TorqueDataEvent
        {
            public double calculatedTorque = 0.0;
            public long timestamp = 0;

            public AntTorqueEvent(PowerDataEvent.PowerSource ps) {
                super(ps);
            }
            public AntTorqueEvent setTorque(long timestamp, double calculatedTorque)
            {
                this.calculatedTorque = calculatedTorque;
                this.timestamp = timestamp;
                return this;
            }

            @Override
            public double getData()
            {
                return calculatedTorque;
            }

            @Override
            public long getTimestamp()
            {
                return timestamp;
            }

        } // AntTorqueEvent

        /**
         * Power event with the same shape; the FitnessEquipment parser also builds it, with source
         * Wheel.
         */
        public static class AntPowerEvent extends PowerDataEvent {
            public double calculatedPower = 0.0;
            public long timestamp = 0;

            public AntPowerEvent(Context ctx, PowerSource ps) {
                super(ctx, ps);
            }

            public AntPowerEvent setPower(long timestamp, double calculatedPower) {
                this.calculatedPower = calculatedPower;
                this.timestamp = timestamp;
                return this;
            }

            @Override
            public double getData() {
                return calculatedPower;
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }

        } // AntPowerEvent


    } // Power

    /**
     * Wheel speed sensor parser; Cad also creates one for the speed half of a combined sensor.
     */
    public static class Speed extends AntParser<AntPlusBikeSpeedDistancePcc> implements AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver, AntPlusBikeSpeedDistancePcc.IMotionAndSpeedDataReceiver {
        public AntPlusBikeSpeedDistancePcc currentAntPlusBikeSpeedDistancePcc;
        public double wheel_diameter = 0;
        public NormalizedTimestamp normalizedSpeedTimestamp = null;
        /**
         * Turns successive event-time and revolution-count pairs into a speed; it is built with 2
         * here and with 4 in Cad.
         */
        public CalculatedSpeed calculatedSpeed = new CalculatedSpeed(2);


        public Speed(final MainService ctx)
        {
            super(ctx);

            wheel_diameter = ctx.getShiftController().mDefaultParameters.mWorkoutParameters.wheelDiameter.doubleValue();
        }

        public void init(String device_name)
        {
            setName(device_name);
        }

        @Override
        public void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult resultCode, DeviceState state) {
            super.onResultReceived(result, resultCode, state);
            currentAntPlusBikeSpeedDistancePcc = result;
            // Only raw speed and distance data is subscribed; the motion and speed callback gets
            // no subscription here.
            if (resultCode.compareTo(RequestAccessResult.SUCCESS) == 0) {
                currentAntPlusBikeSpeedDistancePcc.subscribeRawSpeedAndDistanceDataEvent(this);
            }
        }

        @Override
        public void onNewMotionAndSpeedData(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean isStopped)    {
            // no data event
        }

        @Override
        public void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions)
        {
            // push returns -1 when it yields no value; the event is then skipped before the
            // timestamp base is touched.
            double speed = calculatedSpeed.push(timestampOfLastEvent, cumulativeRevolutions);

            if(speed == -1)
            {
                return;
            }
            if(hasCapability(Receiver.Sensor.SPD)) {
                if(normalizedSpeedTimestamp == null)
                {
                    // The sensor's own event time is multiplied by 1000 and cut to a long, so 12.5
                    // becomes 12500; the base is created from the first such value.
                    normalizedSpeedTimestamp = new NormalizedTimestamp(timestampOfLastEvent.multiply(BigDecimal.valueOf(1000)).longValue());
                }
                AntSpeedEvent se = new AntSpeedEvent(wheel_diameter);

                se.setSpeed(
                        normalizedSpeedTimestamp.normalize(timestampOfLastEvent.multiply(BigDecimal.valueOf(1000)).longValue()),
                        speed
                );
                se.post(mCtx);
            }
        }

        @Override
        public void close()
        {
            super.close();

            // Plugin access is released after super.close() has marked the parser closing.
            if(currentAntPlusBikeSpeedDistancePcc != null) {
                currentAntPlusBikeSpeedDistancePcc.releaseAccess();
            }
        }

        /**
         * Speed event. setSpeed stores the value as given, while setKph and setMps convert it
         * first.
         */
        public static class AntSpeedEvent extends SpeedDataEvent
        {
            public double calculatedSpeed = 0.0;
            public long timestamp = 0;

            public AntSpeedEvent(double diameter) {
                super(diameter);
            }

            public AntSpeedEvent setSpeed(long timestamp, double calculatedSpeed)
            {
                this.calculatedSpeed = calculatedSpeed;
                this.timestamp = timestamp;
                return this;
            }

            public AntSpeedEvent setKph(long timestamp, double calculatedSpeed)
            {
                // Divides by kph_factor, inherited from SpeedDataEvent, before storing.
                return this.setSpeed(timestamp, calculatedSpeed / kph_factor);
            }

            public AntSpeedEvent setMps(long timestamp, double calculatedSpeed)
            {
                // Converts metres per second to km/h by multiplying by 3.6 before setKph. Example:
                // 5 m/s becomes 18 km/h and is then divided by kph_factor.
                return this.setKph(timestamp, calculatedSpeed * 3.6);
            }

            @Override
            public double getData()
            {
                return calculatedSpeed;
            }

            @Override
            public long getTimestamp()
            {
                return timestamp;
            }

        } // AntSpeedEvent

    } // Speed

    // A combined speed and cadence sensor also gets its own Speed parser.
    public static class Cad extends AntParser<AntPlusBikeCadencePcc> implements AntPlusBikeCadencePcc.IRawCadenceDataReceiver, AntPlusBikeCadencePcc.ICalculatedCadenceReceiver, AntPlusBikeCadencePcc.IMotionAndCadenceDataReceiver {
        public AntPlusBikeCadencePcc currentAntPlusBikeCadencePcc;
        /**
         * Created only for a combined sensor; this parser owns it and closes it in close().
         */
        public Speed antParserSpeed = null;
        /**
         * The same helper type Speed uses for wheel speed, fed here with crank events, so its
         * result is used as cadence in rpm.
         */
        public CalculatedSpeed calculatedSpeed = new CalculatedSpeed(4);

        /**
         * Unlike the other parsers, this one sets its name and device in the constructor instead
         * of in an init call.
         */
        public Cad(final MainService ctx, final String device_name, final Receiver.DeviceImpl impl)
        {
            super(ctx);
            this.setName(device_name);
            this.setDevice(impl);
        }

        @Override
        public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode, DeviceState state) {
            super.onResultReceived(result, resultCode, state);
            currentAntPlusBikeCadencePcc = result;
            if (resultCode.compareTo(RequestAccessResult.SUCCESS) == 0) {
                currentAntPlusBikeCadencePcc.subscribeMotionAndCadenceDataEvent(this);
                currentAntPlusBikeCadencePcc.subscribeCalculatedCadenceEvent(this);
                currentAntPlusBikeCadencePcc.subscribeRawCadenceDataEvent(this);

                // The speed half of a combined sensor needs its own plugin access. A Speed parser
                // is built on this parser's context and device, given the same name, and requested
                // with this sensor's ANT device number; it acts as its own result receiver and
                // state receiver.
                if(currentAntPlusBikeCadencePcc.isSpeedAndCadenceCombinedSensor())
                {
                    antParserSpeed = new Speed(this.getContext());

                    antParserSpeed.setDevice(this.getDevice());
                    antParserSpeed.init(getName());
                    antParserSpeed.setReleaseHandle(AntPlusBikeSpeedDistancePcc.requestAccess(this.getContext(), currentAntPlusBikeCadencePcc.getAntDeviceNumber(), 0, true, antParserSpeed, antParserSpeed));
                }
            }
        }

        @Override
        public void onNewMotionAndCadenceData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final boolean isPedalling) {
            XertLogger.log("new motion and cadence data");
        }

        @Override
        public void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence) {
            XertLogger.log("new calculated cadence " + calculatedCadence.toString());
            // not used
        }

        @Override
        public void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {


            double cadence = calculatedSpeed.push(timestampOfLastEvent, cumulativeRevolutions);

            // -1 means no cadence could be computed from this pair, so nothing is posted and
            // MAX_DUPE is left unchanged.
            if(cadence == -1)
            {
                return;
            }

            // MAX_DUPE is recomputed from each cadence in rpm using integer division. Example: 90
            // rpm is 1.5 rev/s, 1500 / 1.5 = 1000, and 1000 / 250 = 4; 60 rpm gives 6 and 30 rpm
            // gives 12, and a cadence of 0 uses 3.
            if(cadence != 0) {
                calculatedSpeed.MAX_DUPE = (int) ((long) (1500 / (cadence / 60.0)) / 250);
            } else {
                calculatedSpeed.MAX_DUPE = 3;
            }

            if(hasCapability(Receiver.Sensor.CAD)) {
                if(normalizedRawTimestamp == null)
                {
                    // The timestamp base comes from the sensor's event time multiplied by 1000, as
                    // in Speed.
                    normalizedRawTimestamp = new NormalizedTimestamp(timestampOfLastEvent.multiply(BigDecimal.valueOf(1000)).longValue());
                }
                AntCadenceEvent ce = new AntCadenceEvent();
                ce.setCadence(
                        normalizedRawTimestamp.normalize(timestampOfLastEvent.multiply(BigDecimal.valueOf(1000)).longValue()),
                        cadence
                );
                ce.post(mCtx);
            }
        }

        /**
         * Null until the first raw cadence event that arrives with CAD capability set.
         */
        public NormalizedTimestamp normalizedRawTimestamp;

        @Override
        public void close()
        {
            super.close();

            // The child Speed parser holds its own plugin access, so it is closed here as well.
            if(antParserSpeed != null)
            {
                antParserSpeed.close();
            }

            if(currentAntPlusBikeCadencePcc != null) {
                currentAntPlusBikeCadencePcc.releaseAccess();
            }
        }

        /**
         * Cadence event used by Cad, Power, Stride and FitnessEquipment; setCadence logs every
         * value it stores.
         */
        public static class AntCadenceEvent extends CadenceDataEvent
        {
            public double calculatedCadence = 0.0;
            public long timestamp = 0;

            public AntCadenceEvent()
            {
                super();
            }

            public AntCadenceEvent setCadence(long timestamp, double calculatedCadence)
            {
                this.calculatedCadence = calculatedCadence;
                this.timestamp = timestamp;

                XertLogger.log("ant cad event (" + calculatedCadence + ")");
                return this;
            }

            @Override
            public double getData()
            {
                return calculatedCadence;
            }


            @Override
            public long getTimestamp()
            {
                return timestamp;
            }

        } // AntCadenceEvent

    } // Cad

    /**
     * Heart-rate strap parser that posts beats per minute when HRM capability is set.
     */
    public static class HeartRate extends AntParser<AntPlusHeartRatePcc> implements AntPlusHeartRatePcc.IHeartRateDataReceiver        {
        public AntPlusHeartRatePcc currentAntPlusHeartRatePcc;

        public HeartRate(final MainService ctx)
        {
            super(ctx);
        }

        public void init(String device_name)
        {
            setName(device_name);
        }

        @Override
        public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState state) {
            super.onResultReceived(result, resultCode, state);
            currentAntPlusHeartRatePcc = result;

            if (resultCode.compareTo(RequestAccessResult.SUCCESS) == 0) {
                currentAntPlusHeartRatePcc.subscribeHeartRateDataEvent(this);
            }
        }

        @Override
        public void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int beatsPerMinute, long beatTime, BigDecimal prev_beatTime, AntPlusHeartRatePcc.DataState dataState)
        {
            // The event is an anonymous subclass whose getData returns the bpm captured from this
            // callback; no timestamp is set on it here.
            if(hasCapability(Receiver.Sensor.HRM))
            {
                (
                    new HeartRateDataEvent(){
                        @Override
                        public double getData()
                        {
                            return beatsPerMinute;
                        }
                    }
                ).post(mCtx);
            }
        }
    } // HeartRate

    /**
     * Stride sensor parser. Its cadence and speed are gated by the STRC and STRS capabilities
     * rather than CAD and SPD, and they carry raw plugin timestamps.
     */
    public static class Stride extends AntParser<AntPlusStrideSdmPcc> implements AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver, AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver, AntPluginPcc.IDeviceStateChangeReceiver, AntPlusStrideSdmPcc.IDistanceReceiver, AntPlusStrideSdmPcc.IStrideCountReceiver
    {
        public AntPlusStrideSdmPcc currentAntPlusStrideSdmPcc;
        /**
         * Only passed to speed events; stride speed itself arrives in metres per second.
         */
        public double wheel_diameter;

        public Stride(final MainService ctx)
        {
            super(ctx);
            wheel_diameter = ctx.getShiftController().mDefaultParameters.mWorkoutParameters.wheelDiameter.doubleValue();
        }

        public void init(String device_name)
        {
            setName(device_name);
        }

        @Override
        public void onResultReceived(AntPlusStrideSdmPcc result, RequestAccessResult resultCode, DeviceState state) {
            super.onResultReceived(result, resultCode, state);
            currentAntPlusStrideSdmPcc = result;
            // Only instantaneous speed and cadence are subscribed, so the stride count and
            // distance callbacks get no subscription here.
            if (resultCode.compareTo(RequestAccessResult.SUCCESS) == 0) {
                currentAntPlusStrideSdmPcc.subscribeInstantaneousSpeedEvent(this);
                currentAntPlusStrideSdmPcc.subscribeInstantaneousCadenceEvent(this);
            }
        }

        @Override
        public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence)
        {
            if(hasCapability(Receiver.Sensor.STRC))
            {
                Cad.AntCadenceEvent ce = new Cad.AntCadenceEvent();
                ce.setCadence(estTimestamp, instantaneousCadence.doubleValue());
                ce.post(mCtx);
            }
        }

        @Override
        public void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal metersPerSecond)
        {
            if(hasCapability(Receiver.Sensor.STRS))
            {
                Speed.AntSpeedEvent se = new Speed.AntSpeedEvent(wheel_diameter);
                se.setMps(estTimestamp, metersPerSecond.doubleValue());
                se.post(mCtx);
            }
        }

        @Override
        public void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long strideCount)
        {
            // no data event
        }

        @Override
        public void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal accumulatedDistance)
        {
            // no data event
        }
    } // Stride


    /**
     * Smart trainer parser. It posts trainer power, torque, speed and cadence, and it forwards
     * target power, resistance or slope events to the trainer.
     */
    public static class FitnessEquipment extends AntParser<AntPlusFitnessEquipmentPcc>
            implements AntPlusFitnessEquipmentPcc.ICalculatedTrainerPowerReceiver,
            AntPlusFitnessEquipmentPcc.ICalculatedTrainerTorqueReceiver,
            AntPlusFitnessEquipmentPcc.IRawTrainerDataReceiver,
            AntPlusFitnessEquipmentPcc.ICapabilitiesReceiver,
            AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver
    {
        public final static String TAG = FitnessEquipment.class.getSimpleName();
        public AntPlusFitnessEquipmentPcc currentAntPlusFitnessEquipmentPcc;
        public double wheel_diameter = 0;
        /**
         * Shared by callbacks that run on different threads, so its lazy creation happens inside
         * synchronized (FitnessEquipment.this).
         */
        public NormalizedTimestamp normalizedPowerTimestamp = null;
        public TargetPowerHistogram hist;
        /**
         * The last submitted command; a newer target first removes it from the executor, so a
         * command that has not started yet is replaced by the latest one.
         */
        public Runnable pendingTargetCommandRunnable;
        /**
         * Set from getTrainerMethods on access success; the target listeners do nothing while it
         * is null.
         */
        public AntPlusFitnessEquipmentPcc.TrainerMethods mTrainerMethods;

        public TargetPowerEventListener targetPowerListener = new TargetPowerEventListener()
        {
            @Override
            public void onEvent(TargetPowerEvent e) {
                // Recorded before the capability check; resistance and slope targets set it to -1.
                last_target_power = e.power;
                if(mTrainerMethods != null && hasCapability(Receiver.Sensor.FEC)) {
                    // apply the auto scaling
                    final double tgt_transformed = hist.eval(e.power);

                    // Example: with slope 1.1 and offset 0, a 200 W target is sent as 220 W. If
                    // antIsBusy is already true when the runnable runs, the target is dropped and
                    // not retried.
                    mReceiver.mExecutor.remove(pendingTargetCommandRunnable);
                    mReceiver.mExecutor.execute(pendingTargetCommandRunnable = new Runnable()
                    {
                        public void run()
                        {
                            // Succeeds only when no command is in flight; it then holds the flag
                            // true until the next TRACKING state or until 5000 ms pass.
                            if(antIsBusy.compareAndSetWithTimeout(false, true))
                            {
                                mTrainerMethods.requestSetTargetPower(BigDecimal.valueOf(tgt_transformed), new AntPlusCommonPcc.IRequestFinishedReceiver()
                                {
                                    @Override
                                    public void onNewRequestFinished(RequestStatus requestStatus)
                                    {
                                    }

                                });
                            }
                        }
                    });
                }
            }
        };

        public TargetResistanceEventListener targetResistanceListener = new TargetResistanceEventListener()
        {
            @Override
            public void onEvent(final TargetResistanceEvent e)
            {
                String msg = "Target resistance requested: " + e.resistance;
                // Resistance and slope replace any power target with -1 in last_target_power.
                last_target_power = -1;
                if(mTrainerMethods != null && hasCapability(Receiver.Sensor.FEC)) {
                    mReceiver.mExecutor.remove(pendingTargetCommandRunnable);

                    mReceiver.mExecutor.execute(pendingTargetCommandRunnable = new Runnable()
                    {
                        public void run()
                        {
                            if(antIsBusy.compareAndSetWithTimeout(false, true))
                            {
                                // The resistance value is sent as given, without histogram
                                // scaling.
                                mTrainerMethods.requestSetBasicResistance(BigDecimal.valueOf(e.resistance), new AntPlusCommonPcc.IRequestFinishedReceiver()
                                {
                                    @Override
                                    public void onNewRequestFinished(RequestStatus requestStatus)
                                    {
                                        String msg = "Target resistance request status: " + requestStatus;
                                    }

                                });
                            }
                        }
                        });
                }

            }
        };

        public TargetSlopeEventListener targetSlopeListener = new TargetSlopeEventListener()
        {
            @Override
            public void onEvent(final TargetSlopeEvent e)
            {
                String msg = "Target slope requested: " + e.slope;
                last_target_power = -1;
                if(mTrainerMethods != null && hasCapability(Receiver.Sensor.FEC)) {

                    mReceiver.mExecutor.remove(pendingTargetCommandRunnable);

                    mReceiver.mExecutor.execute(pendingTargetCommandRunnable = new Runnable()
                    {
                        public void run()
                        {
                            if(antIsBusy.compareAndSetWithTimeout(false, true))
                            {
                                // The slope is sent unscaled, with a fixed second argument of
                                // .004.
                                mTrainerMethods.requestSetTrackResistance(BigDecimal.valueOf(e.slope), BigDecimal.valueOf(.004), new AntPlusCommonPcc.IRequestFinishedReceiver()
                                {
                                    @Override
                                    public void onNewRequestFinished(RequestStatus requestStatus)
                                    {
                                        String msg = "Target slope request status: " + requestStatus;
                                    }

                                });
                                String msg = "Target slope set: " + e.slope;
                            }
                        }
                    });
                }
            }
        };

        // Blocks new target commands until the device tracks again or the timeout expires
        public AtomicBooleanWithTimeout antIsBusy = new AtomicBooleanWithTimeout(false, 5000);

        /**
         * Trainer speed calculated by the plugin, posted with the shared normalized timestamp when
         * SPD capability is set.
         */
        public AntPlusFitnessEquipmentPcc.CalculatedTrainerSpeedReceiver calculatedWheelSpeedReceiver = new AntPlusFitnessEquipmentPcc.CalculatedTrainerSpeedReceiver(BigDecimal.valueOf(16.666666666666668)) {
            @Override
            public void onNewCalculatedTrainerSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.TrainerDataSource dataSource, BigDecimal calculatedTrainerSpeed) {
                if(hasCapability(Receiver.Sensor.SPD))
                {
                    Speed.AntSpeedEvent se = new Speed.AntSpeedEvent(wheel_diameter);

                    synchronized (FitnessEquipment.this) {
                        if(normalizedPowerTimestamp == null)
                        {
                            normalizedPowerTimestamp = new NormalizedTimestamp(estTimestamp);
                        }
                    }
                    se.setSpeed(normalizedPowerTimestamp.normalize(estTimestamp), calculatedTrainerSpeed.doubleValue());
                    se.post(mCtx);
                }
            }
        };

        public FitnessEquipment(final MainService ctx)
        {
            super(ctx);

            wheel_diameter = ctx.getShiftController().mDefaultParameters.mWorkoutParameters.wheelDiameter.doubleValue();
            // The histogram subscribes its streams in its own constructor; close() disposes them.
            hist = new TargetPowerHistogram();
        }

        @Override
        public void onDeviceStateChange(DeviceState state)
        {
            // Base state handling runs first; then a TRACKING state ends the busy window early, so
            // the next target command can go out.
            super.onDeviceStateChange(state);
            if(DeviceState.TRACKING.equals(state))
            {
                antIsBusy.cancel();
            }
        }

        public void init(String device_name)
        {
            setName(device_name);
        }

        @Override
        public void onResultReceived(AntPlusFitnessEquipmentPcc result, RequestAccessResult resultCode, DeviceState state) {
            super.onResultReceived(result, resultCode, state);
            currentAntPlusFitnessEquipmentPcc = result;
            if (resultCode.compareTo(RequestAccessResult.SUCCESS) == 0) {
                currentAntPlusFitnessEquipmentPcc.subscribeCapabilitiesEvent(this);
                // Speed from general data arrives in metres per second and goes through setMps;
                // when trainer methods exist, speed also arrives through
                // calculatedWheelSpeedReceiver via setSpeed.
                currentAntPlusFitnessEquipmentPcc.subscribeGeneralFitnessEquipmentDataEvent(
                        new AntPlusFitnessEquipmentPcc.IGeneralFitnessEquipmentDataReceiver() {
                            @Override
                            public void onNewGeneralFitnessEquipmentData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal elapsedTime, long distanceTraveled, BigDecimal instantaneousSpeed, boolean heartRatePresent, int heartRate, AntPlusFitnessEquipmentPcc.HeartRateDataSource heartRateDataSource) {
                                if(hasCapability(Receiver.Sensor.SPD)) {
                                    Speed.AntSpeedEvent se = new Speed.AntSpeedEvent(wheel_diameter);

                                    synchronized (FitnessEquipment.this) {
                                        if(normalizedPowerTimestamp == null)
                                        {
                                            normalizedPowerTimestamp = new NormalizedTimestamp(estTimestamp);
                                        }
                                    }
                                    se.setMps(normalizedPowerTimestamp.normalize(estTimestamp), instantaneousSpeed.doubleValue());
                                    se.post(mCtx);
                                }
                            }
                        }
                );

                mTrainerMethods = currentAntPlusFitnessEquipmentPcc.getTrainerMethods();
                MainService ctx = this.getContext();
                ShiftController sc = ctx != null ? ctx.getShiftController() : null;


                // The user configuration sends the athlete's body mass and the wheel diameter,
                // with bicycle weight fixed at 9.0; the request status is not checked.
                if(sc != null)
                {
                    AntPlusFitnessEquipmentPcc.UserConfiguration uc = new AntPlusFitnessEquipmentPcc.UserConfiguration();
                    uc.userWeight = BigDecimal.valueOf(sc.mDefaultParameters.mAthleteParameters.BodyMass.doubleValue());
                    uc.bicycleWeight = BigDecimal.valueOf(9.0);
                    uc.bicycleWheelDiameter = BigDecimal.valueOf(sc.mDefaultParameters.mWorkoutParameters.wheelDiameter.doubleValue());

                    currentAntPlusFitnessEquipmentPcc.requestSetUserConfiguration(uc, new AntPlusCommonPcc.IRequestFinishedReceiver()
                    {
                        @Override
                        public void onNewRequestFinished(RequestStatus status) {
                        }
                    });
                }

                // Trainer power, speed, torque and raw data are subscribed only when the plugin
                // supplies trainer methods.
                if(mTrainerMethods != null) {
                    mTrainerMethods.subscribeCalculatedTrainerPowerEvent(this);
                    mTrainerMethods.subscribeCalculatedTrainerSpeedEvent(calculatedWheelSpeedReceiver);
                    mTrainerMethods.subscribeRawTrainerTorqueDataEvent(
                        new AntPlusFitnessEquipmentPcc.IRawTrainerTorqueDataReceiver() {
                            public BigDecimal prev_period = null;

                            @Override
                            public void onNewRawTrainerTorqueData(long estTimestamp, EnumSet<EventFlag> enumEventFlags, long eventCount, long wheelTicks, BigDecimal prev_period, BigDecimal torque) {
                                String msg = "period: " + prev_period + "; ticks: " + wheelTicks;

                                // Keeps the latest non-zero period that differs from the stored
                                // one; the parameter shadows the field, so this. selects the
                                // field.
                                if (prev_period != null && prev_period.compareTo(BigDecimal.ZERO) != 0 && (this.prev_period == null || prev_period.compareTo(this.prev_period) != 0)) {
                                    this.prev_period = prev_period;
                                }
                            }
                        }
                    );
                    mTrainerMethods.subscribeRawTrainerDataEvent(this);
                }
            }
        }

        @Override
        public void onNewFitnessEquipmentState(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.EquipmentType equipmentType, AntPlusFitnessEquipmentPcc.EquipmentState equipmentState) {
            // We're not gonna do anything with this data right now.

        }

        @Override
        public void onNewRawTrainerData(long estTimestamp, EnumSet<EventFlag> eventFlags, long updateEventCount, int instantaneousCadence, int instantaneousPower, long accumulatedPower)
        {
            // Only cadence is taken from raw trainer data; the instantaneous power in the same
            // callback is not posted here.
            if(hasCapability(Receiver.Sensor.CAD)) {
                Cad.AntCadenceEvent ce = new Cad.AntCadenceEvent();
                synchronized (FitnessEquipment.this) {
                    if(normalizedPowerTimestamp == null)
                    {
                        normalizedPowerTimestamp = new NormalizedTimestamp(estTimestamp);
                    }
                }

                ce.setCadence(normalizedPowerTimestamp.normalize(estTimestamp), instantaneousCadence);
                ce.post(mCtx);
            }

        }

        @Override
        public void onNewCapabilities(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.Capabilities capabilities)
        {
            String msg = String.format("Basic resistance mode: %b -> %d; Simulation support: %b; Target power support: %b",
                    capabilities.basicResistanceModeSupport,
                    capabilities.maximumResistance,
                    capabilities.simulationModeSupport,
                    capabilities.targetPowerModeSupport
            );
        }

        public static ParameterType getPowermatchEnabledParameter()
        {
            // Builds a new Boolean parameter for each trainer parser, with default true, and sets
            // its value to true.
            ParameterType ret = new DefaultParameters.BooleanParameterType(null, Boolean.TRUE, "Powermatch Enabled", 2);
            ret.setValue(true);
            return ret;
        }

        public double last_target_power;
        public ParameterType powermatch_enabled = getPowermatchEnabledParameter();
        /**
         * Listens to the service's raw power input and, while powermatch is on, feeds each value
         * into the histogram as external power for the ratio.
         */
        public IListener<PowerDataEvent> power_listener = new RxCtxListener<PowerDataEvent, MainService>(mCtx)
        {
            @Override
            public Observable<PowerDataEvent> getObservable(MainService ctx)
            {
                return ctx.rawPowerDataInput;
            }

            @Override
            public void onEvent(PowerDataEvent e)
            {
                if(powermatch_enabled.booleanValue() && hist != null)
                {
                    hist.add_external_power(e.getTimestamp(), e.getData());
                }
            }

        };

        @Override
        public void onNewCalculatedTrainerPower(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.TrainerDataSource dataSource, BigDecimal calculatedTrainerPower) {
            String msg = "Trainer power (" + dataSource.name() + "): " + calculatedTrainerPower + "; t: " + estTimestamp;

            final double p = calculatedTrainerPower.doubleValue();
            // Runs on AsyncTask. Trainer power is added to the histogram unscaled, while the
            // posted power event carries hist.inverse(p). Example: slope 1.1, offset 0 and a
            // reading of 220 W post 200 W, while TrainerRawPowerEvent still carries 220.
            AsyncTask.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    XertLogger.log("ANT trainer power event, p = " + p);

                    synchronized (FitnessEquipment.this) {
                        if(normalizedPowerTimestamp == null)
                        {
                            normalizedPowerTimestamp = new NormalizedTimestamp(estTimestamp);
                        }
                    }

                    long pwr_timestamp = normalizedPowerTimestamp.normalize(estTimestamp);
                    hist.add_trainer_power(pwr_timestamp, p);

                    if(hasCapability(Receiver.Sensor.POW)) {
                        Power.AntPowerEvent pe = new Power.AntPowerEvent(getContext(), PowerDataEvent.PowerSource.Wheel);
                        pe.setPower(normalizedPowerTimestamp.normalize(estTimestamp), hist.inverse(p));
                        pe.post(mCtx);
                    }

                    TrainerRawPowerEvent te = new TrainerRawPowerEvent();
                    te.setPower(pwr_timestamp, p);
                    te.post(mCtx);
                }
            });
        }

        @Override
        public void onNewCalculatedTrainerTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.TrainerDataSource dataSource, BigDecimal calculatedTrainerTorque) {
            double t = calculatedTrainerTorque.doubleValue();

            if(hasCapability(Receiver.Sensor.TOR)) {
                // Torque is tagged Wheel and is not scaled by the histogram.
                Power.AntTorqueEvent tqe = new Power.AntTorqueEvent(PowerDataEvent.PowerSource.Wheel);
                synchronized (FitnessEquipment.this) {
                    if (normalizedPowerTimestamp == null) {
                        normalizedPowerTimestamp = new NormalizedTimestamp(estTimestamp);
                    }
                }
                tqe.setTorque(normalizedPowerTimestamp.normalize(estTimestamp), t);
                tqe.post(mCtx);
            }
        }

        @Override
        public void close()
        {
            // Order of steps: stop the histogram and the listeners, send a zero power target while
            // the trainer methods can still be used, then call super.close() to mark the parser
            // closing and close the release handle.
            XertLogger.log("ANT power listener close()");
            hist.close();
            targetPowerListener.unregister();
            targetResistanceListener.unregister();
            targetSlopeListener.unregister();
            power_listener.unregister();

            if(mTrainerMethods != null) {
                mTrainerMethods.requestSetTargetPower(BigDecimal.valueOf(0), new AntPlusCommonPcc.IRequestFinishedReceiver() {
                    @Override
                    public void onNewRequestFinished(RequestStatus requestStatus) {
                        String msg = "Target power (zero) request status: " + requestStatus;

                    }
                });
            }

            super.close();
        }


        /**
         * Holds the trainer power scaling as a slope parameter and an offset parameter. eval maps
         * a requested target to the value that is sent, and inverse maps trainer readings back.
         */
        public static class TargetPowerHistogram
        {
            /**
             * The smoothing subscriber below updates the slope and resets the offset; with slope 1
             * and offset 0, eval and inverse return their input, except that negative results
             * become 0.
             */
            public ParameterType fecPowerSlope= new ParameterType("Options", 1.0, 0.0, 2.0, 0.05, "Trainer power scaling", "", 3);
            public ParameterType fecPowerOffset = new ParameterType("Options", 0.0, -100.0, 100.0, 1.0, "Trainer power offset", "watts", 3);

            /**
             * A timestamp and a power value, pushed through both streams.
             */
            public static class Pair
            {
                public Pair(long l, double d)
                {
                    t = l;
                    p = d;
                }

                public long t;
                public double p;
            }

            // Scales target power by the ratio of trainer power to external power, each averaged over the last 10 s
            public PublishSubject<Pair> trainerPower = PublishSubject.create();
            public PublishSubject<Pair> externalPower = PublishSubject.create();
            public Disposable disposable = null;

            /**
             * Each stream is averaged separately, combineLatest waits until both have emitted, and
             * then the ratio of trainer average to external average is computed.
             */
            public TargetPowerHistogram()
            {
                Observable<Double> external_avg = average(externalPower);
                Observable<Double> trainer_avg = average(trainerPower);

                disposable = Observable
                    .combineLatest(external_avg, trainer_avg, new BiFunction<Double, Double, Double>()
                        {
                            @Override
                            public Double apply(Double externalAverage, Double trainerAverage) throws Throwable
                            {
                                // A 0 average, which average() emits until it has six samples,
                                // gives a neutral ratio of 1.0.
                                if(externalAverage <= 0 || trainerAverage <= 0)
                                {
                                    return 1.0;
                                }

                                // Example: a trainer average of 220 W over an external average of
                                // 200 W gives 1.1; 300 over 200 gives 1.5, which goes to Util.cap
                                // with limits .7 and 1.3.
                                return Util.cap(.7, 1.3, trainerAverage/externalAverage);
                            }
                        }
                    )
                    .startWithItem(1.0)
                    .throttleLatest(1000, TimeUnit.MILLISECONDS)
                    .subscribe(new Consumer<Double>()
                    {
                        @Override
                        public void accept(Double d) throws Throwable
                        {
                            // Emissions are throttled to one per second after an initial 1.0, and
                            // each one moves the slope 10% of the way toward the ratio. Example:
                            // slope 1.0 with ratio 1.2 gives 1.02, then 1.038 on the next
                            // emission; the offset is reset to 0 each time.
                            fecPowerSlope.setValue(fecPowerSlope.value * 0.9 + d * 0.1);
                            fecPowerOffset.setValue(0.0);
                        }
                    });
            }

            public void close()
            {
                // Disposing stops slope updates; the subjects still accept values, but nothing
                // consumes them.
                if(disposable != null)
                {
                    disposable.dispose();
                    disposable = null;
                }
            }

            /**
             * Drops non-positive samples, keeps a list of recent samples plus the new one, and
             * maps that list to its mean, or to 0.0 while fewer than six samples remain.
             */
            public final Observable<Double> average(Observable<Pair> in)
            {
                return in
                    .filter(new Predicate<Pair>()
                    {
                        @Override
                        public boolean test(Pair pair) throws Throwable {
                            return pair.p > 0;
                        }
                    })
                    .scan(new ArrayList<Pair>(), new BiFunction<ArrayList<Pair>, Pair, ArrayList<Pair>>()
                    {
                        @Override
                        public ArrayList<Pair> apply(ArrayList<Pair> pairs, Pair pair) throws Throwable
                        {
                            // Each entry's t is compared with System.currentTimeMillis() minus
                            // 10000, and the new pair is added without that check.
                            final long older_than = System.currentTimeMillis() - 10000; // 10 sec
                            // A new list is built on every step rather than changing the
                            // accumulator.
                            ArrayList<Pair> ret = new ArrayList<Pair>();
                            for (Pair p : pairs) {
                                if (p.t > older_than) {
                                    ret.add(p);
                                }
                            }
                            ret.add(pair);
                            return ret;
                        }
                    })
                    .map(new Function<ArrayList<Pair>, Double>()
                    {
                        @Override
                        public Double apply(ArrayList<Pair> pairs) throws Throwable {

                            // Example: five samples of 200, 210, 190, 205 and 195 give 0.0; a
                            // sixth sample of 200 gives the mean, 200.
                            if(pairs.size() < 6)
                            {
                                return 0.0;
                            }

                            double v = 0;
                            for(Pair p : pairs)
                            {
                                v += p.p;
                            }

                            return v/pairs.size();
                        }

                    })
                    ;
            }

            public double eval(double x)
            {
                // Example: slope 1.1, offset 0 and x = 200 give 220; any result below 0 becomes 0.
                return Math.max(0.0, fecPowerSlope.doubleValue() * x + fecPowerOffset.doubleValue());
            }

            public double inverse(double y)
            {
                // Undoes eval for positive results: with slope 1.1 and offset 0, 220 gives 200.
                return Math.max(0.0, (y - fecPowerOffset.doubleValue()) / fecPowerSlope.doubleValue());
            }

            public void add_trainer_power(long timestamp, double p)
            {
                trainerPower.onNext(new Pair(timestamp, p));
            }

            public void add_external_power(long timestamp, double p)
            {
                externalPower.onNext(new Pair(timestamp, p));
            }
        };

        /**
         * Carries the trainer's unscaled power; notifyListeners sends it to
         * TrainerRawPowerEventListener.
         */
        public static class TrainerRawPowerEvent extends ParsedDataEvent
        {
            public double p = 0.0;
            public long timestamp = 0;

            public TrainerRawPowerEvent setPower(long timestamp, double power)
            {
                p = power;
                this.timestamp = timestamp;
                return this;
            }

            @Override
            public double getData()
            {
                return p;
            }


            @Override
            public long getTimestamp()
            {
                return timestamp;
            }
            @Override
            public void notifyListeners() {
                TrainerRawPowerEventListener.post(this);
            }
        }

        /**
         * Boolean flag that resets itself a set time after a successful compare-and-set. Its
         * timers run on a Handler created along with the object, so the constructing thread needs
         * a Looper.
         */
        public static class AtomicBooleanWithTimeout extends AtomicBoolean
        {
            public Handler h = new Handler();
            public long default_timeout;

            public AtomicBooleanWithTimeout(boolean initialValue, long default_timeout)
            {
                super(initialValue);
                this.default_timeout = default_timeout;
            }

            public Runnable r;

            public synchronized boolean compareAndSetWithTimeout(boolean expect, boolean update)
            {
                // On success, any earlier timer is removed and a new one is posted for
                // default_timeout ms; it flips the value from update back to !update, and only if
                // the value is still update. Example: false becomes true now and returns to false
                // after 5000 ms unless cancel() runs first.
                boolean ret = super.compareAndSet(expect, update);
                if(ret)
                {
                    h.removeCallbacks(r);
                    h.postDelayed(r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            AtomicBooleanWithTimeout.this.compareAndSet(update, !update);
                        }
                    }, default_timeout);
                }

                return ret;
            }

            public void cancel()
            {
                // Removes the pending reset and clears the flag at once.
                h.removeCallbacks(r);
                set(false);
            }
        };

    } // FitnessEquipment
}
