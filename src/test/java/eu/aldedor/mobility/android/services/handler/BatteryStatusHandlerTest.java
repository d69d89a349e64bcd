/*
 * Tests the battery handler through a Robolectric MobilityService. Each test sets the
 * BatteryManager capacity, sends a bare ACTION_BATTERY_CHANGED, and checks the SDK broadcasts.
 * Metadata events show up as name and value, and plain actions by their name. The tests cover
 * level reporting, the metadata switch, the low-battery notification at the default warning level
 * of 15 and its clearing, the notification tap, and turning the notification off.
 */
package eu.aldedor.mobility.android.services.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;

import eu.aldedor.mobility.android.AppPreferences;
import eu.aldedor.mobility.android.models.MetaDataEvent;
import eu.aldedor.mobility.android.services.MobilityService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusHandlerTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to look up posted notifications by id and to check that their channel exists.
     */
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    ServiceController<MobilityService> controller;

    @Before
    public void createService() {
        // The level is set before creation, so the handler starts at 50.
        level(50);
        controller = Robolectric.buildService(MobilityService.class).create();
    }

    @After
    public void destroyService() {
        controller.destroy();
    }

    void level(int percent) {
        // Robolectric's BatteryManager returns this property, so the handler reads it as the
        // current level.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent);
    }

    void start(String action) {
        controller.withIntent(new Intent(app, MobilityService.class).setAction(action)).startCommand(0, 0);
    }

    /** Sets the level, sends ACTION_BATTERY_CHANGED and returns the broadcasts the SDK sent. */
    List<String> broadcastsAtLevel(int percent) {
        level(percent);
        shadowOf(app).clearBroadcastIntents();
        // The broadcast carries no level extra, so the handler has to read the level from the
        // BatteryManager property set just above.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        return sent();
    }

    /** The SDK's broadcasts since the last clear, a metadata event as its name and value. */
    List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            MetaDataEvent event = (MetaDataEvent) intent.getSerializableExtra("metadata_event");
            if (event != null) {
                assertEquals("PHONE_BATTERY_EVENT", event.type);
                sent.add(event.name + " " + event.value);
            } else if (!intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                sent.add(intent.getAction());
            }
        }
        // Clearing after reading means each call sees only what happened since the last one.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void reportsEachNewLevel() {
        // Drops broadcasts sent during creation, so the first sent() shows only what starting the
        // recording caused.
        shadowOf(app).clearBroadcastIntents();
        start("eu.aldedor.mobility.android.started_recording");
        // Starting a recording reports the current level at once, here the 50 set before creation.
        assertEquals(List.of("BATTERY_LEVEL_CHANGED 50"), sent());
        assertEquals(List.of("BATTERY_LEVEL_CHANGED 40"), broadcastsAtLevel(40));
        assertEquals(40, BatteryStatusHandler.currentBatteryLevel());
        // A change event at an unchanged level reports nothing, so each level is sent once.
        assertEquals(List.of(), broadcastsAtLevel(40));
    }

    @Test
    public void metadataSensingOffIgnoresRecording() {
        // With metadata sensing off, neither the start nor a level change sends anything.
        new AppPreferences(app).setMetaDataSensingEnabled(false);
        shadowOf(app).clearBroadcastIntents();
        start("eu.aldedor.mobility.android.started_recording");
        assertEquals(List.of(), sent());
        assertEquals(List.of(), broadcastsAtLevel(40));
    }

    @Test
    public void lowBatteryNotifiesOnceAndClearsAboveTheWarningLevel() throws Exception {
        start("eu.aldedor.mobility.android.started_recording");
        // 15 equals the warning level and counts as low, so the level event comes first and
        // battery_low follows.
        assertEquals(List.of("BATTERY_LEVEL_CHANGED 15", "eu.aldedor.mobility.battery_low"), broadcastsAtLevel(15));
        Notification notification = shadowOf(notifications).getNotification(NotificationHandler.notificationId);
        assertEquals("Low battery", shadowOf(notification).getContentTitle());
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("Your battery is running low."));
        assertNotEquals(0, notification.getSmallIcon().getResId());
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertEquals(MobilityService.CHANNEL_TWO, notification.getChannelId());

        // The notification is cancelled by hand; dropping further to 10 must not post it again or
        // resend battery_low, since the low state holds.
        notifications.cancel(NotificationHandler.notificationId);
        assertEquals(List.of("BATTERY_LEVEL_CHANGED 10"), broadcastsAtLevel(10));
        assertNull(shadowOf(notifications).getNotification(NotificationHandler.notificationId));

        // Tapping the notification brings the app's launch activity to the front.
        ComponentName launcher = new ComponentName(app, "eu.aldedor.mobility.android.MainActivity");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        // The tap's PendingIntent starts MobilityService, which Robolectric only records; the test
        // hands that intent to onStartCommand itself.
        notification.contentIntent.send();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 0);
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());

        // 16 is above 15, so the state returns to ok and the alert is removed.
        assertEquals(List.of("BATTERY_LEVEL_CHANGED 16", "eu.aldedor.mobility.battery_ok"), broadcastsAtLevel(16));
        assertNull(shadowOf(notifications).getNotification(NotificationHandler.notificationId));
    }

    @Test
    public void lowBatteryNotificationCanBeTurnedOff() {
        // With the notification turned off, the battery_low broadcast is still sent but nothing is
        // posted.
        new AppPreferences(app).setLowBatteryNotificationEnabled(false);
        start("eu.aldedor.mobility.android.started_recording");
        assertEquals(List.of("BATTERY_LEVEL_CHANGED 15", "eu.aldedor.mobility.battery_low"), broadcastsAtLevel(15));
        assertNull(shadowOf(notifications).getNotification(NotificationHandler.notificationId));
    }
}
