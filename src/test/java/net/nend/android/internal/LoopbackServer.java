/*
 * Test helper that serves canned HTTP answers on the loopback interface and records each request.
 * Tests fill bodies and statuses by path before a request, read requests afterward, and set hold
 * to a latch to keep answers back until it is counted down. close releases any hold and stops the
 * server. configure writes the server's address into the SDK's SharedPreferences, and idleUntil
 * drives the Robolectric main looper while request threads run.
 */
package net.nend.android.internal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import net.nend.android.internal.util.Constants;

/**
 * An HTTP server on this machine's loopback address for the ad SDK tests: answers each path with
 * its status and body, and keeps a line for each request it was sent.
 */
public final class LoopbackServer implements AutoCloseable {
    private final HttpServer server;
    public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    public final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    /** "METHOD uri content-type body" for each request. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** While set, answers wait for it. */
    public volatile CountDownLatch hold;

    public LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
        // leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] sent = exchange.getRequestBody().readAllBytes();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(sent, StandardCharsets.UTF_8));
            // Reads the volatile field once, so a test setting hold to null mid-request cannot
            // change the latch between the null check and await.
            CountDownLatch latch = hold;
            if (latch != null) {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            String path = exchange.getRequestURI().getPath();
            // A path with no stored body gets an empty answer, with status 200 unless statuses
            // says otherwise.
            byte[] body = bodies.getOrDefault(path, new byte[0]);
            // A length of -1 tells HttpServer that no body follows; otherwise exactly the stored
            // bytes are sent.
            exchange.sendResponseHeaders(statuses.getOrDefault(path, 200), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String authority() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://" + authority() + path;
    }

    /** Points the SDK's ad requests at this server. */
    public void configure(Context context) {
        context.getSharedPreferences("net.nend.android", Context.MODE_PRIVATE).edit()
                .putString(Constants.ConfigKey.ADSCHEME.key, "http")
                .putString(Constants.ConfigKey.ADAUTHORITY.key, authority())
                .putString(Constants.ConfigKey.ADPATH.key, "ad")
                .commit();
    }

    @Override
    public void close() {
        // Counting down first lets handler threads blocked in await finish before the server
        // stops.
        CountDownLatch latch = hold;
        if (latch != null) {
            latch.countDown();
        }
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, while workers run; fails after 30 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Runs the tasks queued on the main looper now; the sleep gives worker threads time to
            // post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
