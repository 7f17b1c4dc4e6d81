// Stand-in for the ad SDK's ad web view: loads the HTML fetched from a content URL and tells its
// callback.
package net.nend.android.internal.ui.views;

import android.content.Context;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;

import net.nend.android.internal.utilities.TaskRunner;

public final class AdWebView extends WebView {
    LoadCallback callback;
    Future<String> loadTask;
    boolean contentLoaded;
    private String url;

    interface LoadCallback {
        void onLoaded();

        boolean isSizeAcceptable(int width, int height);

        void onFailed();
    }

    AdWebView(Context context) {
        super(context);
    }

    void cancel() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        stopLoading();
        contentLoaded = false;
    }

    static final class ContentRequest implements TaskRunner.Loadable {
        private final AdWebView view;

        ContentRequest(AdWebView view, String url) {
            this.view = view;
            view.url = url;
        }

        @Override
        public String getRequestUrl() {
            return view.url;
        }

        @Override
        public Object decode(byte[] bytes) {
            return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
        }
    }

    static final class ContentReceiver implements TaskRunner.ResultCallback {
        private final AdWebView view;

        ContentReceiver(AdWebView view) {
            this.view = view;
        }

        @Override
        public void onResult(Object result, Exception e) {
            if (view.callback == null) {
                return;
            }
            if (result != null && view.callback.isSizeAcceptable(view.getWidth(), view.getHeight())) {
                view.loadDataWithBaseURL(view.url, (String) result, "text/html", "UTF-8", null);
                view.contentLoaded = true;
                view.callback.onLoaded();
            } else if (result == null) {
                view.callback.onFailed();
            }
        }
    }
}
