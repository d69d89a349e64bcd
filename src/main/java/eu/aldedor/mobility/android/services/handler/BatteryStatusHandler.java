/*
 * Records the battery level as metadata events while a recording or activity tracking runs, and
 * raises or clears a low battery notification around a warning level. The service passes each
 * action intent to onIntent, which starts or stops tracking. Starting records the current level at
 * once and registers batteryReceiver. Each later level change is compared against the static
 * lastBatteryLevel, which every instance shares and currentBatteryLevel reads. The lowPower flag
 * makes the low and ok broadcasts fire once for each crossing of the warning level rather than on
 * every change.
 */
package eu.aldedor.mobility.android.services.handler;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import eu.aldedor.mobility.android.AppPreferences;
import eu.aldedor.mobility.android.api.MobilityApi;
import eu.aldedor.mobility.android.models.MetaDataEvent;
import eu.aldedor.mobility.android.services.MobilityActions;
import eu.aldedor.mobility.android.services.MobilityService;
import eu.aldedor.mobility.android.util.LocalizationManager;
import eu.aldedor.mobility.android.util.Logger;

/**
 * Reacts on battery level changes.
 */

public class BatteryStatusHandler implements MobilityService.IntentHandler {

    public final static String TAG = BatteryStatusHandler.class.getSimpleName();
    /**
     * Stays -1 until the first startBatteryTracking and keeps its last value after tracking stops;
     * being static, it is the same for every instance.
     */
    public static int lastBatteryLevel = -1;
    public Context context;
    /**
     * Keeps batteryReceiver from being registered twice, and from being unregistered when it is
     * not registered.
     */
    public boolean tracking = false;
    /**
     * Set when a level at or below the warning level is seen and cleared when a level above it is
     * seen; stopBatteryTracking does not reset it, so a new session starts in the mode the last
     * one ended in.
     */
    public boolean lowPower = false;
    public BatteryManager batteryManager;

    /**
     * Create a new BatteryStatusHandler
     *
     * @param context the current service context
     */
    public BatteryStatusHandler(Context context) {
        this.context = context;
        batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
    }

    /**
     * Returns the last recorded battery level.
     *
     * @return the last recorded battery level in percent (0-100), or -1 if none was recorded yet
     */
    public static int currentBatteryLevel() {
        return lastBatteryLevel;
    }

    @Override
    public void onIntent(Intent intent) {
        String action = intent.getAction();
        // Preferences are read again for each intent, so a change to the sensing setting applies
        // from the next action on.
        AppPreferences prefs = new AppPreferences(context);

        // All actions are ignored while metadata sensing is off and tracking is not running, so
        // turning sensing off still lets a running tracking stop. started_recording always
        // starts, but start_activity_tracking starts only with collecting-in-sensing enabled.
        // Both stop actions stop every time, since stopBatteryTracking does nothing when tracking
        // is not running. An intent without an action throws NullPointerException at equals.
        if (prefs.getMetaDataSensingEnabled() || tracking) {
            if (action.equals("eu.aldedor.mobility.android.started_recording")) {
                startBatteryTracking();
            } else if (action.equals("eu.aldedor.mobility.android.stoped_recording")) {
                stopBatteryTracking();
            } else if (action.equals("eu.aldedor.mobility.android.start_activity_tracking")) {
                if (MobilityApi.getCollectingDataInSensingEnabled(context)) {
                    startBatteryTracking();
                }
            } else if (action.equals("eu.aldedor.mobility.android.stop_activity_tracking")) {
                stopBatteryTracking();
            }

        }
    }

    /**
     * Runs on every ACTION_BATTERY_CHANGED broadcast, which also covers plug, voltage and
     * temperature changes, so only a percentage that differs from lastBatteryLevel emits an event.
     */
    public final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Listen for changes in battery level
            int batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

