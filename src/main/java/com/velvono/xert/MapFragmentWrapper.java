/*
 * Keeps a process-wide instance, created by init, that hands out map fragments and draws the
 * recorded GPS track on them. Location events arrive through mLocationListener. While a map is
 * ready, they extend a translucent red raw track and an orange corrected track on that map and
 * move the camera. Each event also appends to the global options, so a new map can redraw the
 * whole session in onMapReady. getMapFragment clears mMap and registers the listener, and
 * CustomMapFragment unregisters it on detach or destroy. MyLocationSource feeds the map's
 * my-location layer from the same events between activate and deactivate.
 */
package com.velvono.xert;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.velvono.xert.Receiver.GpsReceiver;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.calvifen.observer.IListener;
import com.calvifen.observer.LocationEventListener;

public class MapFragmentWrapper implements OnMapReadyCallback  {

    public static final String TAG = MapFragmentWrapper.class.getSimpleName();

    /**
     * Set by init. getInstance returns null and the static helpers do nothing until init has run.
     */
    public static MapFragmentWrapper mapFragmentWrapper;

    public SupportMapFragment mapFragment;
    public GoogleMap mMap;
    /**
     * Per-map tracks: polylineOptions holds the orange corrected segment and
     * unfilteredPolylineOptions the red raw track, both drawn on the current map.
     */
    public PolylineOptions polylineOptions;
    public PolylineOptions unfilteredPolylineOptions;
    /**
     * Whole-session tracks that every location event extends, with or without a map. onMapReady
     * draws them on each new map.
     */
    public PolylineOptions globalPolylineOptions;
    public PolylineOptions globalUnfilteredPolylineOptions;
    /**
     * A drawn Polyline does not pick up points added to its PolylineOptions afterwards. Each
     * update therefore removes the old Polyline and adds a fresh one from the options.
     */
    public Polyline polyline;
    public Polyline unfilteredPolyline;
    public Polyline globalPolyline;
    public Polyline globalUnfilteredPolyline;

    // Colors
    public int orange;
    public int red;

    public static void init(Context context){
        mapFragmentWrapper = new MapFragmentWrapper(context);
    }

    public static MapFragmentWrapper getInstance(){
        return mapFragmentWrapper;
    }

    /**
     * Returns a new map fragment if the wrapper has been initialised, otherwise null
     */
    public static SupportMapFragment newInstance(Context context) {
        MapFragmentWrapper mapFragmentWrapper = MapFragmentWrapper.getInstance();
        if (mapFragmentWrapper != null){
            return mapFragmentWrapper.getMapFragment();
        }

        return null;
    }

    /**
     * Sets the layer order used throughout: global red 7, global orange 8, current red 9, current
     * orange 10, so the live track sits above the history.
     */
    public MapFragmentWrapper(Context context) {

        this.orange = Util.resolveColor(context, android.R.color.holo_orange_light);
        this.red = Util.resolveColor(context, android.R.color.holo_red_dark);
        Util.resolveColor(context, android.R.color.holo_blue_bright);

        globalPolylineOptions = new PolylineOptions();
        globalPolylineOptions.color(orange);
        globalPolylineOptions.zIndex(8);

        globalUnfilteredPolylineOptions = new PolylineOptions();
        globalUnfilteredPolylineOptions.color(setColorAlpha(red, 48));
        globalUnfilteredPolylineOptions.width(20);
        globalUnfilteredPolylineOptions.zIndex(7);

    }

    /**
     * Creates a new map fragment bound to this wrapper and requests the map asynchronously
     */
    public SupportMapFragment getMapFragment() {

        // mMap is cleared so that location events only append to the global options until
        // onMapReady supplies the new map.
        mapFragment = new CustomMapFragment();
        ((CustomMapFragment) mapFragment).wrapper = this;
        mMap = null;
        // Registered again, since the last map fragment's close unregistered it.
        mLocationListener.register();
        mapFragment.getMapAsync(this);
        return mapFragment;
    }



