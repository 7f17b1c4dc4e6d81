// Stand-in for the ad SDK's JavaScript bridge base: the event queue and the url its events carry.
package net.nend.android.internal.ui.bridge;

import java.util.concurrent.BlockingQueue;

public abstract class WebViewBridge {
    protected final BlockingQueue<WebViewEvent> eventQueue;
    protected final String url;

    protected WebViewBridge(BlockingQueue<WebViewEvent> queue, String url) {
        this.eventQueue = queue;
        this.url = url;
    }
}
