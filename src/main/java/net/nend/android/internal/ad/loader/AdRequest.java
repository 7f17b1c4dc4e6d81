/*
 * Fetches one ad from the server, parses the JSON reply and copies the result into its own fields
 * for the view layer to read through the AdController getters. startRequest runs a TaskRunner
 * request task that calls back into parse and getRequestUrl. In the result callback it checks the
 * ad's pixel size against the screen, stores the fields for the reported ad type, and reports
 * completion or an error to a weakly held AdCallback. The future in task is the only guard against
 * overlapping requests.
 */
package net.nend.android.internal.ad.loader;

import android.content.Context;
import android.util.DisplayMetrics;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

import net.nend.android.NendError.ErrorType;
import net.nend.android.internal.AdResponse;
import net.nend.android.internal.AdResponse.AdType;
import net.nend.android.internal.ad.loader.request.AdCallback;
import net.nend.android.internal.ad.loader.request.AdController;
import net.nend.android.internal.network.api.RequestUrlBuilder;
import net.nend.android.internal.network.api.ResponseParser;
import net.nend.android.internal.util.ErrorCode;
import net.nend.android.internal.util.Logger;
import net.nend.android.internal.util.TaskRunner;
import net.nend.android.internal.util.Utils;

/**
 * 広告表示のために広告を読みこむクラスです。
 */
public final class AdRequest implements AdController, TaskRunner.Loadable {

    /**
     * Screen density and pixel size, used to turn the ad's reported size into pixels for the
     * too-large check.
     */
    private DisplayMetrics metrics;
    private int type = AdType.CONTENT;

    private String imageUrl = null;
    private String clickUrl = null;
    private String html = null;
    private String title = null;
    /**
     * Defaults of 320 by 50 and a 60 second refresh stay in place until a response overwrites
     * them.
     */
    private int width = 320;
    private int height = 50;
    private int refreshInterval = 60;
    private WeakReference<AdCallback> listener = null;
    private final Context context;
    /**
     * Null until the first request, so isLoaded reports true before any fetch.
     */
    private Future<AdResponse> task;
    private String iconUrl, bannerUrl;

    private boolean skippable;
    private final RequestUrlBuilder urlBuilder;
    private final String userId;

    /**
     * Decodes the body as UTF-8 and lets ResponseParser build the AdResponse; a null body or any
     * parse or decode exception yields null, which the request callback treats as a failed
     * request.
     */
    private AdResponse parseResponse(byte[] body) {
        AdResponse ret = null;

        try {
            if (body != null) {
                ResponseParser parser = new ResponseParser(context);
                String jsonSource = new String(body, "UTF-8");

                ret = (AdResponse) parser.parse(jsonSource);
            }
        } catch (Exception e) {
            // With assertions off this only logs, and the method goes on to return null.
            assert false;
            Logger.error(ErrorCode.ERR_HTTP_REQUEST, e);
        }
        return ret;
    }

