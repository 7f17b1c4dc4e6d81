package net.nend.android.internal.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.util.concurrent.Future;

import net.nend.android.internal.AdResponse;
import net.nend.android.internal.utilities.ErrorCode;
import net.nend.android.internal.utilities.Logger;
import net.nend.android.internal.utilities.TaskRunner;
import net.nend.android.internal.utilities.Utils;

/**
 * <pre>
 * Since ImageView and AdWebView should be switched seamlessly, this class extends
 * ViewSwitcher to hold those views inside.
 * 
 * After initializing the view as {@link #AdSwitcherView(Context) AdSwitcherView},
 * use {@link #loadAd(AdResponse, ViewCallback) loadAd} to make it ready.
 * 
 * To get notification during states change, follow steps below.
 * 
 *   Override {@link ViewCallback#onReady() onReady()} to get notification when the content is shown.
 *   Override {@link ViewCallback#onClicked() onClicked()} to get notification when a user clicked this view.
 *   Override {@link ViewCallback#onFailed() onFailed()} to get notification when failed to load content.
 * 
 * After finishing all steps, call {@link #release() release()}.
 * </pre>
 */
public final class AdSwitcherView extends ViewSwitcher implements View.OnClickListener, TaskRunner.Loadable {
    /**
     * Static, so bitmap decodes from all instances run one at a time.
     */
    private static final Object[] decodeLock = new Object[0];

    private ImageView imageView;
    private AdWebView webView;
    private Bitmap bitmap;
    private Future<Bitmap> loadTask;
    private AdResponse ad;
    private ViewCallback callback;

    /**
     * Empty until content is shown; onClick ignores clicks while it is empty.
     */
    private String clickUrl = "";

