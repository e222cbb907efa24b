/*
 * Static one-line wrappers that build notification channels and audio-focus request builders,
 * start foreground services from two activity types and register a broadcast receiver with flags,
 * each passing its arguments straight to the platform call and returning its result.
 */
package us.talravio.decoder;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;

public final class ApiHelper
{
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static ComponentName startForegroundService(LaunchActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    public static ComponentName startForegroundService(MainActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    /**
     * Uses the registerReceiver overload that takes a flags argument, which exists only from API
     * level 26.
     */
    public static Intent registerReceiver(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder(int gainType) {
        return new AudioFocusRequest.Builder(gainType);
    }
}
