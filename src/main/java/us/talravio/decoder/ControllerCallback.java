package us.talravio.decoder;

import android.content.Context;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Best-effort controller callback:
 * - Single-thread executor
 * - Strict timeouts (5s connect/read)
 * - Up to 3 retries with increasing delay on failure
 */
public class ControllerCallback
{
    private static final String TAG = "ControllerCallback";
    private final Context context;
    /**
     * All sends run one at a time on this thread. The scheduler only waits out retry delays and
     * then hands the send back here.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    
    // State for current pending request, guarded by this object's lock. pushCount numbers the
    // pushes, so a send or retry can tell whether its status is still the pending one.
    private String pendingUrl;
    private String pendingBody;
    private int retryCount = 0;
    private final int maxRetries = 3;
    private long pushCount = 0;

    public ControllerCallback(Context context)
    {
        // The application context is kept so an Activity is not held beyond its life.
        this.context = context.getApplicationContext();
    }

    public synchronized void pushStatus(String url, String json)
    {
        if (url == null || url.isEmpty())
        {
            Log.e(TAG, "Cannot push status: URL is null or empty");
            return;
        }
        if (json == null || json.isEmpty())
        {
            Log.e(TAG, "Cannot push status: body is null or empty");
            return;
        }
        
        Log.i(TAG, "Queueing status push to " + url);
        Log.d(TAG, "Body: " + json);
        
        // A new push replaces any earlier unsent status and resets the retry count, so only the
        // latest status is kept.
        this.pendingUrl = url;
        this.pendingBody = json;
        this.retryCount = 0;
        
        long push = ++pushCount;
        executor.execute(() -> sendPending(push));
    }

    private void sendPending(long push)
    {
        // The fields are read once here. After cancelPending a send or retry finds nothing.
        String url;
        String body;
        synchronized (this)
        {
            if (push != pushCount)
            {
                // A later pushStatus replaced this status and queued its own send.
                return;
            }
            url = pendingUrl;
            body = pendingBody;
        }
        if (url == null || body == null)
        {
            Log.w(TAG, "sendPending: pendingUrl or pendingBody is null");
            return;
        }
        
        HttpURLConnection conn = null;
        try
        {
            URL u;
            try
            {
                u = new URL(url);
            }
            catch (MalformedURLException e)
            {
                Log.e(TAG, "Malformed URL: " + url, e);
                // A malformed URL also goes through the full retry cycle before it is dropped.
                scheduleRetry(push, "Malformed URL: " + e.getMessage());
                return;
            }
            
            Log.d(TAG, "Opening connection to: " + u.toString());
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // Each attempt is bounded by 5s to connect plus 5s to read.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            
            Log.d(TAG, "Writing body...");
            try (OutputStreamWriter w = new OutputStreamWriter(conn.getOutputStream()))
            {
                w.write(body);
                w.flush();
            }
            
            int code = conn.getResponseCode();
            Log.i(TAG, "Status push to " + url + " - HTTP " + code);
            
            // Any 2xx code, such as 200 or 204, means the controller took the status.
            if (code >= 200 && code < 300)
            {
                // Success! Clear pending, unless a newer status was pushed while this one was sent
                synchronized (this)
                {
                    if (push == pushCount)
                    {
                        pendingUrl = null;
                        pendingBody = null;
                        retryCount = 0;
                    }
                }
                Log.d(TAG, "Status push successful");
            }
            else
            {
                // Non-2xx response
                scheduleRetry(push, "HTTP " + code);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to push status: " + e.getClass().getSimpleName() + " - " + e.getMessage(), e);
            scheduleRetry(push, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    private synchronized void scheduleRetry(long push, String reason)
    {
        if (push != pushCount)
        {
            // A newer push has its own send queued and its own retry count.
            return;
        }
        // With maxRetries 3, a status gets at most four attempts: the first one, then retries
        // after 1s, 2s and 3s.
        if (retryCount < maxRetries)
        {
            retryCount++;
            long delay = 1000L * retryCount; // Increasing backoff: 1s, 2s, 3s
            Log.w(TAG, "Retry " + retryCount + "/" + maxRetries + " in " + delay + "ms. Reason: " + reason);
            
            scheduler.schedule(() -> {
                executor.execute(() -> sendPending(push));
            }, delay, TimeUnit.MILLISECONDS);
        }
        else
        {
            Log.e(TAG, "Failed after " + maxRetries + " retries. Giving up. Last reason: " + reason);
            // Clear pending
            pendingUrl = null;
            pendingBody = null;
            retryCount = 0;
        }
    }

    public synchronized void cancelPending()
    {
        pendingUrl = null;
        pendingBody = null;
        // Retries already scheduled still fire, but they find nothing pending and return.
        retryCount = 0;
        Log.d(TAG, "Pending status cancelled");
    }
}
