/*
 * Checks two ApiHelper wrappers under Robolectric. The first is that a receiver registered through
 * registerReceiver with the not-exported flag hears only broadcasts whose action matches its
 * filter. The second is that the audio focus request builder carries the requested gain into the
 * built request.
 */
package us.talravio.decoder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest
{
    @Test
    public void registeredReceiverHearsOnlyItsActionAndAudioFocusKeepsItsGain()
    {
        // The activity only serves as the context for registering and sending; setup runs it
        // through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent.getAction());
            }
        };
        ApiHelper.registerReceiver(activity, receiver, new IntentFilter("us.talravio.decoder.PING"),
                Context.RECEIVER_NOT_EXPORTED);
        activity.sendBroadcast(new Intent("us.talravio.decoder.PING"));
        activity.sendBroadcast(new Intent("us.talravio.decoder.OTHER"));
        // Robolectric queues broadcast delivery on the paused main looper, so it must be idled
        // before the list holds anything.
        shadowOf(Looper.getMainLooper()).idle();
        // OTHER was sent too, but it does not match the filter, so the list holds only the single
        // PING action.
        assertEquals(List.of("us.talravio.decoder.PING"), heard);

        // The transient gain passed to the builder must come back unchanged from the built
        // request's getFocusGain.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                ApiHelper.createAudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build().getFocusGain());
    }
}
