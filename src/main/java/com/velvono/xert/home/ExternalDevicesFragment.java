/*
 * Lists one row per sensor-type ExternalDeviceList from ExternalDevicesManager and registers
 * itself as the manager's listener to refresh rows and show scan progress. onViewCreated wires the
 * RecyclerView adapter, whose select and bind callbacks go to didSelectListItemAtIndex and
 * didBindListItemAtIndex, sets up the back arrow, title, header and swipe-to-refresh, and then
 * calls postCreate, which loads the current lists and starts a scan. Subclasses change behaviour
 * by overriding item generation, the bind and select hooks, postCreate and the boolean flags at
 * the end. Tapping a row or the back arrow is forwarded to the Listener, which handles navigation
 * and dismissal.
 */
package com.velvono.xert.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvono.xert.Receiver.ExternalDeviceList;
import com.velvono.xert.Receiver.ExternalDevicesManager;
import com.velvono.xert.UI.BasicRecyclerViewAdapter;
import com.velvono.xert.UI.UI;
import com.velvono.xert.Utils.MainThread;
import com.velvono.xert.pro.R;

import java.util.ArrayList;

public class ExternalDevicesFragment extends Fragment implements ExternalDevicesManager.Listener {
    /**
     * Implemented by the host; didTapDeviceType receives the tapped list and this fragment.
     */
    public interface Listener {
        void didDismiss();
        void didTapDeviceType(final ExternalDeviceList deviceList, Fragment fragment);
    }

    public RecyclerView devicesListView;
    public BasicRecyclerViewAdapter listViewAdapter;
    public View scanningSpinnerView;
    public SwipeRefreshLayout swipeRefreshLayout;

    /**
     * showsBackArrow and showsTitle are read only in onViewCreated, so they must be set before the
     * view is created to take effect.
     */
    public boolean showsBackArrow = false;

    public void setShowsBackArrow(boolean showsBackArrow) {
        this.showsBackArrow = showsBackArrow;
    }
    public void setShowsTitle(boolean showsTitle) {
        this.showsTitle = showsTitle;
    }

    public boolean showsTitle = false;
    /**
     * Row model for one sensor type, with the list's primary device name as subtitle.
     */
    public static class ExternalDeviceListItem extends BasicRecyclerViewAdapter.RecyclerViewListItem {
        public ExternalDeviceListItem(ExternalDeviceList deviceList) {
            this.deviceList = deviceList;
        }
        public ExternalDeviceList deviceList;
        @Override
        public String title() { return deviceList.sensorTypeString(); }
        @Override
        public String subtitle() { return deviceList.primaryDeviceName(); }

        @Override
        public int imageId() { return deviceList.icon(); }
    }
    public Listener listener;
    /**
     * Row order matches this list, and the bind and select hooks index into it directly.
     */
    public ArrayList<ExternalDeviceList> devices = new ArrayList<>();
    public ArrayList<BasicRecyclerViewAdapter.RecyclerViewListItem> items = new ArrayList<>();
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_external_devices, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        devicesListView = view.findViewById(R.id.sensorsListView);
        devicesListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with no rows; they arrive through setItems in updateListView.
        listViewAdapter = new BasicRecyclerViewAdapter(0, R.layout.layout_sensor_type_list_item);
        listViewAdapter.setListener(new BasicRecyclerViewAdapter.Listener() {
            @Override
            public void didSelectItemAtIndex(int position) {
                didSelectListItemAtIndex(position);
            }

            @Override
            public void didBindItemAtIndex(int position, View view) {
                didBindListItemAtIndex(position, view);
            }
        });
        devicesListView.setAdapter(listViewAdapter);
        View closeView = view.findViewById(R.id.sensorsBackArrow);

