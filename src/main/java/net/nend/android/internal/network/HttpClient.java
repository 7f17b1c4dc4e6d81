/*
 * Makes one blocking HTTP call with HttpURLConnection and returns its status and raw body as an
 * HttpResponse. request opens the connection, sends an optional JSON body, reads the reply through
 * StreamReader, and closes the streams and disconnects in finally. IOExceptions are logged rather
 * than thrown, so a failure comes back as an HttpResponse whose body is null.
 */
package net.nend.android.internal.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import net.nend.android.internal.util.ErrorCode;
import net.nend.android.internal.util.Logger;

/**
 * {@link HttpURLConnection} wrapper class for managing HTTP request/response.
 *
 */
public final class HttpClient {

    public static HttpResponse request(final String endpoint, final String method, final JSONObject jsonObject, final boolean isVideo) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        // Starts at 500 so that a failure before getResponseCode, such as an unreachable host,
        // still reports an error status.
        int statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        byte[] response = null;
        try {
            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();
            // timeout
            connection.setRequestMethod(method);
            // The read and connect steps each time out after 10,000 ms, which is 10 seconds.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // JSON request body
            if (jsonObject != null) {
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);
                out = connection.getOutputStream();
                byte[] bytes = jsonObject.toString().getBytes("UTF-8");
                out.write(bytes);
                out.flush();
            }
            // If getOutputStream has already connected, this call is ignored.
            connection.connect();
            statusCode = connection.getResponseCode();
            // For video the normal input stream is used, so an error status throws and leaves the
            // body null. Other requests fall back to the error stream, which keeps the error body;
            // an error status without a body has no error stream and leaves the body null too.
            if (isVideo) {
                in = connection.getInputStream();
            } else {
                in = readResponseStream(connection);
            }
            response = in != null ? StreamReader.readAll(in) : null;
        } catch (IOException e) {
            Logger.log(ErrorCode.ERR_HTTP_REQUEST, e);
        } finally {
            // Each stream is closed in its own try, so a failure closing one does not skip the
            // other close or the disconnect.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.log(ErrorCode.ERR_HTTP_REQUEST, e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.log(ErrorCode.ERR_HTTP_REQUEST, e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return new HttpResponse(statusCode, response);
    }

    /**
     * Swallows the IOException from getInputStream, so non-video callers never see it here.
     */
    private static InputStream readResponseStream(final HttpURLConnection connection) {
        InputStream inputStream = null;
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            inputStream = connection.getErrorStream();
        }
        return inputStream;
    }

    private static final class StreamReader {

        /**
         * Copies the stream in 1024-byte chunks until read returns -1. An IOException partway
         * through discards the partial data and returns null, which the caller passes on as a null
         * body.
         */
        static byte[] readAll(final InputStream in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int bytesRead;
            byte[] data = new byte[1024];
            try {
                while ((bytesRead = in.read(data)) >= 0) {
                    buffer.write(data, 0, bytesRead);
                }
            } catch (IOException e) {
                return null;
            }
            return buffer.toByteArray();
        }
    }
}
