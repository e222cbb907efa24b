/*
 * Sends broadcasts to the application and reads Robolectric's queues of started services and
 * activities. Each of the three boot actions must start DecoderService. MainActivity may reopen in
 * kiosk mode only as the "playback_queue" preferences allow: kiosk_enabled decides, pending_kiosk
 * counts only when kiosk_enabled is absent, and kiosk_auto_reenter set to false keeps the activity
 * closed. MainActivity's reaction to the kiosk extra is checked through the lock task state.
 */
package us.talravio.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest
{
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Each test writes the flags it needs into these preferences before broadcasting.
     */
    private final SharedPreferences prefs = application.getSharedPreferences("playback_queue", Context.MODE_PRIVATE);

    /**
     * Delivers one broadcast, idles the main looper so the receiver runs, and pops the next
     * started activity, or null if none was started.
     */
    private Intent boot(String action)
    {
        application.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(application).getNextStartedActivity();
    }

    @Test
    public void eachBootActionStartsDecoderService()
    {
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
                "android.intent.action.QUICKBOOT_POWERON"})
        {
            // No kiosk flags are set here, so no activity may open. getNextStartedService removes
            // the entry it returns, so each iteration checks the start caused by its own action.
            assertNull(boot(action));
            assertEquals(DecoderService.class.getName(),
                    shadowOf(application).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void kioskEnabledReopensMainActivityInKioskMode()
    {
        prefs.edit().putBoolean("kiosk_enabled", true).commit();
        Intent main = boot(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("kiosk", false));
        assertTrue(main.getBooleanExtra("FROM_BOOT", false));
        // The receiver has no activity task of its own, so the intent must ask for a new task.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Running MainActivity with the very intent the receiver built must make it call
        // startLockTask, which Robolectric reports as LOCKED.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        ActivityManager am = application.getSystemService(ActivityManager.class);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
    }

    @Test
    public void pendingKioskCountsOnlyWhenKioskEnabledIsAbsent()
    {
        // kiosk_enabled explicitly false overrides pending_kiosk true, so nothing opens.
        prefs.edit().putBoolean("pending_kiosk", true).putBoolean("kiosk_enabled", false).commit();
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED));
        // Once kiosk_enabled is removed, pending_kiosk alone is enough to reopen MainActivity.
        prefs.edit().remove("kiosk_enabled").commit();
        assertEquals(MainActivity.class.getName(), boot(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
    }

    @Test
    public void autoReenterOffKeepsMainActivityClosed()
    {
        prefs.edit().putBoolean("kiosk_enabled", true).putBoolean("kiosk_auto_reenter", false).commit();
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void otherActionsAndNullIntentDoNothing()
    {
        prefs.edit().putBoolean("kiosk_enabled", true).commit();
        // A null intent must be ignored without throwing.
        new BootReceiver().onReceive(application, null);
        assertNull(boot("us.talravio.decoder.OTHER"));
        // Neither the null intent nor the unknown action may have started the service.
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void mainActivityWithoutKioskExtraStaysOutOfLockTask()
    {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Without the kiosk extra MainActivity must not enter lock task mode.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE,
                application.getSystemService(ActivityManager.class).getLockTaskModeState());
    }
}
