/*
 * Ad request contract that extends AdResponse: a caller sets or releases an AdCallback listener,
 * starts or cancels a request, and asks for the ad id and loaded state.
 */
package net.nend.android.internal.ad.loader.request;

import net.nend.android.internal.AdResponse;

/**
 * <p>Controller interface for ad request.</p>
 */
public interface AdController extends AdResponse {

    void setListener(AdCallback callback);

    String getAdId();

    boolean isLoaded();

    boolean startRequest();

    void cancelRequest();

    void releaseListener();
}
