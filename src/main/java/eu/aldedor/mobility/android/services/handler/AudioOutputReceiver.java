package eu.aldedor.mobility.android.services.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import eu.aldedor.mobility.android.api.MobilityApi;
import eu.aldedor.mobility.android.models.MetaDataEvent;
import eu.aldedor.mobility.android.services.MobilityActions;
import eu.aldedor.mobility.android.services.MobilityService;
import eu.aldedor.mobility.android.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Captures changes in audio output devices (Earpiece, Loudspeaker, Bluetooth) and converts them to events.
 *
 */

public class AudioOutputReceiver extends BroadcastReceiver implements MobilityService.IntentHandler {

    public static final String TAG = AudioOutputReceiver.class.getSimpleName();

    public boolean registered;
    /**
     * Last reported route. The constructor seeds it, so the first broadcast reports only a real
     * change, not the route that was already active.
     */
    public String audioOutput = "";
    public Context context;
    public AudioManager audioManager;

    /**
     * Create a new AudioOutputReceiver listening for audio device changes
     *
     * @param context the context the receiver is registered to or is being called by
     */
    public AudioOutputReceiver(Context context) {
        super();
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Reads the current route at construction so that registering does not emit an event for
        // the route already in use.
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (devices != null) {
            audioOutput = resolveOutputDevice(devices, audioManager.isSpeakerphoneOn());
        }
    }

    /**
     * Get the current output device
     *
     * @param context the context whose audioManager is being queried
     * @return a metadata event with the currently active output device, or null if no devices are available
     */
    public static MetaDataEvent buildAudioOutputEvent(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (devices != null) {
            String audioOutput = resolveOutputDevice(devices, am.isSpeakerphoneOn());
            // When devices are found but none has a known type, the value is an empty string, not
            // null. Null is returned only when getDevices returns null.
            return new MetaDataEvent("CALL_AUDIO_OUTPUT_EVENT", audioOutput);
        }
        return null;
    }

    /**
     * Resolves the output device from the list of all available audio devices
     *
     * @param devices the availableDevices of the audio mananger
     * @param speakerphoneOn whether the speakerphone is on, as the audio manager reports it
     * @return The name of the resolved device
     */
    public static String resolveOutputDevice(AudioDeviceInfo[] devices, boolean speakerphoneOn) {
        // Several routes are usually listed at once, so the known types are collected first and
        // then one is picked by priority. Example: speaker, earpiece and an A2DP headset give
        // BLUETOOTH_AUDIO_DEVICE, while speaker and earpiece alone give BUILTIN_SPEAKER with the
        // speakerphone on and BUILTIN_EARPIECE with it off. A null array, an empty array or one
        // with no known type gives an empty string.
        List<String> resolvedDevices = new ArrayList<>();
        // Overwritten on every path that returns it, so this default is never returned as such.
        String resolvedDevice = "BUILTIN_EARPIECE";
        if (devices != null) {
            for (AudioDeviceInfo device : devices) {
                // Handle Bluetooth routes
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    // A2DP and SCO map to the same value, so a switch between the two Bluetooth
                    // profiles alone is not reported as a change.
                    resolvedDevices.add("BLUETOOTH_AUDIO_DEVICE");
                } else if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    resolvedDevices.add("BLUETOOTH_AUDIO_DEVICE");
                }

                // Handle other common routes
                else if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    resolvedDevices.add("BUILTIN_SPEAKER");
                } else if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    resolvedDevices.add("BUILTIN_EARPIECE");
                } else if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    // Headphones and headsets map to the same value, so swapping one for the other
                    // is not reported.
                    resolvedDevices.add("WIRED_HEADPHONES");
                } else if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    resolvedDevices.add("WIRED_HEADPHONES");
                }
            }

            // Apply priority logic — Bluetooth > Wired > Speaker > Earpiece. Both built-in routes
            // are listed on a phone, so the speaker wins over the earpiece only with the speakerphone on.
            if (resolvedDevices.contains("BLUETOOTH_AUDIO_DEVICE")) {
                resolvedDevice = "BLUETOOTH_AUDIO_DEVICE";
            } else if (resolvedDevices.contains("WIRED_HEADPHONES")) {
                resolvedDevice = "WIRED_HEADPHONES";
            } else if (resolvedDevices.contains("BUILTIN_SPEAKER") && (speakerphoneOn || !resolvedDevices.contains("BUILTIN_EARPIECE"))) {
                resolvedDevice = "BUILTIN_SPEAKER";
            } else if (resolvedDevices.contains("BUILTIN_EARPIECE")) {
                resolvedDevice = "BUILTIN_EARPIECE";
            } else {
                // Fallback if nothing matched
                resolvedDevice = "";
            }
            return resolvedDevice;
        }
        return "";
    }

    /**
     * Start the broadcast receiver
     */
    public void startListening() {
        IntentFilter filter = new IntentFilter();
        // Each of these actions only triggers a re-query in onReceive. The action is never
        // inspected, so adding an action here is enough to make it a trigger.
        filter.addAction("android.intent.action.ANALOG_AUDIO_DOCK_PLUG");
        filter.addAction("android.media.action.ANALOG_AUDIO_DOCK_PLUG");
        filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction("android.media.STREAM_DEVICES_CHANGED_ACTION");
        filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
        filter.addAction("android.intent.action.HEADSET_PLUG");
        filter.addAction("android.media.AUDIO_BECOMING_NOISY");

        context.registerReceiver(this, filter);
        registered = true;
    }

    /**
     * Stop the broadcast receiver
     */
    public void stopListening() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag makes repeated or early stops harmless.
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onIntent(Intent intent) {
        // An intent without an action throws NullPointerException here. With collecting-in-sensing
        // enabled, listening follows activity tracking; otherwise it follows recording, and the
        // other pair of actions is ignored.
        switch (Objects.requireNonNull(intent.getAction())) {
            case "eu.aldedor.mobility.android.started_recording" -> {
                if (!MobilityApi.getCollectingDataInSensingEnabled(context)) {
                    startListening();
                }
            }
            case "eu.aldedor.mobility.android.stoped_recording" -> {
                if (!MobilityApi.getCollectingDataInSensingEnabled(context)) {
                    stopListening();
                }
            }
            case "eu.aldedor.mobility.android.start_activity_tracking" -> {
                if (MobilityApi.getCollectingDataInSensingEnabled(context)) {
                    startListening();
                }
            }
            case "eu.aldedor.mobility.android.stop_activity_tracking" -> {
                if (MobilityApi.getCollectingDataInSensingEnabled(context)) {
                    stopListening();
                }
            }
            default -> {
            }
        }
    }

    /**
     * Checks if the audio output device has changed and triggers a metadata event in that case.
     *
     * @param context the current Context
     * @param intent  The Intent being received.
     */

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(TAG, "onReceive() intent.getAction():" + intent.getAction());
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (devices != null) {
            final String device = resolveOutputDevice(devices, audioManager.isSpeakerphoneOn());
            // Broadcasts arrive for many unrelated reasons, so only a change in the resolved route
            // is forwarded.
            if (!audioOutput.equals(device)) {
                Logger.log(TAG, "___________________ AUDIO OUTPUT DEVICE:" + device);
                // Audio Output Changed
                audioOutput = device;
                MobilityActions.recordingHandlerAudioOutputChanged(context, audioOutput);
            }
        }
    }
}