    /**
     * The URL builder and user id are fixed here, so every later request uses the same spot, key
     * and user.
     */
    public AdRequest(Context context, int spotId, String apiKey,
                     DisplayMetrics metrics) {
        super();
        this.context = context;
        this.metrics = metrics;
        this.urlBuilder = new RequestUrlBuilder(context, spotId, apiKey);
        this.userId = Utils.getUserId(context);
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * Loadable hook that turns the raw response body into an AdResponse, or null.
     */
    @Override
    public Object parse(byte[] body) {
        return parseResponse(body);
    }

    @Override
    public void setListener(final AdCallback listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String getClickUrl() {
        return clickUrl;
    }

    @Override
    public String getHtml() {
        return html;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public String getRequestUrl() {
        // Builds the URL anew on each call from the spot, key and stored user id.
        return urlBuilder.build(userId);
    }

    @Override
    public int getRefreshInterval() {
        return refreshInterval;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String getBannerUrl() {
        return bannerUrl;
    }

    @Override
    public boolean isSkippable() {
        return skippable;
    }

    @Override
    public String getAdId() {
        return userId;
    }

    @Override
    public boolean isLoaded() {
        // A cancelled future also counts as done, so a request can start again after
        // cancelRequest.
        return task == null || task.isDone();
    }

    /**
     * 広告リクエストを広告制御オブジェクトから実行します。
     *
     * @return 広告の更新中である {@code true}
     */
    @Override
    public boolean startRequest() {
        // Starts a new task only when none is running, so a second call while one is in flight
        // does nothing and returns false.
        if (isLoaded()) {
            final TaskRunner.RequestTask requestTask = new TaskRunner.RequestTask<>(this);
            task = TaskRunner.getInstance().execute(requestTask, new TaskRunner.ResultCallback() {
                @Override
                public void onResult(Object result, Exception e) {
                    AdResponse response = (AdResponse) result;
                    AdCallback callback = null;
                    // The listener is weakly held and cleared by releaseListener, so the callback
                    // may be absent while fields are still updated.
                    if (listener != null) {
                        callback = listener.get();
                    }
                    if (response != null) {
                        // Converts the response size to pixels; with density 2.0 a 320×50 ad
                        // becomes 640×100 px.
                        float widthPixcel = response.getWidth() * metrics.density;
                        float heightPixcel = response.getHeight() * metrics.density;

                        // On a screen 480 px wide, that 640 px width is more than widthPixels, so
                        // the ad counts as too large.
                        boolean sizeTooLarge = widthPixcel / 2 > metrics.widthPixels ||
                                heightPixcel / 2 > metrics.heightPixels ||
                                widthPixcel > metrics.widthPixels ||
                                heightPixcel > metrics.heightPixels;
                        // A too-large ad still has its fields copied below; only the
                        // notifyComplete call is held back.
                        if (sizeTooLarge && callback != null) {
                            callback.setEventHandler(ErrorType.AD_SIZE_TOO_LARGE);
                        }
                        switch (response.getType()) {
                            // HTML ads keep the refresh interval from the previous response or the
                            // default of 60.
                            case AdType.HTML:
                                assert response != null;
                                type = AdType.HTML;
                                html = response.getHtml();
                                imageUrl = null;
                                clickUrl = null;
                                title = null;
                                iconUrl = null;
                                bannerUrl = null;
                                skippable = response.isSkippable();
                                height = response.getHeight();
                                width = response.getWidth();
                                break;
                            // Same as HTML except that the server's refresh interval is also
                            // applied through Utils.getRefreshInterval.
                            case AdType.OMid:
                                assert response != null;
                                type = AdType.OMid;
                                html = response.getHtml();
                                imageUrl = null;
                                clickUrl = null;
                                title = null;
                                iconUrl = null;
                                bannerUrl = null;
                                skippable = response.isSkippable();
                                height = response.getHeight();
                                width = response.getWidth();
                                refreshInterval = Utils.getRefreshInterval(response.getRefreshInterval());
                                break;
                            // Banner ads fill the image, click, title, icon and banner URLs and
                            // clear html, the reverse of the HTML cases.
                            case AdType.BANNER:
                                assert response != null;
                                type = AdType.BANNER;
                                refreshInterval = Utils.getRefreshInterval(response.getRefreshInterval());
                                imageUrl = response.getImageUrl();
                                clickUrl = response.getClickUrl();
                                title = response.getTitle();
                                height = response.getHeight();
                                width = response.getWidth();
                                iconUrl = response.getIconUrl();
                                bannerUrl = response.getBannerUrl();
                                skippable = response.isSkippable();
                                html = null;
                                break;
                            // An unknown type leaves every field from the previous ad unchanged
                            // and returns before any completion call.
                            default:
                                assert false;
                                if (callback != null) {
                                    callback.setEventHandler(ErrorType.INVALID_RESPONSE_TYPE);
                                }
                                return;
                        }

                        // Completion goes out only when the size fits and a listener is still
                        // reachable.
                        if (callback != null && !sizeTooLarge) {
                            callback.notifyComplete();
                        }
                    } else if (callback != null) {
                        // A null response, from a null body or a parse error, is reported as a
                        // failed request.
                        callback.setEventHandler(ErrorType.FAILED_AD_REQUEST);
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * 広告のリクエストを中断します。
     */
    @Override
    public void cancelRequest() {
        // Interrupts the running task if possible; the reference is kept, and because a cancelled
        // future is done, isLoaded turns true.
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * 広告のリスナーを解放します。
     */
    @Override
    public void releaseListener() {
        // After this, results are still stored in the fields but no callback is made.
        this.listener = null;
    }
}
