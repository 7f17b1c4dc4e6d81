// Stand-in for the ad SDK's logger: writes to the Android log.
package net.nend.android.internal.util;

import android.util.Log;

public final class Logger {
    private static final String TAG = "nend_SDK";

    public static void log(int priority, String message, Throwable throwable) {
        Log.println(priority, TAG, message + (throwable != null ? "\n" + Log.getStackTraceString(throwable) : ""));
    }

    public static void log(ErrorCode code, Throwable throwable) {
        log(Log.DEBUG, code.getMessage(), throwable);
    }

    public static void error(ErrorCode code, Throwable throwable) {
        log(Log.ERROR, code.getMessage(), throwable);
    }
}
