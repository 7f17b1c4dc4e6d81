/*
 * Pairs a status code with raw response bytes. Only this package can construct it, and body may be
 * null.
 */
package net.nend.android.internal.network;

/**
 * API response class.
 *
 */
public final class HttpResponse {

    @SuppressWarnings("PublicField")
    public final byte[] body;
    private final int statusCode;

    HttpResponse(final int statusCode, final byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
