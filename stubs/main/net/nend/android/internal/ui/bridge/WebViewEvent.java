// Stand-in for the ad SDK's web view event: a type, a url and an optional rect text.
package net.nend.android.internal.ui.bridge;

public final class WebViewEvent {
    public static final WebViewEvent CLICK_CLOSE = new WebViewEvent(Type.CLICK_CLOSE, null);
    public static final WebViewEvent CLICK_INFORMATION = new WebViewEvent(Type.CLICK_INFORMATION, null);

    public enum Type {
        CLICK_AD,
        CLICK_CLOSE,
        CLICK_INFORMATION,
        SET_VIDEO_RECT
    }

    public final Type type;
    public final String url;
    public final String rect;

    public WebViewEvent(Type type, String url) {
        this(type, url, null);
    }

    public WebViewEvent(Type type, String url, String rect) {
        this.type = type;
        this.url = url;
        this.rect = rect;
    }
}
