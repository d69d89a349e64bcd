/*
 * Watches for one paired Bluetooth beacon through the AltBeacon library and turns entering and
 * leaving its region into metadata events, mobility events and the closeToBeacon preference.
 * bindBeaconService checks the tracking preference and permissions, sets up foreground scanning
 * with the service's current notification, and binds. The library then calls
 * onBeaconServiceConnect, which applies scan periods from preferences and starts monitoring a
 * region built from the stored UUID, major and minor. The bluetoothReceiver restarts monitoring
 * when Bluetooth comes on and stops it with an exit event when it goes off. Ranging through
 * startBeaconScanning is separate and only refills detectedBeacons.
 */
package eu.aldedor.mobility.android.services.handler;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.RemoteException;

import eu.aldedor.mobility.android.AppPreferences;
import eu.aldedor.mobility.android.api.MobilityExtension;
import eu.aldedor.mobility.android.api.exceptions.MobilityServiceException;
import eu.aldedor.mobility.android.models.DetectedBeacon;
import eu.aldedor.mobility.android.models.MetaDataEvent;
import eu.aldedor.mobility.android.services.MobilityActions;
import eu.aldedor.mobility.android.util.BluetoothHelper;
import eu.aldedor.mobility.android.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.service.BeaconService;

/**
 * Handler for automatic bluetooth beacon detection. Mobility will register itself as
 * callback and automatically reacts on beacon detection changes.
 */

public class BeaconHandler implements BeaconConsumer {

    public static final String TAG = BeaconHandler.class.getSimpleName();
    public final BeaconManager beaconManager;
    /**
     * Built with the handler but registered only by startBluetoothChangeListener; the prefs it
     * reads are set in the constructor, before any broadcast can arrive.
     */
    public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                Logger.log(TAG, "Bluetooth state changed new state: " + state);

