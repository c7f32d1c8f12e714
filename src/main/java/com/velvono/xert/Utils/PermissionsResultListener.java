/*
 * Receives the outcome of a permission request: the permissions asked for, and whether every one
 * of them was granted.
 */
package com.velvono.xert.Utils;

public interface PermissionsResultListener {
    void didGetPermissionsResult(String[] allPermissions,boolean haveAllPermissions);
}
