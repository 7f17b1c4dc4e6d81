/*
 * A transparent WebView that implements a_2.b, so it exposes its request URL (field a_4) and turns
 * fetched bytes into a UTF-8 string through a(byte[]). HtmlCallback takes that string and passes
 * it to loadHtml. loadHtml renders the page against a_4 and tells listener b whether the load
 * worked, calling c() on success and d() on failure. Field c holds a pending Future, which destroy
 * cancels.
 */
package net.nend.android.internal.ui.views.a;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Future;

import net.nend.android.internal.e.a_2;
import net.nend.android.internal.e.e;
import net.nend.android.internal.e.f;
import net.nend.android.internal.ui.views.b_2;

public final class a extends WebView implements a_2.b {
    public String a_4;
    public b_2.a b;
    public Future<String> c;

    /**
     * A null html means the bytes could not be decoded, so d() is called and nothing is loaded.
     * With no listener b, a null html does nothing at all.
     */
    static void loadHtml(a view, String html) {
        if (html != null) {
            // Using a_4 as the base URL lets relative links in the page resolve against the
            // request URL.
            view.loadDataWithBaseURL(view.a_4, html, "text/html", "UTF-8", null);
            if (view.b != null) {
                view.b.c();
                return;
            }
        } else if (view.b != null) {
            view.b.d();
        }
    }

    /**
     * Both null input and an unsupported charset return null, which loadHtml treats as a failed
     * load.
     */
    private static String b(byte[] data) {
        if (data != null) {
            try {
                return new String(data, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                e.c(f.ERR_FAILED_TO_PARSE, ex);
                return null;
            }
        }
        return null;
    }

    /** Hands the fetched page to loadHtml for the view it was made with. */
    public static final class HtmlCallback implements a_2.a {
        final a view;

        public HtmlCallback(a view) {
            this.view = view;
        }

        @Override
        public final void a(Object result, Exception exception) {
            String html = (String) result;
            loadHtml(this.view, html);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public a(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        // A background color of 0 makes the view fully transparent, so the parent shows through
        // until the page draws.
        setBackgroundColor(0);
    }

    @Override
    public final String getRequestUrl() {
        return this.a_4;
    }

    @Override
    public final Object a(byte[] data) {
        return b(data);
    }

    @Override
    public final void destroy() {
        if (this.c != null) {
            // Passing true interrupts a fetch that is still running, so its result does not reach
            // a destroyed WebView.
            this.c.cancel(true);
        }
        super.destroy();
    }

    @Override
    protected final void onDetachedFromWindow() {
        try {
            // An IllegalArgumentException from the framework detach is logged at WARN instead of
            // being allowed to crash the app.
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException ex) {
            e.a(Log.WARN, "AndroidSDK internal error", ex);
        }
    }
}
