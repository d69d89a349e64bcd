/*
 * Tests the audio output handler through a Robolectric MobilityService. Each test sets the shadow
 * AudioManager's output devices, starts the service with recording or tracking actions, and sends
 * HEADSET_PLUG broadcasts. It then checks which route metadata events were sent and whether a
 * receiver is still registered. The last test calls the static route builder directly to check the
 * order in which device types win.
 */
package eu.aldedor.mobility.android.services.handler;

import static android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
import static android.media.AudioDeviceInfo.TYPE_TELEPHONY;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import eu.aldedor.mobility.android.AppPreferences;
import eu.aldedor.mobility.android.models.MetaDataEvent;
import eu.aldedor.mobility.android.services.MobilityService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class AudioOutputReceiverTest {

    /**
     * Used both to trigger the handler and to probe whether its receiver is registered.
     */
    static final String HEADSET_PLUG = "android.intent.action.HEADSET_PLUG";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned in each test and destroyed after it, so the receiver never leaks between tests.
     */
    ServiceController<MobilityService> controller;

    @After
    public void destroyService() {
        controller.destroy();
    }

    /**
     * Replaces the whole output device list; devices left out are removed.
     */
    void outputs(int... types) {
        List<AudioDeviceInfo> devices = new ArrayList<>();
        for (int type : types) {
            devices.add(AudioDeviceInfoBuilder.newBuilder().setType(type).build());
        }
        shadowOf(app.getSystemService(AudioManager.class)).setOutputDevices(devices);
    }

    void start(String action) {
        // Prefixes the SDK's action namespace, so tests pass only the suffix, such as
        // started_recording.
        controller.withIntent(new Intent(app, MobilityService.class).setAction("eu.aldedor.mobility.android." + action)).startCommand(0, 0);
    }

    /** Sends one audio broadcast and returns the routes of the metadata events it caused. */
    List<Object> routesAfterBroadcast() {
        // Clearing first drops earlier broadcasts, so only the events this one broadcast causes
        // are counted.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(HEADSET_PLUG));
        // Broadcasts reach receivers through the main looper, which Robolectric runs only when
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> routes = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Skips the test's own HEADSET_PLUG, which is recorded in the same broadcast list.
            if (intent.getAction().equals("eu.aldedor.mobility.metadata_event")) {
                MetaDataEvent event = (MetaDataEvent) intent.getSerializableExtra("metadata_event");
                assertEquals("CALL_AUDIO_OUTPUT_EVENT", event.type);
                routes.add(event.name);
            }
        }
        return routes;
    }

    /**
     * True while some receiver is registered for HEADSET_PLUG, which is how the handler listens.
     */
    boolean listening() {
        return shadowOf(app).hasReceiverForIntent(new Intent(HEADSET_PLUG));
    }

    @Test
    public void recordingReportsEachNewRouteOnce() {
        // The devices are set before the service is created, so the handler's starting state
        // already includes them.
        outputs(TYPE_BUILTIN_SPEAKER, TYPE_BUILTIN_EARPIECE);
        controller = Robolectric.buildService(MobilityService.class).create();
        start("started_recording");

        // Adding a wired headset changes the route, giving one WIRED_HEADPHONES event; the repeat
        // broadcast with no change gives none.
        outputs(TYPE_BUILTIN_SPEAKER, TYPE_BUILTIN_EARPIECE, TYPE_WIRED_HEADSET);
        assertEquals(List.of("WIRED_HEADPHONES"), routesAfterBroadcast());
        assertEquals(List.of(), routesAfterBroadcast());
        outputs(TYPE_BUILTIN_SPEAKER, TYPE_BUILTIN_EARPIECE);
        assertEquals(List.of("BUILTIN_EARPIECE"), routesAfterBroadcast());
        // With speaker and earpiece both present, the earpiece wins until speakerphone is on,
        // which switches the route to the speaker.
        app.getSystemService(AudioManager.class).setSpeakerphoneOn(true);
        assertEquals(List.of("BUILTIN_SPEAKER"), routesAfterBroadcast());

        start("stoped_recording");
        // Stopping the recording unregisters the receiver.
        assertFalse(listening());
    }

    @Test
    public void collectingInSensingFollowsActivityTrackingInstead() {
        // With this preference on, listening follows activity tracking, and the recording actions
        // have no effect either way.
        new AppPreferences(app).setCollectingDataInSensingEnabled(true);
        controller = Robolectric.buildService(MobilityService.class).create();
        start("started_recording");
        assertFalse(listening());
        start("start_activity_tracking");
        assertTrue(listening());
        start("stoped_recording");
        assertTrue(listening());
        start("stop_activity_tracking");
        assertFalse(listening());
    }

    @Test
    public void currentRouteFollowsPriority() {
        // Each row of devices pairs with the expected route below it, e.g. earpiece, wired headset
        // and speaker gives WIRED_HEADPHONES, since Bluetooth is absent and wired outranks both
        // built-ins.
        controller = Robolectric.buildService(MobilityService.class).create();
        int[][] devices = {
                {TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER, TYPE_WIRED_HEADSET, TYPE_BLUETOOTH_A2DP},
                {TYPE_BUILTIN_EARPIECE, TYPE_WIRED_HEADSET, TYPE_BUILTIN_SPEAKER},
                {TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER},
                {TYPE_BUILTIN_SPEAKER},
                {TYPE_TELEPHONY},
        };
        // The order shows the priority: Bluetooth, then wired, then earpiece, then speaker; a
        // telephony device alone maps to an empty route.
        String[] routes = {"BLUETOOTH_AUDIO_DEVICE", "WIRED_HEADPHONES", "BUILTIN_EARPIECE", "BUILTIN_SPEAKER", ""};
        for (int i = 0; i < routes.length; i++) {
            outputs(devices[i]);
            // The static builder needs only a context, so it is checked without a broadcast or a
            // recording.
            assertEquals(routes[i], AudioOutputReceiver.buildAudioOutputEvent(controller.get()).name);
        }
    }
}
