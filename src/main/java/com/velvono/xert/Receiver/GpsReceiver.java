/*
 * Turns Android GPS fixes into location events and, while a speed device is connected, into speed
 * events. reconnect(Context) registers this object for GPS updates and, if the location service or
 * GPS provider is missing, schedules retries through an executor while the shared tries counter is
 * below twenty. Each fix goes to onLocationChanged. The first fix with both speed and bearing
 * builds a GpsFilter, and later fixes with speed go through its Kalman correction, which posts a
 * CorrectedLocationEvent. Other fixes are posted as plain LocationEvents unless they jump too far
 * from the last one. The static lastLocationEvent is shared by every LocationEvent and is what
 * that jump check compares against.
 */
package com.velvono.xert.Receiver;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import com.velvono.libxert.ICallback;
import com.velvono.xert.MainService;
import com.velvono.xert.MyApplication;
import com.velvono.xert.ShiftController;
import com.velvono.xert.web_api_interface.RealmDataPoint;
import com.google.android.gms.maps.model.LatLng;
import com.calvifen.observer.LocationEventListener;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.filter.KalmanFilter;
import org.apache.commons.math3.filter.MeasurementModel;
import org.apache.commons.math3.filter.ProcessModel;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * One object plays both roles: the receiver that offers a single synthetic speed device in scans,
 * and the LocationListener handed to the LocationManager, which is why close passes this same
 * object to removeUpdates.
 */
public class GpsReceiver extends Receiver implements LocationListener {

    public static class GpsDevice extends DeviceImpl {
    }

    /**
     * Weak, so this receiver does not keep the service reachable; events are posted with it and
     * GpsFilter is built from whatever get() returns at that moment.
     */
    public WeakReference<MainService> mCtx;
    public static final String TAG = GpsReceiver.class.getSimpleName();
    public final ShiftController mShiftController;

    public LocationManager mService;
    public LocationProvider mProvider;

    /**
     * Null until a fix with both speed and bearing arrives, and reset to null by a fix without
     * speed, so the next qualifying fix starts a fresh filter anchored at itself.
     */
    public GpsFilter gpsFilter = null;
    /**
     * Counts scheduled retries across all reconnect calls and is not reset in this class, so after
     * twenty scheduled retries no further retry is scheduled.
     */
    public int tries = 0;

    /**
     * Set by connect and cleared by disconnect and close; while set and its SPD capability is
     * selected, each filtered fix also yields a speed event.
     */
    public DeviceImpl fakeSpeedDevice = null;

    public GpsReceiver(MainService context, ShiftController mShiftController) {
        super(context);
        this.mShiftController = mShiftController;
        mCtx = new WeakReference<>(context);
    }

    /**
     * Returns -1 when a retry was scheduled because the service or provider was missing, and 0
     * otherwise, including after a SecurityException. A minimum time and distance of zero request
     * every fix the provider produces.
     */
    public int reconnect(Context ctx) {
        // A location from before this start is no reference for its fixes.
        LocationEvent.lastLocationEvent = null;
        mService = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (mService == null) {
            return reconnect(ctx, 2000);
        }
        try {
            mProvider = mService.getProvider(LocationManager.GPS_PROVIDER);
            if (mProvider == null) {
                return reconnect(ctx, 2000);
            }
            // Fixes are delivered on the main looper, so onLocationChanged and the filter run on
            // the main thread even when this call came from the executor's retry.
            mService.requestLocationUpdates(mProvider.getName(), 0, 0, this, Looper.getMainLooper());
        } catch (SecurityException ex) {
            ex.printStackTrace();
            reconnect(ctx, 2000);
        }
        return 0;
    }

