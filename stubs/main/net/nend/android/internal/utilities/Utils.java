// Stand-in for the ad SDK's second utilities class: opens a URL in the browser.
package net.nend.android.internal.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class Utils {

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
