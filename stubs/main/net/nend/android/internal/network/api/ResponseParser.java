// Stand-in for the ad SDK's response parser: an AdResponse from a JSON object whose fields are
// named after its getters.
package net.nend.android.internal.network.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import net.nend.android.internal.AdResponse;

public final class ResponseParser {

    public ResponseParser(Context context) {
    }

    public AdResponse parse(String json) throws JSONException {
        final JSONObject o = new JSONObject(json);
        final int type = o.getInt("type");
        return new AdResponse() {
            @Override
            public int getType() {
                return type;
            }

            @Override
            public String getImageUrl() {
                return o.optString("imageUrl", null);
            }

            @Override
            public String getClickUrl() {
                return o.optString("clickUrl", null);
            }

            @Override
            public String getHtml() {
                return o.optString("html", null);
            }

            @Override
            public String getTitle() {
                return o.optString("title", null);
            }

            @Override
            public int getWidth() {
                return o.optInt("width");
            }

            @Override
            public int getHeight() {
                return o.optInt("height");
            }

            @Override
            public int getRefreshInterval() {
                return o.optInt("refreshInterval");
            }

            @Override
            public String getIconUrl() {
                return o.optString("iconUrl", null);
            }

            @Override
            public String getBannerUrl() {
                return o.optString("bannerUrl", null);
            }

            @Override
            public boolean isSkippable() {
                return o.optBoolean("skippable");
            }

            @Override
            public String getContentUrl() {
                return o.optString("contentUrl", getImageUrl());
            }
        };
    }
}
