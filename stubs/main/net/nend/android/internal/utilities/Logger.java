// Stand-in for the ad SDK's second logger: hands on to util.Logger.
package net.nend.android.internal.utilities;

public final class Logger {

    public static void log(int priority, String message, Throwable throwable) {
        net.nend.android.internal.util.Logger.log(priority, message, throwable);
    }

    public static void logError(ErrorCode code, Throwable throwable) {
        net.nend.android.internal.util.Logger.error(code.code, throwable);
    }
}
