/*
 * Shows a dialog list of sensors found by a device scan session and lets the user save or forget
 * each one, choose its per-activity capabilities, calibrate it, and pause a Computrainer. Scan
 * results come in through mDeviceFoundCallback, which posts adapter changes to the list view's
 * thread, and each row subscribes a DeviceListener to refresh its connection icon.
 * initialSaveState records each device's saved flag the first time the device is seen or toggled.
 * When the fragment is hidden, the scan ends and that map is compared with the current flags to
 * post one reconnect event. When location services are off, the user is prompted, and a poll on
 * the shared executor restarts the scan with Bluetooth once location turns on.
 */
package com.velvono.xert;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.velvono.libxert.ICallback;
import com.velvono.xert.Receiver.AntParser;
import com.velvono.xert.Receiver.FtdiReceiver.Computrainer;
import com.velvono.xert.Receiver.FtdiReceiver.ComputrainerControlEvent;
import com.velvono.xert.Receiver.Parser;
import com.velvono.xert.Receiver.Receiver;
import com.velvono.xert.Receiver.Receiver.Device;
import com.velvono.xert.Receiver.Receiver.DeviceScanSession;
import com.velvono.xert.pro.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.Iconify;
import com.calvifen.observer.CalibrationEventListener;
import com.calvifen.observer.ComputrainerListener;
import com.calvifen.observer.DeviceListener;
import com.calvifen.observer.DeviceReconnectEventListener;
import com.calvifen.observer.IListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A fragment representing a list of Items.
 */
public class DeviceScanFragment extends DialogFragment {

    private static final String TAG = "DeviceScanFragment";
    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Backed by mDevices and set up in onCreateView, so it stays null until the view exists;
     * setUserVisibleHint checks it before starting a scan.
     */
    private ArrayAdapter<Receiver.Device> mAdapter;
    /**
     * Live list behind mAdapter, so insert and clear on the adapter change it directly.
     */
    private List<Receiver.Device> mDevices;

    /**
     * Session returned by DeviceScanSession.request, or null when none was granted or after the
     * scan was ended on hide or detach.
     */
    private DeviceScanSession scanSession;

