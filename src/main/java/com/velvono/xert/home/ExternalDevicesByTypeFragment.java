/*
 * Shows the devices of one sensor type as a list, one row per ExternalDevice in the
 * ExternalDeviceList passed to setDeviceList. It reuses the parent's list view, scanning spinner
 * and manager callbacks, and overrides item generation, row binding and selection so that tapping
 * a row connects or disconnects that device. Rows of connected devices subscribe a measurement
 * listener to the list's measurementId and write live readings into the row subtitle. Those
 * listeners are kept in measurementListeners and deregistered on resume, refresh, selection,
 * detach and destroy. deviceList must be set before the view is created or any callback arrives,
 * since it is read without a null check.
 */
package com.velvono.xert.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvono.xert.MainActivity;
import com.velvono.xert.Receiver.ExternalDevice;
import com.velvono.xert.Receiver.ExternalDeviceList;
import com.velvono.xert.Receiver.ExternalDevicesManager;
import com.velvono.xert.Receiver.Measurement;
import com.velvono.xert.Receiver.Parser;
import com.velvono.xert.Receiver.Receiver;
import com.velvono.xert.UI.BasicRecyclerViewAdapter;
import com.velvono.xert.UI.UI;
import com.velvono.xert.Util;
import com.velvono.xert.Utils.MainThread;
import com.velvono.xert.pro.R;
import com.calvifen.observer.CalibrationEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExternalDevicesByTypeFragment extends ExternalDevicesFragment {
    public ExternalDeviceList deviceList;
    /**
     * Replaces the list and rebuilds items at once; without a view only the adapter and status
     * updates are skipped, because onViewCreated rebuilds and pushes the items itself.
     */
    public void setDeviceList(ExternalDeviceList deviceList) {
        this.deviceList = deviceList;
        items = generateListItems();
        if (getView() == null) {
            return;
        }
        updateListAdapterItems();
        showScanningStatusView(items.size()==0,noSensorsFoundText());
    }

    /**
     * Always rebuilt as a whole by generateListItems rather than edited in place.
     */
    public ArrayList<BasicRecyclerViewAdapter.RecyclerViewListItem> items = new ArrayList<>();
    /**
     * Does nothing until the parent's onViewCreated has created listViewAdapter; unlike the
     * parent's updateListView, it also tells the adapter to redraw.
     */
    public final void updateListAdapterItems() {
        if (listViewAdapter != null) {
            listViewAdapter.setItems(items);
            listViewAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Row model for one device; subtitle stays empty because didBindListItemAtIndex writes status
     * or measurement text straight into the row view.
     */
    public static class ExternalDeviceItem extends BasicRecyclerViewAdapter.RecyclerViewListItem {
        public ExternalDevice device;
        public ExternalDeviceItem(ExternalDevice device) {
            this.device = device;
        }
        @Override
        public String title() {
            return ExternalDeviceList.deviceDisplayName(device.device());
        }
        @Override
        public int imageId() { return device.icon(); }
        @Override
        public String subtitle() { return ""; }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_external_devices, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The parent ends onViewCreated with postCreate, which is empty here, so the rows are
        // filled from deviceList at this point instead.
        items = generateListItems();
        updateListAdapterItems();
        updateScanningStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The parent has just re-registered for manager callbacks and rebuilt the rows; all
        // measurement listeners are then dropped, and connected rows register new ones when they
        // are bound again.
        stopListeningToMeasurements();
    }

    @Override
    public void postCreate() {}

    /**
     * Listeners are deregistered before rebuilding because binding a connected row registers a new
     * one.
     */
    public final void refreshList() {
        stopListeningToMeasurements();
        items = generateListItems();
        updateListAdapterItems();
    }

    /**
     * Picks the message from deviceList's sensor type; types without a case get the generic text.
     */
    public final String noSensorsFoundText() {
        switch (deviceList.sensorType()) {
            case HRM: return "No heart rate monitors found.";
            case POW: return "No power meters found.";
            case FEC: return "No trainers found.";
            case CAD: return "No cadence sensors found.";
            case SPD: return "No speed sensors found.";
            default: return "No sensors found.";
        }
    }

    @Override
    public void showScanningStatusView(boolean show, String noSensorsFoundText) {
        // Never show the "no sensors" status while the list has devices.
        if (deviceList.count() > 0 && show) {
            show = false;
        }
        super.showScanningStatusView(show, noSensorsFoundText);
    }

    @Override
    public void updateScanningStatus() {
        super.updateScanningStatus();
        // The parent's spinner update waits 200 ms, while the empty-list status here is updated at
        // once.
        showScanningStatusView(deviceList.count()==0, noSensorsFoundText());
    }

    @Override
    public String screenTitle() {
        return deviceList.sensorTypeString();
    }
    /**
     * Indexes deviceList.devices() directly, relying on generateListItems having built the rows in
     * the same order; an out-of-range index or null device leaves the row as the adapter drew it.
     */
    @Override
    public void didBindListItemAtIndex(int index, View listItemView) {
        ArrayList<ExternalDevice> devices = deviceList.devices();
        if (index < 0 || index >= devices.size()) { return; }
        ExternalDevice device = devices.get(index);
        if (device == null) { return; }
        int color = getActivity().getResources().getColor(device.displayColor());
        TextView titleView = listItemView.findViewById(R.id.listItemTitle);
        TextView subtitleView = listItemView.findViewById(R.id.listItemSubtitle);
        LinearLayout imageBackgroundView = listItemView.findViewById(R.id.listItemImageBackgroundView);
        titleView.setTextColor(color);
        subtitleView.setTextColor(color);
        // Cleared first because RecyclerView reuses row views, which may still hold another
        // device's text.
        subtitleView.setText("");
        boolean isConnected = device.isConnected();
        boolean canBeDualSidedPowermeter = device.device().canBeDualSidedPowermeter(getActivity());
        // Connected wins; otherwise a device that can be a dual-sided power meter gets the
        // additional-device background, and every other device the disconnected one.
        imageBackgroundView.setBackgroundResource(
                isConnected ? R.drawable.circle_bg_40x40_sensors_connected : canBeDualSidedPowermeter ? R.drawable.circle_bg_40x40_sensors_additional_device : R.drawable.circle_bg_40x40_sensors_disconnected);

        View settingsView = listItemView.findViewById(R.id.sensorItemSettingsView);
        final boolean canBeCalibrated = device.canBeCalibrated();
        if (isConnected) {
            TextView listItemSubtitleTextView = listItemView.findViewById(R.id.listItemSubtitle);
            // Replaces the blank subtitle with the pending text and then with live readings for
            // this row.
            startListeningToMeasurementsWithView(listItemSubtitleTextView);
            final View view = settingsView;
            // The settings view appears only for devices that can be calibrated, and tapping it
            // opens calibration for this device.
            UI.setVisibility(settingsView,canBeCalibrated,new Runnable() {
                @Override
                public void run() {
                    showCalibrationView(view,device);
                }
            });
        } else if (device.isConnecting()) {
            UI.setVisibility(settingsView,false);
            subtitleView.setText(getString(R.string.connecting));
        } else {
            // Only disconnected ANT devices with a non-empty display name get a subtitle; all
            // others stay blank.
            if (device.device().isANTDevice()) {
                String displayName = device.displayName();
                if (displayName != null && displayName.length() > 0) {
                    subtitleView.setText(displayName);
                }
            }
            UI.setVisibility(settingsView,false);
        }
    }

    /**
     * fail starts true and only found() clears it; it is read once right after post returns, so
     * the red notification appears unless found() ran during post.
     */
    public final void showCalibrationView(final View view, final ExternalDevice device) {
        final AtomicBoolean fail = new AtomicBoolean(true);
        CalibrationEventListener.post(new Parser.CalibrationEvent(device.device()) {
            @Override
            public void found(Parser.Calibratable calibratable) {
                calibratable.show_calibration_menu(view);
                fail.set(false);
            }
        });
        if (fail.get()) {
            MainActivity.postNotification(view,"Calibration not available.",-1, Util.resolveColor(view.getContext(),R.color.flatRed));
        }
    }

    /**
     * Takes the first incoming list with the same sensor type and keeps the current list if none
     * matches; refreshList then runs either way, dropping measurement listeners and regenerating
     * the rows.
     */
    @Override
    public void didUpdateExternalDevices(ArrayList<ExternalDeviceList> deviceLists) {
        // Read before the loop because the loop variable below shadows the deviceList field.
        Receiver.Sensor deviceSensorType = deviceList.sensorType();
        ExternalDeviceList devices = null;
        for (ExternalDeviceList deviceList : deviceLists) {
            if (deviceList.sensorType() == deviceSensorType) {
                devices = deviceList;
                break;
            }
        }
        if (devices != null) {
            setDeviceList(devices);
        }
        refreshList();
    }

    @Override
    public void didStopScanning(ArrayList<ExternalDeviceList> deviceLists) {
        // The parent re-enables swipe and shows the hint; the rows are then updated before
        // deciding whether the empty status is shown.
        super.didStopScanning(deviceLists);
        didUpdateExternalDevices(deviceLists);
        showScanningStatusView(deviceList.count()==0, noSensorsFoundText());
    }

    @Override
    public void didStartScanning() {
        super.didStartScanning();
        showScanningStatusView(deviceList.count()==0, noSensorsFoundText());
    }

    /**
     * Toggles the tapped device: a connected or connecting device is disconnected, with the list
     * refreshed at once and again in the callback; any other device is connected, with the refresh
     * run 50 ms after the manager's callback.
     */
    @Override
    public void didSelectListItemAtIndex(int index) {
        ExternalDevice device = deviceList.deviceAtIndex(index);
        if (device == null) { return; }
        Receiver.Sensor sensorType = deviceList.sensorType();
        if (device.isConnected() || device.isConnecting()) {
            ExternalDevicesManager.instance().disconnectFromDevice(getActivity(),device,sensorType,new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });
            refreshList();
        } else {
            ExternalDevicesManager.instance().connectToDevice(getActivity(),device,sensorType,new Runnable() {
                @Override
                public void run() {
                    MainThread.runAfterDelayInMillis(50, new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                }
            });
        }
        // Runs on both paths, so any rows re-bound by the immediate refresh lose their listeners
        // until they are bound again.
        stopListeningToMeasurements();
    }

    @Override
    public boolean showsHeader() {
        return true;
    }

    @Override
    public boolean shouldScanForDevices() { return true; }

    @Override
    public boolean showsSwipeToRefreshHint() { return true; }

    /**
     * One item per device, in deviceList order, which didBindListItemAtIndex and
     * didSelectListItemAtIndex rely on.
     */
    @Override
    public ArrayList<BasicRecyclerViewAdapter.RecyclerViewListItem> generateListItems() {
        ArrayList<BasicRecyclerViewAdapter.RecyclerViewListItem> returnItems = new ArrayList<>();
        for (ExternalDevice device : deviceList.devices()) {
            returnItems.add(new ExternalDeviceItem(device));
        }
        return returnItems;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The parent removes the manager listener; measurement listeners are dropped here as well.
        stopListening();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopListening();
    }

    /**
     * Keyed by the row's subtitle view, so a row bound again replaces its own listener. Entries
     * are never removed from the map.
     */
    public HashMap<TextView,Measurement.OnChangeListener> measurementListeners = new HashMap<>();

    /**
     * Shows the pending text until the first reading arrives, and each change is applied to the
     * view through MainThread.run.
     */
    public final void startListeningToMeasurementsWithView(final TextView listItemSubtitleTextView) {
        listItemSubtitleTextView.setText(getString(R.string.measurement_pending));
        Measurement.OnChangeListener listener = new Measurement.OnChangeListener() {
            @Override
            public void onChange(Measurement measurement) {
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        String text = measurement.getDisplayData();
                        if (listItemSubtitleTextView != null) {
                            listItemSubtitleTextView.setText(text);
                        }
                    }
                });
            }
        };
        String measurementId = deviceList.measurementId();
        ExternalDevicesManager.instance().registerMeasurementListener(measurementId,listener);
        // put returns the listener previously stored for this view, which is then deregistered so
        // a re-bound row keeps a single registered listener.
        Measurement.OnChangeListener previous = measurementListeners.put(listItemSubtitleTextView,listener);
        if (previous != null) {
            ExternalDevicesManager.instance().deregisterMeasurementListener(measurementId,previous);
        }
    }

    public final void stopListening() {
        stopListeningToMeasurements();
    }

    /**
     * Deregisters every stored listener using the current deviceList's measurementId; the entries
     * stay in the map, so later calls deregister them again.
     */
    public final void stopListeningToMeasurements() {
        for (Measurement.OnChangeListener listener : measurementListeners.values()) {
            ExternalDevicesManager.instance().deregisterMeasurementListener(deviceList.measurementId(),listener);
        }
    }
}
