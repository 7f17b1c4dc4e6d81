package net.nend.android.internal.ad.loader.request;

import net.nend.android.NendError;

/**
 * <p>Callback interface for ad request.</p>
 */
public interface AdCallback {

    /**
     * Takes the NendError type; notifyComplete, below, carries no data at all.
     */
    void setEventHandler(NendError.ErrorType type);

    void notifyComplete();
}
