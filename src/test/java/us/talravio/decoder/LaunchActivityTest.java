/*
 * Launches LaunchActivity under Robolectric and checks that it queued a start of DecoderService
 * and an activity start of MainActivity. It then feeds the recorded service intent through create
 * and onStartCommand. The service must be in the foreground with notification id 1, and the
 * notification must name a channel that was registered with the notification manager.
 */
package us.talravio.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest
{
    @Test
    public void startsDecoderServiceInTheForegroundAndOpensMainActivity()
    {
        Application application = RuntimeEnvironment.getApplication();
        // Pins the application package, so the activities and service below resolve within
        // us.talravio.decoder.
        assertEquals("us.talravio.decoder", application.getPackageName());
        Robolectric.buildActivity(LaunchActivity.class).setup();

        Intent service = shadowOf(application).getNextStartedService();
        assertEquals(DecoderService.class.getName(), service.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());

        // Uses the exact intent LaunchActivity queued; startCommand passes flags 0 and start id 1.
        DecoderService decoder = Robolectric.buildService(DecoderService.class, service).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(decoder);
        assertFalse(shadow.isForegroundStopped());
        assertEquals(1, shadow.getLastForegroundNotificationId());
        String channel = shadow.getLastForegroundNotification().getChannelId();
        // The channel named by the foreground notification must have been created, which
        // DecoderService does before building the notification.
        assertNotNull(application.getSystemService(NotificationManager.class).getNotificationChannel(channel));
    }
}