        // The back arrow is shown only when showsBackArrow is set, and tapping it forwards to the
        // Listener through dismiss.
        UI.setVisibility(closeView,showsBackArrow,new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });

        UI.setVisibility(view.findViewById(R.id.sensorsTitleView),showsTitle);

        UI.setVisibility(view.findViewById(R.id.sensorsHeaderView), showsHeader());
        setTitle(screenTitle());
        setUpScanning();
        // Called last because it fills the adapter and may start a scan that updates the spinner
        // and swipe layout set up above.
        postCreate();
    }

    /**
     * Needs a created view; bringToFront keeps the spinner and swipe layout above the list. A pull
     * starts a scan and hides the swipe indicator after 500 ms regardless of scan progress, which
     * the spinner shows instead.
     */
    public final void setUpScanning() {
        scanningSpinnerView = getView().findViewById(R.id.scanningSpinnerView);
        scanningSpinnerView.bringToFront();
        swipeRefreshLayout = getView().findViewById(R.id.sensorsSwipeRefreshLayout);

        swipeRefreshLayout.bringToFront();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                scanForDevices();
                MainThread.runAfterDelayInMillis(500, new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    /**
     * index must be within devices, since ArrayList.get throws otherwise; the background shows
     * whether any device of that type is connected.
     */
    public void didBindListItemAtIndex(int index, View listItemView) {
        ExternalDeviceList deviceList = devices.get(index);
        int color = getActivity().getResources().getColor(deviceList.displayColor());
        TextView titleView = listItemView.findViewById(R.id.listItemTitle);
        TextView subtitleView = listItemView.findViewById(R.id.listItemSubtitle);
        LinearLayout imageBackgroundView = listItemView.findViewById(R.id.listItemImageBackgroundView);
        titleView.setTextColor(color);
        subtitleView.setTextColor(color);
        imageBackgroundView.setBackgroundResource(
                deviceList.hasConnectedDevice() ? connectedSensorImageBackground() : disconnectedSensorImageBackground());
    }

    public final void setTitle(String title) {
        TextView titleView = getView().findViewById(R.id.sensorsTitleView);
        titleView.setText(title);
    }

    public String screenTitle() {
        return getString(R.string.sensors_title);
    }

    public void postCreate() {
        // Takes every sensor-type list the manager currently has; the rows are filled only when it
        // is non-empty.
        devices = ExternalDevicesManager.instance().externalDevices();

        if (devices.size() > 0) {
            updateListView(devices);
        }
        listenForDevices(true);
        scanForDevices();
    }

    public void didSelectListItemAtIndex(int index) {
        ExternalDeviceList deviceList = devices.get(index);
        if (listener != null) {
            listener.didTapDeviceType(deviceList,this);
        }
    }

    /**
     * Reads the manager's state 200 ms later; swipe stays disabled while scanning so a pull cannot
     * start another scan.
     */
    public void updateScanningStatus() {
        MainThread.runAfterDelayInMillis(200, new Runnable() {
            @Override
            public void run() {
                boolean isScanning = ExternalDevicesManager.instance().isScanning();
                showScanningSpinner(isScanning);
                swipeRefreshLayout.setEnabled(!isScanning);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers for callbacks and rebuilds the rows from the lists last received, then
        // refreshes the spinner.
        listenForDevices(true);
        updateListView(devices);
        updateScanningStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removal happens in both onDestroy and onDetach, whichever runs.
        listenForDevices(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listenForDevices(false);
    }

    @Override
    public void didUpdateExternalDevices(ArrayList<ExternalDeviceList> deviceLists) {
        devices = deviceLists;
        updateListView(devices);
    }

    /**
     * With the hint enabled, the spinner stays visible with its progress bar hidden and the swipe
     * hint shown for 3000 ms, then it is hidden and reset to the searching text for the next scan,
     * skipped if the view is gone; a missing label leaves the spinner as it is. Without the hint
     * the spinner is hidden at once.
     */
    @Override
    public void didStopScanning(ArrayList<ExternalDeviceList> deviceLists) {
        swipeRefreshLayout.setEnabled(true);
        if (showsSwipeToRefreshHint()) {
            final TextView label = scanningSpinnerView.findViewById(R.id.scanningSpinnerViewLabel);
            final ProgressBar progressSpinner = scanningSpinnerView.findViewById(R.id.sensorsScanningSpinner);
            final Context context = getContext();
            if (label != null) {
                UI.setVisibility(progressSpinner, false);
                label.setText(getString(R.string.swipe_refresh_hint));
                MainThread.runAfterDelayInMillis(3000, new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) { return; }
                        showScanningSpinner(false);
                        label.setText(context.getString(R.string.searching_for_sensors));
                        UI.setVisibility(progressSpinner, true);
                    }
                });
            }
        } else {
            showScanningSpinner(false);
        }
    }

    @Override
    public void didStartScanning() {
        swipeRefreshLayout.setEnabled(false);
        showScanningSpinner(true);
    }

    /**
     * The label is emptied when hidden or when message is null.
     */
    public void showScanningStatusView(boolean show, String message) {
        View view = getView().findViewById(R.id.scanningStatusView);
        TextView label = getView().findViewById(R.id.scanningStatusLabel);
        UI.setVisibility(view,show);
        label.setText(show && message != null ? message : "");
    }

    public final void listenForDevices(boolean shouldListen) {
        if (shouldListen) {
            ExternalDevicesManager.instance().addListener(this);
        } else {
            ExternalDevicesManager.instance().removeListener(this);
        }
    }

    public void showScanningSpinner(boolean show) {
        UI.setVisibility(scanningSpinnerView,show);
    }

    /**
     * Does nothing when shouldScanForDevices is false; the spinner is shown before the scan call
     * so it appears at once.
     */
    public final void scanForDevices() {
        if (shouldScanForDevices()) {
            showScanningSpinner(true);
            ExternalDevicesManager.instance().scan(getActivity());
        }
    }

    /**
     * Rows come from generateListItems, so an override decides what is shown.
     */
    public final void updateListView(ArrayList<ExternalDeviceList> deviceLists) {
        items = generateListItems();
        listViewAdapter.setItems(items);
    }

    public ArrayList<BasicRecyclerViewAdapter.RecyclerViewListItem> generateListItems() {
        ArrayList<BasicRecyclerViewAdapter.RecyclerViewListItem> returnItems = new ArrayList<>();
        for (ExternalDeviceList deviceList : devices) {
            returnItems.add(new ExternalDeviceListItem(deviceList));
        }
        return returnItems;
    }

    public final void dismiss() {
        if (listener != null) {
            listener.didDismiss();
        }
    }

    /**
     * Overridable drawable ids used by the bind hook for each row's image background.
     */
    public int connectedSensorImageBackground() { return R.drawable.circle_bg_40x40_sensors_connected; }
    public int disconnectedSensorImageBackground() { return R.drawable.circle_bg_40x40_sensors_disconnected; }

    /**
     * Defaults for this screen; subclasses turn these on to show the header and the swipe hint.
     */
    public boolean shouldScanForDevices() { return true; }
    public boolean showsHeader() { return false; }
    public boolean showsSwipeToRefreshHint() { return false; }
}
