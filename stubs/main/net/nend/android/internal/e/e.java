// Stand-in for the ad SDK's logger in package e: hands on to util.Logger.
package net.nend.android.internal.e;

import net.nend.android.internal.util.Logger;

public final class e {

    public static void a(int priority, String message, Throwable throwable) {
        Logger.log(priority, message, throwable);
    }

    public static void c(f code, Throwable throwable) {
        Logger.error(code.code, throwable);
    }
}