    public AdSwitcherView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Creates only the missing views, so it can run again after release() nulls them. The image
     * view is added first and the web view second, which makes them children 0 and 1 for
     * setDisplayedChild.
     */
    private void initViews(Context context) {
        if (null == imageView) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(imageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (null == webView) {
            webView = new AdWebView(context);
            addView(webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * With no callback no size is accepted, so a loaded image is not shown.
     */
    private boolean isSizeAcceptable(int width, int height) {
        if (null != callback) {
            return callback.isSizeAcceptable(width, height);
        } else {
            return false;
        }
    }

    /** Decodes the loaded bytes into a bitmap. */
    @Override
    public final Object decode(byte[] bytes) {
        return decodeBitmap(bytes);
    }

    private static Bitmap decodeBitmap(byte[] bytes) {
        if (null != bytes) {
            try {
                synchronized (decodeLock) {
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            } catch (OutOfMemoryError e) {
                // On out of memory a collection is requested and null is returned, which the load
                // callback reports as a failure.
                System.gc();
                Logger.logError(ErrorCode.ERR_HTTP_REQUEST, e);
            } catch (IllegalStateException e) {
                Logger.logError(ErrorCode.ERR_HTTP_REQUEST, e);
            }
        }
        return null;
    }

    /**
     * <pre>
     * Loads the ad's image or web content into the view.
     * </pre>
     * 
     * @param ad the ad to show
     * @param callback override methods to get notification during loading steps
     */
    public final void loadAd(AdResponse ad, ViewCallback callback) {
        // A null ad leaves the current content and callback unchanged.
        if (ad == null) {
            return;
        }

        // cancel creating old resource
        cancelLoading();

        // keep new resource
        this.ad = ad;
        this.callback = callback;

        // Recreates views removed by release() so the view can be reused.
        initViews(getContext());

        if (ad.isWebContent()) { // show by WebView
            String url = ad.getContentUrl();
            webView.callback = new AdWebView.LoadCallback() {
                @Override
                public final void onLoaded() {
                    // The web view is child 1.
                    setDisplayedChild(1);
                    onContentShown();
                }

                @Override
                public final boolean isSizeAcceptable(int width, int height) {
                    return AdSwitcherView.this.isSizeAcceptable(width, height);
                }

                @Override
                public final void onFailed() {
                    notifyFailed();
                }
            };
            TaskRunner.RequestTask pageTask = new TaskRunner.RequestTask<>(new AdWebView.ContentRequest(webView, url));
            webView.loadTask = TaskRunner.getInstance().execute(pageTask, new AdWebView.ContentReceiver(webView));
        } else { // show by ImageView
            TaskRunner.RequestTask<Bitmap> imageTask = new TaskRunner.RequestTask<>(this);
            loadTask = TaskRunner.getInstance().execute(imageTask, new TaskRunner.ResultCallback() {
                @Override
                public final void onResult(Object result, Exception e) {
                    Bitmap bitmap = (Bitmap) result;
                    if (null != bitmap) {
                        // success to load bitmap
                        if (isSizeAcceptable(bitmap.getWidth(), bitmap.getHeight())) {
                            // Stops any web load and frees the previous bitmap before the new one
                            // takes its place.
                            webView.cancel();
                            recycleBitmap();
                            AdSwitcherView.this.bitmap = bitmap;
                            imageView.setImageBitmap(bitmap);
                            // The image view is child 0.
                            setDisplayedChild(0);
                            onContentShown();
                        }
                    } else {
                        // failed to load bitmap
                        notifyFailed();
                    }
                }
            });
        }
    }

    private void cancelLoading() {
        if (null != loadTask) {
            loadTask.cancel(true); // interrupt the loading thread.
        }
        if (null != webView) {
            webView.cancel();
        }
    }

    /**
     * Also detaches the drawable's callback and clears the image, so the view no longer holds the
     * recycled bitmap.
     */
    private void recycleBitmap() {
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        if (null != imageView && null != imageView.getDrawable()) {
            imageView.getDrawable().setCallback(null);
            imageView.setImageDrawable(null);
        }
    }

    private void onContentShown() {
        if (isViewMissing()) {
            return;
        }
        // The click url is set only once content is shown, so earlier clicks do nothing.
        this.clickUrl = ad.getClickUrl();
        imageView.setOnClickListener(this);
        webView.setOnClickListener(this);

        if (null != callback) {
            callback.onReady();
        }
    }

    private void notifyFailed() {
        if (null != callback) {
            callback.onFailed();
        }
    }

    private boolean isViewMissing() {
        return null == imageView || null == webView;
    }

    /**
     * <pre>
     * Checks whether the image or web content is being shown.
     * </pre>
     * 
     * @return whether the view has content.
     */
    public final boolean hasContent() {
        if (isViewMissing()) {
            return false;
        }
        // Child 0 counts as having content only while a bitmap drawable is set.
        if (getDisplayedChild() == 0) {
            return (imageView.getDrawable() != null && imageView.getDrawable() instanceof BitmapDrawable);
        } else if (getDisplayedChild() == 1) {
            return webView.contentLoaded;
        } else {
            return false;
        }
    }

    /**
     * <pre>
     * Cleans up all bitmap and resource.
     * You can reuse this class after calling this method.
     * </pre>
     */
    public final void release() {
        // Cleared first, so a load that finishes after this call notifies nobody and shows
        // nothing.
        callback = null;

        cancelLoading();

        removeAllViews();
        recycleBitmap();
        // Views are nulled so the next loadAd recreates them through initViews.
        imageView = null;
        if (null != webView) {
            // Loading is stopped, the cache including disk files is cleared and the clients are
            // detached before destroy; the web view must not be used after destroy.
            webView.stopLoading();
            webView.clearCache(true);
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public final String getRequestUrl() {
        if (null != ad) {
            return ad.getContentUrl();
        } else {
            // With no ad an empty url is returned.
            return "";
        }
    }

    /** Called in the View when clicked */
    @Override
    public final void onClick(View v) {
        // A click opens the url only while content is shown and a click url is set; the callback
        // hears of the click before the url opens.
        if (!TextUtils.isEmpty(clickUrl) && hasContent()) {
            if (null != callback) {
                callback.onClicked();
            }
            Utils.openUrl(getContext(), clickUrl);
        }
    }

    /**
     * <pre>
     * Override methods in this interface and get notification during events.
     * </pre>
     */
    public interface ViewCallback {

        /**
         * <pre>
         * Judgment whether the view size is appropriate for the content.
         * </pre>
         * 
         * @return whether the view size is appropriate for the content.
         */
        boolean isSizeAcceptable(int width, int height);

        /**
         * <pre>
         * Called when the content is shown.
         * </pre>
         */
        void onReady();

        /**
         * <pre>
         * Called when the user click this view.
         * </pre>
         */
        void onClicked();

        /**
         * <pre>
         * Called when the load resource failed.
         * </pre>
         */
        void onFailed();
    }
}
