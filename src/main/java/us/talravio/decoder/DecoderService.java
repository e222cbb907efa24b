/*
 * Puts the service into the foreground on each start command with a low-importance notification.
 * On API 26 and later it first creates the notification channel the builder needs. It returns
 * START_STICKY so the system recreates the service after killing it. onBind returns null, so the
 * service is driven only through start intents and never through binding.
 */
package us.talravio.decoder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * The decoder service. It is started with startForegroundService, so it goes to the foreground
 * with a notification and asks to be restarted when it is killed.
 */
public class DecoderService extends Service
{
    private static final String TAG = "TalraVioDecoder";
    private static final String CHANNEL_ID = "decoder";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Notification.Builder builder;
        // Notification channels exist only from API 26, where the builder must be given a channel
        // id; earlier releases use the constructor without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(ApiHelper.createNotificationChannel(CHANNEL_ID, "Decoder",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Decoder running")
                .build();
        // After a startForegroundService call the service has to call startForeground within the
        // system's time limit, or the app is stopped; doing it on every start command keeps that
        // true for each start.
        startForeground(NOTIFICATION_ID, notification);
        Log.i(TAG, "DecoderService in the foreground");
        // With START_STICKY a killed service is recreated and onStartCommand runs again, possibly
        // with a null intent; the intent is not read here, so that case needs no handling.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means no client can bind to this service.
        return null;
    }
}
