package net.nend.android.internal.ui.bridge;

import android.webkit.JavascriptInterface;

import java.util.concurrent.BlockingQueue;

/**
 * <pre>
 * WebView Javascript Bridge that puts ad, "close" and "information" click events into the queue.
 * 
 * Use {@link #AdActionBridge(BlockingQueue, String) AdActionBridge} to initialize.
 * </pre>
 */
public final class AdActionBridge extends WebViewBridge {

    /**
     * <pre>
     * AdActionBridge constructor.
     * </pre>
     * 
     * @param queue WebView's events queue.
     * @param url   value sent along with the ad click event.
     */
    public AdActionBridge(BlockingQueue<WebViewEvent> queue,
                          String url) {
        super(queue, url);
    }

    /**
     * <pre>
     * Receives ad link clicked events.
     * </pre>
     */
    @JavascriptInterface
    public final void onClickAd() {
        // Script calls these methods on a WebView background thread, not the UI thread, so events
        // are handed over through the queue. Only the ad click carries the url given at
        // construction.
        eventQueue.add(new WebViewEvent(WebViewEvent.Type.CLICK_AD, url));
    }

    /**
     * <pre>
     * Receives "close" button clicked events.
     * </pre>
     */
    @JavascriptInterface
    public final void onClickClose() {
        // Close and information clicks use shared event constants that carry no url.
        eventQueue.add(WebViewEvent.CLICK_CLOSE);
    }

    /**
     * <pre>
     * Receives "information" button clicked events.
     * </pre>
     */
    @JavascriptInterface
    public final void onClickInformation() {
        eventQueue.add(WebViewEvent.CLICK_INFORMATION);
    }
    
    /**
     * Has no body, so a call from the page only succeeds and changes nothing.
     */
    @JavascriptInterface
    public final void isVersion402Later() {
    }
}