    /**
     * Passed to scanSession.start as its Bluetooth flag; check_enable_ble only ever sets it true,
     * except when the location setting cannot be read.
     */
    private boolean enable_ble = false;
    /**
     * Limits the location-services prompt to one showing per fragment instance.
     */
    private boolean enable_location_services_user_already_nagged = false;
    /**
     * Handle to the one-second location poll, kept so the poll can cancel itself once location is
     * on, or be cancelled on detach or a new prompt.
     */
    private ScheduledFuture<?> check_for_location_services_future;
    /**
     * Polled by the executor after the user taps the enable button. Each run returns early until
     * location is on. Then it stops its own schedule, ends the session, clears the list on the UI
     * thread, and one second later restarts the scan with Bluetooth enabled.
     */
    private final Runnable check_for_location_services = new Runnable() {
        @Override
        public void run() {
            check_enable_ble();
            if (!enable_ble) return;
            Log.d(TAG,"Hi!");

            check_for_location_services_future.cancel(false);
            DeviceScanSession.end();
            if(mListView==null) return;
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    // Locks on the callback object, like its synchronized methods and their posted
                    // runnables, so clearing cannot interleave with an insert at a computed index.
                    synchronized(mDeviceFoundCallback) {
                        mAdapter.clear();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
            // The one-second delay lets the ended session stop before the same session object is
            // started again.
            mListView.postDelayed(new Runnable(){
                @Override
                public void run() {
                    if (scanSession != null)
                        scanSession.start(mDeviceFoundCallback, enable_ble);
                }
            }, 1000);
        }
    };

    /**
     * Reads the secure LOCATION_MODE setting. Any mode other than off turns Bluetooth scanning on.
     * A missing setting turns it off. An off mode leaves the flag as it was, so a true value is
     * kept.
     */
    private void check_enable_ble() {
        if(getActivity()==null) return;
        try {
            int mode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
            if (mode != Settings.Secure.LOCATION_MODE_OFF) {
                enable_ble = true;
            }
        } catch (Settings.SettingNotFoundException e) {
            enable_ble = false;
        }
        // The prompt is shown at most once per fragment instance, because
        // nag_user_enable_location_services sets the flag before anything else.
        if(!enable_ble && !enable_location_services_user_already_nagged) {
            nag_user_enable_location_services();
        }
    }

    /**
     * The flag is set before the API 23 check, so on older platforms no dialog appears and no
     * later call tries again.
     */
    private void nag_user_enable_location_services() {
        if (getActivity()==null) return;
        enable_location_services_user_already_nagged=true;
        if(Build.VERSION.SDK_INT >= 23) {
            Util.genericDialog(getActivity(), "Bluetooth Scan requires Location Services to be enabled.",
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {}
                    }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    new Util.GenericButton("Enable Location Services", Util.resolveColor(getActivity(),android.R.color.holo_green_light)) {
                        @Override
                        public void onClick(View v) {
                            // Asks for coarse location permission, dismisses the prompt and opens
                            // the system location settings; the poll scheduled next notices when
                            // the user has switched location on.
                            MainActivity.requestPermission(getActivity(),Manifest.permission.ACCESS_COARSE_LOCATION);
                            this.dismiss();
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            // Any earlier poll is cancelled first, so repeated taps leave only one
                            // one-second schedule running.
                            if(check_for_location_services_future!=null) check_for_location_services_future.cancel(false);
                            MyApplication.requestExecutor(getActivity(),new ICallback<ScheduledThreadPoolExecutor>() {
                                @Override
                                public void onResult(Exception e, ScheduledThreadPoolExecutor result) {
                                    // First run after one second, then every second, until the
                                    // runnable sees Bluetooth enabled and cancels this future.
                                    check_for_location_services_future = result.scheduleAtFixedRate(check_for_location_services, 1000, 1000, TimeUnit.MILLISECONDS);
                                }
                            });
                        }},
                    new Util.GenericButton("Ignore",Util.resolveColor(getActivity(),android.R.color.holo_red_light)) {
                        @Override
                        public void onClick(View v) {
                            this.dismiss();
                        }}).show();
        }
    }

    /**
     * Called by the pager when this page gains or loses visibility. Hiding removes the pending
     * location poll from the executor. Showing starts a scan if the view exists and none is
     * running. Hiding ends the scan and reports which devices changed their saved state.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(!isVisibleToUser) {
            MyApplication.requestExecutor(getActivity(),new ICallback<ScheduledThreadPoolExecutor>() {
                @Override
                public void onResult(Exception e, ScheduledThreadPoolExecutor result) {
                    result.remove(check_for_location_services);
                }
            });
        }
        // Refreshes enable_ble before the start call below, and may show the location prompt.
        check_enable_ble();
        if(isVisibleToUser && mAdapter!=null) {
            // A null session is requested again here, because hiding sets it to null.
            if(scanSession==null) {
                scanSession = DeviceScanSession.request(getActivity().getApplicationContext());
            }
            if(scanSession!=null) {
                if (!scanSession.isStarted()) scanSession.start(mDeviceFoundCallback,enable_ble);
            }
        } else {
            if(scanSession!=null) {
                DeviceScanSession.end();
                scanSession = null;
                // Runs off the UI thread. It compares each device's saved flag with the value
                // recorded in initialSaveState.
                new AsyncTask<Void,Void,Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {

                        boolean found_device_that_changed = false;
                        final List<Device> devicesToConnect = new ArrayList<>();
                        final List<Device> devicesToDisconnect = new ArrayList<>();
                        synchronized (initialSaveState) {
                            for (Device device : initialSaveState.keySet()) {
                                // A device counts as changed only when its current flag differs
                                // from the first recorded one. For example, a device recorded as
                                // unsaved, checked and then unchecked again, ends equal to its
                                // record and appears in neither list.
                                if (initialSaveState.get(device).booleanValue() != device.isSaved()) {
                                    found_device_that_changed = true;
                                    if (device.isSaved()) devicesToConnect.add(device);
                                    else devicesToDisconnect.add(device);
                                }
                            }
                            // Cleared under the same lock so the next visible period records fresh
                            // starting states.
                            initialSaveState.clear();
                        }
                        Log.d(TAG,"devicesToConnect = "+devicesToConnect.toString());
                        Log.d(TAG,"devicesToDisconnect = "+devicesToDisconnect.toString());
                        // The reconnect event is posted on the main looper, and only when at least
                        // one device changed, so an unchanged visit posts nothing.
                        if (found_device_that_changed) {
                            new Handler(Looper.getMainLooper()).post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        DeviceReconnectEventListener.post(new Receiver.DeviceReconnectEvent(devicesToConnect, devicesToDisconnect));
                                    }
                                });
                        }
                        return null;
                    }
                }.execute();
            }
        }
    }

    /**
     * Set in onCreateView; callbacks return early or post through it, so scan results that arrive
     * before the view exists are dropped by onDeviceFound.
     */
    private AbsListView mListView;

