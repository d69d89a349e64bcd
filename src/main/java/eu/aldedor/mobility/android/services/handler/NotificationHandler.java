package eu.aldedor.mobility.android.services.handler;

/**
 * Notification ids of the SDK.
 */

public class NotificationHandler {

    /**
     * Id of the low-battery notification; MobilityService's own notification uses 1.
     */
    public static final int notificationId = 2;
}
