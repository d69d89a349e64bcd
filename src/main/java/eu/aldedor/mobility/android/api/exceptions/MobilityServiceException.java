/*
 * Checked exception that MobilityExtension.getMobilityService throws when no MobilityService has
 * registered itself.
 */
package eu.aldedor.mobility.android.api.exceptions;

/**
 * Thrown when the MobilityService is needed but not running.
 */

public class MobilityServiceException extends Exception {

    public MobilityServiceException(String message) {
        super(message);
    }
}
