/*
 * Drives the ad views through a loopback server and records each callback as a string in events,
 * so assertions can check which callbacks fired and in what order. The switcher test serves a
 * 40x20 PNG: isSizeAcceptable refuses it once, then accepts it. A click must open the click URL
 * only when an image is shown. A release and a failed load must then still leave the view able to
 * load again. The web view test hands HTML bytes to the view directly and reads what reached
 * loadDataWithBaseURL from the Robolectric shadow.
 */
package net.nend.android.internal.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import net.nend.android.internal.AdResponse;
import net.nend.android.internal.LoopbackServer;
import net.nend.android.internal.network.api.ResponseParser;

@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {
    /**
     * JUnit makes a new test instance for each method, so the list starts empty in every test.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Read by isSizeAcceptable at call time, so flipping it between loads changes the answer the
     * view receives.
     */
    private boolean acceptSize = true;
    private final AdSwitcherView.ViewCallback callback = new AdSwitcherView.ViewCallback() {
        @Override
        public boolean isSizeAcceptable(int width, int height) {
            events.add("size " + width + "x" + height);
            return acceptSize;
        }

        @Override
        public void onReady() {
            events.add("ready");
        }

        @Override
        public void onClicked() {
            events.add("clicked");
        }

        @Override
        public void onFailed() {
            events.add("failed");
        }
    };

    /**
     * The URLs are pasted into the JSON text unescaped, which holds only while they contain no
     * quote or backslash.
     */
    private static AdResponse imageAd(String imageUrl, String clickUrl) throws Exception {
        return new ResponseParser(RuntimeEnvironment.getApplication())
                .parse("{\"type\":3,\"imageUrl\":\"" + imageUrl + "\",\"clickUrl\":\"" + clickUrl + "\"}");
    }

    @Test
    public void adSwitcherViewShowsAnAcceptedImageAndOpensItsClickUrlOnlyOnceShown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (LoopbackServer server = new LoopbackServer()) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A real encoded PNG of 40 by 20 pixels, so the size reported to the callback can be
            // checked against known numbers.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            server.bodies.put("/image.png", png.toByteArray());
            // Only a status is set, so fetching /gone.png gets a 404 and that load must fail.
            server.statuses.put("/gone.png", 404);
            AdSwitcherView view = new AdSwitcherView(context);
            AdResponse ad = imageAd(server.url("/image.png"), server.url("/click"));

            acceptSize = false;
            view.loadAd(ad, callback);
            // The first event must be the size check; with the size refused the view stays without
            // content and no ready event follows.
            LoopbackServer.idleUntil(() -> !events.isEmpty());
            assertEquals("size 40x20", events.get(0));
            assertFalse(view.hasContent());
            // Clicking while there is no content starts no activity, so the click URL is opened
            // only once an image is shown.
            view.onClick(view);
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

            acceptSize = true;
            events.clear();
            view.loadAd(ad, callback);
            LoopbackServer.idleUntil(() -> events.contains("ready"));
            assertTrue(view.hasContent());
            assertEquals(0, view.getDisplayedChild());
            // Child 0 is the ImageView holding the decoded bitmap; its width of 40 matches the
            // served PNG.
            assertEquals(40, ((BitmapDrawable) ((ImageView) view.getChildAt(0)).getDrawable()).getBitmap().getWidth());
            view.onClick(view);
            assertTrue(events.contains("clicked"));
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            // The VIEW intent's data is exactly the click URL given in the response.
            assertEquals(server.url("/click"), opened.getDataString());

            // release removes every child; the following loads show the view builds them again.
            view.release();
            assertEquals(0, view.getChildCount());
            events.clear();
            view.loadAd(imageAd(server.url("/gone.png"), server.url("/click")), callback);
            LoopbackServer.idleUntil(() -> events.contains("failed"));
            // After the failed load the view holds two children again, and the last load shows a
            // failure does not stop the next one reaching ready.
            assertEquals(2, view.getChildCount());
            events.clear();
            view.loadAd(ad, callback);
            LoopbackServer.idleUntil(() -> events.contains("ready"));
        }
    }

    @Test
    public void webViewLoadsFetchedHtmlWithItsUrlAsBaseAndTellsItsListener() {
        net.nend.android.internal.ui.views.a.a view = new net.nend.android.internal.ui.views.a.a(RuntimeEnvironment.getApplication());
        view.a_4 = "http://ads.test/page";
        view.b = new b_2.a() {
            @Override
            public void c() {
                events.add("loaded");
            }

            @Override
            public void d() {
                events.add("failed");
            }
        };
        // No network is involved: the HTML bytes are supplied directly and the String result is
        // what the callback below is given.
        String html = (String) view.a("<p>ad</p>".getBytes(StandardCharsets.UTF_8));
        new net.nend.android.internal.ui.views.a.a.HtmlCallback(view).a(html, null);
        // The shadow keeps the last loadDataWithBaseURL call, so the base URL, data and MIME type
        // can be compared with what was set at the start.
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(view).getLastLoadDataWithBaseURL();
        assertEquals("http://ads.test/page", loaded.baseUrl);
        assertEquals("<p>ad</p>", loaded.data);
        assertEquals("text/html", loaded.mimeType);
        // This second delivery is built from null; the events check below needs it to end in the
        // failure callback, after the earlier loaded one.
        new net.nend.android.internal.ui.views.a.a.HtmlCallback(view).a(view.a(null), null);
        assertEquals(List.of("loaded", "failed"), events);
    }
}
