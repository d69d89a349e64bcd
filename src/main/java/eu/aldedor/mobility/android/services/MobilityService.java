/*
 * A started foreground service that makes the SDK's notification channels, goes into the
 * foreground with notification id 1, and registers itself with MobilityExtension. The audio and
 * battery handlers are kept in a list, and every start intent with an action goes to all of them,
 * except the bring-to-foreground action, which the service handles itself. The beacon handler is
 * made last, after the notification exists, and only binds and unbinds. onDestroy stops all three
 * handlers and clears the registration, so callers stop seeing a service that is going away.
 */
package eu.aldedor.mobility.android.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import eu.aldedor.mobility.android.api.MobilityExtension;
import eu.aldedor.mobility.android.services.handler.AudioOutputReceiver;
import eu.aldedor.mobility.android.services.handler.BatteryStatusHandler;
import eu.aldedor.mobility.android.services.handler.BeaconHandler;
import eu.aldedor.mobility.android.util.LocalizationManager;
import eu.aldedor.mobility.android.util.Logger;

import java.util.List;

/**
 * The foreground service of the SDK. It creates the handlers and hands every intent it is started
 * with to them.
 */

public class MobilityService extends Service {

    public static final String TAG = MobilityService.class.getSimpleName();
    /**
     * Low-importance channel used by the service's own persistent notification.
     */
    public static final String CHANNEL_ONE = "eu.aldedor.mobility.android.CHANNEL_ONE";
    /**
     * High-importance channel for alerts; the low-battery notification is posted here.
     */
    public static final String CHANNEL_TWO = "eu.aldedor.mobility.android.CHANNEL_TWO";

    public Notification notification;
    public AudioOutputReceiver audioOutputReceiver;
    public BatteryStatusHandler batteryStatusHandler;
    public BeaconHandler beaconHandler;
    /**
     * Holds the audio then the battery handler, in that order; the beacon handler is not listed,
     * so it never sees start intents.
     */
    public List<IntentHandler> intentHandlers;

    /**
     * Receives the intents the service is started with.
     */
    public interface IntentHandler {
        void onIntent(Intent intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(TAG, "onCreate()");
        LocalizationManager texts = LocalizationManager.getInstance(this);
        // Channels exist only from API 26, and the NotificationCompat builder ignores the channel
        // id on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ONE,
                    texts.getString("service_notification_title"), NotificationManager.IMPORTANCE_LOW));
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_TWO,
                    texts.getString("alerts_channel_name"), NotificationManager.IMPORTANCE_HIGH));
        }

        audioOutputReceiver = new AudioOutputReceiver(this);
        batteryStatusHandler = new BatteryStatusHandler(this);
        // List.of gives a fixed list, so handlers cannot be added after onCreate.
        intentHandlers = List.of(audioOutputReceiver, batteryStatusHandler);

        // Built after batteryStatusHandler exists, because the small icon id comes from that
        // handler.
        notification = new NotificationCompat.Builder(this, CHANNEL_ONE)
                .setSmallIcon(batteryStatusHandler.getNotificationIconId(this, true))
                .setContentTitle(texts.getString("service_notification_title"))
                .setContentText(texts.getString("service_notification_message"))
                .build();
        // Id 1 is the ongoing notification; the low-battery alert uses id 2 so the two never
        // replace each other.
        startForeground(1, notification);
        // Registered only once the service is in the foreground, so anything reaching it through
        // MobilityExtension finds the notification ready.
        MobilityExtension.getInstance(this).mobilityService = this;

        // Created after the notification, which BeaconHandlerTest shows is handed to the beacon
        // manager as its foreground notification.
        beaconHandler = new BeaconHandler(this);
        beaconHandler.bindBeaconService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(TAG, "onStartCommand() " + intent);
        // A restart gives no intent, and the first start may come without an action.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }
        // Handled here and not passed to the handlers; tapping the low-battery notification starts
        // the service with this action.
        if (intent.getAction().equals("eu.aldedor.mobility.android.bring_app_to_foreground")) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // The launch intent is null when the app has no launcher activity, in which case the
            // tap does nothing.
            if (launchIntent != null) {
                // Starting an activity from a Service context requires a new task.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
            }
        } else {
            // Each handler gets every action and must ignore the ones it does not handle.
            for (IntentHandler intentHandler : intentHandlers) {
                intentHandler.onIntent(intent);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy()");
        // The handlers are stopped before the registration is cleared, so code reaching the
        // service through MobilityExtension during teardown still finds it.
        audioOutputReceiver.stopListening();
        batteryStatusHandler.stopBatteryTracking();
        beaconHandler.unbindBeaconService();
        MobilityExtension.getInstance(this).mobilityService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes binding give no interface; the service is only ever started.
        return null;
    }

    /**
     * @return the notification the service runs in the foreground with
     */
    public Notification getCurrentNotification() throws RemoteException {
        // The same object passed to startForeground, and null only before onCreate has run.
        return notification;
    }
}
