// Stand-in for the ad SDK's ad request URL builder: scheme, host and path from config, then the
// spot, api key and user ids as query parameters.
package net.nend.android.internal.network.api;

import android.content.Context;
import android.net.Uri;

import net.nend.android.internal.network.AdRequest;

public final class RequestUrlBuilder extends AdRequest {

    public RequestUrlBuilder(Context context, int spotId, String apiKey) {
        super(context, spotId, apiKey);
    }

    public String build(String userId) {
        return requestUrlForUid(userId);
    }

    @Override
    public String buildRequestUrl(String uid) {
        return new Uri.Builder().scheme(scheme).encodedAuthority(authority).path(path)
                .appendQueryParameter("apikey", apiKey)
                .appendQueryParameter("spot", String.valueOf(spotId))
                .appendQueryParameter("uid", uid)
                .appendQueryParameter("device", getDeviceId())
                .build().toString();
    }

    @Override
    public String getDefaultPath() {
        return "ad";
    }

    @Override
    public String getDefaultHost() {
        return "localhost";
    }
}