    /**
     * Maps each device to the single DeviceListener currently refreshing its row, so listeners can
     * be swapped when rows are recycled and unregistered in onDetach.
     */
    private HashMap<Device,IListener<Device>> deviceListeners = new HashMap();

    /**
     * Chooses the row's status icon. Paused wins and shows an orange pause icon. A connected
     * device is shown in green with a Bluetooth icon when it has a MAC, a signal icon for an ANT
     * number or an FTDI Computrainer, and a GPS icon otherwise. A disconnected device gets empty
     * text.
     */
    private static void setChecked(TextView checkbox,Device device,boolean is_connected,boolean isPaused) {
        if(isPaused) {
            checkbox.setText("{fa-pause-circle}");
            checkbox.setTextColor(Util.resolveColor(checkbox.getContext(), R.color.flatOrange));
            Iconify.addIcons(checkbox);
        } else if(is_connected) {
            checkbox.setText(
                    device.containsKey("MAC") ? "{fa-bluetooth}" :
                    device.containsKey("ANT_NUMBER") ? "{fa-signal}" :
                    (device.containsKey("FAKE") && device.get("FAKE").equals("FTDI_COMPUTRAINER"))?
                            "{fa-signal}" :
                    "{md-gps-fixed}");
            checkbox.setTextColor(Util.resolveColor(checkbox.getContext(), R.color.flatGreen));
            Iconify.addIcons(checkbox);
        } else {
            checkbox.setText("");
        }
    }

    private class CustomArrayAdapter extends ArrayAdapter<Device> {

