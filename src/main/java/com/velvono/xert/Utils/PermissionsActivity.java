/*
 * Implemented by an activity that can request a set of permissions and report the outcome to the
 * given listener.
 */
package com.velvono.xert.Utils;

public interface PermissionsActivity {
    void requestPermissions(String[] allPermissions, PermissionsResultListener listener);
}
