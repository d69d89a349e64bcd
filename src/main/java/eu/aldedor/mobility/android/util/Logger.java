/*
 * Sends every SDK log line to Log.d at debug priority.
 */
package eu.aldedor.mobility.android.util;

import android.util.Log;

/**
 * Debug logging of the SDK.
 */

public class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
