/*
 * A process-wide singleton that resolves string resources by name at run time, so SDK code can ask
 * for texts by key. The host app can supply its own translations.
 */
package eu.aldedor.mobility.android.util;

import android.content.Context;

/**
 * Looks up the SDK's texts by their string resource name.
 */

public class LocalizationManager {

    public static LocalizationManager instance;
    public Context context;

    public LocalizationManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to an activity or
        // service after it is gone.
        this.context = context.getApplicationContext();
    }

    /**
     * The context passed on the first call is the only one used; later contexts are ignored.
     */
    public static synchronized LocalizationManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalizationManager(context);
        }
        return instance;
    }

    /**
     * @param key the name of a string resource
     * @return the text of that string resource
     */
    public String getString(String key) {
        // getIdentifier returns 0 when no string resource has this name, and getString(0) then
        // throws Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
    }
}