        public CustomArrayAdapter(Context context, int layout, int row_id, List<Device> objects) {
            super(context,layout,row_id,objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; a reused view keeps its old tag and listeners, which the steps
            // below replace.
            if(convertView==null) {
                convertView = View.inflate(getActivity(), R.layout.devicescan_view, null);
            }
            final ViewGroup layout = (ViewGroup) convertView;
            ((TextView) layout.findViewById(R.id.deviceText)).setText(getItem(position).toString());
            final Device device = getItem(position);
            final TextView connectionText = layout.findViewById(R.id.connection_text);
            setChecked(connectionText, device, Receiver.isConnectedStatic(device),false);
            // For a saved Computrainer, one status request is sent. The listener unregisters on
            // its first reply and redraws the icon with the reported pause state.
            if(device.isSaved() && "FTDI_COMPUTRAINER".equals(device.get("FAKE")))
            {
                new ComputrainerListener() {
                    {
                        // This initializer runs after the ComputrainerListener constructor, so the
                        // status request goes out only once the listener object is fully built.
                        new ComputrainerControlEvent(ComputrainerControlEvent.Type.GET_STATUS).notifyListeners();
                    }
                    @Override
                    public void onEvent(Computrainer reason) {
                        unregister();
                        setChecked(connectionText, device, Receiver.isConnectedStatic(device),reason.isPaused());
                    }
                };
            }
            // A recycled row's previous listener and the device's old listener are unregistered
            // first, so deviceListeners keeps one listener per device and per row.
            Object rowListener = connectionText.getTag();
            if(rowListener != null && deviceListeners.values().remove(rowListener)) {
                ((IListener<?>) rowListener).unregister();
            }
            if(deviceListeners.containsKey(device)) {
                deviceListeners.remove(device).unregister();
            }
            // Every DeviceListener receives events for all devices, so it filters to this row's
            // device and redraws on the row's thread.
            IListener<Device> deviceListener = new DeviceListener() {
                @Override
                public void onEvent(final Device reason) {
                    if(!reason.sameDevice(device)) return;
                    Log.d(TAG, "onDeviceChanged called: " + device + "|" + reason);
                    layout.post(new Runnable() {
                        @Override
                        public void run() {
                            setChecked(connectionText, device, Receiver.isConnectedStatic(device),false);
                        }
                    });
                }
            };
            deviceListeners.put(device, deviceListener);
            // The tag lets a later recycling of this view find and unregister this listener.
            connectionText.setTag(deviceListener);
            CheckBox checkBox = layout.findViewById(R.id.checkBox);
            // The listener is detached before setChecked, so a recycled row's programmatic change
            // cannot save or forget the wrong device.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(device.isSaved());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Records the flag before save or forget changes it, so the map keeps the
                    // state from before the first user toggle.
                    synchronized (initialSaveState) {
                        if (!initialSaveState.containsKey(device)) {
                            initialSaveState.put(device, device.isSaved());
                        }
                    }
                    // Only a real change calls forget or save, so a checked state equal to the
                    // saved flag does nothing. The adapter refresh then redraws the row's saved
                    // background.
                    if (device.isSaved() && !isChecked) {
                        device.forget();
                    } else if (!device.isSaved() && isChecked) {
                        device.save();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });

            // Saved devices get a dark red row and others the parent's solid color; recycled rows
            // need both branches.
            convertView.setBackgroundColor(device.isSaved() ? Color.rgb(64, 12, 12) : parent.getSolidColor());

            convertView.setOnClickListener(new View.OnClickListener() {
                // Rebuilds one switch per capability for the given activity type. Each switch's
                // tag is its index in the capability list, which the shared listener uses to find
                // the capability. The checked state is set before the listener is attached, so
                // filling the list triggers no changes.
                private void refresh_capability_view(
                        String key,
                        final LinearLayout capability_layout,
                        final CompoundButton.OnCheckedChangeListener capability_change_listener){
                    final List<Receiver.Sensor> capabilities = device.getCapabilities();
                    capability_layout.removeAllViews();
                    for(int i = 0; i < capabilities.size(); i++) {
                        Receiver.Sensor capability = capabilities.get(i);
                        View cap = View.inflate(getActivity(),R.layout.devicescan_activity_capability_item,null);
                        TextView capability_string_view = cap.findViewById(R.id.capability_name);
                        capability_string_view.setText(capability.display_string);
                        Switch capability_toggle = cap.findViewById(R.id.toggle);
                        capability_toggle.setChecked(device.getActivityType(key).hasCapability(device, i));
                        capability_toggle.setOnCheckedChangeListener(capability_change_listener);
                        capability_toggle.setTag(i);
                        capability_layout.addView(cap);
                    }
                }
                // Receives the capability discovery result on the UI thread. Null swaps the
                // progress bar for the failure message, when both views exist. A device with
                // capabilities and activity types replaces the wait view with the full selection
                // view. Any other result leaves the dialog unchanged.
                void on_capabilities_discovered(final AppCompatDialog dialog, final Device device) {
                    if(device==null) {
                        View discovery_progress_bar = dialog.findViewById(R.id.discovery_progress);
                        if(discovery_progress_bar!=null) {
                            View discovery_result_mesg = dialog.findViewById(R.id.result_mesg);
                            if(discovery_result_mesg!=null) {
                                discovery_progress_bar.setVisibility(View.GONE);
                                discovery_result_mesg.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if(device.getCapabilities() != null && device.getActivityTypes() != null) {
                        View select_view = View.inflate(getActivity(),R.layout.devicescan_activity_selection,null);

                        final Spinner activity_selector = select_view.findViewById(R.id.activity_type_spinner);
                        final android.widget.LinearLayout capability_list_view = select_view.findViewById(R.id.capability_list);
                        final Button calibrate_button = select_view.findViewById(R.id.calibrate_button);
                        final Switch powermatch_toggle = select_view.findViewById(R.id.powermatch_toggle);
                        final Switch enable_toggle = select_view.findViewById(R.id.enable_toggle);
                        enable_toggle.setChecked(device.isSaved());
                        enable_toggle.setEnabled(device.hasAnyCapability());

                        // Shared by every capability switch. It sets the capability at the
                        // switch's index for the selected activity type, saves only if the device
                        // is already saved, and refreshes the enable and calibrate controls.
                        // Turning power on while powermatch is available switches powermatch off.
                        final CompoundButton.OnCheckedChangeListener capability_change_listener = new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                Receiver.Sensor updated_capability = device.getActivityType((String) activity_selector.getSelectedItem()).setCapability(device,(int)buttonView.getTag(),isChecked);
                                if (device.isSaved()) device.save();
                                enable_toggle.setEnabled(device.hasAnyCapability());
                                calibrate_button.setEnabled(device.isSaved() && device.hasPotentialCapability(Receiver.Sensor.POW));
                                if(powermatch_toggle.isEnabled() && updated_capability.equals(Receiver.Sensor.POW) && isChecked) {
                                    powermatch_toggle.setChecked(false);
                                }
                            }
                        };
                        activity_selector.setAdapter(
                                Receiver.getActivityTypeSelectionArrayAdapter(
                                        getActivity(),
                                        R.layout.simple_list_item_right_align,
                                        android.R.id.text1));
                        // Starts on the primary activity type's position in defaultActivityTypes,
                        // or on the first entry when there is no primary type.
                        activity_selector.setSelection(
                                Receiver.getPrimaryActivityType() == null ? 0 :
                                        Receiver.defaultActivityTypes.indexOf(Receiver.getPrimaryActivityType()));
                        activity_selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                refresh_capability_view(((String)activity_selector.getSelectedItem()),capability_list_view,capability_change_listener);
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {}
                        });
                        // Sets the row checkbox to the opposite of the saved flag, which runs that
                        // checkbox's listener, so initialSaveState recording and save or forget
                        // happen in one place.
                        enable_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                checkBox.setChecked(!device.isSaved());
                                enable_toggle.setEnabled(device.hasAnyCapability());
                                mAdapter.notifyDataSetChanged();
                            }
                        });

                        // Called once directly so the list is filled for the initial selection.
                        refresh_capability_view(
                                ((String)activity_selector.getSelectedItem()),
                                capability_list_view,
                                capability_change_listener);

                        final Button pauseButton = select_view.findViewById(R.id.pause_button);
                        if(device.isSaved() && "FTDI_COMPUTRAINER".equals(device.get("FAKE"))) {
                            new ComputrainerListener() {
                                {
                                    new ComputrainerControlEvent(ComputrainerControlEvent.Type.GET_STATUS).notifyListeners();
                                }
                                @Override
                                public void onEvent(Computrainer reason) {
                                    unregister();
                                    setChecked(connectionText, device, Receiver.isConnectedStatic(device),reason.isPaused());
                                    // The button label follows the last reported pause state.
                                    pauseButton.setText(reason.isPaused() ? "Unpause" : "Pause");
                                }
                            };
                            pauseButton.setVisibility(View.VISIBLE);
                            pauseButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Sends a pause toggle and then a status request. The
                                    // listener's first reply updates both the row icon and the
                                    // button label, and then it unregisters.
                                    new ComputrainerListener() {
                                        {
                                            new ComputrainerControlEvent(ComputrainerControlEvent.Type.PAUSE_TOGGLE).notifyListeners();
                                            new ComputrainerControlEvent(ComputrainerControlEvent.Type.GET_STATUS).notifyListeners();
                                        }
                                        @Override
                                        public void onEvent(Computrainer reason) {
                                            unregister();
                                            setChecked(connectionText, device, Receiver.isConnectedStatic(device),reason.isPaused());
                                            pauseButton.setText(reason.isPaused() ? "Unpause" : "Pause");
                                        }
                                    };
                                }
                            });
                        }

                        // Powermatch applies only to fitness equipment, so its toggle and label
                        // appear only for devices that may report FEC.
                        if(device.hasPotentialCapability(Receiver.Sensor.FEC)) {
                            powermatch_toggle.setVisibility(View.VISIBLE);
                            select_view.findViewById(R.id.powermatch_text).setVisibility(View.VISIBLE);
                            final DefaultParameters.ParameterType powermatch_enabled = AntParser.FitnessEquipment.getPowermatchEnabledParameter();
                            powermatch_toggle.setChecked(powermatch_enabled.booleanValue());
                            powermatch_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Flips the stored parameter instead of using isChecked, so
                                    // the toggle and the parameter must start in step, which the
                                    // setChecked call before the listener ensures.
                                    powermatch_enabled.flip();
                                    if (powermatch_enabled.booleanValue()) {
                                        device.getActivityType((String) activity_selector.getSelectedItem()).setCapability(device, Receiver.Sensor.POW, false);
                                        // Relies on refresh_capability_view adding children in
                                        // capability order, so the power capability's index is
                                        // also its switch's child position. Unchecking that switch
                                        // also runs the shared capability listener.
                                        int pow_index = device.getCapabilities().indexOf(Receiver.Sensor.POW);
                                        if(pow_index >= 0) {
                                            Switch pow_toggle = (Switch)(capability_list_view.getChildAt(pow_index).findViewById(R.id.toggle));
                                            pow_toggle.setChecked(false);
                                        }
                                        if (device.isSaved()) device.save();
                                    }
                                }
                            });
                        }

                        if(device.hasPotentialCapability(Receiver.Sensor.POW)) {
                            calibrate_button.setVisibility(View.VISIBLE);
                        }
                        calibrate_button.setEnabled(device.isSaved() && device.hasPotentialCapability(Receiver.Sensor.POW));
                        calibrate_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Starts as failure. Only a found callback made while post runs
                                // clears it, because the flag is read as soon as post returns.
                                final AtomicBoolean fail = new AtomicBoolean(true);
                                CalibrationEventListener.post(new Parser.CalibrationEvent(device) {
                                    @Override
                                    public void found(Parser.Calibratable calibrator) {
                                        calibrator.show_calibration_menu(calibrate_button);
                                        fail.set(false);
                                    }
                                });
                                if(fail.get()) {
                                    MainActivity.postNotification(
                                            v,
                                            "Calibration not available.",
                                            -1,
                                            Util.resolveColor(v.getContext(), R.color.flatRed));
                                }
                            }
                        });
                        dialog.setContentView(select_view);
                    }
                }
                @Override
                public void onClick(View v) {
                    // A wait layout is shown first; the result callback later replaces it with the
                    // selection view or the failure message.
                    final View dialog_view = View.inflate(getActivity(), R.layout.devicescan_activity_selection_wait, null);
                    final AppCompatDialog dialog = new AlertDialog.Builder(getActivity(),R.style.DialogStyle)
                        .setTitle("Sensor: "+device.get("NAME"))
                        .setView(dialog_view)
                        .create();

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            // Copies the window's current attributes and widens the dialog to the
                            // full screen width once it is shown.
                            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                            if(dialog.getWindow()==null) return;
                            layoutParams.copyFrom(dialog.getWindow().getAttributes());
                            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            dialog.getWindow().setAttributes(layoutParams);
                        }
                    });
                    dialog.show();

                    // Discovery may report back off the UI thread, so the result is posted to the
                    // dialog's view before any views are touched.
                    device.discover_capabilities(getActivity(),new Receiver.ScanCallback(){
                        @Override
                        public void onScanEvent(final Device result) {
                            dialog_view.post(new Runnable(){
                                @Override
                                public void run() {
                                    on_capabilities_discovered(dialog,result);
                                }
                            });
                        }
                    });
                }
            });

            return convertView;
        }
    }

    private final Receiver.DeviceFoundCallback mDeviceFoundCallback = new Receiver.DeviceFoundCallback() {
        @Override
        synchronized public void onDeviceFound(final int index,final Device device) {
            Log.d(TAG,"Found device: "+device.toString());
            if(mListView==null) return;
            // Devices without a state are marked disconnected so the row and
            // Receiver.isConnectedStatic have a defined starting value.
            if(device.getConnectionState()==null) device.setConnectionState(Receiver.STATE.DISCONNECTED);

            synchronized (initialSaveState) {
                if(!initialSaveState.containsKey(device)) {
                    initialSaveState.put(device, device.isSaved());
                    Log.d(TAG,"Initial save state for device: "+device.toSimpleString()+" "+device.isSaved());
                }
            }

            mListView.post(new Runnable(){
                @Override
                public void run() {
                    synchronized(mDeviceFoundCallback) {
                        // Index below the count updates the existing entry's RSSI, and index equal
                        // to the count appends. For example, with three rows, index 1 updates row
                        // 1, index 3 adds a fourth row, and index 5 is dropped.
                        if(index < mAdapter.getCount()) {
                            mAdapter.getItem(index).updateRssi(device);
                            mAdapter.notifyDataSetChanged();
                        } else if(index==mAdapter.getCount()) {
                            mAdapter.insert(device, index);
                        }
                    }
                }
            });
        }

        @Override
        synchronized public void onRSSIupdate(final int index,final Device device) {
            if(index < mAdapter.getCount()) {
                final Device device_in_adapter = mAdapter.getItem(index);
                if(device_in_adapter!=null) {
                    mListView.post(new Runnable(){
                        @Override
                        public void run() {
                            device_in_adapter.updateRssi(device);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    };
    /**
     * Guarded by synchronizing on itself, since the scan callback, row checkboxes and the
     * background diff all touch it. Cleared each time the fragment is hidden.
     */
    private final Map<Device,Boolean> initialSaveState = new HashMap<>();

    public static DeviceScanFragment newInstance() {
        DeviceScanFragment fragment = new DeviceScanFragment();
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DeviceScanFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devicescan_list, container, false);

        // Set the adapter
        mDevices = new ArrayList<>();
        // The simple layout and text id go to ArrayAdapter, but getView always inflates its own
        // row layout.
        mAdapter = new CustomArrayAdapter(getActivity(),
                android.R.layout.simple_list_item_1,
                android.R.id.text1,
                mDevices);

        mListView = view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getContext());
        mFirebaseAnalytics.setCurrentScreen(this.getActivity(), this.getClass().getSimpleName(), "Scan");

        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Scan");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        check_enable_ble();
        // Starts the first scan once the activity exists, using the Bluetooth flag just computed;
        // a null session means no scan runs.
        scanSession = DeviceScanSession.request(getActivity().getApplicationContext());
        if(scanSession!=null) {
            scanSession.start(mDeviceFoundCallback,enable_ble);
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the location poll both by cancelling its future and by removing the runnable from
        // the executor queue.
        if(check_for_location_services_future!=null) check_for_location_services_future.cancel(false);
        MyApplication.requestExecutor(getActivity(),new ICallback<ScheduledThreadPoolExecutor>() {
            @Override
            public void onResult(Exception e, ScheduledThreadPoolExecutor result) {
                result.remove(check_for_location_services);
            }
        });
        // Unregisters every row listener so that device events after detach no longer reach stale
        // views.
        for(IListener<Device> deviceListener : deviceListeners.values()) {
            if(deviceListener!=null) {
                deviceListener.unregister();
            }
        }
        DeviceScanSession.end();
        scanSession = null;
    }
}
