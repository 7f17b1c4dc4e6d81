/*
 * Robolectric tests for AdRequest and RefreshHandler against a LoopbackServer. setUp points the
 * SDK at a fresh server, and tearDown closes it, which also releases any answer still held. Each
 * test serves a JSON ad at /ad, starts a request, drives the main looper until the callback
 * reports, and then checks the parsed fields or the error type. The callback writes into the
 * shared events list, so successes and failures can both be compared as plain lists.
 */
package net.nend.android.internal.ad.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.nend.android.NendError;
import net.nend.android.internal.AdResponse;
import net.nend.android.internal.LoopbackServer;
import net.nend.android.internal.ad.loader.request.AdCallback;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    /**
     * Type 3 is read as a banner; this answer fills every field the first test checks.
     */
    private static final String BANNER = "{\"type\":3,\"imageUrl\":\"image\",\"clickUrl\":\"click\",\"title\":\"title\","
            + "\"width\":320,\"height\":50,\"refreshInterval\":40,\"iconUrl\":\"icon\",\"bannerUrl\":\"banner\",\"skippable\":true}";
    private LoopbackServer server;
    private AdRequest request;
    private final List<Object> events = new ArrayList<>();
    /**
     * Errors are recorded as their ErrorType and success as the string "complete".
     */
    private final AdCallback callback = new AdCallback() {
        @Override
        public void setEventHandler(NendError.ErrorType type) {
            events.add(type);
        }

        @Override
        public void notifyComplete() {
            events.add("complete");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        Context context = RuntimeEnvironment.getApplication();
        // Runs before any request starts, so the stored scheme, authority and path lead requests
        // to the server's /ad.
        server.configure(context);
        request = new AdRequest(context, 1, "key", context.getResources().getDisplayMetrics());
        request.setListener(callback);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Serves the JSON as the ad, starts a request and waits for what it reports. */
    private List<Object> load(String json) {
        server.bodies.put("/ad", json.getBytes(StandardCharsets.UTF_8));
        events.clear();
        assertTrue(request.startRequest());
        LoopbackServer.idleUntil(() -> !events.isEmpty() && request.isLoaded());
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void appliesEachKnownResponseTypeAndReportsCompletion() {
        assertEquals(Arrays.asList("complete"), load(BANNER));
        // The query starts with apikey and spot taken from the AdRequest constructor arguments,
        // followed by uid.
        assertTrue(server.requests.get(0).startsWith("GET /ad?apikey=key&spot=1&uid="));
        assertEquals(AdResponse.AdType.BANNER, request.getType());
        assertEquals("image", request.getImageUrl());
        assertEquals("click", request.getClickUrl());
        assertEquals("title", request.getTitle());
        assertEquals("icon", request.getIconUrl());
        assertEquals("banner", request.getBannerUrl());
        assertEquals(40, request.getRefreshInterval());
        assertTrue(request.isSkippable());

        // The HTML answer clears imageUrl, but its refreshInterval of 90 is not taken: the 40 from
        // the banner remains.
        assertEquals(Arrays.asList("complete"), load("{\"type\":1,\"html\":\"<p>\",\"width\":300,\"height\":250,\"refreshInterval\":90}"));
        assertEquals(AdResponse.AdType.HTML, request.getType());
        assertEquals("<p>", request.getHtml());
        assertNull(request.getImageUrl());
        assertEquals(300, request.getWidth());
        assertEquals(40, request.getRefreshInterval());

        // An answer with no refreshInterval leaves 60.
        assertEquals(Arrays.asList("complete"), load("{\"type\":2,\"html\":\"<b>\",\"width\":320,\"height\":100}"));
        assertEquals(AdResponse.AdType.OMid, request.getType());
        assertEquals("<b>", request.getHtml());
        assertEquals(60, request.getRefreshInterval());
    }

    @Test
    public void reportsUnknownTypesFailedRequestsAndAdsTooLarge() {
        load(BANNER);
        // An unknown type is reported and not applied, so the banner's imageUrl stays.
        assertEquals(Arrays.asList(NendError.ErrorType.INVALID_RESPONSE_TYPE), load("{\"type\":9,\"imageUrl\":\"other\"}"));
        assertEquals("image", request.getImageUrl());

        // An oversized width is reported, yet the new imageUrl is still stored.
        assertEquals(Arrays.asList(NendError.ErrorType.AD_SIZE_TOO_LARGE),
                load("{\"type\":3,\"imageUrl\":\"big\",\"width\":5000,\"height\":50}"));
        assertEquals("big", request.getImageUrl());

        // Status 500 gives FAILED_AD_REQUEST whatever the body says.
        server.statuses.put("/ad", 500);
        assertEquals(Arrays.asList(NendError.ErrorType.FAILED_AD_REQUEST), load("server error"));
    }

    @Test
    public void cancelRequestStopsTheRequestInFlightAndReleaseListenerDropsTheListener() {
        assertTrue(request.isLoaded());
        server.bodies.put("/ad", BANNER.getBytes(StandardCharsets.UTF_8));
        // The latch holds the answer, so the request stays in flight: isLoaded is false and a
        // second startRequest is refused.
        server.hold = new CountDownLatch(1);
        assertTrue(request.startRequest());
        assertFalse(request.isLoaded());
        assertFalse(request.startRequest());
        // Waits until the server has logged the request, so the cancel happens while the answer is
        // held.
        LoopbackServer.idleUntil(() -> server.requests.size() == 1);
        request.cancelRequest();
        assertTrue(request.isLoaded());
        // After release, the late answer gets 300 ms of looper time, and neither an event nor its
        // imageUrl shows up.
        server.hold.countDown();
        long answered = System.currentTimeMillis();
        LoopbackServer.idleUntil(() -> System.currentTimeMillis() - answered > 300);
        assertTrue(events.isEmpty());
        assertNull(request.getImageUrl());

        server.hold = null;
        // With the listener released, the load still stores its fields but reports nothing.
        request.releaseListener();
        assertTrue(request.startRequest());
        LoopbackServer.idleUntil(() -> "image".equals(request.getImageUrl()));
        assertTrue(events.isEmpty());
    }

    @Test
    public void refreshHandlerKeepsOneTickThatLoadsAndStopCancels() {
        try {
            // The constructor rejects null with this exact message.
            new RefreshHandler(null);
            fail("a null controller is taken");
        } catch (NullPointerException e) {
            assertEquals("Ad object is null.", e.getMessage());
        }
        RefreshHandler refresh = new RefreshHandler(request);
        refresh.setRefreshEnabled(true);
        // 718 is the what-code of the queued refresh tick; startRefresh returns false while one is
        // already queued.
        assertTrue(refresh.handler.hasMessages(718));
        assertFalse(refresh.startRefresh());
        server.bodies.put("/ad", BANNER.getBytes(StandardCharsets.UTF_8));
        server.hold = new CountDownLatch(1);
        // At 59 s the tick has not fired; one more second runs it, which starts a request held by
        // the latch, and no new tick is queued while that request waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(request.isLoaded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(request.isLoaded());
        assertFalse(refresh.handler.hasMessages(718));

        assertTrue(refresh.startRefresh());
        // Removes the queued tick and leaves isLoaded true even though the held answer never
        // arrived; tearDown's close later releases the latch.
        refresh.stopRefresh();
        assertFalse(refresh.handler.hasMessages(718));
        assertTrue(request.isLoaded());
    }
}
