/*
 * Checks the request URL builder and the HTTP client against a local loopback server. refusal runs
 * a constructor or build call and returns the IllegalArgumentException message it must throw.
 * status reads HttpResponse's statusCode by reflection so tests can compare it. The URL test
 * checks id validation, then that scheme, host and path come from configuration: first the
 * defaults, then what LoopbackServer.configure sets. The client test posts JSON, reads success and
 * error responses from the server's per-path status and body maps, and ends against a port with no
 * listener.
 */
package net.nend.android.internal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.nend.android.internal.LoopbackServer;
import net.nend.android.internal.network.api.RequestUrlBuilder;
import net.nend.android.internal.util.ErrorCode;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * fail throws an AssertionError, which this catch does not take, so an action that returns
     * normally fails the test; the return after it only satisfies the compiler.
     */
    private static String refusal(Runnable action) {
        try {
            action.run();
            fail("accepted");
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    private static int status(HttpResponse response) throws Exception {
        // setAccessible lets the read succeed whatever the field's access modifier; a renamed
        // field surfaces as NoSuchFieldException through the throws clause.
        Field status = HttpResponse.class.getDeclaredField("statusCode");
        status.setAccessible(true);
        return status.getInt(response);
    }

    @Test
    public void requestUrlsRefuseBadIdsAndTakeTheirPartsFromConfig() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The expected text comes from ErrorCode.getMessage given the same label and value, so
        // both sides change together if the message format changes; spot id 0 and an empty API key
        // are both refused at construction.
        assertEquals(ErrorCode.ERR_INVALID_SPOT_ID.getMessage("spot id : 0"), refusal(() -> new RequestUrlBuilder(context, 0, "key")));
        assertEquals(ErrorCode.ERR_INVALID_API_KEY.getMessage("api key : "), refusal(() -> new RequestUrlBuilder(context, 1, "")));
        RequestUrlBuilder defaults = new RequestUrlBuilder(context, 3, "key");
        // An empty uid passes construction and is refused only at build time, with a literal
        // message.
        assertEquals("UID is invalid. uid : ", refusal(() -> defaults.build("")));
        assertTrue(defaults.build("user").startsWith("https://localhost/ad?apikey=key&spot=3&uid=user&device="));
        try (LoopbackServer server = new LoopbackServer()) {
            server.configure(context);
            // The builder is created after configure, so the http scheme and the server's host and
            // port checked here come from the configuration in force when it is built.
            assertTrue(new RequestUrlBuilder(context, 3, "key").build("user")
                    .startsWith("http://" + server.authority() + "/ad?apikey=key&spot=3&uid=user"));
        }
    }

    @Test
    public void httpClientPostsJsonKeepsErrorBodiesAndSurvivesAnUnreachableHost() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.bodies.put("/post", "ok".getBytes(StandardCharsets.UTF_8));
            HttpResponse posted = HttpClient.request(server.url("/post"), "POST", new JSONObject("{\"a\":1}"), false);
            // The server records each request as method, path, content type and body, so this one
            // string checks the Content-Type header and the serialized JSON together.
            assertEquals("POST /post application/json {\"a\":1}", server.requests.get(0));
            assertEquals(200, status(posted));
            assertEquals("ok", new String(posted.body, StandardCharsets.UTF_8));

            server.statuses.put("/missing", 404);
            server.bodies.put("/missing", "missing".getBytes(StandardCharsets.UTF_8));
            HttpResponse normal = HttpClient.request(server.url("/missing"), "GET", null, false);
            assertEquals(404, status(normal));
            assertEquals("missing", new String(normal.body, StandardCharsets.UTF_8));
            // The same 404 with the last argument true gives the status but a null body, while
            // false above keeps the error body.
            HttpResponse video = HttpClient.request(server.url("/missing"), "GET", null, true);
            assertEquals(404, status(video));
            assertNull(video.body);
            server.statuses.put("/empty", 503);
            // With only a status registered for /empty, the 503 response yields a null body rather
            // than an empty array.
            HttpResponse empty = HttpClient.request(server.url("/empty"), "GET", null, false);
            assertEquals(503, status(empty));
            assertNull(empty.body);
        }
        int closedPort;
        // Port 0 lets the system pick a free loopback port; closing the socket at the end of the
        // block leaves that port with nothing listening, so the connection below is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        HttpResponse unreachable = HttpClient.request("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/", "GET", null, false);
        // A failed connection comes back as status 500 with a null body instead of an exception.
        assertEquals(500, status(unreachable));
        assertNull(unreachable.body);
    }
}
