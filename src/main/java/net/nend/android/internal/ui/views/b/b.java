/*
 * A WebView implementing a_2.b that returns its stored URL b as the request URL and decodes
 * fetched bytes as UTF-8. It also exposes a status from enum a, which getStatus in b/a.java checks
 * for FAILED.
 */
package net.nend.android.internal.ui.views.b;

import android.webkit.WebView;

import java.io.UnsupportedEncodingException;

import net.nend.android.internal.e.a_2;
import net.nend.android.internal.e.e;
import net.nend.android.internal.e.f;

public final class b extends WebView implements a_2.b {
    private a a;
    private String b;

    enum a {
        SUCCESS,
        FAILED,
        INCOMPLETE
    }

    protected b() {
        super(null);
    }

    /**
     * Returns null on null input, and also when decoding fails, which is logged as
     * ERR_HTTP_REQUEST.
     */
    private static String b(byte[] body) {
        if (body != null) {
            try {
                return new String(body, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                e.c(f.ERR_HTTP_REQUEST, ex);
                return null;
            }
        }
        return null;
    }

    @Override
    public final String getRequestUrl() {
        return this.b;
    }

    @Override
    public final Object a(byte[] data) {
        return b(data);
    }

    public final a getStatusCode() {
        return this.a;
    }
}
