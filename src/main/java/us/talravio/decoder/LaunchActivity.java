/*
 * Starts DecoderService, then opens MainActivity and finishes, so the launcher screen does not
 * stay on the back stack.
 */
package us.talravio.decoder;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * The launcher: starts the decoder service, then opens MainActivity and finishes.
 */
public class LaunchActivity extends Activity
{
    private static final String TAG = "TalraVioDecoder";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent serviceIntent = new Intent(this, DecoderService.class);
        // From API 26 a started service must be foreground-started, which obliges DecoderService
        // to call startForeground, as its onStartCommand does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ApiHelper.startForegroundService(this, serviceIntent);
        }
        else
        {
            startService(serviceIntent);
        }
        startActivity(new Intent(this, MainActivity.class));
        Log.i(TAG, "LaunchActivity started DecoderService and opened MainActivity");
        finish();
    }
}
