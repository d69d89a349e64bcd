/*
 * Mutable holder for one beacon found while ranging: the three ids as strings and its Bluetooth
 * name. BeaconHandlerTest shows major "7" and minor "1" kept as plain decimal text.
 */
package eu.aldedor.mobility.android.models;

/**
 * A beacon seen while scanning for beacons to pair.
 */

public class DetectedBeacon {

    public String uuid;
    public String major;
    public String minor;
    public String deviceName;

    public DetectedBeacon(String uuid, String major, String minor, String deviceName) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.deviceName = deviceName;
    }
}
