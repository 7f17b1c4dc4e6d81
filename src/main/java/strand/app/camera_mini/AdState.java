/*
 * Holds the banner and icon ad views in static fields, so they outlive an activity instance and
 * can be attached again to a newer root layout.
 */
package strand.app.camera_mini;

import android.widget.FrameLayout;

public final class AdState {

    static final class AdSlots {
        static net.nend.android.h adView = null;
        static FrameLayout adContainer = null;
        static FrameLayout adParent = null;
        static net.nend.android.a iconLoader = null;
        static net.nend.android.b iconView = null;
        static FrameLayout iconContainer = null;
        static FrameLayout iconParent = null;
    }
}
