/*
 * Reports whether the device has an active network that is connected or connecting, using
 * ConnectivityManager.
 */
package net.nend.android.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network utility class.
 *
 */
public final class NetworkUtil {

    public static boolean isNetworkConnected(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // Returns false when the manager or the active network is null; otherwise
        // isConnectedOrConnecting decides.
        return !(activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting());
    }
}
