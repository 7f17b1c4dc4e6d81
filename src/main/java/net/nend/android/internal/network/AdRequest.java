/*
 * Checks ad spot settings and builds request URLs. The constructor rejects a non-positive spot id
 * or an empty API key with IllegalArgumentException, then reads scheme, authority and path from
 * stored config, falling back to "https" and the subclass defaults. Callers use requestUrlForUid,
 * which rejects an empty uid before handing it to the subclass's buildRequestUrl.
 */
package net.nend.android.internal.network;

import android.content.Context;
import android.text.TextUtils;

import net.nend.android.internal.util.Constants;
import net.nend.android.internal.util.ContextUtil;
import net.nend.android.internal.util.ErrorCode;
import net.nend.android.internal.util.Utils;

/**
 * Generates request URLs.
 *
 */
public abstract class AdRequest {

    // spotId must be greater than 0.
    protected final int spotId;
    // apiKey must not be null or empty string.
    protected final String apiKey;
    protected final Context context;
    protected final String scheme;
    protected final String authority;
    protected final String path;

    public AdRequest(final Context context, final int spotId, final String apiKey) {
        this.context = ContextUtil.getContext(context);

        String spotIdMessage = ErrorCode.ERR_INVALID_SPOT_ID.getMessage("spot id : " + spotId);
        // For example, spotId 0 or -5 throws and 1 passes.
        if (spotId <= 0) {
            throw new IllegalArgumentException(spotIdMessage);
        }
        this.spotId = spotId;

        String apiKeyMessage = ErrorCode.ERR_INVALID_API_KEY.getMessage("api key : " + apiKey);
        if (TextUtils.isEmpty(apiKey)) {
            throw new IllegalArgumentException(String.valueOf(apiKeyMessage));
        } else {
            this.apiKey = apiKey;
        }

        // getDefaultHost and getDefaultPath are called from this constructor, so subclass
        // implementations run before the subclass's own fields are initialized and must not depend
        // on them.
        this.scheme = Utils.Config.getString(this.context, Constants.ConfigKey.ADSCHEME.key, "https");
        this.authority = Utils.Config.getString(this.context, Constants.ConfigKey.ADAUTHORITY.key, getDefaultHost());
        this.path = Utils.Config.getString(this.context, Constants.ConfigKey.ADPATH.key, getDefaultPath());
    }

    public final String requestUrlForUid(String uid) {
        if (TextUtils.isEmpty(uid)) {
            throw new IllegalArgumentException("UID is invalid. uid : " + uid);
        }
        return buildRequestUrl(uid);
    }

    public abstract String buildRequestUrl(String uid);

    public abstract String getDefaultPath();

    public abstract String getDefaultHost();

    protected final String getDeviceId() {
        return Utils.getDeviceId(this.context);
    }
}
