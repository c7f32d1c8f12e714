/*
 * Keeps a registry of sensor devices for one receiver and drives their connect and disconnect
 * decisions from what is saved in Realm. Any transport status change or update is pushed into
 * devicesFound. The pipeline built in the constructor sends each pushed device through
 * onDeviceFound, which reloads the device's saved row. If a row exists, a disconnected device is
 * connected; if none exists, a connected or connecting device is disconnected. A detached Device
 * copy is then emitted to subscribers. Devices are keyed by getDeviceIdentifier, which is
 * device_key followed by the display name, and that same string is the Realm "key" used by save,
 * forget, load and isSaved.
 */
package com.velvono.xert.Receiver;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.velvono.libxert.ICallback;
import com.velvono.libxert.IResultCallback;
import com.velvono.xert.MainActivity;
import com.velvono.xert.MainService;
import com.velvono.xert.MyApplication;
import com.velvono.xert.ParameterType;
import com.velvono.xert.Util;
import com.velvono.xert.pro.R;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.realm.OrderedRealmCollectionSnapshot;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Receiver {

    public enum ACTIVITY_TYPE
    {
        CYCLING,
        RUNNING,
        SWIMMING
    }

    public static final String TAG = "Receiver";
    /**
     * The order here matches the ACTIVITY_TYPE declaration order, so an enum ordinal can be used
     * directly as an index into this array.
     */
    public static final String[] defaultActivityTypes = { ACTIVITY_TYPE.CYCLING.name(), ACTIVITY_TYPE.RUNNING.name(), ACTIVITY_TYPE.SWIMMING.name() };
    /**
     * Built with CYCLING's ordinal (0) and the values 0.0 and 2.0, the second taken from the array
     * length minus one; getPrimaryActivityType reads its int value as an index into
     * defaultActivityTypes.
     */
    public static ParameterType activityType = new ParameterType("Options", ACTIVITY_TYPE.CYCLING.ordinal(), 0.0, (double)(defaultActivityTypes.length - 1), 1.0, "Activity Type", "", defaultActivityTypes, new double[]{0,1,2}, 1);

    /**
     * For example, if activityType holds 1, this returns "RUNNING".
     */
    public static String getPrimaryActivityType()
    {
        return defaultActivityTypes[activityType.intValue()];
    }

    /**
     * A null type leaves the current value unchanged. A name that is not an ACTIVITY_TYPE constant
     * makes valueOf throw IllegalArgumentException before anything is set.
     */
    public static void updateActivityType(String type)
    {
        if(type != null) {
            ACTIVITY_TYPE enumValue = ACTIVITY_TYPE.valueOf(type);
            activityType.setValue(enumValue.ordinal());
        }
    }

    /**
     * Copies every stored device row into a detached Device, so the returned list stays usable
     * after the Realm instance is closed.
     */
    public static List<Device> loadDevices(Context context)
    {
        List<Device> result = new ArrayList<>();

        Realm realmInstance = Realm.getDefaultInstance();
        // Iterating over a snapshot gives a fixed set of rows for the loop.
        OrderedRealmCollectionSnapshot<RealmDevice> queryResult = realmInstance.where(RealmDevice.class).findAll().createSnapshot();
        for (RealmDevice device : queryResult)
        {
            result.add(Device.fromRealm(device));
        }
        realmInstance.close();

        return result;
    }

    /**
     * A plain view copy of a device for callers outside the receiver; isSaved is a field here, not
     * a Realm query.
     */
    public static class Device extends BaseDevice
    {
        /**
         * Set by fromRealm, getViewItem, save and forget, and returned as-is by isSaved().
         */
        public boolean isSaved = false;

        public Device(){super();}

        /**
         * Capabilities are stored as enum names. A stored name that is not a Sensor constant makes
         * valueOf throw. isSaved is set to true, because the row already exists.
         */
        public static Device fromRealm(RealmDevice realmDevice)
        {
            Device ret = new Device();
            ret.isSaved = true;

            ret.display_name = realmDevice.realmGet$display_name();
            ret.device_key = realmDevice.realmGet$device_key();
            ret.device_type = realmDevice.realmGet$device_type();
            ret.connection_type = realmDevice.realmGet$connection_type();

            ArrayList<Sensor> cap = new ArrayList<>();

            for(String sensor : (RealmList<String>) realmDevice.realmGet$capabilities())
            {
                cap.add(Sensor.valueOf(sensor));
            }

            ret.setPotentialCapabilities(cap);

            ArrayList<Sensor> selectedCap = new ArrayList<>();

            for(String sensor : (RealmList<String>) realmDevice.realmGet$selected_capabilities())
            {
                selectedCap.add(Sensor.valueOf(sensor));
            }

            ret.setSelectedCapabilities(selectedCap);

            return ret;
        }

        /**
         * Asks the application's main service whether this device can act as a dual-sided power
         * meter. The callback answers false when there is no main service, and Boolean.FALSE is
         * passed to request alongside the callback.
         */
        public boolean canBeDualSidedPowermeter(Context context)
        {
            return MyApplication.request(context, Boolean.FALSE, new IResultCallback<MyApplication, Boolean>() {
                @Override
                public Boolean onResult(Exception exception, MyApplication myApplication) {
                    MainService service = myApplication.getMainService();
                    return service != null && service.isDeviceDualSidedPowermeter(Device.this);
                }
            });
        }

        @Override
        public synchronized void forget() {
            isSaved = false;
            super.forget();
        }

        @Override
        public synchronized void save() {
            isSaved = true;
            super.save();
        }

        /**
         * Overrides the Realm count done in BaseDevice.isSaved, so a view copy answers from the
         * flag it was given.
         */
        @Override
        public boolean isSaved() {
            return isSaved;
        }
    }

    public enum Sensor {
        ANT("Ant+"),
        BLE("Bluetooth LE"),
        SPD("Speed"),
        CAD("Cadence"),
        POW("Power"),
        TOR("Torque"),
        HRM("Heart Rate"),
        STR("Step Count"),
        STRS("Stride Speed"),
        STRC("Stride Cadence"),
        STRD("Stride Distance"),
        FEC("Trainer Control"),
        UNKNOWN("Unknown");


        /**
         * Holds nine of the thirteen constants; ANT, BLE, STR and UNKNOWN are not listed.
         */
        public static Sensor[] sort_order = {POW, CAD, SPD, HRM, TOR, STRS, STRC, STRD, FEC};

        public final String display_string;

        Sensor(final String display_string) {
            this.display_string = display_string;
        }
    }

    /**
     * Holds the identity, capabilities and connection state of one device, and its Realm
     * persistence, which is always keyed by getDeviceIdentifier.
     */
    public abstract static class BaseDevice implements IDevice {

        public String display_name = "NULL";
        public String device_key = "NULL";
        public String device_type = "NULL";
        public String connection_type = "";
        public long last_rssi_update = -1;

        /**
         * Stays null until setPotentialCapabilities runs. setCapability, hasPotentialCapability
         * and save all read it, so it must be set first.
         */
        public ArrayList<Sensor> capabilities;
        public ArrayList<Sensor> selectedCapabilities = new ArrayList<>();

        private BaseDevice()
        {

        }

        public int selectedCapabilitiesCount()
        {
            return selectedCapabilities.size();
        }

        public boolean hasSelectedCapability(Sensor capability)
        {
            return selectedCapabilities.contains(capability);
        }

        /**
         * Refreshes identity fields and the selected capabilities from a stored row, but leaves
         * potential capabilities as they are. As in fromRealm, a stored name that is not a Sensor
         * constant throws.
         */
        public void updateFromRealm(RealmDevice realmDevice)
        {
            display_name = realmDevice.realmGet$display_name();
            device_key = realmDevice.realmGet$device_key();
            device_type = realmDevice.realmGet$device_type();
            connection_type = realmDevice.realmGet$connection_type();

            ArrayList<Sensor> selectedCap = new ArrayList<>();

            for(String sensor : (RealmList<String>) realmDevice.realmGet$selected_capabilities())
            {
                selectedCap.add(Sensor.valueOf(sensor));
            }

            setSelectedCapabilities(selectedCap);
        }

        /**
         * Limits RSSI updates to at most one every 2000 ms and returns whether this update should
         * be used. Because last_rssi_update starts at -1, the first call returns true. After an
         * update accepted at t=10000, a call at 11500 returns false and a call at 12001 returns
         * true.
         */
        public synchronized boolean updateRssi(int newRssi)
        {
            long currTime = System.currentTimeMillis();
            if(currTime > (last_rssi_update + 2000))
            {
                last_rssi_update = currTime;
                return true;
            }
            return false;
        }

        @Override
        public List<Sensor> getPotentialCapabilities() {
            return capabilities;
        }
        public List<Sensor> getSelectedCapabilities()
        {
            return selectedCapabilities;
        }

        public STATE state = STATE.DISCONNECTED;
        public synchronized void setConnectionState(STATE state)
        {
            this.state = state;
        }

        public synchronized STATE getConnectionState()
        {
            return this.state;
        }

        /**
         * Only capabilities that are already potential can be selected. Selecting one that is
         * already selected, or clearing one that is not selected, changes nothing, so the list
         * never holds duplicates.
         */
        public void setCapability(Sensor capability, boolean selected)
        {
            if(capabilities.contains(capability))
            {
                if(selected && !selectedCapabilities.contains(capability))
                {
                    selectedCapabilities.add(capability);
                }
                else if(!selected && selectedCapabilities.contains(capability))
                {
                    selectedCapabilities.remove(capability);
                }
            }
        }

        /**
         * Stores a copy, so later changes to the caller's list do not affect this device.
         */
        public void setPotentialCapabilities(List<Sensor> capabilities)
        {
            this.capabilities = new ArrayList<>(capabilities);
        }

        /**
         * Also a copy. getSelectedCapabilities returns the internal list itself, so passing that
         * list back in is safe.
         */
        public void setSelectedCapabilities(List<Sensor> caps)
        {
            selectedCapabilities = new ArrayList<>(caps);
        }


        public boolean hasPotentialCapability(Sensor capability) {
            return this.capabilities.contains(capability);
        }

        /**
         * Counts the Realm rows whose key equals this device's identifier; any row counts as
         * saved.
         */
        public boolean isSaved() {
            Realm realmInstance = Realm.getDefaultInstance();
            RealmQuery<RealmDevice> query = realmInstance.where(RealmDevice.class);
            query.equalTo("key", this.getDeviceIdentifier());
            boolean savedDevice = query.count() > 0;
            realmInstance.close();

            return savedDevice;
        }

        /**
         * Inserts or updates this device's row in one transaction. Fields are overwritten, and
         * both capability lists are rebuilt from enum names, the form that fromRealm and
         * updateFromRealm read back with valueOf.
         */
        public void save()
        {
            synchronized (this) {
                Realm realmInstance = Realm.getDefaultInstance();
                realmInstance.beginTransaction();
                RealmQuery<RealmDevice> query = realmInstance.where(RealmDevice.class);
                query.equalTo("key", this.getDeviceIdentifier());
                // If no row exists yet, createObject makes one with the identifier as its key, so
                // a second save updates that row instead of adding another.
                RealmDevice deviceRealmObject = query.findFirst();
                if (deviceRealmObject == null) {
                    deviceRealmObject = realmInstance.createObject(RealmDevice.class, this.getDeviceIdentifier());
                }
                deviceRealmObject.realmSet$device_type(device_type);
                deviceRealmObject.realmSet$device_key(device_key);
                deviceRealmObject.realmSet$display_name(display_name);
                deviceRealmObject.realmSet$connection_type(connection_type);
                // The lists are cleared before they are refilled; otherwise stale or repeated
                // names would build up across saves.
                deviceRealmObject.realmGet$capabilities().clear();
                deviceRealmObject.realmGet$selected_capabilities().clear();
                for (Sensor capability : this.getPotentialCapabilities()) {
                    deviceRealmObject.realmGet$capabilities().add(capability.toString());
                }
                for (Sensor capability : this.getSelectedCapabilities()) {
                    deviceRealmObject.realmGet$selected_capabilities().add(capability.toString());
                }

                // A linked partner row gets the same selected capabilities, so both sides of a
                // pair stay in step.
                if(deviceRealmObject.realmGet$associated_device() != null)
                {
                    deviceRealmObject.realmGet$associated_device().realmGet$selected_capabilities().clear();
                    for(Sensor selectedCapability : getSelectedCapabilities())
                    {
                        deviceRealmObject.realmGet$associated_device().realmGet$selected_capabilities().add(selectedCapability.toString());
                    }
                }

                realmInstance.commitTransaction();
                realmInstance.close();
            }
        }

        /**
         * Deletes every row with this identifier, and the partner row of each one, in a single
         * transaction.
         */
        public synchronized void forget()
        {
            Realm realmInstance = Realm.getDefaultInstance();
            realmInstance.beginTransaction();
            RealmQuery<RealmDevice> query = realmInstance.where(RealmDevice.class);
            query.equalTo("key", this.getDeviceIdentifier());
            // The snapshot keeps the set of rows fixed while rows are deleted inside the loop.
            OrderedRealmCollectionSnapshot<RealmDevice> queryResult = query.findAll().createSnapshot();
            for (RealmDevice device : queryResult)
            {
                if(device.realmGet$associated_device() != null)
                {
                    device.realmGet$associated_device().deleteFromRealm();
                }

                device.deleteFromRealm();
            }
            realmInstance.commitTransaction();
            realmInstance.close();
        }

        public boolean isConnected()
        {
            return getConnectionState() == STATE.CONNECTED;
        }

        public boolean isDisconnected()
        {
            return getConnectionState() == STATE.DISCONNECTED;
        }

        public boolean isConnecting(){return getConnectionState() == STATE.CONNECTING;}

        public String getDeviceType()
        {
            return device_type;
        }

        public String getDisplayName()
        {
            return this.display_name;
        }

        /**
         * The display name, plus a second indented line with the ANT number for ANT devices, for
         * example "HRM" followed by "    ANT: 12345".
         */
        @Override
        public String toString()
        {
            String result = "" + getDisplayName();
            if(isANTDevice())
            {
                result += System.getProperty("line.separator") + "    ANT: " + Integer.toString(getAntNumber());
            }
            return result;
        }

        /**
         * Returns device_key parsed as an int, but only for ANT devices. Any other device type, or
         * a key that is not numeric, gives -1.
         */
        public int getAntNumber()
        {
            int ret = -1;
            try
            {
                if(isANTDevice())
                {
                    ret = Integer.parseInt(device_key);
                }
            }
            catch (NumberFormatException e)
            {
                //just return -1
            }
            return ret;
        }

        public String getMacAddress()
        {
            return getDeviceKey();
        }

        public boolean isANTDevice()
        {
            return "ANT_NUMBER".equals(getDeviceType());
        }

        public boolean isBluetoothDevice()
        {
            return "MAC".equals(getDeviceType());
        }

        public boolean isFakeDevice()
        {
            return "FAKE".equals(getDeviceType());
        }

        /**
         * Two devices can match only if both use the same transport: Bluetooth, ANT or fake. Mixed
         * transports and null always return false.
         */
        public boolean sameDevice(IDevice other)
        {
            if(other == null)
            {
                return false;
            }

            // For Bluetooth the check is containment, not equality: identifier "AA:BBSensor"
            // matches another device's "AA:BB".
            if(isBluetoothDevice() && other.isBluetoothDevice())
            {
                return getDeviceIdentifier().contains(other.getDeviceIdentifier());
            }

            else if(isANTDevice() && other.isANTDevice())
            {
                return getDeviceIdentifier().equals(other.getDeviceIdentifier());
            }

            else if (isFakeDevice() && other.isFakeDevice())
            {
                return getDeviceIdentifier().equals(other.getDeviceIdentifier());
            }

            return false;
        }

        public String getDeviceKey()
        {
            return device_key;
        }

        /**
         * Used as the Realm key and as the mDevices key. A key "12345" with the name "HRM" gives
         * "12345HRM", so renaming a device changes its identifier.
         */
        public String getDeviceIdentifier()
        {
            return device_key + getDisplayName();
        }

        /**
         * Builds a detached Device snapshot for the UI. isSaved comes from the receiving class's
         * isSaved(), which for a BaseDevice is a Realm query. The capability lists are copied by
         * the setters, so later changes on this device do not show in the copy.
         */
        public Device getViewItem()
        {
            Device result = new Device();
            result.display_name = this.display_name;
            result.device_key = this.device_key;
            result.device_type = this.device_type;
            result.connection_type = this.connection_type;
            result.isSaved = this.isSaved();
            result.setConnectionState(this.getConnectionState());
            result.setPotentialCapabilities(this.getPotentialCapabilities());
            result.setSelectedCapabilities(this.getSelectedCapabilities());
            return result;
        }
    }

    public interface IDevice
    {
        List<Sensor> getPotentialCapabilities();

        String getDeviceIdentifier();

        boolean isANTDevice();

        boolean isBluetoothDevice();

        boolean isFakeDevice();
    }

    /**
     * A device owned by a receiver. It adds the parsers registered for it and an optional partner
     * device.
     */
    public abstract static class DeviceImpl extends BaseDevice
    {
        /**
         * Every access synchronises on this list, so parsers can be registered and closed from
         * different threads. Being transient, it is excluded from Java serialization.
         */
        public final transient ArrayList<Parser> registered_parsers = new ArrayList<>();
        /**
         * The link is set both ways by setAssociatedDevice, so a pair always points at each other
         * in memory.
         */
        public DeviceImpl associatedDevice = null;

        public DeviceImpl(){super();}

        /**
         * Closes each parser and then empties the list, all while holding the lock, so no parser
         * can be added halfway through.
         */
        public void closeRegisteredParsers()
        {
            synchronized (registered_parsers)
            {
                for(Parser parser : registered_parsers)
                {
                    parser.close();
                }
                registered_parsers.clear();
            }
        }

        public void unregister_parser(Parser parser)
        {
            synchronized (registered_parsers) {
                registered_parsers.remove(parser);
            }
        }

        /**
         * Keeps at most one parser per exact class. A second parser of a class that is already
         * registered is ignored and is not closed here.
         */
        public void register_parser(Parser new_parser)
        {
            synchronized (registered_parsers) {
                boolean found = false;
                for (Parser parser : registered_parsers) {
                    if (parser.getClass().equals(new_parser.getClass())) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    registered_parsers.add(new_parser);
                }
            }

        }

        /**
         * Matches by assignability, so asking for a base class returns the first registered
         * subclass instance. Returns null when none match.
         */
        public<T extends Parser> T get_parser(Class<T> potential_parser_class)
        {
            synchronized (registered_parsers) {
                for (Parser parser : registered_parsers) {
                    if (potential_parser_class.isAssignableFrom(parser.getClass())) {
                        return (T) parser;
                    }
                }
            }
            return null;
        }

        /**
         * True if any registered parser currently lists the sensor; false when no parsers are
         * registered.
         */
        public boolean parserHasCapability(Sensor sensor)
        {
            synchronized (registered_parsers)
            {
                for(Parser parser : registered_parsers)
                {
                    if(parser.capabilities.contains(sensor))
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        public void parsersRemoveCapability(Sensor sensor)
        {
            synchronized (registered_parsers)
            {
                for(Parser parser : registered_parsers)
                {
                    parser.removeCapability(sensor);
                }
            }
        }

        public DeviceImpl getAssociatedDevice()
        {
            return this.associatedDevice;
        }

        /**
         * Links both devices in memory; a null argument throws NullPointerException when the
         * back-link is set. Any previous partner keeps its own link to this device.
         */
        public void setAssociatedDevice(DeviceImpl device)
        {
            associatedDevice = device;
            associatedDevice.associatedDevice = this;
        }

        /**
         * The in-memory link is always made. The Realm link is written only if both devices
         * already have saved rows; otherwise the transaction does nothing.
         */
        public void saveAssociatedDevice(final DeviceImpl associated)
        {
            setAssociatedDevice(associated);

            Realm realmInstance = Realm.getDefaultInstance();

            realmInstance.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmQuery<RealmDevice> query = realm.where(RealmDevice.class);
                    query.equalTo("key", DeviceImpl.this.getDeviceIdentifier());
                    RealmDevice realmDevice = query.findFirst();

                    query = realm.where(RealmDevice.class);
                    query.equalTo("key", associated.getDeviceIdentifier());
                    RealmDevice associatedRealmDevice = query.findFirst();

                    if(realmDevice != null && associatedRealmDevice != null)
                    {
                        realmDevice.realmSet$associated_device(associatedRealmDevice);
                        associatedRealmDevice.realmSet$associated_device(realmDevice);
                    }
                }
            });

            realmInstance.close();
        }

        /**
         * A partner must be another device on the same transport, with exactly the same set of
         * potential capabilities.
         */
        public boolean canBeAssociatedDevice(IDevice other)
        {
            if(other != null && !sameDevice(other) && ( (isBluetoothDevice() && other.isBluetoothDevice()) || (isANTDevice() && other.isANTDevice()) || (isFakeDevice() && other.isFakeDevice()) ) )
            {
                // Comparing as sets ignores order and duplicates: [POW, CAD] equals [CAD, POW].
                Set<Sensor> thisCapabilities = new HashSet<>(getPotentialCapabilities());
                Set<Sensor> otherCapabilities = new HashSet<>(other.getPotentialCapabilities());
                return thisCapabilities.equals(otherCapabilities);
            }

            return false;
        }

        /**
         * The return value tells whether a saved row exists, and onDeviceFound uses it as the
         * decision to connect.
         */
        public synchronized boolean load()
        {
            //restore the saved settings of this device, if any
            boolean result = false;

            Realm realmInstance = Realm.getDefaultInstance();
            RealmQuery<RealmDevice> query = realmInstance.where(RealmDevice.class);
            query.equalTo("key", getDeviceIdentifier());
            RealmDevice realmDevice = query.findFirst();

            if(realmDevice != null)
            {
                result = true;
                updateFromRealm(realmDevice);

                // With a saved row, each parser's capability sets are emptied.
                synchronized (registered_parsers) {
                    for (Parser parser : registered_parsers) {
                        parser.capabilities.clear();
                        parser.unneededCapabilities.clear();
                    }
                }
            }
            else
            {
                // Without a saved row, the selection is emptied and all parsers are closed and
                // dropped.
                ArrayList<Sensor> emptySelectedCapabilities = new ArrayList<>();
                setSelectedCapabilities(emptySelectedCapabilities);

                closeRegisteredParsers();
            }

            realmInstance.close();

            return result;
        }
    }

    public enum STATE
    {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Called once for each device snapshot by getAvailableDevices.
     */
    public interface ScanCallback {
        void onScanEvent(Device event);
    }

    /**
     * Carried by ScanRequestEventListener; nothing posts one yet.
     */
    public static class ScanRequestEvent { }

    /**
     * Keyed by getDeviceIdentifier; getDeviceImpl(Device) looks devices up by that same string.
     */
    public HashMap<String, DeviceImpl> mDevices = new HashMap<String, DeviceImpl>();
    /**
     * Every state change and update is pushed here, and deviceObservable turns each push into a
     * view item.
     */
    public PublishSubject<DeviceImpl> devicesFound = PublishSubject.create();
    /**
     * Once set by close, onDeviceFound stops connecting or disconnecting devices but still returns
     * view items.
     */
    public final AtomicBoolean closing = new AtomicBoolean(false);

    public Disposable scanDisposable;
    public Observable<Device> deviceObservable;

    /**
     * Sets up a map-and-filter pipeline over devicesFound. share() makes onDeviceFound run once
     * per pushed device however many subscribers there are.
     */
    public Receiver(MainService ctx)
    {
        deviceObservable = devicesFound.doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Throwable {
                throw e;
            }
        })
                .map(new Function<DeviceImpl, Device>() {
            @Override
            public Device apply(DeviceImpl deviceImpl) throws Throwable {
                return onDeviceFound(ctx, deviceImpl);
            }
        }).filter(new Predicate<Device>() {
            @Override
            public boolean test(Device Device) throws Throwable {
                return (Device != null);
            }
        }).share();

        // This subscription keeps the shared pipeline running even when no other subscriber
        // exists, so connect decisions are made as devices are pushed.
        scanDisposable = deviceObservable.subscribe();
    }

    /**
     * Also runs again for each state change pushed by setDeviceConnecting and the related methods.
     * On the pass after setDeviceConnecting, the state is CONNECTING and a row exists, so neither
     * branch fires and no loop starts.
     */
    public Device onDeviceFound(MainService ctx, DeviceImpl device)
    {
        boolean defaultConnect = device.load();
        if(!closing.get())
        {
            // Connect only when the device is disconnected and saved. Disconnect only when it is
            // connecting or connected and not saved. The other cases are left alone.
            if (device.isDisconnected() && defaultConnect)
            {
                connect(ctx, device);
            } else if (!device.isDisconnected() && !defaultConnect) {
                disconnect(ctx, device);
            }
        }
        return device.getViewItem();
    }

    /**
     * The cast is unchecked; asking for the wrong subclass fails with ClassCastException when the
     * result is assigned.
     */
    public final <T extends DeviceImpl> T getDeviceImpl(Device device)
    {
        return (T)mDevices.get(device.getDeviceIdentifier());
    }

    /**
     * Returns the argument only if the map holds it, found by a linear scan of the values.
     */
    public final <T extends DeviceImpl> T getDeviceImpl(DeviceImpl device)
    {
        return mDevices.containsValue(device) ? (T)device :  null;
    }

    public abstract void startScan(MainService ctx);
    public abstract void stopScan();

    /**
     * Sets closing first, so any emission still being processed does not start a connect, and then
     * ends the constructor's subscription.
     */
    public void close(MainService ctx)
    {
        closing.set(true);
        scanDisposable.dispose();
    }

    public abstract void connect(MainService ctx, DeviceImpl device);
    public abstract void disconnect(MainService ctx, DeviceImpl device);

    /**
     * Emits after the state changes, so onDeviceFound and subscribers see CONNECTING.
     */
    public void setDeviceConnecting(MainService ctx, DeviceImpl device)
    {
        device.setConnectionState(STATE.CONNECTING);
        devicesFound.onNext(device);
    }

    /**
     * The device is emitted for every transport, but a notification is posted only for ANT and
     * Bluetooth devices.
     */
    public void setDeviceConnected(MainService ctx, DeviceImpl device)
    {
        device.setConnectionState(STATE.CONNECTED);
        devicesFound.onNext(device);

        String info;
        if(device.isANTDevice())
        {
            info = "(ANT+)";
        }
        else if (device.isBluetoothDevice())
        {
            info = "(Bluetooth)";
        }
        else
        {
            // Fake devices leave here without posting a notification.
            return;
        }

        MainActivity.postNotification(ctx, "Connected " + device.toString() + " " + info);
    }

    public void setDeviceDisconnected(MainService ctx, DeviceImpl device)
    {
        // The state is checked before it is changed, so only a device that was CONNECTED causes a
        // "Disconnected" notification.
        if(device.isConnected())
        {
            MainActivity.postNotification(ctx, "Disconnected " + device.toString());
        }
        device.setConnectionState(STATE.DISCONNECTED);
        devicesFound.onNext(device);
    }


    /**
     * Looks up the receiver's own instance by identifier and does nothing if the device is not
     * registered.
     */
    public void updateDevice(MainService ctx, Receiver.Device device)
    {
        Receiver.DeviceImpl deviceImpl = getDeviceImpl(device);
        if(deviceImpl != null)
        {
            updateDevice(deviceImpl);
        }
    }

    /**
     * The partner is emitted as well, so both sides of a linked pair are refreshed.
     */
    public void updateDevice(DeviceImpl device)
    {
        if(device != null)
        {
            this.devicesFound.onNext(device);

            DeviceImpl associatedDevice = device.getAssociatedDevice();
            if(associatedDevice != null) {
                this.devicesFound.onNext(associatedDevice);
            }
        }
    }

    /**
     * Calls back synchronously, once per registered device, with a detached view copy of it.
     */
    public final void getAvailableDevices(ScanCallback callback) {
        for(DeviceImpl device : mDevices.values()){
            callback.onScanEvent(device.getViewItem());
        }
    }

    /**
     * Lists the three activity type names with the given layouts, and uses spinner_popup_layout
     * for the dropdown.
     */
    public static ArrayAdapter<String> getActivityTypeSelectionArrayAdapter(final Context context, int dropdownResId, int textResId)
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, dropdownResId, textResId, defaultActivityTypes);
        adapter.setDropDownViewResource(R.layout.spinner_popup_layout);
        return adapter;
    }

    /**
     * Asks the application to stop, then posts a "Session saved." notification in green.
     */
    public static void finalizeWithProgressBar(final Context context)
    {
        MyApplication.request(context, new ICallback<MyApplication>() {
            @Override
            public void onResult(Exception exception, MyApplication myApplication) {
                myApplication.stop();
            }
        });
        MainActivity.postNotification(context, "Session saved.", Util.resolveColor(context, R.color.flatGreen));
    }

}
