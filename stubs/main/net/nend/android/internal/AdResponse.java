// Stand-in for the ad SDK's ad response: what a parsed response and the ad loader expose.
package net.nend.android.internal;

public interface AdResponse {

    final class AdType {
        public static final int CONTENT = 0;
        public static final int HTML = 1;
        public static final int OMid = 2;
        public static final int BANNER = 3;
    }

    int getType();

    String getImageUrl();

    String getClickUrl();

    String getHtml();

    String getTitle();

    int getWidth();

    int getHeight();

    int getRefreshInterval();

    String getIconUrl();

    String getBannerUrl();

    boolean isSkippable();

    /** A CONTENT ad is a web page at getContentUrl(); the others show the image there. */
    default boolean isWebContent() {
        return getType() == AdType.CONTENT;
    }

    default String getContentUrl() {
        return getImageUrl();
    }
}
