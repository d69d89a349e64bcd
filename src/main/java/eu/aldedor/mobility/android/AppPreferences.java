/*
 * Typed getters and setters over one private SharedPreferences file, each bound to a fixed string
 * key and a default returned while that key is unset. Every setter calls apply(), which updates
 * the in-memory values at once and writes to disk in the background, so a later read in the same
 * process sees the new value. Callers make a new AppPreferences whenever they need one. That stays
 * consistent because Android hands back the same SharedPreferences object for the same file name
 * within a process.
 */
package eu.aldedor.mobility.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, kept in one SharedPreferences file.
 */

public class AppPreferences {

    /**
     * The file name; tests open the same file directly under this name to read keys this class
     * only writes.
     */
    public static final String NAME = "eu.aldedor.mobility.android.preferences";
    /**
     * Public so callers can read or edit raw keys, but the typed methods below are the only place
     * the keys and defaults are spelled out.
     */
    public final SharedPreferences preferences;

    /**
     * Open the SDK's preferences
     *
     * @param context the current context
     */
    public AppPreferences(Context context) {
        // MODE_PRIVATE keeps the file to this app's user id.
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public boolean getMetaDataSensingEnabled() {
        // Defaults to true, so metadata sensing is on until it is switched off.
        return preferences.getBoolean("metaDataSensing", true);
    }

    public void setMetaDataSensingEnabled(boolean enabled) {
        preferences.edit().putBoolean("metaDataSensing", enabled).apply();
    }

    public boolean getLowBatteryNotificationEnabled() {
        // Defaults to true; BatteryStatusHandlerTest shows that turning it off stops the
        // notification but not the battery_low broadcast.
        return preferences.getBoolean("lowBatteryNotification", true);
    }

    public void setLowBatteryNotificationEnabled(boolean enabled) {
        preferences.edit().putBoolean("lowBatteryNotification", enabled).apply();
    }

    public boolean isBluetoothTrackingEnabled() {
        // Off by default, so nothing beacon-related is bound until an app turns it on.
        return preferences.getBoolean("bluetoothTracking", false);
    }

    public void setBluetoothTrackingEnabled(boolean enabled) {
        preferences.edit().putBoolean("bluetoothTracking", enabled).apply();
    }

    public boolean getCollectingDataInSensingEnabled() {
        // Off by default, so audio metadata follows recording rather than activity tracking.
        return preferences.getBoolean("collectingDataInSensing", false);
    }

    public void setCollectingDataInSensingEnabled(boolean enabled) {
        preferences.edit().putBoolean("collectingDataInSensing", enabled).apply();
    }

    public int getBatteryWarningLevel() {
        // Default 15 percent; any stored int is returned unchecked, including values outside 0 to
        // 100.
        return preferences.getInt("batteryWarningLevel", 15);
    }

    public void setBatteryWarningLevel(int level) {
        preferences.edit().putInt("batteryWarningLevel", level).apply();
    }

    /**
     * @return the drawable name of the notification icon; the small icon adds "_small" to it
     */
    public String getNotificationIconName() {
        return preferences.getString("notificationIconName", "ic_notification");
    }

    public String getBeaconUuid() {
        // The paired beacon's ids are kept as decimal strings, with an empty string meaning unset.
        return preferences.getString("beaconUuid", "");
    }

    public void setBeaconUuid(String uuid) {
        preferences.edit().putString("beaconUuid", uuid).apply();
    }

    public String getBeaconMajor() {
        return preferences.getString("beaconMajor", "");
    }

    public void setBeaconMajor(String major) {
        preferences.edit().putString("beaconMajor", major).apply();
    }

    public String getBeaconMinor() {
        return preferences.getString("beaconMinor", "");
    }

    public void setBeaconMinor(String minor) {
        preferences.edit().putString("beaconMinor", minor).apply();
    }

    /**
     * @return the UUID that beacon scanning is limited to, or null to scan for any beacon
     */
    public String getScanBeaconUuid() {
        // Defaults to null rather than an empty string, because null is the value that means no
        // UUID filter.
        return preferences.getString("scanBeaconUuid", null);
    }

    public void setScanBeaconUuid(String uuid) {
        preferences.edit().putString("scanBeaconUuid", uuid).apply();
    }

    /**
     * @return the length of one beacon scan in milliseconds
     */
    public long getBeaconScanPeriod() {
        // With the defaults, one scan lasts 1100 ms and the next starts at once, since the pause
        // defaults to 0.
        return preferences.getLong("beaconScanPeriod", 1100);
    }

    /**
     * @return the pause between two beacon scans in milliseconds
     */
    public long getBeaconInBetweenScanPeriod() {
        // Zero means the scans run back to back.
        return preferences.getLong("beaconInBetweenScanPeriod", 0);
    }

    /**
     * Write-only here; no getter in this class reads it back, and BeaconHandlerTest reads the raw
     * key "beaconDetection".
     */
    public void setBeaconDetection(boolean enabled) {
        preferences.edit().putBoolean("beaconDetection", enabled).apply();
    }

    /**
     * Write-only here; BeaconHandlerTest reads the raw key "closeToBeacon", true inside the paired
     * beacon's region and false after exit or teardown.
     */
    public void setCloseToBeacon(boolean close) {
        preferences.edit().putBoolean("closeToBeacon", close).apply();
    }

    public void setBeaconScanningInProgress(boolean inProgress) {
        preferences.edit().putBoolean("beaconScanningInProgress", inProgress).apply();
    }
}
