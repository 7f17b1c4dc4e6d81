/*
 * Exposes ad-click and video-rect calls from page script as WebViewEvent entries on the shared
 * queue, each tagged with the url given at construction.
 */
package net.nend.android.internal.ui.bridge;

import android.webkit.JavascriptInterface;

import java.util.concurrent.BlockingQueue;

public final class VideoRectBridge extends WebViewBridge {

    public VideoRectBridge(BlockingQueue<WebViewEvent> queue,
                           String url) {
        super(queue, url);
    }

    @JavascriptInterface
    public final void onClickAd() {
        eventQueue.add(new WebViewEvent(WebViewEvent.Type.CLICK_AD, url));
    }

    @JavascriptInterface
    public final void setVideoRect(String rect) {
        // The rect string is queued as received, without parsing.
        eventQueue.add(new WebViewEvent(WebViewEvent.Type.SET_VIDEO_RECT, url, rect));
    }
}
