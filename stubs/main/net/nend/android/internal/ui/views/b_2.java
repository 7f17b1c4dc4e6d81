// Stand-in for the ad SDK's web view listener: c() when the page loaded, d() when it failed.
package net.nend.android.internal.ui.views;

public final class b_2 {

    public interface a {
        void c();

        void d();
    }
}
