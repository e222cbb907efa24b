/*
 * Exercises ControllerCallback.pushStatus against an HTTP server on loopback. The server records
 * each request's method, Content-Type and body, then answers with a code taken from a queue that
 * each test fills. The cases are: one JSON POST on 200, a retry about a second after 500, 204
 * counted as delivered, a newer status sent while a request is still waiting, an empty URL or body
 * skipped, and cancelPending dropping a scheduled retry. Requests are handled on the server's
 * thread, so the test reads them from a blocking queue with timeouts.
 */
package us.talravio.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes to a controller stand-in on loopback that answers with the codes each case sets. */
@RunWith(RobolectricTestRunner.class)
public class ControllerCallbackTest
{
    private static final String JSON = "{\"state\":\"playing\"}";
    /**
     * Codes are answered in order, and the last one repeats for every later request.
     */
    private final Deque<Integer> codes = new ArrayDeque<>();
    /**
     * A blocking queue lets the server thread hand each request to the test thread, which waits on
     * it with a timeout.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /** Each answer takes a permit, so draining them holds the controller's answer back. */
    private final Semaphore answers = new Semaphore(1000);
    /**
     * Built with the Robolectric application context.
     */
    private final ControllerCallback callback = new ControllerCallback(RuntimeEnvironment.getApplication());
    private HttpServer server;
    private String url;

    @Before
    public void startController() throws IOException
    {
        // Port 0 lets the system choose a free port; the actual port is read back into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/status", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The request is recorded before this wait, so a test that drains the permits can see
            // the POST while the callback still waits for its answer.
            answers.acquireUninterruptibly();
            // For codes [500, 200], the first request polls 500 and leaves [200]; that request and
            // every later one then peek 200. With a single code nothing is ever removed.
            Integer code = codes.size() > 1 ? codes.poll() : codes.peek();
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/status";
    }

    @After
    public void stopController()
    {
        server.stop(0);
    }

    private String next(long millis) throws InterruptedException
    {
        // Returns null on timeout, so assertNull(next(n)) means nothing arrived within n
        // milliseconds.
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void okArrivesOnceAsJson() throws InterruptedException
    {
        codes.add(200);
        callback.pushStatus(url, JSON);
        assertEquals("POST application/json " + JSON, next(5000));
    }

    @Test
    public void failedPushIsRetriedAfterASecond() throws InterruptedException
    {
        codes.add(500);
        codes.add(200);
        callback.pushStatus(url, JSON);
        assertEquals("POST application/json " + JSON, next(5000));
        long first = System.nanoTime();
        assertEquals("POST application/json " + JSON, next(5000));
        long waited = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - first);
        // Accepts 900 to under 2000 ms, which allows for scheduling jitter around a one-second
        // retry gap.
        assertTrue("retried after " + waited + " ms", waited >= 900 && waited < 2000);
    }

    @Test
    public void noContentCountsAsDelivered() throws InterruptedException
    {
        codes.add(204);
        callback.pushStatus(url, JSON);
        assertEquals("POST application/json " + JSON, next(5000));
        // A 204 must not cause a retry; 1500 ms is longer than the one-second gap a retry would
        // follow.
        assertNull(next(1500));
    }

    @Test
    public void newerStatusPushedDuringASendIsStillSent() throws InterruptedException
    {
        codes.add(200);
        // Draining all 1000 permits holds back the answer to the first POST.
        answers.drainPermits();
        callback.pushStatus(url, JSON);
        assertEquals("POST application/json " + JSON, next(5000));
        // Pushed while the first POST still has no answer.
        callback.pushStatus(url, "{\"state\":\"stopped\"}");
        // One permit answers the held request and the other answers the newer push.
        answers.release(2);
        assertEquals("POST application/json {\"state\":\"stopped\"}", next(5000));
    }

    @Test
    public void emptyUrlOrBodySendsNothing() throws InterruptedException
    {
        codes.add(200);
        // An empty URL and an empty body send nothing, so the first recorded request is the "{}"
        // one; a short non-empty body is still sent.
        callback.pushStatus("", JSON);
        callback.pushStatus(url, "");
        callback.pushStatus(url, "{}");
        assertEquals("POST application/json {}", next(5000));
    }

    @Test
    public void cancelPendingStopsTheRetry() throws InterruptedException
    {
        codes.add(500);
        callback.pushStatus(url, JSON);
        assertEquals("POST application/json " + JSON, next(5000));
        // The 500 would lead to a retry about a second later; after cancelPending, 1500 ms must
        // pass with no request.
        callback.cancelPending();
        assertNull(next(1500));
    }
}
