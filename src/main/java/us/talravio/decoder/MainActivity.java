package us.talravio.decoder;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * The main screen. BootReceiver reopens it with the "kiosk" extra when kiosk mode was left on.
 */
public class MainActivity extends Activity
{
    private static final String TAG = "TalraVioDecoder";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "MainActivity created");
        if (getIntent().getBooleanExtra("kiosk", false))
        {
            startLockTask();
            Log.i(TAG, "Kiosk mode entered");
        }
    }
}
