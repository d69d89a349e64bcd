/*
 * Runs MobilityService's creation and destruction under Robolectric and checks the foreground
 * notification and the MobilityExtension registration on both sides.
 */
package eu.aldedor.mobility.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import eu.aldedor.mobility.android.api.MobilityExtension;
import eu.aldedor.mobility.android.api.exceptions.MobilityServiceException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MobilityServiceTest {

    @Test
    public void startRunsInForegroundAndRegistersWithTheExtension() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs only onCreate, with no onStartCommand, so the state checked below comes
        // from creation alone.
        ServiceController<MobilityService> controller = Robolectric.buildService(MobilityService.class).create();
        MobilityService service = controller.get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Id 1 is the foreground id passed to startForeground.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertSame(service.getCurrentNotification(), notification);
        // The title comes from the service_notification_title string resource, looked up by name.
        assertEquals("Mobility tracking", shadowOf(notification).getContentTitle());
        // A nonzero resource id shows the icon lookup found a drawable.
        assertNotEquals(0, notification.getSmallIcon().getResId());
        assertSame(service, MobilityExtension.getInstance(app).getMobilityService());

        controller.destroy();
        // After onDestroy the field is null again, so getMobilityService must throw.
        assertThrows(MobilityServiceException.class, () -> MobilityExtension.getInstance(app).getMobilityService());
    }
}
