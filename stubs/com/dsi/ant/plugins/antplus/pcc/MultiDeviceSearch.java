// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not on Maven Central): search
// for devices of given types; it finds the devices added to SimulatedAntDevices.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumSet;

public class MultiDeviceSearch extends com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch {

    public enum RssiSupport {
        AVAILABLE,
        UNAVAILABLE
    }

    public interface SearchCallbacks {
        void onSearchStarted(RssiSupport supportsRssi);

        void onDeviceFound(MultiDeviceSearchResult deviceFound);

        void onSearchStopped(RequestAccessResult reason);
    }

    public interface RssiCallback {
        void onRssiUpdate(int resultId, int rssi);
    }

    private final SearchCallbacks callbacks;

    // Callbacks come on the main thread; the simulated radio reports no signal strength.
    public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, final SearchCallbacks callbacks, RssiCallback rssiCallback) {
        super(deviceTypes);
        this.callbacks = callbacks;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callbacks.onSearchStarted(RssiSupport.UNAVAILABLE);
            }
        });
        start();
    }

    @Override
    protected void deviceFound(MultiDeviceSearchResult result) {
        callbacks.onDeviceFound(result);
    }
}
