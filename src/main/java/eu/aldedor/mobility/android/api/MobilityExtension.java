/*
 * A process-wide holder through which code reaches the running MobilityService. The service fills
 * the field in onCreate and clears it in onDestroy. getMobilityService turns an empty field into a
 * checked exception, so every caller has to handle the service not running.
 */
package eu.aldedor.mobility.android.api;

import android.content.Context;

import eu.aldedor.mobility.android.api.exceptions.MobilityServiceException;
import eu.aldedor.mobility.android.services.MobilityService;

/**
 * Gives access to the running MobilityService. There is one instance per process.
 */

public class MobilityExtension {

    /**
     * Created lazily by getInstance and never reset, so the same holder outlives any number of
     * service starts and stops.
     */
    public static MobilityExtension instance;
    /**
     * The running service; MobilityService sets it when created and clears it when destroyed.
     */
    public MobilityService mobilityService;

    /**
     * @param context the current context
     * @return the one MobilityExtension of this process
     */
    public static synchronized MobilityExtension getInstance(Context context) {
        // Synchronized so two threads calling at once cannot create two holders and lose a service
        // reference set on one of them.
        if (instance == null) {
            instance = new MobilityExtension();
        }
        return instance;
    }

    /**
     * @return the running MobilityService
     * @throws MobilityServiceException when no MobilityService is running
     */
    public MobilityService getMobilityService() throws MobilityServiceException {
        // Null both before the first onCreate and after onDestroy; MobilityServiceTest checks the
        // throw after destroy.
        if (mobilityService == null) {
            throw new MobilityServiceException("MobilityService is not running");
        }
        return mobilityService;
    }
}
