// Stand-in for FTDI's D2xx USB serial library (com.ftdi.j2xx, not on Maven Central): lists and
// opens the devices a test or the start command attaches with attach().
package com.ftdi.j2xx;

import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class D2xxManager {

    public static class D2xxException extends IOException {
        public D2xxException(String message) {
            super(message);
        }
    }

    public static class FtDeviceInfoListNode {
        public String description;
        public String serialNumber;
    }

    private static final D2xxManager instance = new D2xxManager();
    private static final List<FT_Device> attached = new CopyOnWriteArrayList<>();

    private D2xxManager() {
    }

    public static D2xxManager getInstance(Context context) throws D2xxException {
        return instance;
    }

    /** Not in the library: plugs in a device, which is listed from the next createDeviceInfoList. */
    public static FT_Device attach(String description, String serialNumber) {
        FT_Device d = new FT_Device(description, serialNumber);
        attached.add(d);
        return d;
    }

    /** Not in the library: unplugs the device. */
    public static void detach(FT_Device d) {
        attached.remove(d);
    }

    // Returns the number of devices attached.
    public int createDeviceInfoList(Context context) {
        return attached.size();
    }

    // Fills list with the first numDevs devices; returns how many were filled.
    public int getDeviceInfoList(int numDevs, FtDeviceInfoListNode[] list) {
        int n = Math.min(Math.min(numDevs, list.length), attached.size());
        for (int i = 0; i < n; i++) {
            FtDeviceInfoListNode node = new FtDeviceInfoListNode();
            node.description = attached.get(i).description;
            node.serialNumber = attached.get(i).serialNumber;
            list[i] = node;
        }
        return n;
    }

    // Null when no device has that index.
    public FT_Device openByIndex(Context context, int index) {
        if (index < 0 || index >= attached.size()) return null;
        FT_Device d = attached.get(index);
        d.open();
        return d;
    }
}