            // Registering for the sticky battery broadcast delivers the current one right away;
            // since startBatteryTracking has just stored that level, the first delivery usually
            // emits nothing.
            if (lastBatteryLevel != batteryLevel) {
                lastBatteryLevel = batteryLevel;
                Logger.log(TAG, "Battery level changed: " + lastBatteryLevel + "% " + BatteryStatusHandler.this.batteryReceiver.toString());

                // Fire event data
                MetaDataEvent metaDataEvent = new MetaDataEvent("PHONE_BATTERY_EVENT", "BATTERY_LEVEL_CHANGED", lastBatteryLevel);
                MobilityActions.addMetadataEvent(context, metaDataEvent);

                // Example with a warning level of 20: a drop from 21 to 20 enters low power and
                // sends the low broadcast once; 19 and 18 only emit level events; a rise to 21
                // exits and sends the ok broadcast, while a level of exactly 20 never exits.
                if (batteryLevel <= MobilityApi.getBatteryWarningLevel(context) && !lowPower) {
                    Logger.log(TAG, "Enter low power mode");
                    lowPower = true;
                    triggerLowBatteryNotification();
                    MobilityActions.sendBatteryLow(context);
                } else if (batteryLevel > MobilityApi.getBatteryWarningLevel(context) && lowPower) {
                    Logger.log(TAG, "Exit low power mode");
                    lowPower = false;
                    clearLowBatteryNotification();
                    MobilityActions.sendBatteryOk(context);
                }
            }
        }
    };

    /**
     * Looks up the drawable named in the preferences and adds the _small suffix for the status bar
     * icon, so ic_app becomes ic_app_small; getIdentifier returns 0 when no such drawable exists.
     */
    public final int getNotificationIconId(Context context, boolean small) {
        String iconName = new AppPreferences(context).getNotificationIconName();

        if (small) {
            iconName = iconName + "_small";
        }
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }


    public final void triggerLowBatteryNotification() {
        AppPreferences appPreferences = new AppPreferences(context);

        // With the preference off nothing is built, neither the notification nor its
        // PendingIntent.
        if (!appPreferences.getLowBatteryNotificationEnabled()) {
            return;
        }

        // Tapping the notification starts MobilityService with the bring_app_to_foreground action.
        Intent intent = new Intent(context, MobilityService.class);
        intent.setAction("eu.aldedor.mobility.android.bring_app_to_foreground");
        PendingIntent launchIntent;

        // From Android 12 every PendingIntent must state its mutability, hence FLAG_MUTABLE there;
        // request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it on
        // each notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            launchIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            launchIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "eu.aldedor.mobility.android.CHANNEL_TWO");
        notificationBuilder.setSmallIcon(getNotificationIconId(context, true))
                .setContentIntent(launchIntent)
                .setContentTitle(LocalizationManager.getInstance(context).getString("low_battery_notification_title"))
                .setContentText(LocalizationManager.getInstance(context).getString("low_battery_notification_message"))
                .setTicker(LocalizationManager.getInstance(context).getString("low_battery_notification_message"))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(LocalizationManager.getInstance(context).getString("low_battery_notification_message"))
                        .setBigContentTitle(LocalizationManager.getInstance(context).getString("low_battery_notification_title")));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Shares the id of NotificationHandler's notification, so posting replaces whatever is
            // shown under that id, and clearLowBatteryNotification cancels that same id.
            notificationManager.notify(NotificationHandler.notificationId, notificationBuilder.build());
        }
    }

    public final void clearLowBatteryNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NotificationHandler.notificationId);
        }
    }

    /**
     * Start tracking changes in battery level.
     */
    public final void startBatteryTracking() {
        // A second start action, such as start_activity_tracking during a recording, must not
        // register the receiver or record the initial level again.
        if (tracking) {
            return;
        }
        Logger.log(TAG, "StartBatteryStatusTracking");
        // The initial level is recorded as an event before the receiver is registered, so every
        // session begins with one level event even if the battery never changes.
        lastBatteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        Logger.log(TAG, "Initial battery percentage: " + lastBatteryLevel + "%");
        MetaDataEvent metaDataEvent = new MetaDataEvent("PHONE_BATTERY_EVENT", "BATTERY_LEVEL_CHANGED", lastBatteryLevel);
        MobilityActions.addMetadataEvent(context, metaDataEvent);
        tracking = true;
        // Register battery status receiver
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(batteryReceiver, ifilter);
    }

    /**
     * Stop battery tracking
     */
    public void stopBatteryTracking() {
        if (tracking) {
            try {
                Logger.log(TAG, "StopBatteryStatusTracking");
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is logged, and tracking is still cleared so a later start can
                // register again.
                context.unregisterReceiver(batteryReceiver);
            } catch (IllegalArgumentException e) {
                Logger.log(TAG, "stopBatteryStatusTracking() e:" + e);
            }
            tracking = false;
        }
    }

}
