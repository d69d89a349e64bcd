/*
 * Static helpers that turn SDK events into broadcasts for the host app. Plain events are bare
 * actions; metadata events share one action and carry a MetaDataEvent extra. Every intent is
 * limited to the app's own package.
 */
package eu.aldedor.mobility.android.services;

import android.content.Context;
import android.content.Intent;

import eu.aldedor.mobility.android.models.MetaDataEvent;

/**
 * Sends the SDK's events to the app as broadcasts limited to the app's own package.
 */

public class MobilityActions {

    /**
     * Send an event
     *
     * @param context the current context
     * @param action  the action of the broadcast
     */
    public static void fireMobilityEvent(Context context, String action) {
        // setPackage makes the broadcast go only to receivers in this app's package.
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }

    /**
     * Send a metadata event as the Serializable extra "metadata_event"
     *
     * @param context the current context
     * @param event   the event to send
     */
    public static void addMetadataEvent(Context context, MetaDataEvent event) {
        // Every metadata event uses this single action; receivers tell the events apart by the
        // type and name of the extra.
        Intent intent = new Intent("eu.aldedor.mobility.metadata_event").setPackage(context.getPackageName());
        // Receivers read it back with getSerializableExtra under this same key.
        intent.putExtra("metadata_event", event);
        context.sendBroadcast(intent);
    }

    /**
     * Send the new audio output route as metadata event
     *
     * @param context the current context
     * @param route   the resolved route
     */
    public static void recordingHandlerAudioOutputChanged(Context context, String route) {
        // The route is the event's name and value stays null; an empty route string is sent as it
        // is.
        addMetadataEvent(context, new MetaDataEvent("CALL_AUDIO_OUTPUT_EVENT", route));
    }

    public static void sendBatteryLow(Context context) {
        // A bare action with no extras; which level triggered it is reported separately as a
        // metadata event.
        fireMobilityEvent(context, "eu.aldedor.mobility.battery_low");
    }

    public static void sendBatteryOk(Context context) {
        // Sent when the level rises back above the warning level, as BatteryStatusHandlerTest
        // shows at 16 against the default 15.
        fireMobilityEvent(context, "eu.aldedor.mobility.battery_ok");
    }
}
