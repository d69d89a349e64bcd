/*
 * One static query that answers whether Bluetooth can be used right now, covering both missing
 * hardware and a switched-off adapter.
 */
package eu.aldedor.mobility.android.util;

import android.bluetooth.BluetoothAdapter;

/**
 * Bluetooth state queries.
 */

public class BluetoothHelper {

    /**
     * @return true when the device has a Bluetooth adapter and it is on
     */
    public static boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on devices without Bluetooth hardware, hence the null
        // check before isEnabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
