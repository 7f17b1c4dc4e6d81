// Stand-in for the ad SDK's utilities: the user id, the refresh interval and the config settings
// (kept in the app's shared preferences, where the app or a test sets them).
package net.nend.android.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class Utils {
    static final String PREFERENCES = "net.nend.android";
    private static final String USER_ID = "uid";
    private static final int DEFAULT_REFRESH_INTERVAL = 60;

    /** A random id made at the first call and kept. */
    public static String getUserId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String userId = preferences.getString(USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString(USER_ID, userId).apply();
        }
        return userId;
    }

    public static String getDeviceId(Context context) {
        return getUserId(context);
    }

    /** A response's interval in seconds, or the default when it gives none. */
    public static int getRefreshInterval(int interval) {
        return interval > 0 ? interval : DEFAULT_REFRESH_INTERVAL;
    }

    public static final class Config {

        public static String getString(Context context, String key, String defaultValue) {
            return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, defaultValue);
        }
    }
}
