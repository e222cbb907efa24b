/*
 * Reacts to boot broadcasts by requesting a DecoderService start, then, if stored preferences show
 * kiosk mode on with automatic re-entry, launching MainActivity in a new task. The two steps sit
 * in separate try blocks, so a failure starting the service is logged and the activity launch is
 * still tried.
 */
package us.talravio.decoder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver
{
    private static final String TAG = "TalraVioDecoder";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String action = intent.getAction();
        Log.i(TAG, "BootReceiver onReceive action=" + action);
        // Three actions are accepted: normal boot, locked (direct-boot) boot and the quick-boot
        // power-on string; any other action, including null, does nothing beyond the log line.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action))
        {
            try
            {
                Intent serviceIntent = new Intent(context, DecoderService.class);
                // From API 26 a background start must use startForegroundService, which obliges
                // the service to call startForeground soon after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    context.startForegroundService(serviceIntent);
                }
                else
                {
                    context.startService(serviceIntent);
                }
                Log.i(TAG, "DecoderService start requested");
            }
            catch (Throwable th)
            {
                Log.e(TAG, "Failed to start DecoderService", th);
            }

            try
            {
                SharedPreferences prefs = context.getSharedPreferences("playback_queue", Context.MODE_PRIVATE);
                // kiosk_enabled wins when present; only when it is absent does pending_kiosk
                // decide, defaulting to false, while auto re-entry defaults to true.
                boolean kiosk = prefs.getBoolean("kiosk_enabled", prefs.getBoolean("pending_kiosk", false));
                boolean autoReenter = prefs.getBoolean("kiosk_auto_reenter", true);
                if (kiosk && autoReenter)
                {
                    Intent i = new Intent(context, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("FROM_BOOT", true);
                    i.putExtra("kiosk", true);
                    context.startActivity(i);
                    Log.i(TAG, "MainActivity launch requested due to kiosk enabled");
                }
                else
                {
                    Log.i(TAG, "Kiosk not enabled at boot (kiosk=" + kiosk + " autoReenter=" + autoReenter + ")");
                }
            }
            catch (Throwable th)
            {
                Log.w(TAG, "Failed to auto-launch MainActivity on boot", th);
            }
        }
    }
}
