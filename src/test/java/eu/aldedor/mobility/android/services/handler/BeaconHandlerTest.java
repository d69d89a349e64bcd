/*
 * Tests BeaconHandler inside a Robolectric MobilityService against the AltBeacon BeaconManager.
 * Setup stands in for a phone with Bluetooth LE, an enabled adapter and a bindable BeaconService,
 * and pairs one beacon through the preferences. The tests check binding and its preconditions, the
 * monitoring events for the paired region and their stored flag, Bluetooth on and off, ranging
 * results, and teardown.
 */
package eu.aldedor.mobility.android.services.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import eu.aldedor.mobility.android.AppPreferences;
import eu.aldedor.mobility.android.models.DetectedBeacon;
import eu.aldedor.mobility.android.models.MetaDataEvent;
import eu.aldedor.mobility.android.services.MobilityService;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BeaconHandlerTest {

    /**
     * The paired beacon's id1, also used as the id1 of every ranged test beacon.
     */
    static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    final Application app = RuntimeEnvironment.getApplication();
    final AppPreferences prefs = new AppPreferences(app);
    /**
     * A raw view of the SDK file, for keys AppPreferences writes but has no getter for.
     */
    final SharedPreferences stored = app.getSharedPreferences(AppPreferences.NAME, 0);
    /**
     * The same default adapter that BluetoothHelper checks, so shadow changes here reach the
     * handler.
     */
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    ServiceController<MobilityService> controller;
    BeaconHandler handler;
    BeaconManager beaconManager;

    @Before
    public void phone() {
        // AltBeacon checks for the Bluetooth LE feature, and the bind of BeaconService must be
        // routed to a real binder or it would never connect.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                Robolectric.setupService(BeaconService.class).onBind(new Intent(app, BeaconService.class)));
        shadowOf(adapter).setEnabled(true);
        // Tracking is on and a beacon with major 1 and minor 2 is paired, so creating the service
        // can start monitoring it.
        prefs.setBluetoothTrackingEnabled(true);
        prefs.setBeaconUuid(UUID);
        prefs.setBeaconMajor("1");
        prefs.setBeaconMinor("2");
    }

    @After
    public void destroyService() {
        controller.destroy();
    }

    /**
     * Both permissions are granted together, which passes the check on every API level.
     */
    void startService(boolean permissions) {
        if (permissions) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        }
        shadowOf(app).clearBroadcastIntents();
        controller = Robolectric.buildService(MobilityService.class).create();
        // Idling runs the queued bind callback and the broadcasts that follow from it.
        shadowOf(Looper.getMainLooper()).idle();
        // Read from the new service each time, since every call builds a fresh controller.
        handler = controller.get().beaconHandler;
        beaconManager = handler.beaconManager;
    }

    /** The SDK's broadcasts since the last call, a metadata event as its name. */
    List<String> sent() {
        // Idles first so pending broadcasts are recorded; a metadata event is shown as its type
        // and name.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            MetaDataEvent event = (MetaDataEvent) intent.getSerializableExtra("metadata_event");
            sent.add(event != null ? event.type + " " + event.name : intent.getAction());
        }
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    void bluetooth(int state) {
        // The adapter's state is set to match the broadcast, so a check of isEnabled agrees with
        // what was announced.
        shadowOf(adapter).setEnabled(state == BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    boolean bluetoothListening() {
        // True while a receiver for Bluetooth state changes is registered.
        return shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Test
    public void bindingMonitorsThePairedBeacon() throws Exception {
        startService(true);
        // After binding, BeaconService is started and reuses the service's own foreground
        // notification.
        assertTrue(beaconManager.isBound(handler));
        assertEquals(new ComponentName(app, BeaconService.class), shadowOf(app).getNextStartedService().getComponent());
        assertSame(controller.get().getCurrentNotification(), beaconManager.getForegroundServiceNotification());
        assertTrue(bluetoothListening());
        // The beaconDetection flag is stored, and the monitored region's ids come from the paired
        // beacon preferences.
        assertTrue(stored.getBoolean("beaconDetection", false));
        Region region = beaconManager.getMonitoredRegions().iterator().next();
        assertEquals(UUID, region.getId1().toString());
        assertEquals("1", region.getId2().toString());
        assertEquals("2", region.getId3().toString());
    }

    @Test
    public void bindingNeedsPermissionsAndTracking() {
        startService(false);
        // Without permissions, one BEACON_MISSING_PERMISSIONS broadcast is sent and nothing is
        // bound.
        assertEquals(List.of("eu.aldedor.mobility.BEACON_MISSING_PERMISSIONS"), sent());
        assertFalse(beaconManager.isBound(handler));
        // Destroyed here because the next startService replaces the controller; the After hook
        // then destroys only the second one.
        controller.destroy();

        // With tracking off, nothing is sent or bound and no Bluetooth receiver is registered,
        // even with permissions.
        prefs.setBluetoothTrackingEnabled(false);
        startService(true);
        assertEquals(List.of(), sent());
        assertFalse(beaconManager.isBound(handler));
        assertFalse(bluetoothListening());
    }

    @Test
    public void monitoringReportsThePairedBeacon() {
        // Leaving the region always sends this pair: a BEACON_EVENT metadata event, then the plain
        // exit action.
        List<String> exit = List.of("BEACON_EVENT BEACON_DISCONNECTED", "eu.aldedor.mobility.paired_beacon_exit");
        startService(true);
        // AltBeacon determines the first state itself: nothing seen yet, so outside.
        assertEquals(exit, sent());
        MonitorNotifier notifier = beaconManager.getMonitoringNotifiers().iterator().next();
        // A state determination alone sends nothing; only enter and exit callbacks report.
        notifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, handler.monitorRegion);
        assertEquals(List.of(), sent());
        notifier.didEnterRegion(handler.monitorRegion);
        assertEquals(List.of("BEACON_EVENT BEACON_CONNECTED", "eu.aldedor.mobility.paired_beacon_enter"), sent());
        assertTrue(stored.getBoolean("closeToBeacon", false));
        // A second enter while already inside sends nothing.
        notifier.didEnterRegion(handler.monitorRegion);
        assertEquals(List.of(), sent());
        notifier.didExitRegion(handler.monitorRegion);
        assertEquals(exit, sent());
        assertFalse(stored.getBoolean("closeToBeacon", true));

        bluetooth(BluetoothAdapter.STATE_OFF);
        // Turning Bluetooth off sends the exit pair after the test's own broadcast and removes
        // every monitored region.
        assertEquals(List.of(BluetoothAdapter.ACTION_STATE_CHANGED, exit.get(0), exit.get(1)), sent());
        assertTrue(beaconManager.getMonitoredRegions().isEmpty());
        bluetooth(BluetoothAdapter.STATE_ON);
        // Turning it back on monitors the paired region again; like the first start, it begins
        // outside, so the exit pair is sent again.
        assertEquals(List.of(BluetoothAdapter.ACTION_STATE_CHANGED, exit.get(0), exit.get(1)), sent());
        assertEquals(UUID, beaconManager.getMonitoredRegions().iterator().next().getId1().toString());
    }

    @Test
    public void scanningKeepsTheBeaconsOfTheLatestCycle() {
        startService(true);
        // With no scan UUID stored, the ranged region has a null id1 and so matches any beacon.
        handler.startBeaconScanning();
        Region region = beaconManager.getRangedRegions().iterator().next();
        assertNull(region.getId1());
        RangeNotifier notifier = beaconManager.getRangingNotifiers().iterator().next();
        // Each ranging callback replaces the list, mapping id1, id2, id3 and the Bluetooth name to
        // uuid, major, minor and deviceName.
        notifier.didRangeBeaconsInRegion(List.of(beacon("1", "Car"), beacon("2", "Bike")), region);
        List<DetectedBeacon> detected = handler.getDetectedBeacons();
        assertEquals(2, detected.size());
        assertEquals(UUID, detected.get(0).uuid);
        assertEquals("7", detected.get(0).major);
        assertEquals("1", detected.get(0).minor);
        assertEquals("Car", detected.get(0).deviceName);
        assertEquals("Bike", detected.get(1).deviceName);
        // The newer cycle's one beacon replaces the two from before rather than being added to
        // them.
        notifier.didRangeBeaconsInRegion(List.of(beacon("3", "Bus")), region);
        assertEquals("Bus", handler.getDetectedBeacons().get(0).deviceName);
        assertEquals(1, handler.getDetectedBeacons().size());
        handler.stopBeaconScanning();
        assertTrue(beaconManager.getRangedRegions().isEmpty());

        // With a scan UUID stored, the next scan ranges only beacons with that id1.
        prefs.setScanBeaconUuid(UUID);
        handler.startBeaconScanning();
        assertEquals(UUID, beaconManager.getRangedRegions().iterator().next().getId1().toString());
    }

    static Beacon beacon(String minor, String name) {
        // Every test beacon shares UUID and major 7, so the minor and the name tell them apart.
        return new Beacon.Builder().setId1(UUID).setId2("7").setId3(minor).setBluetoothName(name).build();
    }

    @Test
    public void destroyingTheServiceUnbinds() {
        startService(true);
        handler.startBeaconScanning();
        // Entering sets closeToBeacon, so the test can check that teardown clears it.
        beaconManager.getMonitoringNotifiers().iterator().next().didEnterRegion(handler.monitorRegion);
        assertTrue(stored.getBoolean("closeToBeacon", false));
        controller.destroy();
        // Destroying the service unbinds, removes both monitored and ranged regions, stores
        // closeToBeacon as false and drops the Bluetooth receiver.
        assertFalse(beaconManager.isBound(handler));
        assertTrue(beaconManager.getMonitoredRegions().isEmpty());
        assertTrue(beaconManager.getRangedRegions().isEmpty());
        assertFalse(stored.getBoolean("closeToBeacon", true));
        assertFalse(bluetoothListening());
    }
}