    public IListener<GpsReceiver.LocationEvent> mLocationListener = new LocationEventListener() {
        @Override
        public void onEvent(final GpsReceiver.LocationEvent lrgEvent) {
            // The first event on a map creates the red options and zooms to level 17. Later
            // corrected events add the raw point to red and the corrected point to orange. Plain
            // events extend red only and drop the orange options, so the next corrected event
            // starts a new orange segment.
            if(mMap != null) {
                final LatLng latLng = new LatLng(lrgEvent.getLocation().getLatitude(), lrgEvent.getLocation().getLongitude());
                if(unfilteredPolylineOptions == null) {
                    unfilteredPolylineOptions = new PolylineOptions();
                    unfilteredPolylineOptions.color(setColorAlpha(red, 48));
                    unfilteredPolylineOptions.width(20);
                    unfilteredPolylineOptions.add(latLng);
                    unfilteredPolylineOptions.zIndex(9);

                    // update global for when maps activity is recreated
                    globalUnfilteredPolylineOptions.add(latLng);

                    mapFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            unfilteredPolyline = mMap.addPolyline(unfilteredPolylineOptions);
                            if(mMap != null) {
                                mMap.moveCamera( CameraUpdateFactory.newLatLngZoom(latLng , 17f));
                            }
                        }
                    });

                } else if (lrgEvent instanceof GpsReceiver.CorrectedLocationEvent) {
                    final GpsReceiver.CorrectedLocationEvent correctedEvent = (GpsReceiver.CorrectedLocationEvent)lrgEvent;

                    final LatLng uncorrectedLocation = new LatLng(correctedEvent.getUncorrectedLocation().getLatitude(), correctedEvent.getUncorrectedLocation().getLongitude());

                    // The uncorrected position goes to the red track. latLng, the corrected
                    // position, goes to orange further down.
                    mapFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // red
                            unfilteredPolylineOptions.add(uncorrectedLocation);
                            unfilteredPolyline.remove();

                            // update global for when maps activity is recreated
                            globalUnfilteredPolylineOptions.add(uncorrectedLocation);

                            if(mMap != null) {
                                unfilteredPolyline = mMap.addPolyline(unfilteredPolylineOptions);
                            }
                        }
                    });

                    // orange
                    if(polylineOptions == null) {
                        // Runnables passed to runOnUiThread from one thread run in posting order.
                        // This empty polyline is therefore assigned before the next runnable
                        // removes and redraws it.
                        polylineOptions = new PolylineOptions();
                        polylineOptions.color(orange);
                        polylineOptions.zIndex(10);

                        mapFragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mMap != null) {
                                    polyline = mMap.addPolyline(polylineOptions);
                                }
                            }
                        });
                    }
                    mapFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // orange
                            polylineOptions.add(latLng);

                            // update global for when maps activity is recreated
                            globalPolylineOptions.add(latLng);

                            polyline.remove();
                            if(mMap != null) {
                                polyline = mMap.addPolyline(polylineOptions);
                            }
                            // The camera follows the predicted location rather than the corrected
                            // point just drawn.
                            moveCamera(correctedEvent.getPredictedLocation());
                        }
                    });


                } else {
                    // red
                    mapFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the orange options ends the current corrected segment. The
                            // orange polyline already drawn stays on the map.
                            polylineOptions = null;

                            unfilteredPolylineOptions.add(latLng);
                            unfilteredPolyline.remove();

                            globalUnfilteredPolylineOptions.add(latLng);

                            if(mMap != null) {
                                unfilteredPolyline = mMap.addPolyline(unfilteredPolylineOptions);
                            }
                            moveCamera(latLng);
                        }
                    });
                }
            } else {
                // Without a ready map, the point is only recorded in the global options, so it
                // appears once onMapReady draws them.
                LatLng latLng = new LatLng(lrgEvent.getLocation().getLatitude(), lrgEvent.getLocation().getLongitude());
                if (lrgEvent instanceof GpsReceiver.CorrectedLocationEvent) {
                    GpsReceiver.CorrectedLocationEvent correctedEvent = (GpsReceiver.CorrectedLocationEvent)lrgEvent;
                    LatLng uncorrectedLatLng = new LatLng(correctedEvent.getUncorrectedLocation().getLatitude(), correctedEvent.getUncorrectedLocation().getLongitude());
                    globalPolylineOptions.add(latLng);
                    globalUnfilteredPolylineOptions.add(uncorrectedLatLng);
                } else {
                    globalUnfilteredPolylineOptions.add(latLng);
                }
            }
        }
    };


    /**
     * newLatLng changes only the target, so the animation keeps the current zoom, tilt and
     * bearing.
     */
    public final void moveCamera(LatLng latLng){
        if(mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mMap.getCameraPosition()));
            mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        // The location source is installed before the permission check. The my-location layer and
        // the history redraw are skipped when neither fine nor coarse location is granted.
        mMap.setLocationSource(new MyLocationSource());

        if (ContextCompat.checkSelfPermission(mapFragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mapFragment.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission granted
            return;
        }
        mMap.setMyLocationEnabled(true);

        // remove previously drawn global polylines before redrawing them
        if(globalPolyline != null){
            globalPolyline.remove();
        }

        if(globalUnfilteredPolyline != null){
            globalUnfilteredPolyline.remove();
        }

        // The history is drawn from the global options as they stand now. Points added later reach
        // those options but appear only on the per-map polylines until the next onMapReady.
        mapFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                globalPolyline = mMap.addPolyline(globalPolylineOptions);
                globalUnfilteredPolyline = mMap.addPolyline(globalUnfilteredPolylineOptions);
            }
        });

    }

    public class MyLocationSource implements LocationSource{

        public OnLocationChangedListener onLocationChangedListener;
        private MyLocationSource(){
        }

        /**
         * Registered only in activate, after onLocationChangedListener is set, so events do not
         * reach it before the map hands over its listener.
         */
        public IListener<GpsReceiver.LocationEvent> mLocationListener = new LocationEventListener() {
            @Override
            public void onEvent(final GpsReceiver.LocationEvent lrgEvent) {
                    new AsyncTask<Void, Void, Void>(){
                        @Override
                        public Void doInBackground(Void... voids) {
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void result) {
                            // Delivered on the main thread once the AsyncTask completes.
                            onLocationChangedListener.onLocationChanged(lrgEvent.getLocation());
                        }
                    }.execute();
            }
        };

        @Override
        public void activate(OnLocationChangedListener onLocationChangedListener) {

            this.onLocationChangedListener = onLocationChangedListener;

            // Move camera to the last known location
            Location location = GpsReceiver.LocationEvent.getLastLocation();
            if(location != null){
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));

            }

            mLocationListener.register();
        }

        @Override
        public void deactivate() {
            mLocationListener.unregister();
        }
    }

    /**
     * Unregisters the listener until the next getMapFragment; repeated calls do nothing more.
     */
    public final void close(){
        if(mLocationListener != null) {
            mLocationListener.unregister();
        }
    }

    public static void close(Context context) {
        if(mapFragmentWrapper != null){
            mapFragmentWrapper.close();
        }
    }

    /**
     * Ties the listener's lifetime to the fragment: detaching or destroying it unregisters the
     * wrapper's listener until getMapFragment registers it again.
     */
    public static class CustomMapFragment extends SupportMapFragment {

        public MapFragmentWrapper wrapper;

        @Override
        public void onDestroy() {
            if(wrapper !=  null) {
                wrapper.close();
            }
            super.onDestroy();
        }

        @Override
        public void onDetach() {

            if(wrapper != null) {
                wrapper.close();
            }

            super.onDetach();
        }

    }

    /**
     * Replaces the top byte of an ARGB color with alpha, which should be 0 to 255. Example: color
     * 0xFF112233 with alpha 48 gives 0x30000000 | 0x00112233 = 0x30112233, about 19% opaque.
     */
    public final int setColorAlpha(int color, int alpha) {
        alpha = alpha << 24;
        return alpha | (color & 0x00FFFFFF);
    }
}
