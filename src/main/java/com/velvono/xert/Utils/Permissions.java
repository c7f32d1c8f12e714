/*
 * Decides which runtime permissions location updates need, checks whether they are granted and
 * requests them. Because isBackgroundLocationPermissionRequired returns false, the basic set with
 * request code 2 is the one used. On Android 12 and later, request adds two Bluetooth permissions
 * to whichever set is asked for. wasPermissionGranted reads the name and result arrays passed back
 * after a permission request.
 */
package com.velvono.xert.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;

public class Permissions {
    /**
     * Asks for BLUETOOTH_ADMIN along with the two location permissions, though the grant check
     * does not test it.
     */
    public static final String[] basicLocationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_ADMIN,
    };

    public static final String[] backgroundLocationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    };

    /**
     * Only fine location, or background location in the background case, decides the result;
     * coarse location is not checked. From Android 12 BLUETOOTH_SCAN must be granted too.
     */
    public static boolean havePermissionsForLocationUpdates(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        String packageName = activity.getPackageName();

        int basicServicePermission = pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,packageName);
        int backgroundPermission = pm.checkPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION,packageName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && pm.checkPermission(Manifest.permission.BLUETOOTH_SCAN,packageName) != PackageManager.PERMISSION_GRANTED)
            return false;

        if (isBackgroundLocationPermissionRequired()) {
            return backgroundPermission == PackageManager.PERMISSION_GRANTED;
        } else {
            return basicServicePermission == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Returns the shared static array itself, without the Android 12 Bluetooth additions that
     * request appends.
     */
    public static String[] requiredPermissionsForLocationUpdates() {
        if (isBackgroundLocationPermissionRequired()) {
            return backgroundLocationPermissions;
        } else {
            return basicLocationPermissions;
        }
    }

    /**
     * The background set uses request code 1 and the basic set code 2, as the result handler
     * expects.
     */
    public static void requestPermissionsForLocationUpdates(Activity activity) {
        if (isBackgroundLocationPermissionRequired()) {
            request(activity,backgroundLocationPermissions,1);
        } else {
            request(activity,basicLocationPermissions,2);
        }
    }

    /**
     * From Android 12 the BLE sensors also need BLUETOOTH_SCAN and BLUETOOTH_CONNECT, asked with
     * either set.
     */
    public static void request(Activity activity,String[] permissions,int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Copies into a longer array so the shared static sets stay unchanged. For example,
            // the three-item basic set becomes five, with scan and connect in the last two slots.
            permissions = Arrays.copyOf(permissions, permissions.length + 2);
            permissions[permissions.length - 2] = Manifest.permission.BLUETOOTH_SCAN;
            permissions[permissions.length - 1] = Manifest.permission.BLUETOOTH_CONNECT;
        }
        ActivityCompat.requestPermissions(activity,permissions,requestCode);
    }

    /**
     * True only if the named permission appears with a granted result. A null or empty results
     * array counts as denied, as after a cancelled request. Names and results are paired by index,
     * so the two arrays must line up.
     */
    public static boolean wasPermissionGranted(String permission,String[] permissions,int[] grantResults) {
        if (grantResults==null || grantResults.length==0)
            return false;

        for (int i=0;i<permissions.length;i++) {
            String permission2 = permissions[i];
            int grantResult = grantResults[i];

            if (permission2.equals(permission) && grantResult==PackageManager.PERMISSION_GRANTED)
                return true;
        }

        return false;
    }

    public static boolean isBackgroundLocationPermissionRequired() {
        // Fixed at false, so every caller here takes the basic-location branch.
        return false;
    }
}
