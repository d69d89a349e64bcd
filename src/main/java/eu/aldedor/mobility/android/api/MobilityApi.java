/*
 * Static entry points that read one setting each, opening a fresh AppPreferences on the given
 * context for every call so the value is always read from the shared preferences object.
 */
package eu.aldedor.mobility.android.api;

import android.content.Context;

import eu.aldedor.mobility.android.AppPreferences;

/**
 * Settings of the SDK that the handlers read.
 */

public class MobilityApi {

    /**
     * @param context the current context
     * @return true when metadata is collected while activity tracking instead of while recording
     */
    public static boolean getCollectingDataInSensingEnabled(Context context) {
        // Returns false when the key was never written.
        return new AppPreferences(context).getCollectingDataInSensingEnabled();
    }

    /**
     * @param context the current context
     * @return the battery level in percent at or under which the battery counts as low
     */
    public static int getBatteryWarningLevel(Context context) {
        // Returns 15 when unset; the value is not range-checked.
        return new AppPreferences(context).getBatteryWarningLevel();
    }
}
