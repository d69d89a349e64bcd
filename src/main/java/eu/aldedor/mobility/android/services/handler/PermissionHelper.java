/*
 * One static check that gathers the runtime permissions beacon detection depends on, varying with
 * the Android version.
 */
package eu.aldedor.mobility.android.services.handler;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime permission checks.
 */

public class PermissionHelper {

    /**
     * @param context the current context
     * @return true when the permissions for beacon detection are granted: fine location, and from
     * Android 12 on Bluetooth scan
     */
    public static boolean hasBeaconPermissions(Context context) {
        // Fine location is needed on every version, so its absence ends the check before the
        // version test.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Below Android 12 (S), BLUETOOTH_SCAN is not a runtime permission, so the short-circuit
        // returns true there on location alone.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }
}
