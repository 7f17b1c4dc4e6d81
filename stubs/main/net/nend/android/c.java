// Stand-in for the ad SDK's class c: the interstitial click kinds (c.a) and load statuses (c.b)
// that ui.views.b.a reads.
package net.nend.android;

public final class c {

    public static final class a {
        public static int a = 1;
        public static int b = 2;
        public static int c = 3;
    }

    public enum b {
        AD_DOWNLOAD_INCOMPLETE,
        AD_LOAD_INCOMPLETE
    }
}