    /**
     * Schedules reconnect(Context) after delay milliseconds on the executor supplied by
     * MyApplication, but only while tries is below twenty; returns -1 whether or not a retry was
     * scheduled.
     */
    public final int reconnect(final Context ctx, final long delay) {
        if (tries++ < 20) {
            MyApplication.requestExecutor(ctx, new ICallback<ScheduledThreadPoolExecutor>() {
                @Override
                public void onResult(Exception e, ScheduledThreadPoolExecutor executor) {
                    executor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            reconnect(ctx);
                        }
                    }, delay, TimeUnit.MILLISECONDS);

                }
            });
        }
        return -1;
    }

    @Override
    public void connect(MainService mainService, DeviceImpl device) {
        // Only the synthetic GPS_SPEED device is accepted; null or any other device leaves the
        // connection state unchanged.
        if (device != null && "GPS_SPEED".equals(device.device_key)) {
            if (getDeviceImpl(device) != null) {
                // Stores the instance returned by getDeviceImpl, which may differ from the
                // argument, so later capability checks use that instance's selection.
                fakeSpeedDevice = getDeviceImpl(device);
                super.setDeviceConnected(mainService, device);
            }
        }
    }

    @Override
    public void disconnect(MainService mainService, DeviceImpl device) {
        // Matches by sameDevice rather than by identity, and does nothing when no speed device is
        // connected.
        if (fakeSpeedDevice != null && device.sameDevice(fakeSpeedDevice)) {
            fakeSpeedDevice = null;
            super.setDeviceDisconnected(mainService, device);
        }
    }

    @Override
    public void close(MainService context) {
        super.close(context);
        fakeSpeedDevice = null;
        // mService stays null until reconnect has run, and then there is no registration to
        // remove.
        if (mService != null) {
            try {
                mService.removeUpdates(this);
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
    }

    // Event handler
    @Override
    public void onLocationChanged(Location location) {
        // The check runs on every fix. Turning recording off drops fixes but stays registered with
        // the LocationManager, and the filter and last location stay as they were.
        if (!mShiftController.mDefaultParameters.mWorkoutParameters.enable_gps_recording.booleanValue()) {
            return;//GPS RECORDING IS DISABLED
        }
        if (gpsFilter != null) {
            if (location.hasSpeed()) {
                location = gpsFilter.correctLocation(location); // Also posts a CorrectedLocationEvent
                if (fakeSpeedDevice != null && fakeSpeedDevice.hasSelectedCapability(Sensor.SPD)) {
                    double kph = location.getSpeed() * 3.6; // Convert m/s to kph for compatibility with AntSpeedEvent.setKph
                    // Speed is set directly in kph rather than derived from wheel revolutions,
                    // e.g. 5 m/s becomes 18 kph.
                    AntParser.Speed.AntSpeedEvent speedEvent = new AntParser.Speed.AntSpeedEvent(mShiftController.mDefaultParameters.mWorkoutParameters.wheelDiameter.doubleValue());
                    speedEvent.setKph(System.currentTimeMillis(), kph);
                    speedEvent.post(mCtx);
                }
            } else {
                // The next fix with speed and bearing rebuilds the filter with a new origin and a
                // zero error covariance.
                gpsFilter = null;
                postLocationBasic(location);
            }
        } else if (location.hasSpeed() && location.hasBearing()) {
            // This fix becomes the filter's origin and initial state, and is itself posted without
            // correction.
            gpsFilter = new GpsFilter(mCtx.get(), location);
            postLocationBasic(location);
        } else {
            // No speed or bearing yet
            postLocationBasic(location);
        }
    }

    public final void postLocationBasic(Location location) {
        // This is the last constructed LocationEvent, which may be a corrected one. A dropped fix
        // does not replace it, so every later fix is compared with the same point until one lands
        // close to it again.
        Location prev = LocationEvent.getLastLocation();
        if (prev != null) {
            // Ignore jumps of 0.01 degrees or more from the last location.
            double distance = Math.sqrt(Math.pow(prev.getLatitude() - location.getLatitude(), 2) + Math.pow(prev.getLongitude() - location.getLongitude(), 2));
            // E.g. from 45.000,7.000 a fix at 45.006,7.008 is sqrt(0.006²+0.008²) = 0.01 degrees
            // away and is dropped.
            if (distance >= 0.01) {
                return;
            }
        }

        // Post a LocationEvent
        LocationEvent locationEvent = new LocationEvent(location);
        locationEvent.post(mCtx);
    }


    /**
     * Its location is the filtered position. It also carries the raw fix and a predicted point,
     * and constructing it makes it the lastLocationEvent.
     */
    public static class CorrectedLocationEvent extends LocationEvent {

        public LatLng predictedLocation;
        public Location uncorrectedLocation;

        public final void setPredictedLatLng(LatLng predictedLocation, long deltaTime) {
            this.predictedLocation = predictedLocation;
        }

        public LatLng getPredictedLocation() {
            return predictedLocation;
        }

        public Location getUncorrectedLocation() {
            return uncorrectedLocation;
        }

        public void setUncorrectedLocation(Location uncorrectedLocation) {
            this.uncorrectedLocation = uncorrectedLocation;
        }

        public CorrectedLocationEvent(Location location) {
            super(location);
        }
    }


    /**
     * Every construction, including a CorrectedLocationEvent's, replaces the static
     * lastLocationEvent even if the event is never posted.
     */
    public static class LocationEvent extends Parser.ParsedDataEvent {

        /**
         * reconnect clears it, and postLocationBasic reads it through getLastLocation.
         */
        public static LocationEvent lastLocationEvent;

        /**
         * Taken when the event is constructed, not from the fix's own time.
         */
        public long timestamp = Parser.NormalizedTimestamp.getCalendarTime();
        public Location location;

        public LocationEvent(Location location) {
            this.location = location;
            lastLocationEvent = this;
        }

        public static Location getLastLocation() {
            return (null != lastLocationEvent) ? lastLocationEvent.location : null;
        }

        public Location getLocation() {
            return location;
        }

        @Override
        public String toString() {
            return location.toString();
        }

        @Override
        public double getData() {
            // The scalar value is always 0; the position is available only through getLocation and
            // toRealm.
            return 0;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public RealmDataPoint toRealm() {
            // Uses getSystemTimestamp rather than the timestamp field.
            RealmDataPoint dp = new RealmDataPoint(getSystemTimestamp(), RealmDataPoint.Type.LOCATION, location.getLatitude(), location.getLongitude(), location.getAltitude());
            return dp;
        }

        @Override
        public void notifyListeners() {
            LocationEventListener.post(this);
        }
    }

    @Override
    public void startScan(MainService mainService) {
        // Each scan reports one device: the connected speed device if there is one. Otherwise a
        // new GPS_SPEED device is built, stored in mDevices under its identifier, and then
        // reported.
        DeviceImpl device;
        if (fakeSpeedDevice != null) {
            device = fakeSpeedDevice;
        } else {
            device = new GpsDevice();
            device.device_type = "FAKE";
            device.device_key = "GPS_SPEED";
            List<Sensor> spd = new ArrayList<>();
            spd.add(Sensor.SPD);
            device.setPotentialCapabilities(spd);
            device.display_name = "Speed From GPS";
            device.updateRssi(0);
            ((HashMap) mDevices).put(device.getDeviceIdentifier(), device);
        }
        ((PublishSubject) devicesFound).onNext(device);
    }

    @Override
    public void stopScan() {

    }

    /**
     * Provider status, enable and disable callbacks are ignored; none of them triggers reconnect
     * or unregistering.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * A two-state Kalman filter over the position offset, in degrees, from its first fix. The
     * measurement is each fix's offset, and the control input is the displacement expected from
     * speed and bearing over the time since the previous fix. All matrices are identities, so
     * predict adds that displacement to the estimate.
     */
    public static class GpsFilter {


        public ProcessModel processModel;
        public MeasurementModel measurementModel;

        public KalmanFilter kalmanFilter;

        public double dt = 1;
        /**
         * The measurement model builds R from this field on every call, so setting it before
         * correct changes the noise used for that correction.
         */
        public double positionVariance = 0.00001;
        /**
         * Constant process noise. positionVariance is replaced on each fix by degreeAccuracy squared.
         */
        public double velocityVariance = 0.000005;

        /**
         * The previous corrected location; only its time is read, to compute dt.
         */
        public Location locPrev = null;

        public Location initialLocation;
        public WeakReference<MainService> mCtx;

        private GpsFilter(MainService ctx, Location initialLocation) {
            // Copied so that correctLocation rewriting the caller's Location objects cannot move
            // the origin.
            this.initialLocation = new Location(initialLocation);
            this.mCtx = new WeakReference<>(ctx);

            processModel = new ProcessModel() {

                @Override
                public RealMatrix getStateTransitionMatrix() {
                    double[][] A = {{1, 0}, {0, 1}};
                    return new Array2DRowRealMatrix(A);
                }

                @Override
                public RealMatrix getControlMatrix() {
                    double[][] B = {{1, 0}, {0, 1}};
                    return new Array2DRowRealMatrix(B);
                }

                @Override
                public RealMatrix getProcessNoise() {
                    double[][] Q = {{velocityVariance, 0}, {0, velocityVariance}};
                    return new Array2DRowRealMatrix(Q);
                }

                @Override
                public RealVector getInitialStateEstimate() {
                    // The origin's offset from itself is (0,0); the derivative part of the vector
                    // is discarded.
                    RealVector initialLocationVector = loc2vec(GpsFilter.this.initialLocation, 1).getSubVector(0, 2);
                    return initialLocationVector;
                }

                @Override
                public RealMatrix getInitialErrorCovariance() {
                    // All zeros, i.e. full confidence in the (0,0) start until process noise is
                    // added.
                    return new Array2DRowRealMatrix(2, 2);
                }
            };


            measurementModel = new MeasurementModel() {

                @Override
                public RealMatrix getMeasurementMatrix() {
                    return new Array2DRowRealMatrix(new double[][]{{1, 0}, {0, 1}});
                }

                @Override
                public RealMatrix getMeasurementNoise() {
                    double[][] R = {{positionVariance, 0}, {0, positionVariance}};
                    return new Array2DRowRealMatrix(R);
                }
            };

            // The filter reads the initial state and covariance once, here, so initialLocation
            // must already be set.
            kalmanFilter = new KalmanFilter(processModel, measurementModel);
        }

        /**
         * Returns [latOffset, lonOffset, dLat, dLon], all in degrees. E.g. with origin latitude
         * 45.0, a fix at 45.0003 gives latOffset 0.0003.
         */
        public final RealVector loc2vec(Location location, double dt) {
            double latDegrees = location.getLatitude();
            double lonDegrees = location.getLongitude();

            double[] derivative = new double[2];
            rateOfChange(latDegrees, lonDegrees, location.getSpeed(), location.getBearing(), dt, derivative);
            double dLat = derivative[0];
            double dLon = derivative[1];

            double latPos = latDegrees - initialLocation.getLatitude();
            double lonPos = lonDegrees - initialLocation.getLongitude();

            RealVector vec = new ArrayRealVector(new double[]{latPos, lonPos, dLat, dLon});
            return vec;
        }

        private static Random r = new Random();

        /**
         * Walks vms·dtSeconds metres along the WGS84 geodesic at the given bearing, then stores
         * the latitude and longitude change in retDerivative. E.g. 5 m/s for 2 s due north moves
         * 10 m, about 0.00009 degrees of latitude.
         */
        public final void rateOfChange(double lat, double lon, double vms, double bearingDegrees, double dtSeconds, double[] retDerivative) {
            net.sf.geographiclib.Geodesic geo = net.sf.geographiclib.Geodesic.WGS84;
            net.sf.geographiclib.GeodesicLine line = new net.sf.geographiclib.GeodesicLine(geo, lat, lon, bearingDegrees);
            double d = vms * dtSeconds;
            net.sf.geographiclib.GeodesicData data = line.Position(d);
            retDerivative[0] = data.lat2 - lat;
            retDerivative[1] = data.lon2 - lon;
        }

        /**
         * Converts the fix's accuracy radius in metres into degrees by moving that distance along
         * the bearing, so the result depends on direction. Its square is the measurement
         * variance.
         */
        public final double degreeAccuracy(Location loc) {
            double accuracy = loc.getAccuracy();
            net.sf.geographiclib.GeodesicLine line = new net.sf.geographiclib.GeodesicLine(net.sf.geographiclib.Geodesic.WGS84, loc.getLatitude(), loc.getLongitude(), loc.getBearing());
            net.sf.geographiclib.GeodesicData data = line.Position(accuracy);
            // E.g. 10 m of accuracy heading north gives about 0.00009 degrees, so positionVariance
            // is about 8e-9.
            double latAcc = data.lat2 - data.lat1;
            double lonAcc = data.lon2 - data.lon1;
            double degreeAccuracy = Math.sqrt(latAcc * latAcc + lonAcc * lonAcc);
            return degreeAccuracy;
        }

        /**
         * Mutates and returns the passed Location: latitude and longitude become the corrected
         * estimate, while speed, bearing and time stay as received. correct runs before predict,
         * so this fix corrects the estimate predicted from the previous fix's motion, and this
         * fix's motion is applied only for the next one.
         */
        public Location correctLocation(Location location) {

            positionVariance = Math.pow(degreeAccuracy(location), 2);
            Location uncorrectedLocation = new Location(location);
            // Later calls use fix times, e.g. fixes 2500 ms apart give dt 2.5.
            long deltaTime = locPrev != null ? location.getTime() - locPrev.getTime() : 1000;
            dt = deltaTime * 0.001d;


            // Create vector from current Location
            RealVector loc = loc2vec(location, dt);

            double[] stateEstimation = kalmanFilter.getStateEstimation();

            RealVector controlVector = loc.getSubVector(2, 2);
            RealVector measurementVector = loc.getSubVector(0, 2);

            kalmanFilter.correct(measurementVector);
            stateEstimation = kalmanFilter.getStateEstimation();
            location.setLatitude(initialLocation.getLatitude() + stateEstimation[0]);
            location.setLongitude(initialLocation.getLongitude() + stateEstimation[1]);

            CorrectedLocationEvent locationEvent = new CorrectedLocationEvent(location);
            locationEvent.setUncorrectedLocation(uncorrectedLocation);
            // Keeps the fix's time, which is all the next call reads.
            locPrev = new Location(location);

            kalmanFilter.predict(controlVector);
            // The predicted point recorded is the raw fix's position.
            locationEvent.setPredictedLatLng(new LatLng(uncorrectedLocation.getLatitude(), uncorrectedLocation.getLongitude()), deltaTime);

            // Posted before returning, so its listeners see it before onLocationChanged emits any
            // speed event.
            locationEvent.post(mCtx);

            return location;

        }
    }

    ;

}
