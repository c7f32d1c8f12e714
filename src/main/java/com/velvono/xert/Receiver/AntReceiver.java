/*
 * Finds ANT+ sensors through the plugin's multi-device search and connects each one by requesting
 * access from the matching ANT+ plugin with a parser that receives its data. startScan replaces
 * any running search, and onDeviceFound turns each result into an AntDevice with a mapped name, a
 * numeric type string and a list of potential sensors, stores it in mDevices and emits it on
 * devicesFound. connect and reconnect later parse that type string back to choose a parser and
 * plugin call, deferred through an AsyncTask so the request is made from onPostExecute. The shared
 * closing flag, locked on itself, blocks new searches and queued connections once close has begun,
 * and close then closes every device's registered parsers.
 */
package com.velvono.xert.Receiver;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.velvono.xert.MainService;
import com.velvono.xert.Utils.XertLogger;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class AntReceiver extends Receiver {

    public static final String TAG = "AntReceiver";

    /**
     * Hands this instance to AntParser through a static setter each time a receiver is built.
     */
    public AntReceiver(MainService ctx){
        super(ctx);
        AntParser.setReceiver(this);
    }

    @Override
    public void connect(MainService ctx, DeviceImpl dev) {
        // The lookup result is cast to AntDevice; a null result is ignored, and only a device in
        // the disconnected state is reconnected, so connecting one that is already connecting or
        // connected does nothing.
        AntDevice ant_device = (AntDevice)getDeviceImpl(dev);
        if( ant_device != null && ant_device.isDisconnected()) {
            reconnect(ctx, ant_device);
        }
    }
    public void reconnect(final MainService ctx, final AntDevice d) {
        // Nothing happens once close has set the flag; otherwise the device is marked connecting
        // at once, before the access request, which only runs later from onPostExecute.
        if(closing.get()==false) {
            setDeviceConnecting(ctx, d);
            // doInBackground returns at once, so execute only defers run() to onPostExecute on the
            // main thread, after the current call has returned.
            class DeviceRunnable extends AsyncTask<Void, Void, Void> implements java.lang.Runnable {
                public AntDevice d;
                public DeviceRunnable(AntDevice d) {
                    this.d = d;
                }
                public void run() {
                    final DeviceType deviceType;
                    int device_num = d.getAntNumber();
                    // connection_type is the integer string that onDeviceFound stored from
                    // getIntValue, parsed back here; a non-numeric string marks the device
                    // disconnected and returns before any parser is made.
                    try{
                        deviceType = DeviceType.getValueFromInt(Integer.parseInt(d.connection_type));}
                    catch(NumberFormatException e){
                        setDeviceDisconnected(ctx, d);
                        return;
                    }
                    XertLogger.log("ANT: connecting " + deviceType.toString() + ": " + device_num);

                    AntParser parser = null;

                    // Each case builds the parser for its type, binds it to the device and display
                    // name, and passes it as both receivers of the plugin's access request; the
                    // handle that request returns is stored on the parser as its release handle.
                    switch(deviceType) {
                        case BIKE_SPD:
                            AntParser.Speed speedParser = new AntParser.Speed(ctx);
                            parser = speedParser;
                            parser.setDevice(d);
                            speedParser.init(d.display_name);
                            parser.setReleaseHandle(
                                    AntPlusBikeSpeedDistancePcc.requestAccess(ctx, device_num, 0,false, parser,parser)
                            );
                            break;
                        case BIKE_CADENCE:
                            // Cad takes the display name and device in its constructor, so no
                            // separate setDevice or init call is made.
                            parser = new AntParser.Cad(ctx,d.display_name, d);
                            parser.setReleaseHandle(
                                    AntPlusBikeCadencePcc.requestAccess(ctx,device_num, 0, false, parser,parser)
                            );
                            break;
                        case BIKE_SPDCAD:
                            // Same parser and plugin as BIKE_CADENCE; only the boolean argument
                            // differs, true here for the combined speed-and-cadence type.
                            parser = new AntParser.Cad(ctx,d.display_name, d);
                            parser.setReleaseHandle(
                                    AntPlusBikeCadencePcc.requestAccess(ctx,device_num, 0, true, parser,parser)
                            );
                            break;
                        case BIKE_POWER:
                            AntParser.Power pwrParser = new AntParser.Power(ctx);
                            parser = pwrParser;
                            parser.setDevice(d);
                            pwrParser.init(d.display_name);
                            parser.setReleaseHandle(
                                    AntPlusBikePowerPcc.requestAccess(ctx,device_num, 0, parser,parser)
                            );
                            break;
                        case HEARTRATE:
                            AntParser.HeartRate hrParser = new AntParser.HeartRate(ctx);
                            parser = hrParser;
                            parser.setDevice(d);
                            hrParser.init(d.display_name);
                            parser.setReleaseHandle(
                                    AntPlusHeartRatePcc.requestAccess(ctx,device_num, 0, parser,parser)
                            );
                            break;
                        case STRIDE_SDM:
                            AntParser.Stride strideParser = new AntParser.Stride(ctx);
                            parser = strideParser;
                            parser.setDevice(d);
                            strideParser.init(d.display_name);
                            parser.setReleaseHandle(
                                    AntPlusStrideSdmPcc.requestAccess(ctx,device_num, 0, parser,parser)
                            );
                            break;
                        case FITNESS_EQUIPMENT:
                            AntParser.FitnessEquipment fitnessParser = new AntParser.FitnessEquipment(ctx);
                            parser = fitnessParser;
                            parser.setDevice(d);
                            fitnessParser.init(d.display_name);
                            // Fitness equipment uses requestNewOpenAccess, which takes the fitness
                            // parser once more as an extra handler.
                            parser.setReleaseHandle(AntPlusFitnessEquipmentPcc.requestNewOpenAccess(
                                    ctx, device_num, 0, parser, parser, fitnessParser)
                            );
                            break;
                    }
                    // Types not listed above leave parser null, and nothing is registered.
                    if(parser != null) d.register_parser(parser);
                }
                public Void doInBackground(Void... params) {
                    return null;
                }

                /**
                 * Runs on the main thread while holding the closing lock that close also takes
                 * when setting the flag, so a connection either starts before closing is marked or
                 * is skipped; it is also skipped while the service has no shift controller.
                 */
                public void onPostExecute(Void result) {
                    synchronized (closing) {
                        if(closing.get()==false && ctx.getShiftController()!=null) run();
                    }
                }

            }

            new DeviceRunnable(d).execute();
        }
    }

    @Override
    public void disconnect(MainService ctx, DeviceImpl dev) {
        // Only a device that is found and not already disconnected is handled: its parsers are
        // closed first, then it is marked disconnected.
        AntDevice ant_device = (AntDevice)getDeviceImpl(dev);
        if( ant_device != null && !ant_device.isDisconnected()) {
            ant_device.closeRegisteredParsers();
            setDeviceDisconnected(ctx, ant_device);
        }
    }

    @Override
    public void close(MainService ctx) {
        // Parent cleanup runs first; the flag is then set under the lock onPostExecute holds, so
        // no queued connection starts afterwards, and finally the search and each stored device's
        // parsers are closed.
        super.close(ctx);
        synchronized (closing) {
            closing.set(true);
        }
        stopScan();
        for(DeviceImpl d : mDevices.values()) {
            d.closeRegisteredParsers();
        }
    }
    /**
     * Null whenever no search is running; startMultiDeviceSearch only creates a search while this
     * is null, and each stop path closes it and sets it back to null.
     */
    public MultiDeviceSearch multiDeviceSearch;
    public ScheduledThreadPoolExecutor mExecutor = new ScheduledThreadPoolExecutor(1);

    //Stops the search once every saved device is connected
    public synchronized void stopScanIfAllSavedDevicesConnected(Context ctx) {
        // Returns at the first saved device that is unknown here or not connected, leaving the
        // search running; with no saved devices the loop is skipped and the search is closed.
        List<Device> saved_devices = loadDevices(ctx);
        for(Device d : saved_devices) {
            AntDevice ant_device = (AntDevice)getDeviceImpl(d);
            if( ant_device == null || !ant_device.isConnected())
                return;
        }
        if(multiDeviceSearch != null) {
            multiDeviceSearch.close();
            multiDeviceSearch = null;
        }
    }
    public synchronized void startMultiDeviceSearch(Context ctx) {
        // Does nothing while a search already exists or after close has set the flag, and is
        // synchronized with stopScanIfAllSavedDevicesConnected.
        if(multiDeviceSearch == null && closing.get()==false) {
            class CustomSearchCallbacks implements
                    MultiDeviceSearch.SearchCallbacks, MultiDeviceSearch.RssiCallback {
                /**
                 * Maps the search's result IDs to the devices created for them, so onRssiUpdate,
                 * which only receives an ID, can find the device.
                 */
                public HashMap<Integer,AntDevice> rssiResultMap;

                public CustomSearchCallbacks() {
                    rssiResultMap = new HashMap<>();
                }

                @Override
                public void onSearchStarted(final MultiDeviceSearch.RssiSupport s) {
                    // When the search reports RSSI as available the map is replaced by an empty
                    // one; otherwise the map built in the constructor is kept.
                    if(s.compareTo(MultiDeviceSearch.RssiSupport.AVAILABLE) == 0) {
                        rssiResultMap = new HashMap<Integer, AntDevice>();
                    }
                }

                @Override
                public void onDeviceFound(final com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult deviceFound) {
                    // The plugin's type text is mapped to the app's names: exact matches are tried
                    // first, then substring matches, and any other text is kept; for example "Bike
                    // Power Sensors" becomes "Power Meter".
                    String type_name = deviceFound.getAntDeviceType().toString();

                    if ("Fitness Equipment Devices".equals(type_name)) {
                          type_name = "Controllable Trainer";
                    }
                    else if ("Bike Power Sensors".equals(type_name)) {
                        type_name = "Power Meter";
                    }
                    else {
                        if (type_name.contains("Fitness Equipment")) {
                            type_name = "Controllable Trainer";
                        }
                        else if (type_name.contains("Bike Power")) {
                            type_name = "Power Meter";
                        }
                    }


                    // The lookup key is the ANT number followed by the mapped name, e.g. 12345
                    // with "Power Meter" gives "12345Power Meter"; when a device is found under
                    // it, that device is reused and only emitted again.
                    AntDevice ant_device = (AntDevice)mDevices.get(deviceFound.getAntDeviceNumber() + type_name);
                    if(ant_device == null) {
                        ant_device = new AntDevice();
                        ant_device.setAntNumber(deviceFound.getAntDeviceNumber());
                        ant_device.display_name = type_name;
                        // Stores the type's integer value as text; reconnect parses it back with
                        // Integer.parseInt and DeviceType.getValueFromInt to choose the parser.
                        ant_device.connection_type = Integer.toString(deviceFound.getAntDeviceType().getIntValue());
                        XertLogger.log("ANT: found device " + ant_device.display_name + " " + ant_device.getAntNumber());

                        List<Sensor> sensors = new ArrayList<>();
                        // Lists the sensors each type may supply; UNKNOWN, which mDeviceTypes
                        // includes, matches no branch and gets an empty list, and reconnect's
                        // switch has no case for it either.
                        DeviceType deviceType = deviceFound.getAntDeviceType();
                        if ( deviceType == DeviceType.BIKE_SPDCAD){
                            sensors.add(Sensor.CAD);
                            sensors.add(Sensor.SPD);
                        }
                        else if (deviceType == DeviceType.BIKE_SPD){
                            sensors.add(Sensor.SPD);
                        }
                        else if (deviceType == DeviceType.BIKE_CADENCE){
                            sensors.add(Sensor.CAD);
                        }
                        else if (deviceType == DeviceType.BIKE_POWER){
                            sensors.add(Sensor.POW);
                            sensors.add(Sensor.TOR);
                            sensors.add(Sensor.CAD);
                            sensors.add(Sensor.SPD);

                        }
                        else if (deviceType == DeviceType.HEARTRATE){
                            sensors.add(Sensor.HRM);
                        }
                        else if (deviceType == DeviceType.STRIDE_SDM){
                            sensors.add(Sensor.STRS);
                            sensors.add(Sensor.STRC);
                        }
                        else if (deviceType == DeviceType.FITNESS_EQUIPMENT){
                            sensors.add(Sensor.FEC);
                            sensors.add(Sensor.POW);
                            sensors.add(Sensor.TOR);
                            sensors.add(Sensor.SPD);
                            sensors.add(Sensor.CAD);
                        }

                        ant_device.setPotentialCapabilities(sensors);

                        // Only devices created during this search are put in the map, so RSSI
                        // updates reach those alone; a device already stored in mDevices is not
                        // added.
                        if(rssiResultMap != null) {
                            rssiResultMap.put(deviceFound.resultID, ant_device);
                        }
                        mDevices.put( ant_device.getDeviceIdentifier(), ant_device );
                    }
                    // Emitted for every result, new or already stored, so subscribers see each
                    // repeated sighting.
                    devicesFound.onNext(ant_device);
                }

                @Override
                public void onSearchStopped(final RequestAccessResult reason) {

                }

                @Override
                public void onRssiUpdate(final int resultId, final int rssi) {
                    // An ID not in the map is ignored; a match updates that device's RSSI and
                    // emits it again.
                    AntDevice ant_device = rssiResultMap.get(resultId);
                    if(ant_device != null) {
                        ant_device.updateRssi(rssi);
                        devicesFound.onNext(ant_device);
                    }
                }
            }

            final CustomSearchCallbacks callbacks = new CustomSearchCallbacks();

            //Forces every shared preferences lookup made by the search into private mode
            ContextWrapper c = new ContextWrapper( ctx ){ @Override
            public SharedPreferences getSharedPreferences(final String name, final int mode) {
                return super.getSharedPreferences( name, MODE_PRIVATE );
            } };

            // One callbacks object serves as both the search and the RSSI callbacks, and the
            // search covers each type in mDeviceTypes.
            multiDeviceSearch = new MultiDeviceSearch(c, mDeviceTypes, callbacks, callbacks );
        }
    }

    /**
     * Device types the multi-device search looks for, filled once by the static block below; it
     * includes UNKNOWN.
     */
    public static final EnumSet<DeviceType> mDeviceTypes = EnumSet.noneOf(DeviceType.class);
    static {
        mDeviceTypes.add(DeviceType.BIKE_CADENCE);
        mDeviceTypes.add(DeviceType.BIKE_SPD);
        mDeviceTypes.add(DeviceType.BIKE_SPDCAD);
        mDeviceTypes.add(DeviceType.BIKE_POWER);
        mDeviceTypes.add(DeviceType.HEARTRATE);
        mDeviceTypes.add(DeviceType.STRIDE_SDM);
        mDeviceTypes.add(DeviceType.FITNESS_EQUIPMENT);
        mDeviceTypes.add(DeviceType.UNKNOWN);
    }
    @Override
    public void startScan(MainService ctx) {
        // Any running search is closed first, so a fresh search starts with new callbacks and an
        // empty RSSI map.
        stopScan();
        startMultiDeviceSearch(ctx);
    }

    @Override
    public void stopScan() {
        // Closes the search and clears the field so a later startMultiDeviceSearch can create a
        // new one; with no search running it does nothing.
        if(multiDeviceSearch != null) {
            multiDeviceSearch.close();
            multiDeviceSearch = null;
        }
    }

    public static class AntDevice extends DeviceImpl {
        /**
         * The device key becomes the ANT number in decimal and the key type "ANT_NUMBER"; for
         * example 12345 gives the key "12345".
         */
        public void setAntNumber(int ant_number) {
            device_key = Integer.toString(ant_number);
            device_type = "ANT_NUMBER";
        }
    }

    /**
     * Reads the arguments as alternating Integer keys and String values, e.g. (1, "a", 2, "b")
     * gives {1="a", 2="b"}; a repeated key keeps its last value, an odd count throws
     * ArrayIndexOutOfBoundsException on the missing value, and a mistyped argument throws
     * ClassCastException.
     */
    public static Map<Integer, String> mapBuild(final Object ... vars) {
        final Map<Integer, String> buildMap = new HashMap<Integer, String>();
        for(int i = 0; i < vars.length; i += 2){
            buildMap.put( (Integer)vars[i], (String)vars[i+1]);
        }
        return buildMap;
    }

    static {
        mapBuild(
            1, "Garmin",
            2, "garmin_fr405_antfs",
            3, "zephyr",
            4, "dayton",
            5, "idt",
            6, "SRM",
            7, "Quarq",
            8, "iBike",
            9, "saris",
            10, "spark_hk",
            11, "Tanita",
            12, "Echowell",
            13, "dynastream_oem",
            14, "nautilus",
            15, "dynastream",
            16, "Timex",
            17, "metrigear",
            18, "xelic",
            19, "beurer",
            20, "cardiosport",
            21, "a_and_d",
            22, "hmm",
            23, "Suunto",
            24, "thita_elektronik",
            25, "gpulse",
            26, "clean_mobile",
            27, "pedal_brain",
            28, "peaksware",
            29, "saxonar",
            30, "lemond_fitness",
            31, "dexcom",
            32, "Wahoo Fitness",
            33, "octane_fitness",
            34, "archinoetics",
            35, "the_hurt_box",
            36, "citizen_systems",
            37, "Magellan",
            38, "osynce",
            39, "holux",
            40, "concept2",
            42, "one_giant_leap",
            43, "ace_sensor",
            44, "brim_brothers",
            45, "xplova",
            46, "perception_digital",
            47, "bf1systems",
            48, "pioneer",
            49, "spantec",
            50, "metalogics",
            51, "4iiiis",
            52, "seiko_epson",
            53, "seiko_epson_oem",
            54, "ifor_powell",
            55, "maxwell_guider",
            56, "star_trac",
            57, "breakaway",
            58, "alatech_technology_ltd",
            59, "mio_technology_europe",
            60, "Rotor",
            61, "geonaute",
            62, "id_bike",
            63, "Specialized",
            64, "wtek",
            65, "physical_enterprises",
            66, "north_pole_engineering",
            67, "BKOOL",
            68, "Cateye",
            69, "Stages Cycling",
            70, "Sigmasport",
            71, "TomTom",
            72, "peripedal",
            73, "Wattbike",
            76, "moxy",
            77, "ciclosport",
            78, "powerbahn",
            79, "acorn_projects_aps",
            80, "lifebeam",
            81, "Bontrager",
            82, "wellgo",
            83, "scosche",
            84, "magura",
            85, "woodway",
            86, "elite",
            87, "nielsen_kellerman",
            88, "dk_city",
            89, "Tacx",
            90, "direction_technology",
            91, "magtonic",
            92, "1partcarbon",
            93, "inside_ride_technologies",
            94, "sound_of_motion",
            95, "stryd",
            255, "development",
            257, "healthandlife",
            258, "Lezyne",
            259, "scribe_labs",
            260, "Zwift",
            261, "watteam",
            262, "recon",
            263, "favero_electronics",
            264, "dynovelo",
            265, "Strava",
            5759, "actigraphcorp"
        );
    }
}
