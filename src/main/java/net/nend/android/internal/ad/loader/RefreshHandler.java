/*
 * Drives periodic ad reloads by posting a delayed message to a Handler on the main looper, and
 * that Handler calls startRequest on the ad controller. startRefresh schedules at most one pending
 * message, with a delay of the controller's refresh interval in seconds. stopRefresh removes the
 * pending message and cancels any running request. The Handler holds the controller weakly, so a
 * queued message does not keep it alive.
 */
package net.nend.android.internal.ad.loader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import net.nend.android.internal.ad.loader.request.AdController;

@SuppressWarnings("WeakerAccess")
public final class RefreshHandler {

    private final AdController ad;
    public final Handler handler;

    private boolean refreshEnabled = false;

    private boolean active = true;

    public RefreshHandler(AdController ad) {
        if (ad == null) {
            throw new NullPointerException("Ad object is null.");
        }
        this.ad = ad;
        // The main looper means startRequest always runs on the UI thread.
        this.handler = new TimerHandler(Looper.getMainLooper(), ad);
    }

    public final void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
        // Scheduling starts at once only when no request is running; otherwise startRefresh must
        // be called again later.
        if (refreshEnabled && ad.isLoaded()) {
            startRefresh();
        }
    }

    // 718 is the refresh timer message
    public final boolean startRefresh() {
        // The hasMessages check prevents stacking timers; an interval of 60 gives a delay of
        // 60,000 ms.
        if (active && refreshEnabled && !handler.hasMessages(718)) {
            handler.sendEmptyMessageDelayed(718, ad.getRefreshInterval() * 1000);
            return true;
        } else {
            return false;
        }
    }

    public final void stopRefresh() {
        handler.removeMessages(718);
        ad.cancelRequest();
    }

    private static final class TimerHandler extends Handler {

        /**
         * If the controller has been collected, a firing message does nothing.
         */
        private WeakReference<AdController> adRef;

        TimerHandler(Looper looper, AdController ad) {
            super(looper);
            this.adRef = new WeakReference<>(ad);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            AdController ad = adRef.get();
            if (ad != null) {
                ad.startRequest();
            }
        }
    }

}
