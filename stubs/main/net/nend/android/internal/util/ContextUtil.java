// Stand-in for the ad SDK's context helper: keeps the application context.
package net.nend.android.internal.util;

import android.content.Context;

public final class ContextUtil {

    public static Context getContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }
}
