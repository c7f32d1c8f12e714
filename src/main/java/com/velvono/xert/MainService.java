/*
 * An Android started service that owns the sensor receivers, the ShiftController and a registry of
 * named Measurement objects that turn parser events into values for display. initService runs from
 * onCreate. It publishes the service to the application, builds the smoothed power stream, creates
 * the receivers in the order their constructors need, starts scanning, registers each measurement
 * and then announces itself by broadcast. UI code looks measurements up by reference string
 * through getMeasurement or the public map. It can also attach change listeners before a
 * measurement exists, through the static stickyListeners multimap. onStartCommand either promotes
 * the service to the foreground with a notification or tears everything down through close.
 */
package com.velvono.xert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.velvono.libxert.ICallback;
import com.velvono.xert.Events.UploadProgressEvent;
import com.velvono.xert.Fatigue.FatigueMeasurement;
import com.velvono.xert.Receiver.AntParser;
import com.velvono.xert.Receiver.AntReceiver;
import com.velvono.xert.Receiver.AudioReceiver;
import com.velvono.xert.Receiver.BleMultiprocessReceiver;
import com.velvono.xert.Receiver.ExternalDevicesManager;
import com.velvono.xert.Receiver.FakeSensorReceiver;
import com.velvono.xert.Receiver.FtdiReceiver;
import com.velvono.xert.Receiver.GpsReceiver;
import com.velvono.xert.Receiver.Measurement;
import com.velvono.xert.Receiver.Parser;
import com.velvono.xert.Receiver.Receiver;
import com.velvono.xert.Receiver.RxListener;
import com.velvono.xert.Receiver.WorkoutMeasurement;
import com.velvono.xert.Utils.MainThread;
import com.velvono.xert.pro.R;
import com.google.android.material.snackbar.Snackbar;
import com.calvifen.observer.CadenceDataEventListener;
import com.calvifen.observer.DistanceDataEventListener;
import com.calvifen.observer.HeartRateDataEventListener;
import com.calvifen.observer.IListener;
import com.calvifen.observer.LeftPowerBalanceDataEventListener;
import com.calvifen.observer.LeftPowerDataEventListener;
import com.calvifen.observer.LeftTorqueDataEventListener;
import com.calvifen.observer.ParserChangeEventListener;
import com.calvifen.observer.RightPowerBalanceDataEventListener;
import com.calvifen.observer.RightPowerDataEventListener;
import com.calvifen.observer.RightTorqueDataEventListener;
import com.calvifen.observer.SpeedDataEventListener;
import com.calvifen.observer.TorqueDataEventListener;
import com.calvifen.observer.TrainerRawPowerEventListener;
import com.calvifen.observer.UploadProgressEventListener;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MainService extends Service {
    public static String TAG = MainService.class.getSimpleName();
    /**
     * One ID is shared by startForeground, the upload-progress refresh and the cancel in
     * onDestroy, so all three act on the same notification.
     */
    public static int NOTIFICATION_ID = 77468154;
    public NotificationManager mNotificationManager;
    public Notification.Builder mNotificationBuilder;
    public ShiftController mShiftController;
    public DefaultParameters mDefaultParameters;
    public Receiver mAntReceiver;
    public Receiver mAudioReceiver;
    public BleMultiprocessReceiver mBleMultiprocessReceiver;
    public GpsReceiver mGpsReceiver;
    public FakeSensorReceiver mFakeReceiver;
    public Receiver mFtdiReceiver;
    /**
     * Holds the listeners added through register; unregisterListeners walks this list in both
     * initService and close.
     */
    public final ArrayList<IListener> mListeners = new ArrayList<>();
    /**
     * Holds every registered measurement, keyed by its reference string; registering again under
     * the same key replaces the earlier entry.
     */
    public HashMap<String, Measurement> mMeasurementMap = new HashMap<>();
    /**
     * Holds only the measurements whose isPublic() returned true at registration;
     * getMeasurementArray and getMeasurementReferenceArray both read from this map.
     */
    public ArrayMap<String, Measurement> mMeasurementPublicMap = new ArrayMap<>();

    /**
     * Null until initService assigns it; the Calculated Torque measurement subscribes to it
     * through RxListener, so it must be built before that measurement is registered.
     */
    public Observable<Parser.PowerDataEvent> filteredPowerData;
    /**
     * Raw power events posted here reach subscribers only through the chain that initService
     * builds into filteredPowerData.
     */
    public PublishSubject<Parser.PowerDataEvent> rawPowerDataInput = PublishSubject.create();
    public PublishSubject<FatigueMeasurement> fatigueData = PublishSubject.create();
    public PublishSubject<WorkoutMeasurement> workoutData = PublishSubject.create();


    /**
     * Binding is refused because any bind attempt throws, so the service works only as a started
     * service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * The steps below depend on their order: filteredPowerData must exist before the measurement
     * that reads it, and the ShiftController must exist before the receivers that take it.
     */
    public final void initService () {
        MyApplication application = ((MyApplication)getApplication());
        // The service is handed to the application before anything else happens; close undoes this
        // with setMainService(null).
        application.setMainService(this);

        // Pass live power through; after 2s of silence, repeat the last value every second (zero once it is older than 7s)
        Observable obs = rawPowerDataInput.observeOn(Schedulers.computation());
        // The first branch passes live events through unchanged. The second branch seeds a zero
        // event, so its debounce still fires after 2 s even if no live power ever arrives.
        // replay(1).autoConnect() shares one upstream among all subscribers, connects on the first
        // one, and hands late subscribers the most recent value.
        filteredPowerData = Observable.merge(obs, obs.startWithItem(new Parser.PowerDataEvent(MainService.this, Parser.PowerDataEvent.PowerSource.Both) {
            @Override
            public double getData() {
                return 0;
            }
        }).debounce(2000, TimeUnit.MILLISECONDS).flatMap(new Function<Parser.PowerDataEvent, ObservableSource<Parser.PowerDataEvent>>() {
            @Override
            public ObservableSource<Parser.PowerDataEvent> apply(Parser.PowerDataEvent lastPowerEvent) throws Throwable {
                // These values are captured once for each quiet period, and every timer tick below
                // reuses them.
                double latestPower = lastPowerEvent.getData();
                long latestTime = lastPowerEvent.getSystemTimestamp();

                // Worked example: the last live event reports 250 W. Debounce emits it 2 s later,
                // and ticks then follow once a second repeating 250 W. Once the event's system
                // timestamp is more than 7000 ms behind System.currentTimeMillis(), the ticks
                // report 0 W.
                Observable<Parser.PowerDataEvent> timerEvent =  Observable.interval(1000, TimeUnit.MILLISECONDS).map(new Function<Long, Parser.PowerDataEvent>() {
                    @Override
                    public Parser.PowerDataEvent apply(Long aLong) throws Throwable {
                        double lastPower = latestPower;
                        // Use the strict greater-than: an age of exactly 7000 ms still repeats the
                        // old value.
                        if (System.currentTimeMillis() - latestTime > TimeUnit.SECONDS.toMillis(7)) {
                            lastPower = 0;
                        }
                        // A fresh final copy is needed because the anonymous event below captures
                        // it and lastPower is reassigned.
                        double power = lastPower;
                        return new Parser.PowerDataEvent(MainService.this, Parser.PowerDataEvent.PowerSource.Both) {
                            @Override
                            public double getData() {
                                return power;
                            }
                        };
                    }
                });
                // The repeater stops as soon as the next live event arrives, so synthetic and real
                // values never interleave for long.
                return timerEvent.takeUntil(obs);
            }
        })).replay(1).autoConnect();
        application.start();

        mBleMultiprocessReceiver = new BleMultiprocessReceiver(this);
        mAntReceiver = new AntReceiver(this);
        mAudioReceiver = new AudioReceiver(this);
        MapFragmentWrapper.init(this);
        // ShiftController takes mDefaultParameters, and the GPS, fake and FTDI receivers take the
        // ShiftController, so these constructions have to stay in this sequence.
        mDefaultParameters = new DefaultParameters();
        mShiftController =  new ShiftController(this, mDefaultParameters);

        mGpsReceiver = new GpsReceiver(this, mShiftController);
        mFakeReceiver = new FakeSensorReceiver(this, mShiftController);
        mFtdiReceiver = new FtdiReceiver(this, mShiftController);
        // Resetting first drops whatever instance the manager held before, and only then is this
        // service attached to it.
        ExternalDevicesManager.resetInstance();
        ExternalDevicesManager.instance().setMainService(this);

        // Scanning starts before the measurements below are registered; any listeners waiting in
        // stickyListeners are attached as each measurement registers.
        startScan();
        unregisterListeners();
        notifyAllMeasurements();

        // Heart rate values are stored as they arrive, and the title shown is BPM rather than the
        // reference name.
        registerMeasurement("Heart Rate", new Measurement.Basic<Parser.HeartRateDataEvent>("Heart Rate") {
            // Ten taps within five seconds enable the derived power tester permission
            private View.OnClickListener clickListener = new View.OnClickListener() {
                                                      // The counter belongs to this one listener, so taps
                                                      // on any view routed here share one count.
                                                      AtomicInteger click = new AtomicInteger(0);
                @Override
                public void onClick(View v) {
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            click.set(0);
                        }
                    };

                    // getAndIncrement returns the count before the tap. The first tap sees 0 and
                    // schedules the reset 5000 ms later. After the n-th tap the count is n, so the
                    // permission is granted on the tap that raises it to 9, before the reset runs.
                    if (click.getAndIncrement() == 0) {
                        v.postDelayed(task,5000);
                    } else {
                        if (click.get() == 9) {
                            v.removeCallbacks(task);
                            ParameterType.addGroupPermission(ParameterType.Group.TESTER_DERIVED_POWER);
                            Snackbar.make(v, "Enabled derived power permissions.", Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }
            };

            @Override
            public IListener<Parser.HeartRateDataEvent> getOnEventListener() {
                return new HeartRateDataEventListener() {
                    @Override
                    public void onEvent(final Parser.HeartRateDataEvent event) {
                        add(event.getTimestamp(), event.getData());
                    }
                };
            }

            @Override
            public void onClick(final View sender) {
                // The tap counter is passed as the listener argument of the two-argument onClick.
                onClick(sender, clickListener);
            }

            @Override
            public String getTitle() {
                return "BPM";
            }
        });

        // Each upload progress event rewrites the notification text.
        register(new UploadProgressEventListener() {
            @Override
            public void onEvent(UploadProgressEvent event) {
                // The builder exists only after onStartCommand received a foreground action, so no
                // notification is posted before the service is in the foreground.
                if (mNotificationBuilder != null) {
                    mNotificationBuilder.setContentText(event.toString());
                    // Posting again under the same ID replaces the visible notification, and
                    // setOnlyAlertOnce keeps the refresh from alerting again.
                    getNotificationManager().notify(NOTIFICATION_ID, getNotification());
                }
            }
        });

        // Cadence is formatted with pattern "0", so values are shown as whole numbers.
        registerMeasurement("Cadence", new Measurement.Basic<Parser.CadenceDataEvent>("Cadence") {
            private DecimalFormat format = Util.getDecimalFormat("0");

            @Override
            public DecimalFormat getFormat() {
                return format;
            }

            @Override
            public IListener<Parser.CadenceDataEvent> getOnEventListener() {
                return new CadenceDataEventListener() {
                    @Override
                    public void onEvent(Parser.CadenceDataEvent event) {
                        add(event.getTimestamp(), event.getData());
                    }
                };
            }
        });

        // Speed is stored in km/h from event.kph(); both unit titles return the same "Speed"
        // label, and only the unit strings differ.
        registerMeasurement("Speed", new Measurement.BasicWithUnits<Parser.SpeedDataEvent>(this, "Speed") {
            private DecimalFormat format = Util.getDecimalFormat("0.0");

            @Override
            public String imperialTitle() {
                return getTitle();
            }

            @Override
            public String metricTitle() {
                return getTitle();
            }

            @Override
            public DecimalFormat getFormat() {
                return format;
            }

            @Override
            public IListener<Parser.SpeedDataEvent> getOnEventListener() {
                return new SpeedDataEventListener() {
                    @Override
                    public void onEvent(Parser.SpeedDataEvent event) {
                        add(event.getTimestamp(), event.kph());
                    }
                };
            }

            @Override
            public String getTitle() {
                return "Speed";
            }

            @Override
            public String imperialUnit() {
                return "Mph";
            }

            @Override
            public String metricUnit() {
                return "Km/h";
            }
        });

        // Pace listens to the same speed events as the Speed measurement and stores km/h; the
        // conversion to time per distance happens only in getDisplayData.
        registerMeasurement("Pace", new Measurement.BasicWithUnits<Parser.SpeedDataEvent>(this, "Pace") {
            private DecimalFormat format = Util.getDecimalFormat("0.0");

            @Override
            public DecimalFormat getFormat() {
                return format;
            }

            @Override
            public String imperialTitle() {
                return "Pace";
            }

            @Override
            public String metricTitle() {
                return "Pace";
            }

            @Override
            public String getUnit() {
                return isImperial() ? "min/mi" : "min/km";
            }

            @Override
            public String getDisplayData() {
                // Speeds below 1 km/h, or no data, give an empty string, which keeps the division
                // below away from zero and from huge pace values.
                if (getData() == null || getData() < 1.0) {
                    return "";
                }

                if (isImperial()) {
                    // Dividing km/h by 1.609344 gives mph, and 3600 divided by mph gives seconds
                    // per mile; for example, 30 km/h becomes 18.64 mph and about 193 s per mile.
                    return Util.formatTime(3600 / (getData() / 1.609344));
                } else {
                    // 3600 divided by km/h gives seconds per km; for example, 30 km/h gives 3600 /
                    // 30 = 120 s per km.
                    return Util.formatTime(3600 / getData());
                }
            }

            @Override
            public IListener<Parser.SpeedDataEvent> getOnEventListener() {
                return new SpeedDataEventListener() {
                    @Override
                    public void onEvent(Parser.SpeedDataEvent event) {
                        add(event.getTimestamp(), event.kph());
                    }
                };
            }
        });

        // Distance keeps only the latest value an event reports instead of storing samples through
        // add, and it overrides getData to return that value.
        registerMeasurement("Distance", new Measurement.BasicWithUnits<Parser.DistanceDataEvent>(this, "Distance") {
            private DecimalFormat format = Util.getDecimalFormat("0.0");
            // Starts at 0 and is overwritten by each DistanceDataEvent; nothing here resets it.
            double dist = 0;

            @Override
            public DecimalFormat getFormat() {
                return format;
            }

            @Override
            public String imperialTitle() {
                return "Dist (mi)";
            }

            @Override
            public String metricTitle() {
                return "Dist (km)";
            }

            @Override
            public Double getData() {
                return dist;
            }

            // An empty body replaces the inherited tap handling, so tapping this measurement does
            // nothing.
            @Override
            public void onClick(View sender, View.OnClickListener onComplete) {
            }

            @Override
            public IListener<Parser.DistanceDataEvent> getOnEventListener() {
                return new DistanceDataEventListener() {
                    @Override
                    public void onEvent(Parser.DistanceDataEvent event) {
                        // The event value replaces dist rather than being added to it, so events
                        // are expected to carry a running total.
                        dist = event.getData();
                        // Listeners have to be notified by hand here, because add() is not called.
                        notifyMeasurementChanged();
                    }
                };
            }
        });

        // Left-leg power; its colour comes from the power colour scale applied to twice the
        // one-side value.
        registerMeasurement("Power L", new Measurement.Basic<Parser.LeftPowerDataEvent>("Power L") {

            @Override
            public IListener<Parser.LeftPowerDataEvent> getOnEventListener() {
                return new LeftPowerDataEventListener() {
                    @Override
                    public void onEvent(final Parser.LeftPowerDataEvent event) {
                        add(event.getTimestamp(), event.getData());
                    }
                };
            }

            @Override
            public boolean format(TextView textView) {
                // With no data, or before a ShiftController exists, the method returns false and
                // leaves the view alone.
                if (getData() == null || mShiftController == null) {
                    return false;
                }
                // Doubling the single-side watts puts them on the same scale as the undoubled
                // total used by TrainerPower; for example, 120 W left is coloured as 240 W.
                final int color = Util.getDefaultPowerColor(mShiftController, getData() * 2);
                // The colour is set only when it differs from the current one, which avoids
                // needless view updates on every refresh.
                if (color != textView.getCurrentTextColor()) {
                    textView.setTextColor(color);
                }
                textView.setText(getDisplayData());
                return true;
            }

            @Override
            public String getUnit() {
                return "W";
            }
        });

        // Right-leg counterpart of Power L, with the same colouring and watt unit.
        registerMeasurement("Power R", new Measurement.Basic<Parser.RightPowerDataEvent>("Power R") {

            @Override
            public IListener<Parser.RightPowerDataEvent> getOnEventListener() {
                return new RightPowerDataEventListener() {
                    @Override
                    public void onEvent(final Parser.RightPowerDataEvent event) {
                        add(event.getTimestamp(), event.getData());
                    }
                };
            }

            @Override
            public boolean format(TextView textView) {
                if (getData() == null || mShiftController == null) {
                    return false;
                }
                final int color = Util.getDefaultPowerColor(mShiftController, getData() * 2);
                if (color != textView.getCurrentTextColor()) {
                    textView.setTextColor(color);
                }
                textView.setText(getDisplayData());
                return true;
            }

            @Override
            public String getUnit() {
                return "W";
            }
        });

        // Left pedal balance, stored as reported and shown with a percent unit.
        registerMeasurement("Power Percentage L", new Measurement.Basic<Parser.LeftPowerBalanceDataEvent>("Power Percentage L") {

            @Override
            public IListener<Parser.LeftPowerBalanceDataEvent> getOnEventListener() {
                return new LeftPowerBalanceDataEventListener() {
                    @Override
                    public void onEvent(final Parser.LeftPowerBalanceDataEvent event) {
                        add(event.getTimestamp(), event.getData());
                    }
                };
            }

            @Override
            public boolean format(TextView textView) {
                if (getData() == null || mShiftController == null) {
                    return false;
                }
                final int color = Util.getDefaultPowerColor(mShiftController, getData() * 2);
                if (color != textView.getCurrentTextColor()) {
                    textView.setTextColor(color);
                }
                textView.setText(getDisplayData());
                return true;
            }

            @Override
            public String getUnit() {
                return "%";
            }
        });

        // Right pedal balance, stored as reported and shown with a percent unit.
        registerMeasurement("Power Percentage R", new Measurement.Basic<Parser.RightPowerBalanceDataEvent>("Power Percentage R") {

            @Override
            public IListener<Parser.RightPowerBalanceDataEvent> getOnEventListener() {
                return new RightPowerBalanceDataEventListener() {
                    @Override
                    public void onEvent(final Parser.RightPowerBalanceDataEvent event) {
                        add(event.getTimestamp(), event.getData());
                    }
                };
            }

            @Override
            public boolean format(TextView textView) {
                if (getData() == null || mShiftController == null) {
                    return false;
                }
                final int color = Util.getDefaultPowerColor(mShiftController, getData() * 2);
                if (color != textView.getCurrentTextColor()) {
                    textView.setTextColor(color);
                }
                textView.setText(getDisplayData());
                return true;
            }

            @Override
            public String getUnit() {
                return "%";
            }
        });

        // Measured torque from the torque events, shown with one decimal place.
        registerMeasurement("Torque", new Measurement.Basic<Parser.TorqueDataEvent>("Torque") {
            private DecimalFormat format = Util.getDecimalFormat("0.0");

            @Override
            public IListener<Parser.TorqueDataEvent> getOnEventListener() {
                return new TorqueDataEventListener() {
                    @Override
                    public void onEvent(final Parser.TorqueDataEvent event) {
                        add(event.getTimestamp(), event.getData());
                    }
                };
            }

            @Override
            public DecimalFormat getFormat() {
                return format;
            }

        });

        // Torque derived from filteredPowerData and the most recent cadence instead of from a
        // torque sensor.
        registerMeasurement("Calculated Torque", new Measurement.Basic<Parser.PowerDataEvent>("Calculated Torque") {
            private DecimalFormat format = Util.getDecimalFormat("0.0");

            @Override
            public IListener<Parser.PowerDataEvent> getOnEventListener() {
                return new RxListener<Parser.PowerDataEvent>(filteredPowerData) {
                    // Holds the last cadence seen; it stays 0 until a cadence event arrives.
                    double cadence = 0;
                    IListener<Parser.CadenceDataEvent> cadence_listener = new CadenceDataEventListener() {
                        @Override
                        public void onEvent(Parser.CadenceDataEvent event) {
                            cadence = event.getData();

                        }
                    };

                    // Both subscriptions are released together, so the cadence listener does not
                    // outlive the power subscription.
                    @Override
                    public void unregister() {
                        super.unregister();
                        cadence_listener.unregister();
                    }

                    @Override
                    public void onEvent(final Parser.PowerDataEvent event) {
                        // A zero cadence would divide by zero, so samples taken while cadence is 0
                        // are skipped.
                        if (cadence > 0) {
                            // cadence times 2π gives radians per minute, and multiplying by 60
                            // converts to radians per second; for example, 250 W at 90 rpm gives
                            // 250 / 565.49 × 60 ≈ 26.5.
                            add(event.getTimestamp(), (event.getData() / (cadence * 2 * Math.PI)) * 60);
                        }
                    }
                };
            }

            @Override
            public DecimalFormat getFormat() {
                return format;
            }

        });


        registerMeasurement("Torque L", new Measurement.Basic<Parser.LeftTorqueDataEvent>("Torque L") {
            private DecimalFormat format = Util.getDecimalFormat("0.0");

            @Override
            public IListener<Parser.LeftTorqueDataEvent> getOnEventListener() {
                return new LeftTorqueDataEventListener() {
                    @Override
                    public void onEvent(final Parser.LeftTorqueDataEvent event) {
                        add(event.getTimestamp(), event.getData());
                    }
                };
            }

            @Override
            public DecimalFormat getFormat() {
                return format;
            }

        });

        registerMeasurement("Torque R", new Measurement.Basic<Parser.RightTorqueDataEvent>("Torque R") {
            private DecimalFormat format = Util.getDecimalFormat("0.0");

            @Override
            public IListener<Parser.RightTorqueDataEvent> getOnEventListener() {
                return new RightTorqueDataEventListener() {
                    @Override
                    public void onEvent(final Parser.RightTorqueDataEvent event) {
                        add(event.getTimestamp(), event.getData());
                    }
                };
            }

            @Override
            public DecimalFormat getFormat() {
                return format;
            }
        });

        // Raw trainer power, coloured directly on the power colour scale without doubling.
        registerMeasurement("TrainerPower", new Measurement.Basic<AntParser.FitnessEquipment.TrainerRawPowerEvent>("Trainer Power") {

            @Override
            public boolean format(TextView textView) {
                if (getData() == null || mShiftController == null) {
                    return false;
                }
                final int color = Util.getDefaultPowerColor(mShiftController, getData());
                if (color != textView.getCurrentTextColor()) {
                    textView.setTextColor(color);
                }
                textView.setText(getDisplayData());
                return true;
            }

            @Override
            public IListener<AntParser.FitnessEquipment.TrainerRawPowerEvent> getOnEventListener() {
                return new TrainerRawPowerEventListener() {
                    @Override
                    public void onEvent(final AntParser.FitnessEquipment.TrainerRawPowerEvent event) {
                        add(event.getTimestamp(), event.getData());
                    }
                };
            }
        });

        // Erg mode target: this measurement holds a user-editable value rather than sensor data,
        // and it publishes that value when changed.
        registerMeasurement("SetErgModePower",new Measurement() {
            private ParameterType targetPower = new ParameterType(null,100.0, 0.0, 2000.0,10.0,"Erg Mode Target Power (W)","",0);
            private DecimalFormat format = Util.getDecimalFormat("0");

            @Override
            public String getDisplayData() {
                // The display shows the current target value formatted as a whole number.
                return format.format(targetPower.doubleValue());
            }

            @Override
            public String getTitle() {
                return "Erg Mode";
            }

            @Override
            public String getUnit() {
                return "W";
            }

            @Override
            public void onClick(final View theView) {
                // The picker edits targetPower in place; the listener passed to it runs after the
                // user finishes editing.
                ParameterPickerStandalone.createParameterInterface(theView.getContext(), targetPower, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyMeasurementChanged();
                        // The display is refreshed first, and then a TargetPowerEvent carrying the
                        // new watts is posted through the picker view's context.
                        new Parser.TargetPowerEvent(targetPower.doubleValue()).post(v.getContext());
                    }
                });

            }

            // Returning true puts this measurement into mMeasurementPublicMap at registration.
            @Override
            public boolean isPublic() {
                return true;
            }
        });


        // Elapsed activity time; a repeating timer refreshes the display once a second even when
        // no sensor events arrive.
        registerMeasurement("Time", new Measurement() {
            Runnable timerTask;
            ScheduledFuture<?> timerFuture;
            {
                // The instance initializer runs while the anonymous object is being constructed,
                // so the timer is requested before registerMeasurement receives the measurement.
                init();
            }

            @Override
            public IListener getOnEventListener() {
                // Parser changes trigger an extra refresh on top of the timer.
                return new ParserChangeEventListener() {
                    @Override
                    public void onEvent(Parser.ParserChangeEvent event) {
                        notifyMeasurementChanged();
                    }
                };
            }

            int init() {
                // The executor arrives asynchronously, so timerFuture stays null until this
                // callback runs.
                MyApplication.requestExecutor(MainService.this, new ICallback<ScheduledThreadPoolExecutor>() {
                    @Override
                    public void onResult(Exception e, ScheduledThreadPoolExecutor result) {
                        timerTask = new Runnable() {
                            @Override
                            public void run() {
                                notifyMeasurementChanged();
                            }
                        };
                        // Ticks start immediately and then repeat every 1000 ms, and each tick
                        // only notifies listeners.
                        timerFuture = result.scheduleAtFixedRate(timerTask, 0, 1000, TimeUnit.MILLISECONDS);
                    }
                });
                return 0;
            }

            @Override
            public void close() {
                super.close();
                MyApplication.requestExecutor(MainService.this, new ICallback<ScheduledThreadPoolExecutor>() {
                    @Override
                    public void onResult(Exception e, ScheduledThreadPoolExecutor result) {
                        // If close runs before the executor callback in init has fired, there is
                        // no future to cancel yet.
                        if (timerFuture != null) {
                            // Passing false lets a tick that is already running finish, and
                            // prevents later ticks.
                            timerFuture.cancel(false);
                        }
                    }
                });
            }

            @Override
            public String getTitle() {
                // The title stays empty until an activity is detected, which matches the prompt
                // that format shows in its place.
                return MyApplication.activityIsDetected(MainService.this) ? "Time" : "";
            }

            @Override
            public String getDisplayData() {
                MyApplication app = MyApplication.get(MainService.this).get();
                if (app != null) {
                    // The activity duration is in milliseconds and is divided by 1000 because
                    // formatTime is given seconds.
                    return Util.formatTime((double) app.getActivityDuration() / 1000);
                } else {
                    return "";
                }
            }

            @Override
            public boolean format(TextView textView) {
                // Before an activity is detected, the view is filled with the start prompt in red
                // and true is returned; afterwards false is returned and the view is left to other
                // handling.
                if (!MyApplication.activityIsDetected(MainService.this)) {
                    Context context = textView.getContext();
                    textView.setText(R.string.activity_start_text);
                    textView.setTextColor(Util.resolveColor(context, R.color.flatRed));
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void notifyMeasurementChanged() {
                super.notifyMeasurementChanged();
            }
        });

        application.notifyServiceListeners(this);
        // The "mainServiceStarted" broadcast goes out only after every measurement above is
        // registered.
        Intent startedIntent = new Intent();
        startedIntent.setAction("mainServiceStarted");
        sendBroadcast(startedIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, becomes an empty string, which matches neither
        // branch and changes nothing.
        String action = intent == null || intent.getAction() == null ? "": intent.getAction();
        // Matching uses contains, so any action string that includes "foreground" or "stop"
        // triggers its branch.
        if (action.contains("foreground")) {
            // The builder doubles as a flag: repeated foreground requests do not rebuild the
            // notification or call startForeground again.
            if (mNotificationBuilder == null) {
                initNotification(getApplicationContext());
                startForeground(NOTIFICATION_ID, getNotification());
            }
        } else if (action.contains("stop")) {
            close();
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * The NotificationManager is looked up lazily on first use and cached in mNotificationManager.
     */
    public final NotificationManager getNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    public final Notification getNotification() {
        // Returns null until initNotification has created the builder.
        return mNotificationBuilder == null ? null : mNotificationBuilder.build();
    }


    /**
     * Sets up the foreground notification builder; onStartCommand calls it once before
     * startForeground.
     */
    public final void initNotification(Context context) {
        String NOTIFICATION_CHANNEL_ID = "xert_service";

        // From API 26 on, a notification must belong to a channel, so the low-importance channel
        // is created before the builder that names it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Xert Background Service", NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getNotificationManager().createNotificationChannel(channel);
            mNotificationBuilder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
            mNotificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationBuilder.setCategory(Notification.CATEGORY_PROGRESS);
        } else {
            mNotificationBuilder = new Notification.Builder(context);
        }

        // The two-argument getDrawable, which takes a theme, exists only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNotificationBuilder.setLargeIcon(Util.drawableToBitmap(getResources().getDrawable(R.mipmap.xert_v2, null)));
        } else {
            mNotificationBuilder.setLargeIcon(Util.drawableToBitmap(getResources().getDrawable(R.mipmap.xert_v2)));
        }
        mNotificationBuilder.setSmallIcon(R.drawable.xert_notification_icon);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setAction("attachBusDefault");
        // FLAG_IMMUTABLE stops receivers of the PendingIntent from altering the wrapped intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        mNotificationBuilder.setContentTitle("Xert Service Running");
        // Tapping the notification opens the ride screen; its Stop action stops the service
        Intent stopIntent = new Intent(context, MainService.class);
        stopIntent.setAction("stop");
        // The Stop intent targets this service with action "stop", which onStartCommand passes to
        // close.
        PendingIntent pendingStopIntent = PendingIntent.getService(context, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);
        mNotificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        mNotificationBuilder.setContentIntent(pendingIntent);
        mNotificationBuilder.addAction(R.drawable.xert_notification_icon, "Stop", pendingStopIntent);
        mNotificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        mNotificationBuilder.setOnlyAlertOnce(true);
    }

    /**
     * Teardown order matters: the application reference is cleared first, then listeners and
     * scanning stop, then measurements and receivers close, and stopSelf comes last.
     */
    public void close() {
        MyApplication app = ((MyApplication)getApplication());
        app.setMainService(null);
        unregisterListeners();
        stopScan();

        String s = "MainService closing on thread: " + Thread.currentThread();
        // The executor is obtained through a callback, so shutdownNow may run after the rest of
        // close has finished.
        MyApplication.requestExecutor(this, new ICallback<ScheduledThreadPoolExecutor>() {
            @Override
            public void onResult(Exception e, ScheduledThreadPoolExecutor result) {
                result.shutdownNow();
            }
        });
        // Each measurement's close runs here, including the Time measurement's timer cancellation.
        unregisterMeasurements();
        MapFragmentWrapper.close(this);
        if (mBleMultiprocessReceiver != null) {
            mBleMultiprocessReceiver.close(this);
        }
        if (mAntReceiver != null) {
            mAntReceiver.close(this);
        }
        if (mGpsReceiver != null) {
            mGpsReceiver.close(this);
        }

        if (mFakeReceiver != null) {
            mFakeReceiver.close(this);
        }
        if (mFtdiReceiver != null) {
            mFtdiReceiver.close(this);
        }
        if (mShiftController != null) {
            mShiftController.close(this);
            // The shift controller and audio receiver are nulled after closing, and the format
            // methods above return false while mShiftController is null.
            mShiftController = null;
        }
        if (mAudioReceiver != null) {
            mAudioReceiver.close(this);
            mAudioReceiver = null;
        }
        // stopSelf leads the system to call onDestroy, which removes the notification.
        stopSelf();
    }

    /**
     * The audio receiver is not started here.
     */
    public void startScan() {
        if (mBleMultiprocessReceiver != null) {
            mBleMultiprocessReceiver.startScan(this);
        }
        if (mAntReceiver != null) {
            mAntReceiver.startScan(this);
        }
        if (mGpsReceiver != null) {
            mGpsReceiver.startScan(this);
        }
        if (mFakeReceiver != null) {
            mFakeReceiver.startScan(this);
        }
        if (mFtdiReceiver != null) {
            mFtdiReceiver.startScan(this);
        }
    }

    public boolean isDeviceDualSidedPowermeter(Receiver.Device device) {
        // The question is answered by the Bluetooth receiver alone.
        return mBleMultiprocessReceiver.isDeviceDualSidedPowermeter(device);
    }

    public void updateDevice(Receiver.Device device) {
        // Devices are routed by transport: Bluetooth and ANT each go to their own receiver.
        if (device.isBluetoothDevice()) {
            mBleMultiprocessReceiver.updateDevice(this, device);
        } else if (device.isANTDevice()) {
            mAntReceiver.updateDevice(this, device);
        } else {
            // Any other device is passed to all three remaining receivers in turn.
            mFakeReceiver.updateDevice(this, device);
            mGpsReceiver.updateDevice(this, device);
            mFtdiReceiver.updateDevice(this, device);
        }
    }

    /**
     * Streams devices from all five receivers to the callback on the main thread; the caller
     * disposes of the returned Disposable to stop receiving them.
     */
    public Disposable observeDeviceScan(final Receiver.ScanCallback callback) {
        if (mBleMultiprocessReceiver != null) {
            Disposable disposable = Observable.mergeArray(
                    mBleMultiprocessReceiver.deviceObservable,
                    mAntReceiver.deviceObservable,
                    mGpsReceiver.deviceObservable,
                    mFakeReceiver.deviceObservable,
                    mFtdiReceiver.deviceObservable
            ).subscribe(new Consumer<Receiver.Device>() {
                @Override
                public void accept(final Receiver.Device device) throws Throwable {
                    // Receiver emissions can arrive on any thread, so each one is moved to the
                    // main thread before the callback runs.
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            callback.onScanEvent(device);
                        }
                    });
                }
            });

            // Devices found before this subscription are replayed to the callback by asking each
            // receiver for its current list.
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    mBleMultiprocessReceiver.getAvailableDevices(callback);
                    mAntReceiver.getAvailableDevices(callback);
                    mGpsReceiver.getAvailableDevices(callback);
                    mFakeReceiver.getAvailableDevices(callback);
                    mFtdiReceiver.getAvailableDevices(callback);
                }
            });

            return disposable;
        }
        // Returns null, with no subscription made, when the Bluetooth receiver does not exist.
        return null;
    }

    /**
     * Stops the same five receivers that startScan starts, checking each for null.
     */
    public void stopScan() {
        if (mBleMultiprocessReceiver != null) {
            mBleMultiprocessReceiver.stopScan();
        }
        if (mAntReceiver != null) {
            mAntReceiver.stopScan();
        }
        if (mGpsReceiver != null) {
            mGpsReceiver.stopScan();
        }
        if (mFakeReceiver != null) {
            mFakeReceiver.stopScan();
        }
        if (mFtdiReceiver != null) {
            mFtdiReceiver.stopScan();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These calls only request finalization and garbage collection from the runtime; they do
        // not force either one.
        System.runFinalization();
        Runtime.getRuntime().gc();

        // The foreground notification is removed by its shared ID.
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    /**
     * Looks a measurement up by reference in the full map, so it also finds measurements that are
     * not public.
     */
    public Measurement getMeasurement(String reference) {
        return mMeasurementMap.get(reference);
    }

    public Measurement[] getMeasurementArray() {
        // Both array getters read the same map, so their indexes line up as long as no
        // registration happens between the two calls.
        return mMeasurementPublicMap.values().toArray(new Measurement[mMeasurementPublicMap.size()]);
    }

    public String[] getMeasurementReferenceArray() {
        return mMeasurementPublicMap.keySet().toArray(new String[mMeasurementPublicMap.size()]);
    }

    public void register(final IListener proc) {
        // The same listener can be added twice, because this is a list and not a set.
        mListeners.add(proc);
    }

    public void unregisterListeners() {
        for (IListener listener : mListeners) {
            if (listener != null) {
                listener.unregister();
            }
        }
    }

    /**
     * Synchronized together with the listener methods, so a listener cannot be stored as sticky
     * after its measurement has already taken over the sticky set.
     */
    public synchronized <T extends Measurement> T registerMeasurement(String reference, final T measurement) {
        mMeasurementMap.put(reference, measurement);

        if (measurement.isPublic()) {
            mMeasurementPublicMap.put(reference, measurement);
        }

        // Hand over listeners that were registered before this measurement existed
        if (stickyListeners.containsKey(reference)) {
            // Every waiting listener is moved onto the new measurement, and its key is removed
            // from the sticky map.
            Set<Measurement.OnChangeListener> list = stickyListeners.removeAll(reference);
            for (Measurement.OnChangeListener listener : list) {
                measurement.register(listener);
            }
        }
        return measurement;
    }

    /**
     * Carried by GenericActionEventListener; nothing posts one yet.
     */
    public static class GenericActionEvent { }

    /**
     * A map from each key to a set of values: duplicate values under one key are stored once, and
     * a key disappears when its last value is removed.
     */
    public static class MyMultimap<K,V> {
        public HashMap<K,Set<V>> innerMap = new HashMap<>();

        /**
         * The private constructor means instances can only be created inside MainService, as
         * stickyListeners is.
         */
        private MyMultimap() {}

        public void put(K key, V value) {
            Set<V> set = innerMap.get(key);
            if (set == null) {
                set = new HashSet<>();
                innerMap.put(key, set);
            }
            set.add(value);
        }

        public Set<V> removeAll(K key) {
            // Returns null for an unknown key, so callers check containsKey first.
            return innerMap.remove(key);
        }

        public boolean remove(K key, V value) {
            Set<V> set = innerMap.get(key);
            if (set != null) {
                boolean result = set.remove(value);
                // Dropping empty sets keeps containsKey false for keys that no longer have values.
                if (set.isEmpty()) {
                    innerMap.remove(key);
                }
                return result;
            }
            return false;
        }

        public boolean containsKey(K key) {
            return innerMap.containsKey(key);
        }
    }

    /**
     * The map is static, so listeners waiting here survive from one service instance to the next
     * and attach to whichever instance registers that reference.
     */
    public static MyMultimap<String, Measurement.OnChangeListener> stickyListeners = new MyMultimap<>();

    public synchronized void registerMeasurementListener(String reference, Measurement.OnChangeListener listener) {
        // If the measurement exists, the listener is attached now; otherwise it waits in
        // stickyListeners until registerMeasurement is called with that reference.
        if (getMeasurement(reference) != null) {
            getMeasurement(reference).register(listener);
        } else {
            stickyListeners.put(reference, listener);
        }
    }

    public synchronized void unregisterMeasurementListener(String reference, Measurement.OnChangeListener listener) {
        // Removal mirrors registration: from the live measurement if one exists, otherwise from
        // the waiting set.
        if (getMeasurement(reference) != null) {
            getMeasurement(reference).unregister(listener);
        } else {
            stickyListeners.remove(reference, listener);
        }
    }

    /**
     * Closes every measurement, public or not, but leaves them in both maps.
     */
    public void unregisterMeasurements() {
        for (Measurement m : mMeasurementMap.values()) {
            m.close();
        }
    }

    /**
     * Asks every measurement in the full map to notify its listeners.
     */
    public final void notifyAllMeasurements() {
        for (Measurement m : mMeasurementMap.values()) {
            m.notifyMeasurementChanged();
        }
    }

    public ShiftController getShiftController() {
        return mShiftController;
    }

    /**
     * Each link of the chain is checked for null, so the method returns null when there is no
     * controller, no fatigue measurement or no current workout.
     */
    public WorkoutMeasurement getWorkoutMeasurement() {
        if (mShiftController != null) {
            if (mShiftController.mFatigueMeasurement != null) {
                if (mShiftController.mFatigueMeasurement.getCurrentWorkout() != null) {
                    return mShiftController.mFatigueMeasurement.getCurrentWorkout();
                }
            }
        }
        return null;
    }


    /**
     * Can be called without a service reference: it waits for the application, then for its first
     * MainService value.
     */
    public static void enableGps(Context context, final boolean enabled) {
        MyApplication.request(context, new ICallback<MyApplication>() {
            @Override
            public void onResult(Exception e, MyApplication result) {
                // take(1) ends the subscription after one value, so the toggle runs once per call.
                result.mainService.take(1).subscribe(new Consumer<MainService>() {
                    @Override
                    public void accept(MainService mainService) throws Throwable {
                        if (mainService != null && mainService.mGpsReceiver != null) {
                            if (enabled) {
                                // Enabling reconnects the existing GPS receiver.
                                mainService.mGpsReceiver.reconnect(mainService);
                            } else {
                                mainService.mGpsReceiver.close(mainService);
                                // Disabling closes the receiver and puts a new one in its place,
                                // so mGpsReceiver is not left null for later calls such as
                                // updateDevice or a later reconnect.
                                mainService.mGpsReceiver = new GpsReceiver(mainService, mainService.mShiftController);
                            }
                        }
                    }
                });
            }
        });
    }

}