                if (state == BluetoothAdapter.STATE_ON) {
                    // An empty stored UUID means no beacon is paired, so nothing is monitored.
                    if (!prefs.getBeaconUuid().isEmpty()) {
                        startBeaconMonitoring();
                    }
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    // Turning Bluetooth off always clears closeToBeacon and sends an exit event,
                    // even if the region was never entered; inBeaconRegion is left as it is, and
                    // the first state determined after monitoring restarts sets it again.
                    stopBeaconMonitoring();
                    prefs.setCloseToBeacon(false);
                    notifyBeaconExit();
                }
            }
        }
    };
    public Context context;
    public AppPreferences prefs;
    public Region monitorRegion;
    public Region scanRegion;
    /**
     * Its contents are replaced on each ranging callback, so it holds only the beacons seen in the
     * latest scan cycle; getDetectedBeacons hands out this same list.
     */
    public List<DetectedBeacon> detectedBeacons = new ArrayList<>();
    public boolean bluetoothListening = false;
    /**
     * Set by whichever monitor callback reports first; it keeps didEnterRegion and didExitRegion
     * from repeating a state that has already been reported.
     */
    public boolean inBeaconRegion = false;
    /**
     * True until the first didDetermineStateForRegion after monitoring starts.
     */
    public boolean awaitingRegionState = true;
    /**
     * Set just before bind and cleared first thing in unbindBeaconService.
     */
    public boolean bound = false;

    /**
     * Create a new BeaconHandler
     *
     * @param context the current context
     */
    public BeaconHandler(Context context) {
        this.context = context;
        prefs = new AppPreferences(context);
        detectedBeacons = new ArrayList<>();

        // Both are static library settings made before the manager is fetched; the region exit
        // period is in milliseconds, so 30000 is 30 seconds.
        BeaconManager.setAndroidLScanningDisabled(true);
        BeaconManager.setRegionExitPeriod(30000);

        // getInstanceForApplication returns one manager shared across the application.
        beaconManager = BeaconManager.getInstanceForApplication(context);

        // Detect the iBeacon frame layout:
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

        // The power saver is created only for its effect of following the app's foreground and
        // background state to switch the library's scan mode; the instance is not kept.
        new BackgroundPowerSaver(getApplicationContext());
    }

    /**
     * The library calls this once bind has connected its service; only then are scan periods
     * updated and monitoring started.
     */
    @Override
    public void onBeaconServiceConnect() {
        Logger.log(TAG, "onBeaconServiceConnect()");
        prefs.setBeaconDetection(true);

        beaconManager.setForegroundBetweenScanPeriod(prefs.getBeaconInBetweenScanPeriod());
        beaconManager.setForegroundScanPeriod(prefs.getBeaconScanPeriod());

        try {
            // updateScanPeriods pushes the foreground periods just set to the running service; on
            // a RemoteException the old periods stay and monitoring still starts.
            beaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Init and start monitoring
        if (!prefs.getBeaconUuid().isEmpty()) {
            startBeaconMonitoring();
        }
    }

    /**
     * Binds the beacon service if bluetooth tracking is enabled and the beacon permissions
     * are granted.
     */

    public void bindBeaconService() {
        Logger.log(TAG, "bindBeaconService()");
        // Each early return leaves bound false and nothing registered; a missing permission is
        // also reported as a mobility event.
        if (!new AppPreferences(context).isBluetoothTrackingEnabled()) {
            Logger.log(TAG, "Bluetooth tracking disabled");
            return;
        }

        if (!PermissionHelper.hasBeaconPermissions(getApplicationContext())) {
            Logger.log(TAG, "Missing permission for beacon");
            MobilityActions.fireMobilityEvent(getApplicationContext(), "eu.aldedor.mobility.BEACON_MISSING_PERMISSIONS");
            return;
        }

        try {
            // isBound stops a second call from binding twice; the foreground scanning setup inside
            // must come before bind, because the library accepts it only while not bound.
            if (!beaconManager.isBound(this)) {
                // use the current service notification to run as foreground service in background
                Notification notification = MobilityExtension.getInstance(context).getMobilityService()
                        .getCurrentNotification();

                Logger.log(TAG, "setting notification for foreground service: " + notification);
                // Scanning runs in a foreground service that shows the mobility service's current
                // notification under id 1; scheduled scan jobs are switched off because they
                // cannot be combined with foreground service scanning.
                beaconManager.enableForegroundServiceScanning(notification, 1);
                beaconManager.setEnableScheduledScanJobs(false);
                beaconManager.setBackgroundBetweenScanPeriod(prefs.getBeaconInBetweenScanPeriod());
                beaconManager.setBackgroundScanPeriod(prefs.getBeaconScanPeriod());
                Logger.log(TAG, "Notification for Foreground service set");
                // Init and start monitoring
                bound = true;
                // bind returns before the connection is made; monitoring begins later, in
                // onBeaconServiceConnect.
                beaconManager.bind(this);
                startBluetoothChangeListener();
            }
        } catch (RemoteException e) {
            Logger.log(TAG, e.getMessage());
            e.printStackTrace();
        } catch (MobilityServiceException e) {
            Logger.log(TAG, e.getMessage());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Logger.log(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stop monitoring and scanning and unbind from the beacon manager
     */
    public void unbindBeaconService() {
        Logger.log(TAG, "unbindBeaconService()");
        // Clears bound and closeToBeacon without sending an exit event; monitoring and ranging are
        // stopped while the service is still bound, and only then is it unbound.
        bound = false;
        prefs.setCloseToBeacon(false);

        if (beaconManager != null) {
            stopBeaconMonitoring();
            stopBeaconScanning();
            beaconManager.unbind(this);
            stopBluetoothChangeListener();
        }
    }

    /**
     * Start scanning for all available beacons
     */
    public void startBeaconScanning() {
        // A null scan UUID leaves the first identifier null, so the region matches beacons of any
        // UUID; major and minor are always wildcards.
        scanRegion = new Region("eu.aldedor.drivercopilot.beaconScanningRegion", prefs.getScanBeaconUuid() != null ? Identifier.parse(prefs.getScanBeaconUuid()) : null, null, null);
        Logger.log(TAG, "startBeaconScanning in region " + scanRegion);
        // Earlier range notifiers are removed first so that repeated calls do not stack callbacks
        // that each rewrite detectedBeacons.
        beaconManager.removeAllRangeNotifiers();
        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                Logger.log(TAG, "============================================");
                Logger.log(TAG, "didRangeBeaconsInRegion()");
                // Because the list is cleared before it is refilled, a cycle that sees no beacons
                // leaves it empty.
                detectedBeacons.clear();
                for (Beacon beacon : beacons) {
                    String uuid = beacon.getId1().toString();
                    String major = beacon.getId2().toString();
                    String minor = beacon.getId3().toString();
                    String deviceName = beacon.getBluetoothName();
                    Logger.log(TAG, String.format("DETECTED beacon with UUID:%s Major:%s  Minor:%s!", uuid, major, minor));
                    detectedBeacons.add(new DetectedBeacon(uuid, major, minor, deviceName));
                }
            }

        });

        try {
            Logger.log(TAG, "startRanging()");
            beaconManager.startRangingBeaconsInRegion(scanRegion);
        } catch (RemoteException | NullPointerException e) {
            Logger.log(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Start listening for bluetooth state changes to restart or stop the beacon monitoring.
     */
    public final void startBluetoothChangeListener() {
        Logger.log(TAG, "ForLogcat > startBluetoothChangeListener()");
        bluetoothListening = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * Start monitoring for available beacons from the beacon service.
     */
    public void startBeaconMonitoring() {
        // Monitoring needs Bluetooth on; when it is off this returns, and if the listener is
        // running the bluetoothReceiver calls it again once the state turns on.
        if (!BluetoothHelper.isBluetoothEnabled()) {
            Logger.log(TAG, "Can't start monitoring for beacons bluetooth is off");
            return;
        }

        // The region matches only the beacon whose UUID, major and minor are stored in
        // preferences; each call builds a new region and replaces monitorRegion.
        monitorRegion = new Region("eu.aldedor.drivercopilot.pairedBeaconRegion", Identifier.parse(prefs.getBeaconUuid()), Identifier.parse(prefs.getBeaconMajor()), Identifier.parse(prefs.getBeaconMinor()));
        Logger.log(TAG, "startMonitoringForBeacons in region " + monitorRegion);
        // Called from both onBeaconServiceConnect and the Bluetooth receiver, so old notifiers are
        // removed to keep a single set of callbacks.
        beaconManager.removeAllMonitorNotifiers();
        beaconManager.addMonitorNotifier(new MonitorNotifier() {

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                // only handle the first determined state after monitoring was started
                if (awaitingRegionState) {
                    awaitingRegionState = false;

                    // Example: monitoring starts with the beacon in range, so the first state is
                    // INSIDE; connected events are sent and inBeaconRegion becomes true, so a
                    // following didEnterRegion sends nothing. Any other state counts as outside.
                    if (state == MonitorNotifier.INSIDE) {
                        Logger.log(TAG, "region state: inside");
                        MetaDataEvent metaDataEvent = new MetaDataEvent("BEACON_EVENT", "BEACON_CONNECTED");
                        MobilityActions.addMetadataEvent(context, metaDataEvent);
                        MobilityActions.fireMobilityEvent(context, "eu.aldedor.mobility.paired_beacon_enter");
                        inBeaconRegion = true;
                        prefs.setCloseToBeacon(true);

                    } else {
                        Logger.log(TAG, "region state: outside(" + state + ")");
                        MetaDataEvent metaDataEvent = new MetaDataEvent("BEACON_EVENT", "BEACON_DISCONNECTED");
                        MobilityActions.addMetadataEvent(context, metaDataEvent);
                        MobilityActions.fireMobilityEvent(context, "eu.aldedor.mobility.paired_beacon_exit");

                        inBeaconRegion = false;
                        prefs.setCloseToBeacon(false);


                    }
                }
            }

            @Override
            public void didEnterRegion(Region region) {
                // Only dispatch the enter notification if we are not already inside the beacon region
                if (!inBeaconRegion) {
                    inBeaconRegion = true;
                    prefs.setCloseToBeacon(true);
                    notifyBeaconEnter();
                }
            }

            @Override
            public void didExitRegion(Region region) {
                // Only dispatch the exit notification if we were inside the beacon region
                if (inBeaconRegion) {
                    inBeaconRegion = false;
                    prefs.setCloseToBeacon(false);
                    notifyBeaconExit();
                    Logger.log(TAG, "didExitRegion");

                }
            }
        });

        try {
            beaconManager.startMonitoringBeaconsInRegion(monitorRegion);
            // The scanning-in-progress preference is set only when starting did not throw;
            // stopBeaconMonitoring clears it.
            prefs.setBeaconScanningInProgress(true);
        } catch (RemoteException | NullPointerException e) {
            Logger.log(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stop scanning for any beacons
     */
    public void stopBeaconScanning() {
        try {
            Logger.log(TAG, "stopBeaconScanning in region " + scanRegion);

            // A null scanRegion means ranging was never started or is already stopped, so repeated
            // calls do nothing.
            if (scanRegion != null) {
                beaconManager.stopRangingBeaconsInRegion(scanRegion);
                beaconManager.removeAllRangeNotifiers();
                scanRegion = null;
            }
        } catch (RemoteException | NullPointerException e) {
            Logger.log(TAG, e.getMessage());
            e.printStackTrace();


        }

    }

    /**
     * Stop the bluetooth listener
     */
    public final void stopBluetoothChangeListener() {
        Logger.log(TAG, "ForLogcat > stopBluetoothChangeListener()");
        if (bluetoothListening) {
            try {
                context.unregisterReceiver(bluetoothReceiver);
            } catch (IllegalArgumentException e) {
                Logger.log(TAG, "ForLogcat > stopBluetoothChangeListener() e:" + e);
            }
            bluetoothListening = false;
        }
    }

    /**
     * Stop the beacon monitoring from automatically connecting to paired beacons
     */
    public void stopBeaconMonitoring() {
        try {
            Logger.log(TAG, "stopMonitoringForBeacons in region " + monitorRegion);

            // Without a region the call does nothing; resetting awaitingRegionState lets the next
            // start report its first determined state again.
            if (monitorRegion != null) {
                beaconManager.stopMonitoringBeaconsInRegion(monitorRegion);
                beaconManager.removeAllMonitorNotifiers();
                prefs.setBeaconScanningInProgress(false);
                monitorRegion = null;
                awaitingRegionState = true;
            }
        } catch (RemoteException | NullPointerException e) {
            Logger.log(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Send Beacon connect metadata and callback event
     */
    public final void notifyBeaconEnter() {
        // Sends the same events as the INSIDE branch of the first region state; callers update
        // inBeaconRegion and closeToBeacon themselves.
        Logger.log(TAG, ">>> Dispatch MobilityCallbackEvents.PAIRED_BEACON_ENTER");
        // Log the connected beacon
        MetaDataEvent metaDataEvent = new MetaDataEvent("BEACON_EVENT", "BEACON_CONNECTED");
        MobilityActions.addMetadataEvent(context, metaDataEvent);
        MobilityActions.fireMobilityEvent(context, "eu.aldedor.mobility.paired_beacon_enter");
    }

    /**
     * Send Beacon disconnect metadata and callback event
     */
    public final void notifyBeaconExit() {
        Logger.log(TAG, ">>> Dispatch MobilityCallbackEvents.PAIRED_BEACON_EXIT");
        // Log the disconnect beacon
        MetaDataEvent metaDataEvent = new MetaDataEvent("BEACON_EVENT", "BEACON_DISCONNECTED");
        MobilityActions.addMetadataEvent(context, metaDataEvent);
        MobilityActions.fireMobilityEvent(context, "eu.aldedor.mobility.paired_beacon_exit");
    }

    /**
     * The library binds and unbinds its service through these BeaconConsumer methods, so they are
     * routed to the stored context.
     */
    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        // BeaconService is stopped as well as unbound, because bindService also started it, and an
        // unbind alone leaves a started service running.
        context.stopService(new Intent(context, BeaconService.class));
        context.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        // The flags passed by the library are replaced with BIND_AUTO_CREATE, and the service is
        // also started, with startForegroundService from Android 8 as a service started in the
        // background requires; true is returned whatever the bind result.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        return true;
    }


    /**
     * Returns the live list, which the next ranging callback clears and refills, so a caller
     * holding it sees it change.
     */
    public List<DetectedBeacon> getDetectedBeacons() {
        return detectedBeacons;
    }


    /**
     * Flag indicating if the beacon service is currently bound
     *
     * @return true if beacon tracking is enabled
     */
    public boolean isBound() {
        // Reports the flag this class manages, not whether the library connection is actually up.
        return bound;
    }
}
